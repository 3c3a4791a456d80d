package eu.fenvilix.mrauctionsbid.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Event fired when a player wins an auction
 */
public class AuctionWinEvent extends Event {
    /**
     * Shared by getHandlers and getHandlerList. Bukkit registers listeners through the static
     * method, so both must return this instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final Player player;
    private final ItemStack item;
    private final double amount;
    
    /**
     * Synchronous and not cancellable. amount is stored without checks, and the item is the
     * caller's own instance.
     */
    public AuctionWinEvent(Player player, ItemStack item, double amount) {
        this.player = player;
        this.item = item;
        this.amount = amount;
    }

    /**
     * Gets the player who won the auction
     * 
     * @return The player who won the auction
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * Gets the item that was auctioned
     * 
     * @return The item
     */
    public ItemStack getItem() {
        return item;
    }

    /**
     * Gets the amount the player paid for the item
     * 
     * @return The amount
     */
    public double getAmount() {
        return amount;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Gets the list of handlers for this event
     * 
     * @return The list of handlers
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
