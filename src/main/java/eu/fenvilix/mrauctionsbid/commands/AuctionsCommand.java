/*
 * Handles the /auctions command, also reached through the mab label, and its tab completion.
 * onCommand lowercases the first argument and dispatches on it. help, stats/info/diagnostics and
 * reload work from any sender, while create, bid, blacklist and pending need a player and check
 * their own permission. Arguments are parsed and validated here. The auction, blacklist and reward
 * work itself is handed to the managers, and player feedback goes through message keys resolved by
 * the message manager.
 */
package eu.fenvilix.mrauctionsbid.commands;

import eu.fenvilix.mrauctionsbid.MrAuctionsBid;
import eu.fenvilix.mrauctionsbid.managers.AuctionManager;
import eu.fenvilix.mrauctionsbid.managers.BlacklistManager;
import eu.fenvilix.mrauctionsbid.managers.ConfigManager;
import eu.fenvilix.mrauctionsbid.managers.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Třída pro správu příkazu /auctions
 * 
 * <p><strong>PERMISSIONS:</strong></p>
 * <ul>
 *   <li>mrauctionsbid.command.create - Permission to create auctions</li>
 *   <li>mrauctionsbid.command.bid - Permission to bid in auctions</li>
 *   <li>mrauctionsbid.command.reload - Permission to reload plugin configuration</li>
 *   <li>mrauctionsbid.command.blacklist - Permission to manage blacklist</li>
 *   <li>mrauctionsbid.command.pending - Permission to view pending rewards</li>
 *   <li>mrauctionsbid.command.stats - Permission to view plugin statistics</li>
 * </ul>
 * 
 * <p><strong>COMMANDS:</strong></p>
 * <ul>
 *   <li>/mab create <price> - Create new auction with item in hand</li>
 *   <li>/mab bid <amount> - Place bid on current auction</li>
 *   <li>/mab reload - Reload plugin configuration (Admin)</li>
 *   <li>/mab stats - View plugin statistics and auction info (Admin)</li>
 *   <li>/mab blacklist add/remove <item|HAND> - Manage item blacklist (Admin)</li>
 *   <li>/mab pending <player> - View player's pending rewards (Admin)</li>
 * </ul>
 * 
 * <p><strong>USAGE EXAMPLES:</strong></p>
 * <pre>
 * // Create auction with diamond
 * /mab create 1000
 * 
 * // Place bid of $1500
 * /mab bid 1500
 * 
 * // Add item to blacklist
 * /mab blacklist add NETHERITE_SWORD
 * 
 * // Add item in hand to blacklist
 * /mab blacklist add HAND
 * 
 * // Check player's pending rewards
 * /mab pending PlayerName
 * 
 * // View plugin statistics
 * /mab stats
 * 
 * // Reload configuration
 * /mab reload
 * </pre>
 */
public class AuctionsCommand implements CommandExecutor, TabCompleter {
    
