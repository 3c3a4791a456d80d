/*
 * Starts and stops the auction plugin on a Bukkit server. On enable it starts the shared library
 * and builds the config, message and blacklist managers. It then builds the auction manager that
 * takes all three, wires the /auctions command, registers itself as a listener and publishes help
 * entries. On disable it stops the library and force-ends any running auction. Player joins are
 * forwarded to the auction manager. The getters hand out the instances built in onEnable.
 */
package eu.fenvilix.mrauctionsbid;

import eu.fenvilix.mrauctionsbid.commands.AuctionsCommand;
import eu.fenvilix.mrauctionsbid.integrations.MrCommunityQuestIntegration;
import eu.fenvilix.mrauctionsbid.managers.AuctionManager;
import eu.fenvilix.mrauctionsbid.managers.BlacklistManager;
import eu.fenvilix.mrauctionsbid.managers.ConfigManager;
import eu.fenvilix.mrauctionsbid.managers.MessageManager;
import eu.fenvilix.mrultimatelibrary.MrLibRegisterPlugin;
import eu.fenvilix.mrultimatelibrary.MrUltimateLibrary;

import java.util.ArrayList;
import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hlavní třída pluginu MrAuctionsBid
 */
public final class MrAuctionsBid extends JavaPlugin implements Listener {
    
    /**
     * Each manager field stays null until onEnable reaches its constructor; if an earlier step
     * throws, the catch swallows the error and later callers of the getters receive null.
     */
    private ConfigManager configManager;
    private MessageManager messageManager;
    private BlacklistManager blacklistManager;
    private AuctionManager auctionManager;
    private Economy economy;
    private MrCommunityQuestIntegration communityQuestIntegration;
    
    @Override
    public void onEnable() {
        // Every failure during startup, Errors included, is caught and passed to the library's
        // error reporter; a failure inside the reporter is ignored too, so the server keeps
        // running with whatever was built before the failure.
        try {

        
        // Nastavit název pluginu pro logger
        eu.fenvilix.mrultimatelibrary.utils.MrLibConsoleSayer.setHostPluginName(this.getName());
        // === MRLIB INITIALIZATION ===
        MrUltimateLibrary.init(this);
        // init runs before start, and both run before the register call and the help-registration
        // helpers below, which call into the same library.
        MrUltimateLibrary.start();
        
        // Register with MrLib
        MrLibRegisterPlugin.register(this, "mrauctionsbid", true);
        
        // Inicializace managerů
        this.configManager = new ConfigManager(this);
        this.messageManager = new MessageManager(this);
        // The three managers are built before AuctionManager because its constructor receives them
        // as arguments.
        this.blacklistManager = new BlacklistManager(this);
        
        // Inicializace AuctionManager (musí být po ConfigManager)
        this.auctionManager = new AuctionManager(this, configManager, messageManager, blacklistManager);
        
        // Inicializace Community Quest Integration
        this.communityQuestIntegration = new MrCommunityQuestIntegration(this);
        
        // Registrace příkazů
        AuctionsCommand auctionsCommand = new AuctionsCommand(this, auctionManager, blacklistManager, configManager, messageManager);
        // getCommand returns null when "auctions" is not declared in the plugin descriptor; the
        // resulting exception would land in the catch and skip listener and help registration.
        getCommand("auctions").setExecutor(auctionsCommand);
        getCommand("auctions").setTabCompleter(auctionsCommand);
        

        
        // Registrace event listeneru
        getServer().getPluginManager().registerEvents(this, this);
        
        // Register all commands with MrLib for tab completion and command discovery
        List<eu.fenvilix.mrultimatelibrary.utils.MrLibHelper.CommandInfo> commands = new ArrayList<>();
        // Each entry holds usage text, a description and an example; they are registered under the
        // name MrAuctionsBid, the same name AuctionsCommand passes to showPluginHelp.
        commands.add(new eu.fenvilix.mrultimatelibrary.utils.MrLibHelper.CommandInfo("/mab create <price>", "Create a new auction with the item in your hand", "/mab create 100"));
        commands.add(new eu.fenvilix.mrultimatelibrary.utils.MrLibHelper.CommandInfo("/mab bid <price>", "Bid on the active auction", "/mab bid 110"));
        commands.add(new eu.fenvilix.mrultimatelibrary.utils.MrLibHelper.CommandInfo("/mab reload", "Reload the configuration files", "/mab reload"));
        commands.add(new eu.fenvilix.mrultimatelibrary.utils.MrLibHelper.CommandInfo("/mab blacklist <add/remove>", "Manage blacklisted materials (Item in your hand)", "/mab blacklist add"));
        commands.add(new eu.fenvilix.mrultimatelibrary.utils.MrLibHelper.CommandInfo("/mab pending", "Claim your pending rewards", "/mab pending"));
        
        eu.fenvilix.mrultimatelibrary.utils.MrLibHelper.registerPluginCommands(this, "MrAuctionsBid", "/mab", commands);
        } catch (Throwable e) { try { MrUltimateLibrary.reportError("MrAuctionsBid", e); } catch (Throwable ex) {} }
    }
    
    @Override
    public void onDisable() {
        // The library is stopped first, then the running auction is ended; the null check covers a
        // startup that failed before the auction manager was built.
        try {

        
        // === MRLIB SHUTDOWN ===
        MrUltimateLibrary.stop();
        
        // Ukončit probíhající aukci
        if (auctionManager != null) {
            auctionManager.forceEndAuction();
        }
        
        this.getLogger().info("MrAuctionsBid has been disabled!");
        } catch (Throwable e) { try { MrUltimateLibrary.reportError("MrAuctionsBid", e); } catch (Throwable ex) {} }
    }
    
    private boolean setupEconomy() {
        return true;
    }
    
    /**
     * Called because onEnable registers this class via registerEvents(this, this); the null check
     * keeps joins harmless when startup failed early.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Zpracovat odměny pro připojujícího se hráče
        if (auctionManager != null) {
            auctionManager.handlePlayerJoin(player);
        }
    }
    
    /**
     * Získá instanci ConfigManager
     * @return ConfigManager
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    /**
     * Získá instanci MessageManager
     * @return MessageManager
     */
    public MessageManager getMessageManager() {
        return messageManager;
    }
    
    /**
     * Získá instanci BlacklistManager
     * @return BlacklistManager
     */
    public BlacklistManager getBlacklistManager() {
        return blacklistManager;
    }
    
    /**
     * Získá instanci AuctionManager
     * @return AuctionManager
     */
    public AuctionManager getAuctionManager() {
        return auctionManager;
    }
    
    /**
     * Získá instanci Economy (Vault)
     * @return Economy
     */
    public Economy getEconomy() {
        return economy;
    }
    
    /**
     * Získá instanci Community Quest Integration
     * @return MrCommunityQuestIntegration
     */
    public MrCommunityQuestIntegration getCommunityQuestIntegration() {
        return communityQuestIntegration;
    }
}
