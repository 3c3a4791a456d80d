package eu.fenvilix.mrultimatelibrary.economy;

import org.bukkit.OfflinePlayer;

/**
 * One entry point for money, whichever economy a plugin is set to. Vault is the only type; it has a
 * single currency, so the currency argument is not used for it.
 */
public class MrLibEconomy {

    public enum EconomyType {
        VAULT
    }

    public static boolean has(OfflinePlayer player, EconomyType type, String currency, double amount) {
        return MrLibVaultManager.getInstance().has(player, amount);
    }

    public static boolean withdraw(OfflinePlayer player, EconomyType type, String currency, double amount) {
        return MrLibVaultManager.getInstance().withdraw(player, amount);
    }

    public static boolean deposit(OfflinePlayer player, EconomyType type, String currency, double amount) {
        return MrLibVaultManager.getInstance().deposit(player, amount);
    }

    public static boolean isEnabled(EconomyType type) {
        return MrLibVaultManager.getInstance().isEnabled();
    }
}