    /**
     * The plugin instance supplies the version shown in banners, the server used to look up
     * players and the auction manager used by the stats view.
     */
    private final MrAuctionsBid plugin;
    private final AuctionManager auctionManager;
    private final BlacklistManager blacklistManager;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    
    /**
     * Konstruktor třídy AuctionsCommand
     * 
     * @param plugin Hlavní instance pluginu
     * @param auctionManager Manager pro správu aukcí
     * @param blacklistManager Manager pro správu blacklistu
     * @param configManager Manager pro správu konfigurace
     * @param messageManager Manager pro správu zpráv
     */
    public AuctionsCommand(MrAuctionsBid plugin, AuctionManager auctionManager, BlacklistManager blacklistManager, 
                          ConfigManager configManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.auctionManager = auctionManager;
        this.blacklistManager = blacklistManager;
        this.configManager = configManager;
        this.messageManager = messageManager;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        
        // With no arguments the mab label prints a banner with the version from the plugin
        // descriptor; any other label shows help page 1 to players or a short text help to the
        // console.
        if (args.length == 0) {
            if (label.equalsIgnoreCase("mab")) {
                sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize(""));
                sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize("  {#8B5CF6>}&lMrAuctionsBid{#D946EF<} &7v" + plugin.getDescription().getVersion()));
                sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize("  &7Advanced auction bidding plugin."));
                sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize(""));
                sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize("  &fStatus: &aOperational"));
                sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize("  &fAuthor: &e_ExampleDev_"));
                sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize(""));
                sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize("  &7Type {#8B5CF6>}/mab help{#D946EF<} &7for commands."));
                sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize(""));
                return true;
            }

            if (sender instanceof Player) {
                eu.fenvilix.mrultimatelibrary.utils.MrLibHelper.showPluginHelp((Player) sender, "MrAuctionsBid", 1);
            } else {
                sender.sendMessage("--- MrAuctionsBid Console Help ---");
                sender.sendMessage("/mab reload - Reload plugin configuration");
            }
            return true;
        }

        // Subcommand matching is case-insensitive, so "/mab BID 10" reaches the bid branch.
        String sub = args[0].toLowerCase();
        
        if (sub.equals("help")) {
            int page = 1;
            if (args.length > 1) {
                // A non-numeric page such as "abc" is ignored and page 1 is shown; the page number
                // is not range-checked here.
                try { page = Integer.parseInt(args[1]); } catch (NumberFormatException ignored) {}
            }
            if (sender instanceof Player) {
                eu.fenvilix.mrultimatelibrary.utils.MrLibHelper.showPluginHelp((Player) sender, "MrAuctionsBid", page);
            } else {
                sender.sendMessage("--- MrAuctionsBid Console Help ---");
                sender.sendMessage("/mab reload - Reload plugin configuration");
            }
            return true;
        }

        // All three names share the stats permission and lead to the same diagnostics view, which
        // works from the console as well.
        if (sub.equals("info") || sub.equals("stats") || sub.equals("diagnostics")) {
            if (!sender.hasPermission("mrauctionsbid.command.stats")) {
                if (sender instanceof Player) messageManager.sendMessage((Player) sender, "NoPermission");
                else sender.sendMessage("You do not have permission to run this command.");
                return true;
            }
            handleInfoCommand(sender);
            return true;
        }

        // Reload musí jít zvládnout z konzole
        if (sub.equals("reload")) {
            // Reload is matched before the player-only guard so the console can run it; its
            // permission check happens inside handleReloadCommand.
            handleReloadCommand(sender);
            return true;
        }
        
        // Ostatní příkazy (kromě help a info) pokračují pouze pro hráče
        if (!(sender instanceof Player)) {
            // Console senders get this for every subcommand not handled above, unknown ones
            // included.
            sender.sendMessage("This command can only be used by players!");
            return true;
        }
        
        Player player = (Player) sender;
        
        switch (sub) {
            case "create":
                handleCreateCommand(player, args);
                break;
            case "bid":
                handleBidCommand(player, args);
                break;
            case "blacklist":
                handleBlacklistCommand(player, args);
                break;
            case "pending":
                handlePendingCommand(player, args);
                break;
            // Unknown subcommands from players open page 1 of the library help rather than an
            // error.
            default:
                // Pro hráče použijeme MrLib Help
                if (sender instanceof Player) {
                    eu.fenvilix.mrultimatelibrary.utils.MrLibHelper.showPluginHelp((Player) sender, "MrAuctionsBid", 1);
                }
                break;
        }
        
        // Returning true in every case stops Bukkit from printing the usage line from the plugin
        // descriptor.
        return true;
    }
    
    /**
     * Requires exactly one argument after create, so both "/mab create" and "/mab create 100
     * extra" get the usage message.
     */
    private void handleCreateCommand(Player player, String[] args) {
        if (!player.hasPermission("mrauctionsbid.command.create")) {
            messageManager.sendMessage(player, "NoPermission");
            return;
        }
        
        if (args.length != 2) {
            player.sendMessage(messageManager.getUsageMessage("Create"));
            return;
        }
        
        // Získat item z ruky hráče
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        // An empty main hand comes back as AIR and is rejected before the price is parsed, so no
        // auction is created without an item.
        if (itemInHand == null || itemInHand.getType() == Material.AIR) {
            messageManager.sendMessage(player, "NoItemInHand");
            return;
        }
        
        // Parsování počáteční ceny
        double price;
        try {
            // parseDouble also accepts forms such as "1e3" (1000.0) and "100.5", so start prices
            // are not limited to whole numbers.
            price = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            messageManager.sendMessage(player, "InvalidAmount");
            return;
        }
        
        // A start price of 0 is allowed here, unlike bids, which must be strictly positive.
        // NaN and Infinity, which parseDouble also accepts, are refused too.
        if (price < 0 || !Double.isFinite(price)) {
            messageManager.sendMessage(player, "InvalidAmount");
            return;
        }
        
        // Vytvořit aukci
        auctionManager.createAuction(player, itemInHand, price);
    }
    
    /**
     * Same shape as create: permission, then exactly one argument, then parsing; no held item is
     * needed to bid.
     */
    private void handleBidCommand(Player player, String[] args) {
        if (!player.hasPermission("mrauctionsbid.command.bid")) {
            messageManager.sendMessage(player, "NoPermission");
            return;
        }
        
        if (args.length != 2) {
            player.sendMessage(messageManager.getUsageMessage("Bid"));
            return;
        }
        
        // Parsování výše nabídky
        double amount;
        try {
            // As with create, "2.5e2" parses to 250.0 and is treated as a normal bid.
            amount = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            messageManager.sendMessage(player, "InvalidAmount");
            return;
        }
        
        // Zero, negative and non-finite bids are rejected here. Any further checks against the
        // current highest bid are left to placeBid.
        if (amount <= 0 || !Double.isFinite(amount)) {
            messageManager.sendMessage(player, "InvalidAmount");
            return;
        }
        
        // Přidat nabídku
        auctionManager.placeBid(player, amount);
    }
    
    /**
     * Runs for players and the console; a missing permission is reported through the message
     * system for players and as plain text otherwise.
     */
    private void handleReloadCommand(CommandSender sender) {
        if (!sender.hasPermission("mrauctionsbid.command.reload")) {
            if (sender instanceof Player) messageManager.sendMessage((Player) sender, "NoPermission");
            else sender.sendMessage("You do not have permission to run this command.");
            return;
        }
        
        // Předčasně ukončit probíhající aukci
        auctionManager.forceEndAuction();
        
        // Reload konfigurace
        configManager.reloadConfig();
        // The messages are reloaded before the confirmation below is sent, so the confirmation is
        // looked up from the freshly loaded texts.
        messageManager.reloadMessages();
        blacklistManager.loadBlacklist();
        
        if (sender instanceof Player) {
            messageManager.sendMessage((Player) sender, "ConfigReloaded");
        } else {
            sender.sendMessage("Configuration files reloaded successfully.");
        }
    }
    
    private void handleBlacklistCommand(Player player, String[] args) {
        if (!player.hasPermission("mrauctionsbid.command.blacklist")) {
            messageManager.sendMessage(player, "NoPermission");
            return;
        }
        
        // At least three arguments are needed and any extra ones are ignored; the action is
        // lowercased and the item name uppercased, so "blacklist ADD diamond" targets DIAMOND.
        if (args.length < 3) {
            player.sendMessage(messageManager.getUsageMessage("Blacklist"));
            return;
        }
        
        String action = args[1].toLowerCase();
        String itemName = args[2].toUpperCase();
        
        switch (action) {
            case "add":
                handleBlacklistAdd(player, itemName);
                break;
            case "remove":
                handleBlacklistRemove(player, itemName);
                break;
            default:
                player.sendMessage(messageManager.getUsageMessage("Blacklist"));
                break;
        }
    }
    
    /**
     * HAND in any case counts, because itemName has been uppercased; it adds the held item through
     * the ItemStack overload, while any other name goes through the String overload. The boolean
     * only chooses between the added and already-listed messages.
     */
    private void handleBlacklistAdd(Player player, String itemName) {
        if (itemName.equals("HAND")) {
            // Přidat item z ruky
            ItemStack itemInHand = player.getInventory().getItemInMainHand();
            if (itemInHand == null || itemInHand.getType() == Material.AIR) {
                messageManager.sendMessage(player, "NoItemInHand");
                return;
            }
            
            if (blacklistManager.addToBlacklist(itemInHand)) {
                // For the held item the display name comes from the blacklist manager in both
                // outcomes, while the name-based branch echoes the uppercased name typed.
                String displayName = blacklistManager.getItemDisplayName(itemInHand);
                messageManager.sendMessage(player, "ItemAdded", "%item%", displayName);
            } else {
                String displayName = blacklistManager.getItemDisplayName(itemInHand);
                messageManager.sendMessage(player, "ItemAlreadyInBlacklist", "%item%", displayName);
            }
        } else {
            // Přidat podle materiálu
            if (blacklistManager.addToBlacklist(itemName)) {
                messageManager.sendMessage(player, "ItemAdded", "%item%", itemName);
            } else {
                messageManager.sendMessage(player, "ItemAlreadyInBlacklist", "%item%", itemName);
            }
        }
    }
    
    private void handleBlacklistRemove(Player player, String itemName) {
        // Removal always works by name; HAND has no special meaning here, so a held item cannot be
        // removed this way.
        if (blacklistManager.removeFromBlacklist(itemName)) {
            messageManager.sendMessage(player, "ItemRemoved", "%item%", itemName);
        } else {
            messageManager.sendMessage(player, "ItemNotInBlacklist", "%item%", itemName);
        }
    }
    
    /**
     * Shows the rewards waiting for another player; the target must be named, so "/mab pending"
     * alone gets the PendingUsage message.
     */
    private void handlePendingCommand(Player player, String[] args) {
        if (!player.hasPermission("mrauctionsbid.command.pending")) {
            messageManager.sendMessage(player, "NoPermission");
            return;
        }
        
        if (args.length < 2) {
            messageManager.sendMessage(player, "PendingUsage");
            return;
        }
        
        String targetName = args[1];
        // Bukkit's getPlayer(String) only finds online players and may match a name prefix, so
        // "Ste" can resolve to an online "Steve"; offline targets cannot be inspected.
        Player target = plugin.getServer().getPlayer(targetName);
        
        if (target == null) {
            messageManager.sendMessage(player, "PlayerNotOnline", "%player%", targetName);
            return;
        }
        
        // Both maps are keyed by player UUID, and a missing entry is read as nothing pending.
        Map<UUID, List<ItemStack>> pendingItems = auctionManager.getPendingItems();
        Map<UUID, Double> pendingMoney = auctionManager.getPendingMoney();
        
        List<ItemStack> items = pendingItems.get(target.getUniqueId());
        Double money = pendingMoney.get(target.getUniqueId());
        
        messageManager.sendMessage(player, "PendingRewardsHeader", "%player%", target.getName());
        
        // Zobrazit itemy
        if (items != null && !items.isEmpty()) {
            messageManager.sendMessage(player, "PendingItemsHeader", "%count%", String.valueOf(items.size()));
            for (ItemStack item : items) {
                // Items are listed by material name and stack size only, so custom names or
                // enchantments do not appear.
                messageManager.sendMessage(player, "PendingItemFormat", "%item%", item.getType().name(), "%amount%", String.valueOf(item.getAmount()));
            }
        } else {
            messageManager.sendMessage(player, "PendingItemsNone");
        }
        
        // Zobrazit peníze
        if (money != null && !(money <= 0)) {
            // String.valueOf prints the raw double, for example 150.0, with no currency
            // formatting.
            messageManager.sendMessage(player, "PendingMoneyFormat", "%amount%", String.valueOf(money));
        } else {
            messageManager.sendMessage(player, "PendingMoneyNone");
        }
    }
    
    private void handleInfoCommand(CommandSender sender) {
        // The measured time covers only the two size lookups below, not the sending of the
        // messages.
        long start = System.currentTimeMillis();
        
        // Získat statistiky
        int pendingMoneyCount = auctionManager.getPendingMoney().size();
        int pendingItemsCount = auctionManager.getPendingItems().size();
        
        long time = System.currentTimeMillis() - start;

        sender.sendMessage("");
        sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize("  {#8B5CF6>}&l\u1d0d\u0280\u1d00\u1d1c\u1d04\u1d1b\u026a\u1d0f\u0274\ua731\u0299\u026a\u1d05 - Statistics{#D946EF<} &7v" + plugin.getDescription().getVersion()));
        sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize("  &7Real-time diagnostic information & performance metrics."));
        sender.sendMessage("");
        
        sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize("  {#8B5CF6}&l\u2758 {#3B82F6}System & Integrations:"));
        sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize("  &8\u2022 &7Economy Type: &f" + configManager.getEconomyType()));
        // Vault status is read from the library's Vault manager, not from this plugin's economy
        // field.
        sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize("  &8\u2022 &7Vault Enabled: &f" + eu.fenvilix.mrultimatelibrary.economy.MrLibVaultManager.getInstance().isEnabled()));
        sender.sendMessage("");
        
        sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize("  {#8B5CF6}&l\u2758 {#3B82F6}Global Auction Data:"));
        // Reads the auction state through the plugin's getter, which returns the instance built in
        // onEnable.
        sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize("  &8\u2022 &7Active Auction: &f" + (plugin.getAuctionManager().isAuctionActive() ? "Yes" : "No")));
        sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize("  &8\u2022 &7Pending Offline Items: &f" + pendingItemsCount));
        sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize("  &8\u2022 &7Pending Offline Money: &f" + pendingMoneyCount));
        sender.sendMessage("");
        sender.sendMessage(eu.fenvilix.mrultimatelibrary.utils.MrLibColors.colorize("  &7Stats calculated in {#8B5CF6}" + time + "ms"));
        sender.sendMessage("");
    }

    /**
     * Every filter below is a case-insensitive prefix match on the argument typed so far; an empty
     * argument matches every option.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            // These are the suggested first words; "diagnostics" is accepted by onCommand but is
            // not offered here.
            List<String> subcommands = Arrays.asList("create", "bid", "reload", "blacklist", "pending", "help", "stats", "info");
            return subcommands.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        
        if (args.length == 2 && args[0].equalsIgnoreCase("blacklist")) {
            List<String> actions = Arrays.asList("add", "remove");
            return actions.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        
        if (args.length == 3 && args[0].equalsIgnoreCase("blacklist")) {
            if (args[1].equalsIgnoreCase("add")) {
                List<String> materials = new ArrayList<>();
                materials.add("HAND");
                // HAND is offered first, followed by every material that is an item; the list is
                // rebuilt on every completion request.
                for (Material material : Material.values()) {
                    if (material.isItem()) {
                        materials.add(material.name());
                    }
                }
                return materials.stream()
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args[1].equalsIgnoreCase("remove")) {
                // Removal suggests the entries currently in the blacklist instead of all
                // materials.
                return blacklistManager.getBlacklistedItems().stream()
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }
        
        // For any other position an empty list is returned, which Bukkit shows as no suggestions,
        // whereas returning null would make it suggest player names.
        return completions;
    }
}
