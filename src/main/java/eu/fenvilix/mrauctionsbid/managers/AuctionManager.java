/*
 * Runs one server-wide item auction at a time through a start countdown, a bidding phase that
 * stops taking bids when five seconds remain, and a winner display. Each phase is shown on a
 * bossbar, and a once-per-second scheduler task counts it down before handing off to the next
 * phase. Bids work as escrow: the new leader's money is withdrawn and the previous leader is
 * refunded, and at the end the item goes to the winner and the bid to the auctioneer. Rewards for
 * offline players are queued by UUID and paid out when they join. Auction state and both queues
 * are rewritten to a .crashdata YAML file after creation, bids, endings and queue changes, and
 * read back in the constructor, where an interrupted auction is settled into the queues rather
 * than resumed.
 */
package eu.fenvilix.mrauctionsbid.managers;

import eu.fenvilix.mrauctionsbid.MrAuctionsBid;
import eu.fenvilix.mrauctionsbid.api.events.AuctionCreateEvent;
import eu.fenvilix.mrauctionsbid.api.events.AuctionWinEvent;
import eu.fenvilix.mrultimatelibrary.economy.MrLibEconomy;
import eu.fenvilix.mrultimatelibrary.scheduler.MrLibScheduler;
import eu.fenvilix.mrultimatelibrary.utils.MrLibColors;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One instance holds all auction state; the four phase flags together decide whether createAuction
 * may start a new auction and whether placeBid takes bids.
 */
public class AuctionManager {

    private final MrAuctionsBid plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final BlacklistManager blacklistManager;
    
    /**
     * Phases run in order: auctionStarting, then auctionActive, then auctionActive together with
     * auctionEnding once five seconds remain, then endingBossBarActive alone while the winner bar
     * shows; createAuction refuses while any of the four is set.
     */
    private boolean auctionActive = false;     // For bidding
    private boolean auctionStarting = false;   // Countdown before auction starts
    private boolean auctionEnding = false;     // Final seconds of the auction, bidding closed
    private boolean endingBossBarActive = false; // Ending winner display phase
    private Player auctioneer;
    private ItemStack auctionItem;
    /**
     * The amount a bid must exceed; it is set to the minimum price on creation and then to each
     * accepted bid, which stays withdrawn from the leader until they are refunded or it is paid
     * out.
     */
    private double currentBid;
    private double minimumBid;
    private Player highestBidder;
    /**
     * Keyed by Player, so a bidder's later bid replaces their earlier entry; it is cleared on each
     * new auction and on reset.
     */
    private Map<Player, Double> bidHistory;
    /**
     * Offline delivery queues keyed by UUID; items are appended per player and money is summed per
     * player, and both are emptied for a player when they join.
     */
    private final Map<UUID, List<ItemStack>> pendingItems;
    private final Map<UUID, Double> pendingMoney;
    // Stored pending items that could not be read at start, kept as they were so saves don't drop them.
    private final Map<UUID, List<Object>> unreadableItems = new HashMap<>();
    
    private BossBar bossBar;
    private MrLibScheduler.MrLibTask auctionTask;
    /**
     * Seconds left in the current phase, decremented once per task run; maxCountdown is that
     * phase's full length, used as the divisor for bar progress and as the cap when a bid extends
     * the timer.
     */
    private int countdown;
    private int maxCountdown;
    /**
     * Fixed to .crashdata in the plugin data folder; saveCrashData deletes it when nothing is left
     * to persist, so an absent file means nothing to restore.
     */
    private final File crashDataFile;

    /**
     * Nulling the field after cancel makes repeated calls, as from the tick tasks and
     * resetAuction, do nothing after the first.
     */
    private void stopAuctionTask() {
        if (auctionTask != null) {
            auctionTask.cancel();
            auctionTask = null;
        }
    }
    
    /**
     * Prints at most two decimals and drops trailing zeros, so 100.0 prints as "100", 12.5 as
     * "12.5" and 3.456 as "3.46".
     */
    private final DecimalFormat df = new DecimalFormat("#.##");

    /**
     * Resolved again on every economy call, so config changes apply at once. The name is
     * uppercased with dashes and spaces turned into underscores, so "a-b c" becomes "A_B_C". Any
     * failure, including an unknown name or a null value, falls back to VAULT.
     */
    private MrLibEconomy.EconomyType getEconType() {
        try {
            return MrLibEconomy.EconomyType.valueOf(
                configManager.getEconomyType().toUpperCase()
                    .replace("-", "_").replace(" ", "_")
            );
        } catch (Throwable e) {
            return MrLibEconomy.EconomyType.VAULT;
        }
    }

    private String getEconCurrency() {
        return configManager.getEconomyCurrency();
    }

    /**
     * Each economy helper passes the configured type and currency, so balance checks, withdrawals
     * and deposits all target the same balance.
     */
    private boolean hasBalance(OfflinePlayer player, double amount) {
        return MrLibEconomy.has(player, getEconType(), getEconCurrency(), amount);
    }

    private void withdrawMoney(OfflinePlayer player, double amount) {
        MrLibEconomy.withdraw(player, getEconType(), getEconCurrency(), amount);
    }

