package eu.fenvilix.mrultimatelibrary.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Help pages for the plugins that carry the library, built from the commands each one registers.
 */
public class MrLibHelper {

    private static final int COMMANDS_PER_PAGE = 5;

    /**
     * Keyed by the plugin name passed at registration. Registering the same name again replaces the
     * earlier list.
     */
    private static final Map<String, List<CommandInfo>> pluginCommands = new ConcurrentHashMap<>();

    /** One command as the help page shows it. */
    public static class CommandInfo {
        private final String usage;
        private final String description;
        private final String example;

        public CommandInfo(String usage, String description, String example) {
            this.usage = usage;
            this.description = description;
            this.example = example;
        }
    }

    public static void registerPluginCommands(JavaPlugin plugin, String pluginName, String baseCommand, List<CommandInfo> commands) {
        pluginCommands.put(pluginName, new ArrayList<>(commands));
    }

    public static void showPluginHelp(Player player, String pluginName, int page) {
        List<CommandInfo> commands = pluginCommands.getOrDefault(pluginName, new ArrayList<>());
        int pages = Math.max(1, (commands.size() + COMMANDS_PER_PAGE - 1) / COMMANDS_PER_PAGE);
        // A page outside the range shows the nearest one: 0 or less gives the first, too high the
        // last.
        page = Math.max(1, Math.min(pages, page));

        player.sendMessage(MrLibColors.colorize(""));
        player.sendMessage(MrLibColors.colorize("  &6&l" + pluginName + " &7- Help"));
        int first = (page - 1) * COMMANDS_PER_PAGE;
        for (CommandInfo command : commands.subList(first, Math.min(commands.size(), first + COMMANDS_PER_PAGE))) {
            player.sendMessage(MrLibColors.colorize("  &e" + command.usage + " &8- &7" + command.description));
            player.sendMessage(MrLibColors.colorize("    &8Example: &f" + command.example));
        }
        player.sendMessage(MrLibColors.colorize("  &7Page &f" + page + " &7of &f" + pages));
        player.sendMessage(MrLibColors.colorize(""));
    }
}
