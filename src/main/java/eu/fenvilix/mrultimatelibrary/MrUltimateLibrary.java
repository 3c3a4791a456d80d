package eu.fenvilix.mrultimatelibrary;

import eu.fenvilix.mrultimatelibrary.stats.FenviLixStats;
import eu.fenvilix.mrultimatelibrary.utils.MrLibConfig;

import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The library's entry point when it is carried inside a host plugin's jar. The host calls init and
 * start in onEnable, before it registers with MrLibRegisterPlugin, and stop in onDisable.
 */
public class MrUltimateLibrary {

    /**
     * The plugin whose jar carries this copy of the library. It stays null until init runs.
     */
    private static JavaPlugin instance;

    public static void init(JavaPlugin plugin) {
        instance = plugin;
    }

    public static JavaPlugin getInstance() {
        return instance;
    }

    public static void start() {
        // The library settings are read first, so an error reported before registration already
        // sees the "error-reporting" option.
        MrLibConfig.init(instance);
        FenviLixStats.init(instance);
        // While the policy is not accepted it is printed, and the id file is written, so the next
        // restart counts as agreement.
        FenviLixStats.printPolicyAndAccept(instance);
    }

    public static void stop() {
        // Only the shutdown report is sent. The economy stays usable, because the host plugin still
        // settles its running auction after this call.
        FenviLixStats.shutdown();
    }

    public static void reportError(String pluginSlug, Throwable throwable) {
        instance.getLogger().log(Level.SEVERE, "An error occurred in " + pluginSlug + ": " + throwable, throwable);
        // Sent only when the policy is accepted and "error-reporting" is on; FenviLixStats checks both.
        FenviLixStats.reportError(pluginSlug, throwable, throwable.getMessage());
    }
}
