/*
 * Keeps a registry of plugins that hook into the library, in two stores: a static map of
 * RegisteredPlugin objects that only this classloader's copy of the library sees, and a
 * String-only map kept in the JVM's system properties so copies loaded by other classloaders can
 * read it too. register fills both stores, initialises config and console naming for the plugin,
 * schedules an asynchronous stats ping, logs the connection and runs an update check. unregister
 * removes the plugin's name from both stores.
 */
package eu.fenvilix.mrultimatelibrary;

import eu.fenvilix.mrultimatelibrary.scheduler.MrLibScheduler;
import eu.fenvilix.mrultimatelibrary.stats.FenviLixStats;
import eu.fenvilix.mrultimatelibrary.utils.MrLibConfig;
import eu.fenvilix.mrultimatelibrary.utils.MrLibConsoleSayer;
import eu.fenvilix.mrultimatelibrary.utils.MrLibUpdateChecker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class MrLibRegisterPlugin {

    /** Class representing a registered plugin */
    public static class RegisteredPlugin {
        private final JavaPlugin plugin;
        private final String version;
        private final String modrinthSlug;
        /**
         * Both start as null and change only through the setters below.
         */
        private String latestStableVersion;
        private String latestDevVersion;

        public RegisteredPlugin(JavaPlugin plugin, String version, String modrinthSlug) {
            this.plugin = plugin;
            this.version = version;
            this.modrinthSlug = modrinthSlug;
        }

        public JavaPlugin getPlugin() {
            return plugin;
        }

        public String getVersion() {
            return version;
        }

        public String getModrinthSlug() {
            return modrinthSlug;
        }

        public String getName() {
            return plugin.getName();
        }

        public String getLatestStableVersion() {
            return latestStableVersion;
        }

        public void setLatestStableVersion(String latestStableVersion) {
            this.latestStableVersion = latestStableVersion;
        }

        public String getLatestDevVersion() {
            return latestDevVersion;
        }

        public void setLatestDevVersion(String latestDevVersion) {
            this.latestDevVersion = latestDevVersion;
        }
    }

    /**
     * Map of registered plugins in the current classloader context.
     */
    private static final Map<String, RegisteredPlugin> localRegisteredPlugins = new HashMap<>();

    /**
     * Map of global plugin data.
     * Kept in System.getProperties() so it is shared across classloaders.
     * Stores only Strings! (e.g. name, version, modrinthSlug).
     */
    public static Map<String, Map<String, String>> getSharedPluginsData() {
        // A map lives under this fixed property key for the whole JVM; if the key is missing or
        // holds a non-Map, a new ConcurrentHashMap is created and stored, so the first caller in
        // any classloader creates it and later callers reuse it.
        Object sharedObj = System.getProperties().get("mrlib.shared.plugins.data");
        if (!(sharedObj instanceof Map)) {
            sharedObj = new ConcurrentHashMap<String, Map<String, String>>();
            System.getProperties().put("mrlib.shared.plugins.data", sharedObj);
        }
        // Only the outer type is checked; the inner maps are assumed to be String maps, which is
        // why only Strings go in: a class like RegisteredPlugin loaded by another classloader
        // would not cast to this copy's class.
        @SuppressWarnings("unchecked")
        Map<String, Map<String, String>> shared = (Map<String, Map<String, String>>) sharedObj;
        return shared;
    }


    /**
     * Registers the plugin.
     * Extracts data to Strings and stores them in the shared map.
     */
    public static void register(JavaPlugin plugin, String modrinthSlug) {
        register(plugin, modrinthSlug, false);
    }

    public static void register(JavaPlugin plugin, String modrinthSlug, boolean thirdPartyPlugin) {
        String pluginName = plugin.getName();
        String version = plugin.getDescription().getVersion();

        // 1. Local Registration
        RegisteredPlugin localRegisteredPlugin = new RegisteredPlugin(plugin, version, modrinthSlug);
        // A second registration under the same plugin name replaces the earlier entry.
        localRegisteredPlugins.put(pluginName, localRegisteredPlugin);
        MrLibConfig.init(plugin);

        // Set on every call, so it holds the name of the plugin that registered most recently.
        MrLibConsoleSayer.setHostPluginName(pluginName);
        // 2. Global Registration (Merging into String Map for other versions)

        Map<String, String> pluginData = new HashMap<>();
        pluginData.put("name", pluginName);
        pluginData.put("version", version);
        // A null slug is stored as an empty string so the shared map holds only non-null Strings.
        pluginData.put("modrinthSlug", modrinthSlug != null ? modrinthSlug : "");
        var authors = plugin.getDescription().getAuthors();
        // With no authors listed the placeholder is used; a first author of "plugindev" in any
        // letter case is also rewritten to it, e.g. ["PluginDev", "Bob"] stores "_PluginDev_".
        String author = "_PluginDev_";
        if (!authors.isEmpty()) {
            author = authors.get(0);
            if (author.equalsIgnoreCase("PluginDev")) author = "_PluginDev_";
        }
        pluginData.put("author", author);

        
        // Store in the shared map (Strings only)
        getSharedPluginsData().put(pluginName, pluginData);

        // 3. Statistics
        MrLibScheduler.runTaskLaterAsynchronously(plugin, () -> FenviLixStats.sendPing(pluginName, version, modrinthSlug), 100L);

        // 4. Console Output
        MrLibConsoleSayer.MrSay_Success("Plugin connecting to MrUltimateLibrary: &e" + pluginName + " &7v" + version);

        // 5. Update Check
        checkUpdates(plugin, modrinthSlug);
    }

    /**
     * Uses the plugin name as its slug, so an update check still runs unless the name hits the
     * exclusions in checkUpdates.
     */
    public static void register(JavaPlugin plugin) {
        register(plugin, plugin.getName());
    }

    private static void checkUpdates(JavaPlugin plugin, String modrinthSlug) {
        if (modrinthSlug == null || modrinthSlug.isEmpty())
            return;

        String pluginName = plugin.getName();
        // Matches are case-insensitive, so a plugin named "mrlibcore" or one with the slug
        // "MRLIBCORE" is skipped.
        if (
                pluginName.equalsIgnoreCase("MrLibCore") ||
                pluginName.equalsIgnoreCase("MrPaidLibCore") ||
                modrinthSlug.equalsIgnoreCase("mrlibcore")
            ) {
            return;
        }

        MrLibUpdateChecker.checkAndPrintVersion(plugin, modrinthSlug);
    }

    /** Checks all registered plugins for updates - used only locally in the local classloader */
    public static void checkAllUpdates() {
        // Walks only this classloader's map; plugins registered through another copy of the
        // library are not checked here.
        localRegisteredPlugins.values()
                .forEach(rp -> {
                    if (rp.modrinthSlug != null)
                        checkUpdates(rp.plugin, rp.modrinthSlug);
                });
    }

    /** Returns a locally registered plugin by name */
    public static RegisteredPlugin getPlugin(String name) {
        return localRegisteredPlugins.get(name);
    }

    /** Returns a locally registered plugin by modrinth slug or name */
    public static RegisteredPlugin getPluginBySlug(String slugOrName) {
        if (slugOrName == null)
            return null;
        for (RegisteredPlugin rp : localRegisteredPlugins.values()) {
            // Slug or name may match, case-insensitively; if several plugins match, which one is
            // returned depends on HashMap iteration order.
            if (slugOrName.equalsIgnoreCase(rp.getModrinthSlug())
                    || slugOrName.equalsIgnoreCase(rp.getName())) {
                return rp;
            }
        }
        return null;
    }

    /** Returns all plugins registered locally (in this JAR version) */
    public static Map<String, RegisteredPlugin> getAllPlugins() {
        // A copy of the map, so callers can't add or remove entries, though the RegisteredPlugin
        // objects in it are the same instances.
        return new HashMap<>(localRegisteredPlugins);
    }

    /** Cleans up plugin data on unregister */
    public static void unregister(String pluginName) {
        localRegisteredPlugins.remove(pluginName);
        // The shared entry is removed by name, so it is gone for every classloader copy, even one
        // that registered that name itself.
        getSharedPluginsData().remove(pluginName);
    }
}
