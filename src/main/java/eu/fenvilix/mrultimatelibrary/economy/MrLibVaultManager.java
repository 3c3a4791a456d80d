package eu.fenvilix.mrultimatelibrary.economy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Vault's Economy, which economy plugins register with Bukkit's services manager.
 */
public class MrLibVaultManager {

    private static final MrLibVaultManager instance = new MrLibVaultManager();

    public static MrLibVaultManager getInstance() {
        return instance;
    }

    /**
     * Looked up on every call, since an economy plugin may register after the plugins that use it.
     * Null when Vault or an economy is missing.
     */
    private Economy getEconomy() {
        try {
            RegisteredServiceProvider<Economy> registration = Bukkit.getServicesManager().getRegistration(Economy.class);
            return registration != null ? registration.getProvider() : null;
        } catch (NoClassDefFoundError vaultMissing) {
            return null;
        }
    }

    public boolean isEnabled() {
        return getEconomy() != null;
    }

    public boolean has(OfflinePlayer player, double amount) {
        Economy economy = getEconomy();
        return economy != null && economy.has(player, amount);
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        Economy economy = getEconomy();
        return economy != null && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        Economy economy = getEconomy();
        return economy != null && economy.depositPlayer(player, amount).transactionSuccess();
    }
}
