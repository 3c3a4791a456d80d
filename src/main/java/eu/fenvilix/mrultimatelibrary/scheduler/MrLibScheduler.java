/*
 * Wraps Bukkit's scheduler so that each call returns an MrLibTask, and callers keep and cancel
 * tasks without handling BukkitTask themselves. The plain methods run their task on the main
 * server thread. The Asynchronously methods run it on another thread, which suits blocking work
 * such as network requests.
 */
package eu.fenvilix.mrultimatelibrary.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks on the server's scheduler. Delays and periods are in ticks, 20 to a second.
 */
public class MrLibScheduler {

    /** A scheduled task that its owner can cancel. */
    public static class MrLibTask {
        /**
         * The Bukkit handle that was returned when the task was scheduled; cancel() passes
         * straight through to it.
         */
        private final BukkitTask task;

        MrLibTask(BukkitTask task) {
            this.task = task;
        }

        public void cancel() {
            task.cancel();
        }
    }

    /**
     * The first run comes after delay ticks, then one every period ticks until cancelled; delay 0
     * with period 20 runs at once and then once a second.
     */
    public static MrLibTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return new MrLibTask(Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period));
    }

    public static MrLibTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return new MrLibTask(Bukkit.getScheduler().runTaskLater(plugin, task, delay));
    }

    public static MrLibTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return new MrLibTask(Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
    }

    public static MrLibTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return new MrLibTask(Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delay));
    }

    public static MrLibTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return new MrLibTask(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delay, period));
    }
}
