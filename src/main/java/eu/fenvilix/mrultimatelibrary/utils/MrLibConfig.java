package eu.fenvilix.mrultimatelibrary.utils;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The library's own settings, kept in plugins/MrUltimateLibrary/config.yml beside server-id.txt and
 * shared by every plugin that carries the library.
 */
public class MrLibConfig {

    private static FileConfiguration config;

    public static void init(JavaPlugin plugin) {
        File file = new File("plugins/MrUltimateLibrary", "config.yml");
        // A missing file is written with both options off, so nothing is sent until an admin turns
        // them on. An existing file is never rewritten.
        if (!file.exists()) {
            YamlConfiguration defaults = new YamlConfiguration();
            defaults.set("analytics", false);
            defaults.set("error-reporting", false);
            try {
                defaults.save(file);
            } catch (IOException e) {
                plugin.getLogger().warning("Could not create MrUltimateLibrary config.yml: " + e.getMessage());
            }
        }
        config = YamlConfiguration.loadConfiguration(file);
    }

    public static FileConfiguration getConfig() {
        return config;
    }
}