    private void depositMoney(OfflinePlayer player, double amount) {
        MrLibEconomy.deposit(player, getEconType(), getEconCurrency(), amount);
    }
    
    /**
     * loadCrashData runs last because it needs the queues and crashDataFile already set; it may
     * pay out to players who are online and rewrite the file.
     */
    public AuctionManager(MrAuctionsBid plugin, ConfigManager configManager, 
                         MessageManager messageManager, BlacklistManager blacklistManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.blacklistManager = blacklistManager;
        this.bidHistory = new HashMap<>();
        this.pendingItems = new HashMap<>();
        this.pendingMoney = new HashMap<>();
        plugin.getDataFolder().mkdirs();
        this.crashDataFile = new File(plugin.getDataFolder(), ".crashdata");
        this.auctionActive = false;
        this.auctionStarting = false;
        this.auctionEnding = false;
        this.endingBossBarActive = false;
        loadCrashData();
    }
    
    /**
     * Refuses while any phase flag is set, including the winner display, so a new auction can
     * start only after endAuction's delayed reset. The start-price floor applies only when it is
     * configured above zero, and a permission can bypass it. Returns true once the item is taken
     * and the start countdown is running.
     */
    public boolean createAuction(Player player, ItemStack item, double minimumPrice) {
        if (auctionActive || auctionStarting || auctionEnding || endingBossBarActive) {
            messageManager.sendMessage(player, "AuctionActive");
            return false;
        }
        
        if (blacklistManager.isBlacklisted(item)) {
            messageManager.sendMessage(player, "ItemBlacklisted");
            return false;
        }
        
        double minStartPrice = configManager.getMinimumPriceAuctionStart();
        if (minStartPrice > 0 && minimumPrice < minStartPrice && !player.hasPermission("mrauctionsbid.bypass.minimum")) {
            messageManager.sendMessage(player, "BidTooLow", "%amount%", df.format(minStartPrice));
            return false;
        }
        
        this.auctioneer = player;
        this.auctionItem = item.clone();
        // currentBid starts at the minimum and placeBid needs a strictly higher amount, so with a
        // minimum of 100 a first bid of 100 is refused and 100.01 is accepted.
        this.minimumBid = minimumPrice;
        this.currentBid = minimumPrice;
        this.highestBidder = null;
        this.bidHistory.clear();
        
        // Remove item from player inventory
        ItemStack handItem = player.getInventory().getItemInMainHand();
        // isSimilar ignores stack size, so the hand stack is reduced by the auctioned amount:
        // holding 64 and auctioning 16 leaves 48, while auctioning 64 or more empties the hand.
        if (handItem != null && handItem.isSimilar(item)) {
            int newAmount = handItem.getAmount() - item.getAmount();
            if (newAmount > 0) {
                handItem.setAmount(newAmount);
            } else {
                player.getInventory().setItemInMainHand(null);
            }
        } else {
            // Otherwise matching items are removed from anywhere in the inventory.
            player.getInventory().removeItem(item);
        }
        
        // Fired after the item has been taken; nothing here reads the event afterwards.
        AuctionCreateEvent createEvent = new AuctionCreateEvent(player, item.clone(), minimumPrice);
        Bukkit.getPluginManager().callEvent(createEvent);
        plugin.getCommunityQuestIntegration().processAuctionCreation(player, item.clone(), minimumPrice);
        
        // Must run before saveCrashData so that the saved section has auctionStarting set and is
        // marked hasActiveAuction, which lets a crash during the countdown return the item.
        startAuctionCountdown();
        
        String itemName = blacklistManager.getItemDisplayName(item);
        messageManager.sendMessageWithItem(player, "AuctionCreated", item, 
            "%item%", itemName, "%amount%", df.format(minimumPrice));
        saveCrashData();
        return true;
    }
    
    /**
     * The task runs at once and then every 20 ticks. With a start timer of 3 the bar shows 3, 2
     * and 1 at progress 1, 2/3 and 1/3, and the fourth run finds 0 and calls startAuction about
     * three seconds after creation. A timer of 0 starts the auction on the first run.
     */
    private void startAuctionCountdown() {
        auctionStarting = true;
        this.countdown = configManager.getStartAuctionTimer();
        this.maxCountdown = countdown;
        
        // Bossbar uses the start auction colour and style from config; %countdown% is replaced each tick
        createBossBar(getStartAuctionBossBarTitle(), configManager.getStartAuctionBarColor(), configManager.getStartAuctionBarStyle());
        // The new bar starts at progress 0, so this fills it before the first tick.
        updateBossBarProgress();
        
        // Play sound for all players
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.playSound(player.getLocation(), configManager.getStartAuctionSound(), 1.0f, 1.0f);
        }
        
        // Start countdown task
        this.auctionTask = MrLibScheduler.runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                if (countdown <= 0) {
                    // Cancelled before startAuction, which stores its own timer in auctionTask;
                    // cancelling afterwards would stop the new timer instead.
                    stopAuctionTask();
                    startAuction();
                    return;
                }
                
