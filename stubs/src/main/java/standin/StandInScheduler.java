/* Stand-in for the Paper server's scheduler: counted in ticks; sync tasks run on the tick, async ones on another thread. */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final Handler log;
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "StandIn Async Worker");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    StandInScheduler(Handler log) {
        this.log = log;
    }

    /** One server tick: every task that is due runs, the repeating ones are due again a period later. */
    public void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.cancelled || task.nextRun > currentTick) continue;
            if (task.period > 0) task.nextRun = currentTick + task.period;
            else tasks.remove(task);
            if (task.sync) task.run();
            else async.execute(task::run);
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
        // Neither the plugin nor its enabled state is checked here, whereas CraftBukkit's
        // scheduler rejects a null plugin and throws IllegalPluginAccessException for one that is
        // disabled.
        Task task = new Task(plugin, runnable, currentTick + Math.max(0, delay), period, sync);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, true);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here, where CraftBukkit runs such a task only once;
        // both turn a period of 0 into 1.
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(Task::cancel);
    }

    void shutdown() {
        tasks.forEach(Task::cancel);
        async.shutdownNow();
    }

    private final class Task implements BukkitTask {
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private final boolean sync;
        private volatile long nextRun;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, long nextRun, long period, boolean sync) {
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
            this.sync = sync;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable e) {
                LogRecord record = new LogRecord(Level.WARNING, "Task of " + (owner != null ? owner.getName() : "the server") + " generated an exception");
                record.setThrown(e);
                log.publish(record);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }
}
