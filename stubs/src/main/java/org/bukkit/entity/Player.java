/* Stand-in for the Paper 1.21.1 API, which no reachable registry serves: only the members this project calls. */
package org.bukkit.entity;

import net.kyori.adventure.bossbar.BossBarViewer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends Entity, OfflinePlayer, BossBarViewer {
    PlayerInventory getInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