                // Refresh bossbar title and progress
                updateBossBar(getStartAuctionBossBarTitle());
                updateBossBarProgress();
                countdown--;
            }
        }, 0L, 20L);
    }
    
    /**
     * Switches from the countdown to bidding with the configured auction length as the new
     * maxCountdown, replaces the bar with the auction bar and announces the start to everyone
     * online.
     */
    private void startAuction() {
        auctionStarting = false;
        auctionActive = true;
        this.countdown = configManager.getAuctionTimer();
        this.maxCountdown = countdown;
        
        String itemName = blacklistManager.getItemDisplayName(auctionItem);
        // placeBid refuses bids during the countdown, so the no-winner text is what shows at this
        // point.
        String currentWinner = (highestBidder != null) ? highestBidder.getName() : configManager.getNoWinnerMessage();
        createBossBar(getAuctionBossBarTitle(currentWinner), configManager.getAuctionBarColor(), configManager.getAuctionBarStyle());
        updateBossBarProgress();
        
        String auctioneerName = auctioneer.getName();
        for (Player player : Bukkit.getOnlinePlayers()) {
            messageManager.sendMessageWithItem(player, "AuctionStarting", auctionItem, 
                "%item%", itemName, "%price%", df.format(currentBid), 
                "%player%", auctioneerName);
        }
        
        this.auctionTask = MrLibScheduler.runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                // Same hand-off as in the start countdown: at 0 the task stops and endAuction
                // settles. With an auction timer of 60 the bar shows 60 down to 1.
                if (countdown <= 0) {
                    stopAuctionTask();
                    endAuction();
                    return;
                }
                
                String currentWinner = (highestBidder != null) ? highestBidder.getName() : configManager.getNoWinnerMessage();
                
                // Fires once, on the run where five seconds remain, and closes bidding because
                // placeBid rejects bids while auctionEnding is set. With an auction timer below 5,
                // countdown never equals 5, and extensions are capped at that timer, so bidding
                // stays open to the end.
                if (countdown == 5 && !auctionEnding) {
                    auctionEnding = true;
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        messageManager.sendMessageWithItem(player, "AuctionEnding", auctionItem, 
                            "%item%", itemName, "%price%", df.format(currentBid), 
                            "%player%", currentWinner);
                    }
                }
                
                updateBossBar(getAuctionBossBarTitle(currentWinner));
                updateBossBarProgress();
                countdown--;
            }
        }, 0L, 20L);
    }
    
    /**
     * An inactive auction gives NoAuction, which also covers the start countdown because
     * auctionActive is still false then; an active auction in its closing seconds gives the
     * AuctionEnding message. A player may not bid on their own item or raise their own lead.
     */
    public boolean placeBid(Player player, double amount) {
        if (!auctionActive || auctionStarting || auctionEnding) {
            if (!auctionActive) {
                messageManager.sendMessage(player, "NoAuction");
            } else {
                messageManager.sendMessage(player, "AuctionEnding");
            }
            return false;
        }
        
        if (player.equals(auctioneer)) {
            messageManager.sendMessage(player, "CannotBidOwnAuction");
            return false;
        }
        
        if (highestBidder != null && player.equals(highestBidder)) {
            messageManager.sendMessage(player, "AlreadyHighestBidder");
            return false;
        }
        
        if (amount <= currentBid) {
            messageManager.sendMessage(player, "BidTooLow", "%amount%", df.format(currentBid));
            return false;
        }
        
        // Only a balance check; money moves below, after the previous leader's refund.
        if (!hasBalance(player, amount)) {
            messageManager.sendMessage(player, "NotEnoughMoney");
            return false;
        }
        
        Player previousHighest = highestBidder;
        if (previousHighest != null) {
            // The previous leader gets back exactly the currentBid withdrawn from them; if they
            // have logged out, it is queued for their next join.
            giveMoneyToPlayer(previousHighest, currentBid);
            if (previousHighest.isOnline()) {
                String itemName = blacklistManager.getItemDisplayName(auctionItem);
                messageManager.sendMessageWithItem(previousHighest, "AuctionLost", auctionItem, 
                    "%item%", itemName, "%price%", df.format(currentBid));
            }
        }
        
        // Held until this bidder is outbid and refunded or the auction pays it to the auctioneer.
        withdrawMoney(player, amount);
        this.highestBidder = player;
        this.currentBid = amount;
        this.bidHistory.put(player, amount);
        
        String itemName = blacklistManager.getItemDisplayName(auctionItem);
        String bidderName = player.getName();
        
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.playSound(p.getLocation(), configManager.getBidToAuctionSound(), 1.0f, 1.0f);
            messageManager.sendMessageWithItem(p, "NewBid", auctionItem, 
                "%item%", itemName, "%price%", df.format(amount), 
                "%player%", bidderName);
        }
        
        // A bid adds expand seconds, capped at the phase length: with a maximum of 60 and 10
        // extra, 20 seconds left becomes 30, while 55 left becomes 60.
        int expand = configManager.getExpandTimerWhenBidding();
        if (expand > 0) {
            countdown = Math.min(maxCountdown, countdown + expand);
        }
        // Saved so that a crash keeps the new leader and bid for settlement on restart.
        saveCrashData();
        return true;
    }
    
    /**
     * Settles the auction, shows the winner bar for the configured end time, and then lets
     * resetAuction clear everything.
     */
    public void endAuction() {
        if (auctionTask != null) {
            auctionTask.cancel();
            auctionTask = null;
        }
        auctionActive = false;
        auctionEnding = false;

        String playerName, price;
        if (highestBidder != null) {
            // With a bidder, the bid withdrawn in placeBid goes to the auctioneer; queueing
            // applies to whichever of the two is offline.
            giveItemToPlayer(highestBidder, auctionItem);
            giveMoneyToPlayer(auctioneer, currentBid);
            plugin.getCommunityQuestIntegration().processItemWithdrawal(highestBidder, auctionItem.clone());
            plugin.getCommunityQuestIntegration().processAuctionEarnings(auctioneer, currentBid);
            if (highestBidder.isOnline()) {
                String itemName = blacklistManager.getItemDisplayName(auctionItem);
                messageManager.sendMessageWithItem(highestBidder, "AuctionWon", auctionItem, 
                        "%item%", itemName, "%amount%", df.format(currentBid));
                // AuctionWinEvent fires only when the winner is online at the end; an offline
                // winner still has the item queued.
                AuctionWinEvent event = new AuctionWinEvent(highestBidder, auctionItem, currentBid);
                Bukkit.getPluginManager().callEvent(event);
            }
            playerName = highestBidder.getName();
            price = df.format(currentBid);
        } else {
            // With no bid no money moved, so only the item returns and the price shown is "0".
            giveItemToPlayer(auctioneer, auctionItem);
            playerName = configManager.getNoWinnerMessage();
            price = "0";
        }
        
        createBossBar(getEndAuctionBossBarTitle(playerName, price), configManager.getEndAuctionBarColor(), configManager.getEndAuctionBarStyle());
        // Keeps createAuction closed until the delayed task below resets it.
        endingBossBarActive = true;

        for (Player player : Bukkit.getOnlinePlayers()) {
            player.playSound(player.getLocation(), configManager.getEndAuctionSound(), 1.0f, 1.0f);
        }

        // Clears the auction fields before saving so the file no longer holds an auction section.
        // Rewards are already delivered or queued here, so a crash during the winner display
        // cannot settle the same auction twice.
        clearAuctionStateForPersistence();
        saveCrashData();

        // The delay is the configured end timer in seconds times 20 ticks; a value of 5 gives 100
        // ticks.
        MrLibScheduler.runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                if (bossBar != null) {
                    // Viewers are copied first so removing them does not change the collection
                    // being iterated.
                    List<Object> viewers = new ArrayList<>();
                    bossBar.viewers().forEach(viewers::add);
                    for (Object obj : viewers) {
                        if (obj instanceof Audience) bossBar.removeViewer((Audience) obj);
                    }
                    bossBar = null;
                }
                endingBossBarActive = false;
                resetAuction();
            }
        }, configManager.getEndAuctionTimer() * 20L);
    }
    
    /**
     * Unlike clearAuctionStateForPersistence, this also clears endingBossBarActive and cancels any
     * task, then saves the state without an auction.
     */
    private void resetAuction() {
        auctionActive = false;
        auctionStarting = false;
        auctionEnding = false;
        endingBossBarActive = false;
        auctioneer = null;
        auctionItem = null;
        currentBid = 0;
        minimumBid = 0;
        highestBidder = null;
        bidHistory.clear();
        stopAuctionTask();
        saveCrashData();
    }
    
    /**
     * The previous bar's viewers are detached before the field is replaced, so players do not keep
     * a stale bar. The new bar is shown to everyone online at progress 0, and later joiners are
     * added through handlePlayerJoin.
     */
    private void createBossBar(Component title, BarColor color, BarStyle style) {
        if (bossBar != null) {
            List<Object> viewers = new ArrayList<>();
            bossBar.viewers().forEach(viewers::add);
            for (Object obj : viewers) {
                if (obj instanceof Audience) bossBar.removeViewer((Audience) obj);
            }
        }
        // Bukkit's colour and style enums are mapped to Adventure's, with fallbacks for null or
        // unmatched values.
        BossBar.Color aColor = convertColor(color);
        BossBar.Overlay aStyle = convertStyle(style);
        bossBar = BossBar.bossBar(
		        title,
		            0.0f,
		            aColor,
		            aStyle
		      );
	
	        for (Player player : Bukkit.getOnlinePlayers()) {
	            bossBar.addViewer(player);
	        }
    }
    
    private void updateBossBar(Component title) {
        if (bossBar != null) bossBar.name(title);
    }
    
    /**
     * Progress is remaining time over total time, clamped to 0..1, so 30 of 60 gives 0.5. A
     * maxCountdown of 0 skips the update, which keeps a NaN or infinite value off the bar.
     */
    private void updateBossBarProgress() {
        if (bossBar != null && maxCountdown > 0) {
            double progress = (double) countdown / maxCountdown;
            progress = Math.max(0.0, Math.min(1.0, progress));
            bossBar.progress((float) progress);
        }
    }
    
    public void addPlayerToBossBar(Player player) {
        if (bossBar != null) bossBar.addViewer(player);
    }

    /**
     * Shows the running bar, if there is one, then pays out queued items and money.
     */
    public void handlePlayerJoin(Player player) {
        addPlayerToBossBar(player);
        deliverPendingRewards(player);
    }
    
    public boolean isAuctionActive() {
        return auctionActive;
    }

    public boolean isAuctionStarting() {
        return auctionStarting;
    }

    public boolean isAuctionEnding() {
        return auctionEnding;
    }
    
    /**
     * Acts only before settlement and does nothing during the winner display. During the start
     * countdown there is no bidder yet, so the item goes back to the auctioneer.
     */
    public void forceEndAuction() {
        if (auctionActive || auctionStarting || auctionEnding) {
            stopAuctionTask();
            endAuction();
        }
    }

    /**
     * Works on a clone, so the stored auction item itself is never handed out. Online players get
     * it in their inventory, with anything that does not fit dropped at their location and a chat
     * notice with the coordinates. Offline players have it queued by UUID, which saves the crash
     * file.
     */
    private void giveItemToPlayer(Player player, ItemStack item) {
        if (player == null || item == null) {
            plugin.getLogger().warning("[ItemDelivery] giveItemToPlayer called with null player or item");
            return;
        }
        
        String playerName = player.getName();
        UUID playerId = player.getUniqueId();
        String itemName = item.getType().name() + " x" + item.getAmount();
        ItemStack clone = item.clone();
        
        if (player.isOnline()) {
            plugin.getLogger().info("[ItemDelivery] Attempting to give " + itemName + " to online player " + playerName + " (" + playerId + ")");
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(clone);
            
            if (!leftovers.isEmpty()) {
                Location loc = player.getLocation();
                // Coordinates are truncated to whole blocks for the log and the message.
                String coords = loc.getWorld().getName() + " [" + (int) loc.getX() + ", " + (int) loc.getY() + ", " + (int) loc.getZ() + "]";
                plugin.getLogger().warning("[ItemDelivery] Player " + playerName + " inventory full! Dropping " + leftovers.size() + " items at " + coords);
                for (ItemStack leftover : leftovers.values()) {
                    player.getWorld().dropItemNaturally(loc, leftover);
                    plugin.getLogger().warning("[ItemDelivery] Dropped " + leftover.getType().name() + " x" + leftover.getAmount() + " at " + coords);
                }
                if (player.isOnline()) {
                    player.sendMessage(MrLibColors.colorize(messageManager.getPrefix() + "&c&lUpozorneni! &7Inventar byl plny, itemy spadly na zem na sou\u0159adnic\u00edch: &e" + coords));
                }
            } else {
                plugin.getLogger().info("[ItemDelivery] Successfully gave " + itemName + " to " + playerName);
            }
        } else {
            plugin.getLogger().info("[ItemDelivery] Player " + playerName + " is offline, queuing " + itemName + " for later delivery");
            queueItemForOffline(playerId, clone);
        }
    }

    /**
     * Amounts of zero or less are logged and skipped. isOnline is read from the Player object held
     * since the bid or creation, so money for a player who has since logged out is queued instead
     * of deposited.
     */
    private void giveMoneyToPlayer(Player player, double amount) {
        if (player == null || amount <= 0) {
            plugin.getLogger().warning("[MoneyDelivery] giveMoneyToPlayer called with null player or invalid amount: " + amount);
            return;
        }
        
        String playerName = player.getName();
        if (player.isOnline()) {
            plugin.getLogger().info("[MoneyDelivery] Depositing " + amount + " to online player " + playerName);
            depositMoney(player, amount);
        } else {
            plugin.getLogger().info("[MoneyDelivery] Player " + playerName + " is offline, queuing " + amount + " for later delivery");
            queueMoneyForOffline(player.getUniqueId(), amount);
        }
    }

    private void deliverPendingRewards(Player player) {
        if (player == null) return;
        deliverPendingItems(player);
        deliverPendingMoney(player);
    }

    /**
     * The list is removed from the queue before delivery, so a second join cannot deliver it
     * again. Entries in unreadableItems are not delivered here and stay stored for later saves.
     */
    private void deliverPendingItems(Player player) {
        List<ItemStack> items = pendingItems.remove(player.getUniqueId());
        if (items == null || items.isEmpty()) return;
        
        String playerName = player.getName();
        plugin.getLogger().info("[ItemDelivery] Delivering " + items.size() + " pending items to " + playerName);
        
        for (ItemStack item : items) {
            String itemName = item.getType().name() + " x" + item.getAmount();
            // Each item goes through the same inventory-then-drop fallback as in giveItemToPlayer.
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item.clone());
            
            if (!leftovers.isEmpty()) {
                Location loc = player.getLocation();
                String coords = loc.getWorld().getName() + " [" + (int) loc.getX() + ", " + (int) loc.getY() + ", " + (int) loc.getZ() + "]";
                plugin.getLogger().warning("[ItemDelivery] Player " + playerName + " inventory full during pending delivery! Dropping items at " + coords);
                for (ItemStack leftover : leftovers.values()) {
                    player.getWorld().dropItemNaturally(loc, leftover);
                }
                player.sendMessage(MrLibColors.colorize(messageManager.getPrefix() + "&c&lUpozorneni! &7Inventar byl plny pri doruceni, itemy spadly na zem na: &e" + coords));
            } else {
                plugin.getLogger().info("[ItemDelivery] Successfully delivered pending item " + itemName + " to " + playerName);
            }
        }
        // Saved once after all items, so the file drops this player's queue.
        saveCrashData();
    }

    /**
     * The whole summed amount is deposited in one call, and the entry is removed first for the
     * same reason as with items.
     */
    private void deliverPendingMoney(Player player) {
        Double amount = pendingMoney.remove(player.getUniqueId());
        if (amount == null || amount <= 0) return;
        plugin.getLogger().info("[MoneyDelivery] Delivering pending " + amount + " to " + player.getName());
        depositMoney(player, amount);
        saveCrashData();
    }

    /**
     * Copies of the maps only; the item lists inside are the same objects the queue holds.
     */
    public Map<UUID, List<ItemStack>> getPendingItems() {
        return new HashMap<>(pendingItems);
    }

    public Map<UUID, Double> getPendingMoney() {
        return new HashMap<>(pendingMoney);
    }

    /**
     * Leaves endingBossBarActive and the end-display task alone and does not save; endAuction
     * saves right after this call.
     */
    private void clearAuctionStateForPersistence() {
        auctionActive = false;
        auctionStarting = false;
        auctionEnding = false;
        auctioneer = null;
        auctionItem = null;
        highestBidder = null;
        currentBid = 0;
        minimumBid = 0;
        bidHistory.clear();
    }

    private void queueItemForOffline(UUID uuid, ItemStack item) {
        queueItemForOffline(uuid, item, true);
    }

    /**
     * persist is false during loading, where loadCrashData saves once after everything is restored
     * instead of once per entry. Items are cloned when queued.
     */
    private void queueItemForOffline(UUID uuid, ItemStack item, boolean persist) {
        if (uuid == null || item == null) return;
        pendingItems.computeIfAbsent(uuid, id -> new ArrayList<>()).add(item.clone());
        if (persist) {
            saveCrashData();
        }
    }

    private void queueMoneyForOffline(UUID uuid, double amount) {
        queueMoneyForOffline(uuid, amount, true);
    }

    /**
     * merge adds to any amount already queued, so 50 and then 25 for the same UUID leaves 75.
     */
    private void queueMoneyForOffline(UUID uuid, double amount, boolean persist) {
        if (uuid == null || amount <= 0) return;
        pendingMoney.merge(uuid, amount, Double::sum);
        if (persist) {
            saveCrashData();
        }
    }

    /**
     * Queues are restored first, then a crashed auction adds its items and money to them, then
     * anyone already online is paid and the file is rewritten. That rewrite has no auction section
     * because the auction fields are still empty, so a crashed auction is settled only once. An
     * exception is logged, and whatever was restored before it stays in memory.
     */
    private void loadCrashData() {
        if (!crashDataFile.exists()) return;
        try {
            YamlConfiguration data = YamlConfiguration.loadConfiguration(crashDataFile);
            restorePendingItems(data.getConfigurationSection("pendingItems"));
            restorePendingMoney(data.getConfigurationSection("pendingMoney"));
            restoreCrashedAuction(data.getConfigurationSection("auction"));
            Bukkit.getOnlinePlayers().forEach(this::deliverPendingRewards);
            saveCrashData();
        } catch (Exception e) {
            plugin.getLogger().warning("Unable to load crash data: " + e.getMessage());
        }
    }

    /**
     * Keys that are not UUIDs are skipped. Each stored entry is decoded on its own, and one that
     * fails or decodes to null is kept as stored in unreadableItems instead of being dropped.
     */
    private void restorePendingItems(ConfigurationSection section) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            UUID uuid = parseUUID(key);
            if (uuid == null) continue;
            List<?> serializedItems = section.getList(key);
            if (serializedItems == null || serializedItems.isEmpty()) continue;
            for (Object obj : serializedItems) {
                try {
                    ItemStack stack = deserializeItem(obj);
                    if (stack != null) {
                        queueItemForOffline(uuid, stack, false);
                        continue;
                    }
                } catch (Throwable ignored) {
                }
                unreadableItems.computeIfAbsent(uuid, id -> new ArrayList<>()).add(obj);
            }
        }
    }

    /**
     * Keys that are not UUIDs, and amounts of zero or less, are skipped.
     */
    private void restorePendingMoney(ConfigurationSection section) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            UUID uuid = parseUUID(key);
            if (uuid == null) continue;
            double amount = section.getDouble(key, 0);
            if (amount > 0) {
                queueMoneyForOffline(uuid, amount, false);
            }
        }
    }

    /**
     * Only sections marked hasActiveAuction are settled. A bidder gets the item and the auctioneer
     * gets the stored bid. With no bidder the item goes back to the auctioneer. A missing or
     * unreadable item or a bad auctioneer UUID calls the auction off: the bidder gets the stored bid
     * back, and an unreadable item stays stored for the auctioneer.
     */
    private void restoreCrashedAuction(ConfigurationSection section) {
        if (section == null) return;
        boolean hadAuction = section.getBoolean("hasActiveAuction", false);
        if (!hadAuction) return;

        UUID highestId = parseUUID(section.getString("highestBidder.uuid"));
        // Falls back to minimumBid and then 0 only when currentBid is missing; saveCrashData
        // writes both keys whenever it writes an auction section.
        double storedBid = section.getDouble("currentBid", section.getDouble("minimumBid", 0));

        Object storedItemObj = section.get("item");
        ItemStack storedItem = storedItemObj == null ? null : deserializeItem(storedItemObj);
        UUID auctioneerId = parseUUID(section.getString("auctioneer.uuid"));
        // The stored item is kept under the auctioneer only when that UUID parses; otherwise it is
        // not kept.
        if (storedItem == null || auctioneerId == null) {
            if (highestId != null && storedBid > 0) queueMoneyForOffline(highestId, storedBid, false);
            if (storedItemObj != null && auctioneerId != null) unreadableItems.computeIfAbsent(auctioneerId, id -> new ArrayList<>()).add(storedItemObj);
            return;
        }

        // The bidder's money was withdrawn when they bid, so in a normal settlement the auctioneer
        // receives it; a storedBid of 0 queues nothing.
        if (highestId != null) {
            queueItemForOffline(highestId, storedItem, false);
            if (storedBid > 0) {
                queueMoneyForOffline(auctioneerId, storedBid, false);
            }
        } else {
            queueItemForOffline(auctioneerId, storedItem, false);
        }
    }

    /**
     * Returns null for null, empty or malformed text, so callers skip such keys.
     */
    private UUID parseUUID(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Rebuilds the whole file from memory on each call. The auction section is written whenever
     * any flag or auction field is set, but hasActiveAuction reflects only the three phase flags,
     * so a section written with no phase flag set is ignored on restore. Only IOException is
     * caught here.
     */
    private void saveCrashData() {
        try {
            if (!crashDataFile.getParentFile().exists()) {
                crashDataFile.getParentFile().mkdirs();
            }
            YamlConfiguration data = new YamlConfiguration();
            if (auctionActive || auctionStarting || auctionEnding || auctioneer != null || auctionItem != null || highestBidder != null) {
                ConfigurationSection auctionSection = data.createSection("auction");
                auctionSection.set("hasActiveAuction", auctionActive || auctionStarting || auctionEnding);
                if (auctioneer != null) {
                    ConfigurationSection auctioneerSection = auctionSection.createSection("auctioneer");
                    auctioneerSection.set("uuid", auctioneer.getUniqueId().toString());
                    auctioneerSection.set("name", auctioneer.getName());
                }
                if (auctionItem != null) {
                    // The prefixed string form is preferred; the raw serialize() map is used when
                    // serializeItem returns null.
                    String b64 = serializeItem(auctionItem);
                    if (b64 != null) auctionSection.set("item", b64);
                    else auctionSection.createSection("item", auctionItem.serialize());
                }
                auctionSection.set("currentBid", currentBid);
                auctionSection.set("minimumBid", minimumBid);
                if (highestBidder != null) {
                    ConfigurationSection highestSection = auctionSection.createSection("highestBidder");
                    highestSection.set("uuid", highestBidder.getUniqueId().toString());
                    highestSection.set("name", highestBidder.getName());
                }
            }
            if (!pendingItems.isEmpty() || !unreadableItems.isEmpty()) {
                ConfigurationSection pendingItemsSection = data.createSection("pendingItems");
                // Unreadable entries are written first. For a UUID that also has readable items,
                // the loop below overwrites that key with the unreadable entries followed by the
                // readable ones, so nothing is written twice.
                unreadableItems.forEach((uuid, stored) -> pendingItemsSection.set(uuid.toString(), stored));
                for (Map.Entry<UUID, List<ItemStack>> entry : pendingItems.entrySet()) {
                    List<Object> serialized = new ArrayList<>(unreadableItems.getOrDefault(entry.getKey(), List.of()));
                    for (ItemStack stack : entry.getValue()) {
                        String b64 = serializeItem(stack);
                        if (b64 != null) serialized.add(b64);
                        else serialized.add(stack.serialize());
                    }
                    pendingItemsSection.set(entry.getKey().toString(), serialized);
                }
            }
            if (!pendingMoney.isEmpty()) {
                ConfigurationSection pendingMoneySection = data.createSection("pendingMoney");
                for (Map.Entry<UUID, Double> entry : pendingMoney.entrySet()) {
                    pendingMoneySection.set(entry.getKey().toString(), entry.getValue());
                }
            }
            // No sections means no auction and empty queues, so the file is removed rather than
            // saved empty.
            if (data.getKeys(false).isEmpty()) {
                if (crashDataFile.exists()) crashDataFile.delete();
                return;
            }
	            data.save(crashDataFile);
	        } catch (IOException e) {
	            plugin.getLogger().warning("Unable to save crash data: " + e.getMessage());
	        }
	    }

    /**
     * Each title is built from config text colourised by MrLibColors, parsed as legacy
     * section-coded text, and then has its placeholders replaced.
     */
    private Component getStartAuctionBossBarTitle() {
        String template = MrLibColors.colorize(configManager.getStartAuctionText());
	        return LegacyComponentSerializer.legacySection().deserialize(template)
	            .replaceText(builder -> builder.matchLiteral("%countdown%").replacement(String.valueOf(countdown)));
	    }
	
	    /**
	     * %item% becomes the amount, an x and the item's display name, such as "16x " followed by
	     * the name; %price% shows currentBid plus one, so a current bid of 100 displays as 101.
	     */
	    private Component getAuctionBossBarTitle(String playerName) {
        String template = MrLibColors.colorize(configManager.getAuctionText());
	        return LegacyComponentSerializer.legacySection().deserialize(template)
	            .replaceText(builder -> builder.matchLiteral("%item%").replacement(
	                auctionItem != null ? Component.text(auctionItem.getAmount() + "x ").append(auctionItem.displayName()) : Component.text("")
	            ))
            .replaceText(builder -> builder.matchLiteral("%price%").replacement(df.format(currentBid + 1.0)))
            .replaceText(builder -> builder.matchLiteral("%player%").replacement(playerName))
            .replaceText(builder -> builder.matchLiteral("%countdown%").replacement(String.valueOf(countdown)));
    }

    /**
     * Receives text that is already formatted, so a winner's price comes through df and the
     * no-winner case shows "0".
     */
    private Component getEndAuctionBossBarTitle(String playerName, String price) {
        String template = MrLibColors.colorize(configManager.getEndAuctionText());
	        return LegacyComponentSerializer.legacySection().deserialize(template)
	            .replaceText(builder -> builder.matchLiteral("%player%").replacement(playerName))
	            .replaceText(builder -> builder.matchLiteral("%price%").replacement(price));
    }

    /**
     * Matched by enum name; null, or a name Adventure lacks, falls back to PURPLE.
     */
    private BossBar.Color convertColor(BarColor color) {
        if (color == null) return BossBar.Color.PURPLE;
        try {
            return BossBar.Color.valueOf(color.name());
        } catch (IllegalArgumentException e) {
            return BossBar.Color.PURPLE;
        }
    }

    /**
     * Segment counts map to the matching notched overlay; SOLID, any other style and null give a
     * plain progress bar.
     */
    private BossBar.Overlay convertStyle(BarStyle style) {
        if (style == null) return BossBar.Overlay.PROGRESS;
        switch (style) {
            case SEGMENTED_6:  return BossBar.Overlay.NOTCHED_6;
            case SEGMENTED_10: return BossBar.Overlay.NOTCHED_10;
            case SEGMENTED_12: return BossBar.Overlay.NOTCHED_12;
            case SEGMENTED_20: return BossBar.Overlay.NOTCHED_20;
            default:           return BossBar.Overlay.PROGRESS;
        }
    }

    /**
     * serializeAsBytes is looked up by reflection, so a server whose ItemStack lacks it lands in
     * the catch; on success the result is "base64:" plus the encoded bytes. The fallback is Bukkit
     * YAML text under "yaml:", and null is returned only if both fail.
     */
    private String serializeItem(ItemStack item) {
        if (item == null) return null;
        try {
            Method serializeMethod = ItemStack.class.getMethod("serializeAsBytes");
            byte[] bytes = (byte[]) serializeMethod.invoke(item);
            return "base64:" + Base64.getEncoder().encodeToString(bytes);
        } catch (Throwable ignored) {
            try {
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.set("item", item);
                return "yaml:" + yaml.saveToString();
            } catch (Throwable ignored2) {
                return null;
            }
        }
    }

    /**
     * Reverses serializeItem by prefix. A prefixed string that fails to decode is logged and,
     * being neither a section nor a map, ends up as null.
     */
    private ItemStack deserializeItem(Object obj) {
        if (obj == null) return null;
        if (obj instanceof String) {
            String str = (String) obj;
            if (str.startsWith("base64:")) {
                try {
                    byte[] bytes = Base64.getDecoder().decode(str.substring("base64:".length()));
                    Method deserializeMethod = ItemStack.class.getMethod("deserializeBytes", byte[].class);
                    return (ItemStack) deserializeMethod.invoke(null, (Object) bytes);
                } catch (Throwable e) {
                    plugin.getLogger().warning("Failed to deserialize base64 item: " + e.getMessage());
                }
            } else if (str.startsWith("yaml:")) {
                try {
                    YamlConfiguration yaml = new YamlConfiguration();
                    yaml.loadFromString(str.substring("yaml:".length()));
                    return yaml.getItemStack("item");
                } catch (Throwable t) {
                    plugin.getLogger().warning("Failed to deserialize yaml item: " + t.getMessage());
                }
            }
        }
        // The section and map forms come from the serialize() fallback. Exceptions from
        // ItemStack.deserialize reach the caller: restorePendingItems catches them per entry,
        // while in restoreCrashedAuction they reach loadCrashData's catch.
        if (obj instanceof ConfigurationSection) {
            return ItemStack.deserialize(((ConfigurationSection) obj).getValues(true));
        }
        if (obj instanceof Map) {
            return ItemStack.deserialize((Map<String, Object>) obj);
        }
        return null;
    }
}
