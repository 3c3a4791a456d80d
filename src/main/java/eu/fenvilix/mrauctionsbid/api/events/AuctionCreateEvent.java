package eu.fenvilix.mrauctionsbid.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Event fired when a player creates a new auction
 */
public class AuctionCreateEvent extends Event {
    /**
     * One handler list for this event class. getHandlers and the static getHandlerList must return
     * this same instance, because Bukkit looks up listeners through the static method.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final Player player;
    private final ItemStack item;
    private final double startPrice;
    
    /**
     * The no-argument Event constructor makes this a synchronous event. It is not Cancellable, so
     * listeners can only observe the creation. The item is stored as passed.
     */
    public AuctionCreateEvent(Player player, ItemStack item, double startPrice) {
        this.player = player;
        this.item = item;
        this.startPrice = startPrice;
    }

    /**
     * Gets the player who created the auction
     * 
     * @return The player who created the auction
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * Gets the item that was put up for auction
     * 
     * @return The item
     */
    public ItemStack getItem() {
        return item;
    }

    /**
     * Gets the starting price of the auction
     * 
     * @return The starting price
     */
    public double getStartPrice() {
        return startPrice;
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
