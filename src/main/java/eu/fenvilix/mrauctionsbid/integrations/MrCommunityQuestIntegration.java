package eu.fenvilix.mrauctionsbid.integrations;

import eu.fenvilix.mrauctionsbid.MrAuctionsBid;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Integration with MrCommunityQuest
 * This class notifies MrCommunityQuest about auction transactions
 */
public class MrCommunityQuestIntegration {
    /**
     * Calls into MrCommunityQuest only by reflection, using method names. Renaming
     * getMrAuctionsBidListener or the process methods there only produces the logged warnings
     * below.
     */
    private final MrAuctionsBid plugin;
    private boolean isEnabled;

    public MrCommunityQuestIntegration(MrAuctionsBid plugin) {
        this.plugin = plugin;
        // Checked once, at construction. If MrCommunityQuest is loaded later, every call stays a
        // no-op until a new instance is made.
        this.isEnabled = Bukkit.getPluginManager().getPlugin("MrCommunityQuest") != null;
        
        if (isEnabled) {
            plugin.getLogger().info("MrCommunityQuest integration enabled!");
        }
    }

    /**
     * Process when a player attempts to create an auction
     * 
     * @param player The player creating the auction
     * @param item The item being auctioned
     * @param minimumPrice The minimum price for the auction
     */
    public void processAuctionCreation(Player player, ItemStack item, double minimumPrice) {
        if (!isEnabled) {
            return;
        }
        
        try {
            // The plugin, the listener and the method are looked up again on every call; nothing
            // is cached.
            Object communityQuest = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
            if (communityQuest == null) {
                return;
            }
            
            Object communityQuestListener = communityQuest.getClass()
                    .getMethod("getMrAuctionsBidListener")
                    .invoke(communityQuest);
            
            if (communityQuestListener == null) {
                return;
            }
            
            // getMethod needs the exact public signature. The price must match a primitive double
            // parameter, not Double.
            communityQuestListener.getClass()
                    .getMethod("processAuctionCreation", Player.class, ItemStack.class, double.class)
                    .invoke(communityQuestListener, player, item, minimumPrice);
            
        } catch (Exception e) {
            // Any failure is only logged and auction handling carries on. This includes a missing
            // method or an exception thrown by the listener.
            plugin.getLogger().warning("Failed to process auction creation for MrCommunityQuest: " + e.getMessage());
        }
    }

    /**
     * Process when a player withdraws an item from an auction
     * 
     * @param player The player withdrawing the item
     * @param item The item being withdrawn
     */
    public void processItemWithdrawal(Player player, ItemStack item) {
        if (!isEnabled) {
            return;
        }
        
        try {
            Object communityQuest = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
            if (communityQuest == null) {
                return;
            }
            
            Object communityQuestListener = communityQuest.getClass()
                    .getMethod("getMrAuctionsBidListener")
                    .invoke(communityQuest);
            
            if (communityQuestListener == null) {
                return;
            }
            
            communityQuestListener.getClass()
                    .getMethod("processItemWithdrawal", Player.class, ItemStack.class)
                    .invoke(communityQuestListener, player, item);
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to process item withdrawal for MrCommunityQuest: " + e.getMessage());
        }
    }
    
    /**
     * Process when a player receives money from selling an item at auction
     * 
     * @param player The player receiving money
     * @param amount The amount received
     */
    public void processAuctionEarnings(Player player, double amount) {
        if (!isEnabled) {
            return;
        }
        
        try {
            Object communityQuest = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
            if (communityQuest == null) {
                return;
            }
            
            Object communityQuestListener = communityQuest.getClass()
                    .getMethod("getMrAuctionsBidListener")
                    .invoke(communityQuest);
            
            if (communityQuestListener == null) {
                return;
            }
            
            // Uses the primitive double signature; a mismatch on that side only produces the
            // warning below.
            communityQuestListener.getClass()
                    .getMethod("processAuctionEarnings", Player.class, double.class)
                    .invoke(communityQuestListener, player, amount);
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to process auction earnings for MrCommunityQuest: " + e.getMessage());
        }
    }
}
