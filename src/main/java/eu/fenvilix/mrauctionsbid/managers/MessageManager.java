/*
 * Manages messages.yml in the plugin data folder. It copies the bundled resource there when the
 * file is missing and back-fills message keys that the bundled copy has but the user's file lacks,
 * saving only when something was added. Text getters prepend the colorized prefix and substitute
 * placeholders by literal replacement from key/value pairs. sendMessageWithItem builds an
 * Adventure component instead, so %item% can become the item's display name with a hover tooltip.
 * reloadMessages reruns the whole load, including the back-fill.
 */
package eu.fenvilix.mrauctionsbid.managers;

import eu.fenvilix.mrauctionsbid.MrAuctionsBid;
import eu.fenvilix.mrultimatelibrary.utils.MrLibColors;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class MessageManager {
    
    private final MrAuctionsBid plugin;
    /**
     * Replaced on each load and set during construction; the getters dereference it without a null
     * check.
     */
    private FileConfiguration messagesConfig;
    private File messagesFile;
    
    public MessageManager(MrAuctionsBid plugin) {
        this.plugin = plugin;
        loadMessages();
    }
    
    public void loadMessages() {
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        
        // The copy runs only when the file is absent, so a user's edited file is never
        // overwritten.
        if (!messagesFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                // Copy default messages.yml from resources
                java.io.InputStream inputStream = plugin.getResource("messages.yml");
                // Without a bundled resource no file is written, and every lookup then falls back
                // to its in-code default.
                if (inputStream != null) {
                    try (inputStream) {
                        java.nio.file.Files.copy(inputStream, messagesFile.toPath());
                    }
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create messages.yml file: " + e.getMessage());
            }
        }
        
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        
        // Migration: Check for missing messages from the default file
        migrateMissingMessages();
    }

    private void migrateMissingMessages() {
        // Load default resource
        java.io.InputStream defaultStream = plugin.getResource("messages.yml");
        // Without a bundled copy there is nothing to compare against, so back-filling is skipped.
        if (defaultStream == null) return;
        
        FileConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                new java.io.InputStreamReader(defaultStream));
        
        boolean needsSave = false;
        
        // Iterate through all keys in default config
        if (defaultConfig.contains("MrAuctionsBid.Messages")) {
            // Deep key listing includes section names as well as leaf keys; each one is turned
            // back into a full path under MrAuctionsBid.Messages.
            for (String key : defaultConfig.getConfigurationSection("MrAuctionsBid.Messages").getKeys(true)) {
                String fullPath = "MrAuctionsBid.Messages." + key;
                
                // If user's config doesn't have this key, add it
                if (!messagesConfig.contains(fullPath)) {
                    messagesConfig.set(fullPath, defaultConfig.get(fullPath));
                    needsSave = true;
                    plugin.getLogger().info("Migrated missing message: " + key);
                }
            }
        }
        
        // Also check for root keys like Prefix
        if (!messagesConfig.contains("MrAuctionsBid.Prefix")) {
            messagesConfig.set("MrAuctionsBid.Prefix", defaultConfig.get("MrAuctionsBid.Prefix"));
            needsSave = true;
        }
        
        // The file is written only when at least one key was added, so an up-to-date file is left
        // untouched.
        if (needsSave) {
            try {
                messagesConfig.save(messagesFile);
                plugin.getLogger().info("Updated messages.yml with missing messages.");
            } catch (IOException e) {
                plugin.getLogger().warning("Could not save updated messages.yml: " + e.getMessage());
            }
        }
    }
    
    public void reloadMessages() {
        loadMessages();
    }
    
    public String getPrefix() {
        String prefix = messagesConfig.getString("MrAuctionsBid.Prefix", "&8[&6MrAuctionsBid&8] ");
        return MrLibColors.colorize(prefix);
    }
    
    public String getMessage(String key) {
        // A missing key produces visible text naming that key instead of null.
        String message = messagesConfig.getString("MrAuctionsBid.Messages." + key, "&cMessage not found: " + key);
        return MrLibColors.colorize(getPrefix() + message);
    }
    
    public String getMessage(String key, String... placeholders) {
        String message = getMessage(key);
        
        // Arguments are read as pairs: placeholders[i] is replaced by placeholders[i+1] everywhere
        // in the message. For example, ("%price%", "500") turns "Bid %price%" into "Bid 500". A
        // trailing unpaired argument is ignored.
        for (int i = 0; i < placeholders.length; i += 2) {
            if (i + 1 < placeholders.length) {
                message = message.replace(placeholders[i], placeholders[i + 1]);
            }
        }
        
        return message;
    }
    
    public void sendMessage(Player player, String key) {
        player.sendMessage(getMessage(key));
    }
    
    public void sendMessage(Player player, String key, String... placeholders) {
        player.sendMessage(getMessage(key, placeholders));
    }
    

    public void sendMessageWithItem(Player player, String key, ItemStack item, String... placeholders) {
        String message = getMessage(key);
        String itemName = "Item";
        
        // Replace placeholders; %item% is kept for the item component
        for (int i = 0; i < placeholders.length; i += 2) {
            // The %item% value is not substituted as text; it is kept as the name shown when item
            // is null.
            if (placeholders[i].equals("%item%")) {
                itemName = placeholders[i + 1];
            } else if (i + 1 < placeholders.length) {
                message = message.replace(placeholders[i], placeholders[i + 1]);
            }
        }

        // A limit of -1 keeps trailing empty parts. For example, "Won %item%" splits into ["Won ",
        // ""], so one item slot is still inserted between them.
        String[] parts = message.split("%item%", -1);
        
        net.kyori.adventure.text.TextComponent.Builder builder = net.kyori.adventure.text.Component.text();
        
        // We construct the final message component manually.
        // Text parts are already colorized, so they use the section serializer
        net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer serializer = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection();

        for (int i = 0; i < parts.length; i++) {
            // Deserialize the text part (handling section codes)
            builder.append(serializer.deserialize(parts[i]));
            
            // Add the item part if not at the last segment
            if (i < parts.length - 1) {
                net.kyori.adventure.text.Component itemComponent;
                if (item != null) {
                    // A stack of 3 renders as "3x " followed by the item's display name, and
                    // hovering shows the item's tooltip.
                    itemComponent = net.kyori.adventure.text.Component.text(item.getAmount() + "x ")
                            .append(item.displayName());
                    // Use ItemStack's native hover event method
                    itemComponent = itemComponent.hoverEvent(item.asHoverEvent());
                } else {
                    // Falls back to "Item" when no %item% pair was passed.
                    itemComponent = serializer.deserialize(itemName);
                }
                builder.append(itemComponent);
            }
        }

        player.sendMessage(builder.build());
    }
    
    public String getUsageMessage(String command) {
        // Usage texts sit under Messages.Usage.<command>, so the migration back-fills them along
        // with the other messages.
        String message = messagesConfig.getString("MrAuctionsBid.Messages.Usage." + command, "&cUsage not found for: " + command);
        return MrLibColors.colorize(getPrefix() + message);
    }
}
