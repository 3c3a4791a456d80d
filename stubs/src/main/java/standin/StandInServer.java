/*
 * Stand-in for the Paper server, which cannot be had here: a plain host that loads plugin jars by
 * their plugin.yml, dispatches commands and events, runs the scheduler and holds players, and a
 * console that reads lines and prints what the console and each player see.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.ansi.ANSIComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.ansi.ColorLevel;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class StandInServer implements Server, PluginManager, ServicesManager {
    private static final ANSIComponentSerializer ANSI = ANSIComponentSerializer.builder().colorLevel(ColorLevel.TRUE_COLOR).build();
    private final PrintStream out;
    private final boolean colours;
    private final PrintWriter log;
    private final StandInScheduler scheduler;
    private final JavaPluginLoader loader;
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    /** Kept per player across quit and join, as the server's player data keeps it. */
    private final Map<UUID, StandInInventory> inventories = new HashMap<>();
    private final InMemoryEconomy economy = new InMemoryEconomy();
    final StandInWorld world = new StandInWorld(this, "world");
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print("", LegacyComponentSerializer.legacySection().deserialize(message));
        }

        @Override
        public void sendMessage(Component message) {
            print("", message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    /** Output goes to out, with true colours when colours is set, and as plain text to logs/latest.log. */
    public StandInServer(PrintStream out, boolean colours) throws IOException {
        this.out = out;
        this.colours = colours;
        new File("logs").mkdirs();
        this.log = new PrintWriter(new FileWriter("logs/latest.log", StandardCharsets.UTF_8), true);
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringWriter text = new StringWriter().append("[").append(record.getLevel().getName()).append("] ").append(record.getMessage());
                if (record.getThrown() != null) record.getThrown().printStackTrace(new PrintWriter(text.append('\n')));
                print("", Component.text(text.toString().stripTrailing()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        this.scheduler = new StandInScheduler(handler);
        this.loader = new JavaPluginLoader(this, handler);
        Bukkit.setServer(this);
        register(net.milkbowl.vault.economy.Economy.class, economy, null, ServicePriority.Normal);
    }

    void print(String prefix, Component message) {
        String plain = prefix + LegacyComponentSerializer.legacySection().serialize(message).replaceAll("\u00a7[0-9a-fk-orx]", "");
        out.println(colours ? prefix + ANSI.serialize(message) : plain);
        log.println(plain);
    }

    // --- plugins ---

    public Plugin load(File jar) throws Exception {
        return add(loader.loadPlugin(jar));
    }

    public Plugin addBuiltIn(JavaPlugin plugin, PluginDescriptionFile description) {
        return add(loader.loadPlugin(plugin, description));
    }

    private Plugin add(JavaPlugin plugin) {
        plugins.add(plugin);
        plugin.getDescription().getCommands().forEach((name, values) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            Object aliases = values == null ? null : values.get("aliases");
            command.setAliases(aliases instanceof List ? ((List<?>) aliases).stream().map(Object::toString).toList()
                    : aliases != null ? List.of(aliases.toString()) : List.of());
            // Only the bare name and its aliases become labels, and the first plugin to claim a
            // label keeps it; Bukkit's command map also registers each one as pluginname:label, so
            // that form is unknown here.
            commands.putIfAbsent(name.toLowerCase(), command);
            command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
        });
        return plugin;
    }

    public void enablePlugins() {
        // Plugins are enabled in the order they were loaded, and the depend and softdepend entries
        // of plugin.yml are ignored; Bukkit orders loading so that a plugin's dependencies come
        // first.
        for (Plugin plugin : plugins) {
            print("", Component.text("[INFO] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion()));
            loader.enablePlugin(plugin);
        }
        print("", Component.text("[INFO] Done! For help, type \"help\""));
    }

    /** Disables the plugins, the last loaded first, and then cancels their tasks. */
    public void shutdown() {
        print("", Component.text("[INFO] Stopping server"));
        for (int i = plugins.size() - 1; i >= 0; i--) {
            Plugin plugin = plugins.get(i);
            print("", Component.text("[INFO] Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion()));
            try {
                loader.disablePlugin(plugin);
            } catch (Throwable e) {
                log(plugin.getName() + " failed to disable", e);
            }
            scheduler.cancelTasks(plugin);
        }
        scheduler.shutdown();
        log.close();
    }

    private void log(String message, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        print("", Component.text("[SEVERE] " + message + "\n" + trace.toString().stripTrailing()));
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    // --- events and services ---

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods count here, through getMethods; Bukkit's plugin loader also takes
        // private and protected handler methods from getDeclaredMethods, and it refuses listeners
        // of a plugin that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Object[] { listener, method, plugin });
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            // Handlers run in the order they were registered, and EventPriority and
            // ignoreCancelled are ignored; Bukkit runs them from LOWEST to MONITOR and skips
            // ignoreCancelled handlers when the event is cancelled.
            if (!method.getParameterTypes()[0].isInstance(event) || !((Plugin) handler[2]).isEnabled()) continue;
            try {
                method.invoke(handler[0], event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                log("Could not pass event " + event.getEventName() + " to " + ((Plugin) handler[2]).getName(), e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // One provider is kept per service, and a later registration replaces it whatever its
        // priority; Bukkit keeps every provider, and getRegistration gives the one with the
        // highest priority.
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    // --- server ---

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "git-StandIn-1 (MC: 1.21.1)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.1-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    /** An exact name first, otherwise the first player whose name starts with it, as Bukkit does. */
    @Override
    public Player getPlayer(String name) {
        for (StandInPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        // When several names start with the string, this takes the player who joined first,
        // whereas Bukkit's getPlayer takes the one whose name is closest in length to the string.
        return online.stream().filter(p -> p.getName().toLowerCase().startsWith(name.toLowerCase())).findFirst().orElse(null);
    }

    StandInInventory inventoryOf(UUID player) {
        return inventories.computeIfAbsent(player, id -> new StandInInventory());
    }

    boolean isOnline(StandInPlayer player) {
        return online.stream().anyMatch(p -> p == player);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public double[] getTPS() {
        // Always a full 20 ticks per second; Paper reports averages measured over the last 1, 5
        // and 15 minutes.
        return new double[] { 20.0, 20.0, 20.0 };
    }

    public InMemoryEconomy getEconomy() {
        return economy;
    }

    /** Ops have every permission; other players those whose plugin.yml default is true. */
    boolean hasPermission(StandInPlayer player, String permission) {
        // Only the first plugin that declares a permission is read, and an undefined one fails for
        // anyone who is not an op. Under Bukkit an undefined permission defaults to ops only. An
        // op lacks permissions whose default is false or not op. Child permissions can also grant
        // a permission.
        if (ops.contains(player.getUniqueId())) return true;
        for (Plugin plugin : plugins) {
            Map<String, Object> entry = plugin.getDescription().getPermissions().get(permission);
            if (entry != null) return "true".equalsIgnoreCase(String.valueOf(entry.get("default")));
        }
        return false;
    }

    // --- the console ---

    public void tick() {
        scheduler.tick();
        showBossBars();
    }

    private void showBossBars() {
        for (StandInPlayer player : online) player.showBossBarChanges();
    }

    /** Runs one console line; answers false for stop. */
    public boolean runLine(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "", "#" -> {
                }
                case "stop" -> {
                    return false;
                }
                case "join" -> join(words[1], words.length > 2 ? Double.parseDouble(words[2]) : null);
                case "quit" -> quit(words[1]);
                case "op" -> {
                    ops.add(StandInPlayer.uuidOf(words[1]));
                    print("", Component.text("Made " + words[1] + " a server operator"));
                }
                case "hand" -> {
                    ItemStack stack = new ItemStack(Material.valueOf(words[2].toUpperCase()), words.length > 3 ? Integer.parseInt(words[3]) : 1);
                    if (words.length > 4) {
                        ItemMeta meta = stack.getItemMeta();
                        meta.setCustomModelData(Integer.parseInt(words[4]));
                        stack.setItemMeta(meta);
                    }
                    player(words[1]).getInventory().setItemInMainHand(stack);
                    print("[" + words[1] + "] ", Component.text("holds " + stack));
                }
                case "inv" -> {
                    StandInPlayer player = player(words[1]);
                    List<String> items = new ArrayList<>();
                    for (ItemStack stack : player.getInventory().getContents()) if (stack != null) items.add(stack.toString());
                    print("[" + player.getName() + "] ", Component.text("inventory " + items + ", balance " + economy.getBalance(player)));
                }
                case "tab" -> {
                    String rest = line.stripLeading();
                    String command = rest.substring(rest.indexOf(words[1]) + words[1].length()).stripLeading();
                    print("[" + words[1] + "] ", Component.text("tab " + tabComplete(player(words[1]), command)));
                }
                default -> {
                    int colon = line.indexOf(": ");
                    if (words[0].endsWith(":") && colon > 0) dispatch(player(line.substring(0, colon).trim()), line.substring(colon + 2));
                    else dispatch(console, line.trim());
                }
            }
        } catch (RuntimeException e) {
            print("", Component.text("Cannot run \"" + line + "\": " + e));
        }
        showBossBars();
        return true;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = (StandInPlayer) getPlayer(name);
        if (player == null || !player.getName().equalsIgnoreCase(name)) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    public StandInPlayer join(String name, Double balance) {
        StandInPlayer player = new StandInPlayer(this, name);
        if (online.contains(player)) throw new IllegalArgumentException(name + " is online already");
        online.add(player);
        if (balance != null) economy.setBalance(player.getUniqueId(), balance);
        print("", Component.text(name + " joined the game"));
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /**
     * No PlayerQuitEvent is called, unlike Paper, so listeners never learn that a player left.
     */
    public void quit(String name) {
        StandInPlayer player = player(name);
        player.hideAllBossBars();
        online.remove(player);
        print("", Component.text(name + " left the game"));
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            log("Unhandled exception executing command '" + commandLine + "' in plugin " + command.getPlugin().getName(), e);
            return false;
        }
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || parts.length < 2) return List.of();
        List<String> completions = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return completions != null ? completions : List.of();
    }

    /**
     * java -jar stubs-server.jar [--mrcommunityquest] PLUGIN.jar...: starts the server in the working
     * directory, ticks 20 times a second and runs each line read; stop or the end of input stops it.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(System.out, System.console() != null);
        if (Arrays.asList(args).contains("--mrcommunityquest")) {
            server.addBuiltIn(new MrCommunityQuest(), new PluginDescriptionFile("MrCommunityQuest", "1.0.0", MrCommunityQuest.class.getName()));
        }
        for (String arg : args) {
            if (!arg.startsWith("--")) server.load(new File(arg));
        }
        server.enablePlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        running:
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (!server.runLine(line)) break running;
            }
            server.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
        }
        server.shutdown();
        System.exit(0);
    }
}
