/* Stand-in for the Paper 1.21.1 API, which no reachable registry serves: only the members this project calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Loads a plugin from its jar (or a folder of classes) by its plugin.yml, and turns it on and off. */
public final class JavaPluginLoader {
    private final Server server;
    private final Handler handler;

    public JavaPluginLoader(Server server, Handler handler) {
        this.server = server;
        this.handler = handler;
    }

    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, JavaPluginLoader.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException(file + " holds no plugin.yml");
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, loader, logger(description.getName()));
        return plugin;
    }

    /** A plugin that the server itself carries, with no jar of its own. */
    public JavaPlugin loadPlugin(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(server, description, null, logger(description.getName()));
        return plugin;
    }

    /** Each line carries the plugin's name, as Paper's plugin logger writes it. */
    private Logger logger(String name) {
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + name + "] " + record.getMessage());
                super.log(record);
            }
        };
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
        return logger;
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }
}
