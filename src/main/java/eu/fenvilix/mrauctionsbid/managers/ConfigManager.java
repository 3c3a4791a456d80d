/*
 * Reads plugin settings from config.yml and an optional messages.yml and turns them into typed
 * values, with a built-in default whenever a key is absent or its value can't be parsed. The
 * constructor loads config.yml first and then messages.yml. reloadConfig repeats both loads.
 * Getters read the held FileConfiguration objects on every call, so their results change only
 * after a reload. Bar colors, bar styles and sounds are parsed from strings into Bukkit enums, and
 * each getter has its own fixed fallback for names it can't resolve.
 */
package eu.fenvilix.mrauctionsbid.managers;

import eu.fenvilix.mrauctionsbid.MrAuctionsBid;

import java.io.File;

import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    
    private final MrAuctionsBid plugin;
    /**
     * Holds whatever plugin.getConfig() returned on the last load; every settings getter reads it
     * directly without a null check.
     */
    private FileConfiguration config;
    /**
     * Stays null when messages.yml was absent at every load so far, which is why
     * getNoWinnerMessage checks it before use.
     */
    private FileConfiguration messagesConfig;
    
    public ConfigManager(MrAuctionsBid plugin) {
        this.plugin = plugin;
        loadConfig();
        loadMessages();
    }
    
    public void loadConfig() {
        // saveDefaultConfig writes the bundled config.yml only when none exists, and reloadConfig
        // then rereads the file from disk, so edits made while the server is running are picked
        // up.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        config = plugin.getConfig();
    }
    
    public void reloadConfig() {
        loadConfig();
        loadMessages();
    }
    
    /**
     * Only reads the file and never creates it. If the file has disappeared since an earlier load,
     * the field is not cleared, so the previously loaded messages stay in use.
     */
    private void loadMessages() {
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (messagesFile.exists()) {
            messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        }
    }
    
    public String getNoWinnerMessage() {
        if (messagesConfig != null) {
            // Returns "None" both when the key is missing and when no messages file was ever
            // loaded.
            return messagesConfig.getString("MrAuctionsBid.Messages.NoWinner", "None");
        }
        return "None";
    }
    
    // Economy settings
    public String getEconomyType() {
        return config.getString("MrAuctionsBid.EconomyType", "Vault");
    }
    
    public String getEconomyCurrency() {
        // An absent key yields an empty string, not null.
        return config.getString("MrAuctionsBid.EconomyCurrency", "");
    }
    
    // Auction settings
    public double getMinimumPriceAuctionStart() {
        // Accepts a quoted YAML value such as "2500.5", which parses to 2500.5. A string that
        // doesn't parse, such as "abc", falls back to getDouble with 1000 as the default.
        if (config.isString("MrAuctionsBid.MinimumPriceAuctionStart")) {
            try {
                return Double.parseDouble(config.getString("MrAuctionsBid.MinimumPriceAuctionStart"));
            } catch (NumberFormatException e) {
                return config.getDouble("MrAuctionsBid.MinimumPriceAuctionStart", 1000);
            }
        }
        return config.getDouble("MrAuctionsBid.MinimumPriceAuctionStart", 1000);
    }
    
    public int getExpandTimerWhenBidding() {
        // Returned as written, with no range check, so zero or negative values pass through.
        return config.getInt("MrAuctionsBid.ExpandTimerWhenBidding", 5);
    }
    
    // BossBar settings - Start Auction
    public String getStartAuctionText() {
        return config.getString("MrAuctionsBid.BossBars.StartAuction.Text", "&cAuction starting in %countdown% seconds");
    }
    
    public BarColor getStartAuctionBarColor() {
        String color = config.getString("MrAuctionsBid.BossBars.StartAuction.BarColor", "GREEN");
        try {
            // Upper-casing lets "red" match BarColor.RED. An unknown name makes valueOf throw, and
            // GREEN is returned instead.
            return BarColor.valueOf(color.toUpperCase());
        } catch (IllegalArgumentException e) {
            return BarColor.GREEN;
        }
    }
    
    public int getStartAuctionTimer() {
        return config.getInt("MrAuctionsBid.BossBars.StartAuction.Timer", 3);
    }
    
    public BarStyle getStartAuctionBarStyle() {
        String style = config.getString("MrAuctionsBid.BossBars.StartAuction.BarStyle", "SOLID");
        try {
            // PROGRESS and the NOTCHED_* names are aliases for SOLID and the SEGMENTED_* styles,
            // so "notched_10" yields SEGMENTED_10. Any other name goes through valueOf, so
            // "segmented_6" also works, and an unknown name falls back to SOLID.
            return switch (style.toUpperCase()) {
                case "PROGRESS" -> BarStyle.SOLID;
                case "NOTCHED_6" -> BarStyle.SEGMENTED_6;
                case "NOTCHED_10" -> BarStyle.SEGMENTED_10;
                case "NOTCHED_12" -> BarStyle.SEGMENTED_12;
                case "NOTCHED_20" -> BarStyle.SEGMENTED_20;
                default -> BarStyle.valueOf(style.toUpperCase());
            };
        } catch (IllegalArgumentException e) {
            return BarStyle.SOLID;
        }
    }
    
    // BossBar settings - Auction
    public String getAuctionText() {
        return config.getString("MrAuctionsBid.BossBars.Auction.Text", "%item% &8 | Auction end in %countdown% seconds &8(&a/auction bid&8)");
    }
    
    public BarColor getAuctionBarColor() {
        String color = config.getString("MrAuctionsBid.BossBars.Auction.BarColor", "YELLOW");
        try {
            // The fallback matches the default string, so a missing key and a misspelled name both
            // give YELLOW.
            return BarColor.valueOf(color.toUpperCase());
        } catch (IllegalArgumentException e) {
            return BarColor.YELLOW;
        }
    }
    
    public int getAuctionTimer() {
        return config.getInt("MrAuctionsBid.BossBars.Auction.Timer", 15);
    }
    
    public BarStyle getAuctionBarStyle() {
        String style = config.getString("MrAuctionsBid.BossBars.Auction.BarStyle", "SOLID");
        try {
            // Uses the same alias mapping as the start-auction style. Edit all three style getters
            // together so they stay in line.
            return switch (style.toUpperCase()) {
                case "PROGRESS" -> BarStyle.SOLID;
                case "NOTCHED_6" -> BarStyle.SEGMENTED_6;
                case "NOTCHED_10" -> BarStyle.SEGMENTED_10;
                case "NOTCHED_12" -> BarStyle.SEGMENTED_12;
                case "NOTCHED_20" -> BarStyle.SEGMENTED_20;
                default -> BarStyle.valueOf(style.toUpperCase());
            };
        } catch (IllegalArgumentException e) {
            return BarStyle.SOLID;
        }
    }
    
    // BossBar settings - End Auction
    public String getEndAuctionText() {
        return config.getString("MrAuctionsBid.BossBars.EndAuction.Text", "Auction Ended, winner is %player% buyed for %price%");
    }
    
    public BarColor getEndAuctionBarColor() {
        String color = config.getString("MrAuctionsBid.BossBars.EndAuction.BarColor", "RED");
        try {
            // An invalid name gives RED, the same as the default.
            return BarColor.valueOf(color.toUpperCase());
        } catch (IllegalArgumentException e) {
            return BarColor.RED;
        }
    }
    
    public int getEndAuctionTimer() {
        return config.getInt("MrAuctionsBid.BossBars.EndAuction.Timer", 3);
    }
    
    public BarStyle getEndAuctionBarStyle() {
        // An unrecognized name here also lands on SOLID, whatever the other two bars use.
        String style = config.getString("MrAuctionsBid.BossBars.EndAuction.BarStyle", "SOLID");
        try {
            return switch (style.toUpperCase()) {
                case "PROGRESS" -> BarStyle.SOLID;
                case "NOTCHED_6" -> BarStyle.SEGMENTED_6;
                case "NOTCHED_10" -> BarStyle.SEGMENTED_10;
                case "NOTCHED_12" -> BarStyle.SEGMENTED_12;
                case "NOTCHED_20" -> BarStyle.SEGMENTED_20;
                default -> BarStyle.valueOf(style.toUpperCase());
            };
        } catch (IllegalArgumentException e) {
            return BarStyle.SOLID;
        }
    }
    
    // Sound settings
    public Sound getStartAuctionSound() {
        // As an example, "block.amethyst_block.place" becomes "BLOCK_AMETHYST_BLOCK_PLACE" before
        // lookup, so both the dotted form and the enum form are accepted.
        String soundName = config.getString("MrAuctionsBid.Sounds.StartAuction", "block.amethyst_block.place");
        try {
            // Convert dots to underscores to match the Sound enum name
            return Sound.valueOf(soundName.toUpperCase().replace(".", "_"));
        } catch (IllegalArgumentException e) {
            // Fall back to the default sound
            return Sound.BLOCK_AMETHYST_BLOCK_PLACE;
        }
    }
    
    public Sound getBidToAuctionSound() {
        // The key is spelled BidtoAuction with a lowercase t, and the YAML must use that exact
        // spelling to override the default.
        String soundName = config.getString("MrAuctionsBid.Sounds.BidtoAuction", "block.amethyst_block.step");
        try {
            // Convert dots to underscores to match the Sound enum name
            return Sound.valueOf(soundName.toUpperCase().replace(".", "_"));
        } catch (IllegalArgumentException e) {
            // Fall back to the default sound
            return Sound.BLOCK_AMETHYST_BLOCK_STEP;
        }
    }
    
    public Sound getEndAuctionSound() {
        String soundName = config.getString("MrAuctionsBid.Sounds.EndAuction", "block.amethyst_cluster.break");
        try {
            // Convert dots to underscores to match the Sound enum name
            return Sound.valueOf(soundName.toUpperCase().replace(".", "_"));
        } catch (IllegalArgumentException e) {
            // Fall back to the default sound
            return Sound.BLOCK_AMETHYST_CLUSTER_BREAK;
        }
    }
}
