package eu.fenvilix.mrauctionsbid.managers;

import eu.fenvilix.mrauctionsbid.MrAuctionsBid;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manages the blacklist of items that cannot be auctioned
 */
public class BlacklistManager {
    /**
     * Entries are material names such as "DIAMOND_SWORD", or "MATERIAL:modelData" such as
     * "DIAMOND_SWORD:1001". They are matched case-sensitively, so hand-written entries must be
     * uppercase.
     */
    private final MrAuctionsBid plugin;
    private FileConfiguration blacklistConfig;
    private File blacklistFile;

    public BlacklistManager(MrAuctionsBid plugin) {
        this.plugin = plugin;
        loadBlacklist();
    }

    /**
     * Loads the blacklist configuration file
     */
    public void loadBlacklist() {
        blacklistFile = new File(plugin.getDataFolder(), "blacklist.yml");
        if (!blacklistFile.exists()) {
            try {
                // A failure to create the file is only logged; loading continues below regardless.
                plugin.getDataFolder().mkdirs();
                blacklistFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create blacklist.yml file: " + e.getMessage());
            }
        }
        
        blacklistConfig = YamlConfiguration.loadConfiguration(blacklistFile);
        
        // Initialize with empty list if not exists
        if (!blacklistConfig.contains("blacklisted-items")) {
            blacklistConfig.set("blacklisted-items", new ArrayList<String>());
            saveBlacklist();
        }
    }

    /**
     * Saves the blacklist configuration file
     */
    public void saveBlacklist() {
        try {
            blacklistConfig.save(blacklistFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save blacklist.yml file: " + e.getMessage());
        }
    }

    /**
     * Checks if an item is blacklisted
     * 
     * @param item The item to check
     * @return true if the item is blacklisted, false otherwise
     */
    public boolean isBlacklisted(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }

        // Read from the config on every check, so entries added or removed through this class
        // apply immediately.
        List<String> blacklistedItems = blacklistConfig.getStringList("blacklisted-items");
        
        // Check material name
        String materialName = item.getType().name();
        // A plain material entry blocks every stack of that material, with or without model data.
        if (blacklistedItems.contains(materialName)) {
            return true;
        }
        
        // Check custom item by model data if present
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasCustomModelData()) {
            String customItem = materialName + ":" + meta.getCustomModelData();
            // A model-data entry blocks only that exact value; the same material without model
            // data passes.
            return blacklistedItems.contains(customItem);
        }
        
        return false;
    }

    /**
     * Adds an item to the blacklist
     * 
     * @param item The item to add
     * @return true if added successfully, false if already blacklisted
     */
    public boolean addToBlacklist(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        
        String itemIdentifier;
        ItemMeta meta = item.getItemMeta();
        
        // Items with custom model data are stored with it, so adding one does not block the plain
        // material.
        if (meta != null && meta.hasCustomModelData()) {
            itemIdentifier = item.getType().name() + ":" + meta.getCustomModelData();
        } else {
            itemIdentifier = item.getType().name();
        }
        
        List<String> blacklistedItems = blacklistConfig.getStringList("blacklisted-items");
        // A duplicate returns false and skips the save.
        if (blacklistedItems.contains(itemIdentifier)) {
            return false;
        }
        
        blacklistedItems.add(itemIdentifier);
        blacklistConfig.set("blacklisted-items", blacklistedItems);
        saveBlacklist();
        return true;
    }
    
    /**
     * Adds a material to the blacklist by name
     * 
     * @param materialName The material name
     * @return true if added successfully, false if already blacklisted
     */
    public boolean addToBlacklist(String materialName) {
        // Uppercased so entries match Material.name(). materialName must not be null.
        String cleanMaterial = materialName.toUpperCase();
        
        // The lookup result is discarded. Names that are not materials, such as "STONE:5", are
        // stored as well.
        try {
            // Validate if it's a real material
            Material.valueOf(cleanMaterial);
        } catch (IllegalArgumentException e) {
            // Unknown names are still accepted
        }
        
        List<String> blacklistedItems = blacklistConfig.getStringList("blacklisted-items");
        if (blacklistedItems.contains(cleanMaterial)) {
            return false;
        }
        
        blacklistedItems.add(cleanMaterial);
        blacklistConfig.set("blacklisted-items", blacklistedItems);
        saveBlacklist();
        return true;
    }

    /**
     * Removes an item from the blacklist
     * 
     * @param itemIdentifier The item identifier to remove
     * @return true if removed successfully, false if not in blacklist
     */
    public boolean removeFromBlacklist(String itemIdentifier) {
        List<String> blacklistedItems = blacklistConfig.getStringList("blacklisted-items");
        
        // Matches the uppercased identifier. List.remove drops only the first occurrence if the
        // file holds duplicates.
        if (!blacklistedItems.contains(itemIdentifier.toUpperCase())) {
            return false;
        }
        
        blacklistedItems.remove(itemIdentifier.toUpperCase());
        blacklistConfig.set("blacklisted-items", blacklistedItems);
        saveBlacklist();
        return true;
    }
    
    /**
     * Gets all blacklisted items
     * 
     * @return List of blacklisted items
     */
    public List<String> getBlacklistedItems() {
        return blacklistConfig.getStringList("blacklisted-items");
    }
    
    /**
     * Gets the display name of an item for the blacklist interface
     * 
     * @param item The item
     * @return The display name
     */
    public String getItemDisplayName(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return "AIR";
        }
        
        ItemMeta meta = item.getItemMeta();
        
        // A custom display name takes priority, so the result is not always a blacklist
        // identifier.
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }
        
        if (meta != null && meta.hasCustomModelData()) {
            return item.getType().name() + ":" + meta.getCustomModelData();
        }
        
        return item.getType().name();
    }
}
