package eu.fenvilix.mrultimatelibrary.utils;

import org.bukkit.Bukkit;

/**
 * Colorized lines for the server console. The prefix names the host plugin, which the last
 * registration sets.
 */
public class MrLibConsoleSayer {

    private static String hostPluginName = "MrUltimateLibrary";

    public static void setHostPluginName(String pluginName) {
        hostPluginName = pluginName;
    }

    public static void MrSay_Success(String message) {
        say("&8[&a" + hostPluginName + "&8] &a" + message);
    }

    /** Sends the text as given, with no prefix; an empty text gives an empty line. */
    public static void MrSay_Clean(String message) {
        say(message);
    }

    private static void say(String message) {
        Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize(message));
    }
}
