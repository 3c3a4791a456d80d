/* Stand-in for the Paper server's player: what it is sent is printed by the stand-in server. */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.bossbar.BossBarImplementation;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final StandInInventory inventory;
    private final Location location;
    /** Each boss bar this player sees, with the line last printed for it. */
    private final Map<BossBar, String> bossBars = new LinkedHashMap<>();

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = uuidOf(name);
        this.inventory = server.inventoryOf(uuid);
        // Every player stands at this one fixed spot and never moves, and getLocation returns this
        // same object, so a caller that changes it changes what later calls return; Bukkit gives
        // each player its own position and a fresh Location on each call.
        this.location = new Location(server.world, 12.5, 64, -7.5);
    }

    /** The same UUID at every join, as an offline-mode server gives it. */
    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    /** False for this object once its player has quit, even after the player joins again. */
    @Override
    public boolean isOnline() {
        return server.isOnline(this);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] ", message);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Nothing is played: the sound is only printed, and the location, volume and pitch are
        // ignored.
        server.print("[" + name + "] ", Component.text("hears " + sound));
    }

    @Override
    public void showBossBar(BossBar bar) {
        BossBarImplementation.get(bar, BossBarViewers.class).viewers.add(this);
        bossBars.putIfAbsent(bar, "");
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBarImplementation.get(bar, BossBarViewers.class).viewers.remove(this);
        if (bossBars.remove(bar) != null) server.print("[" + name + "] ", Component.text("boss bar hidden"));
    }

    void hideAllBossBars() {
        List.copyOf(bossBars.keySet()).forEach(this::hideBossBar);
    }

    @Override
    public Iterable<? extends BossBar> activeBossBars() {
        return List.copyOf(bossBars.keySet());
    }

    /** Prints each boss bar whose title or progress changed since it was last printed. */
    void showBossBarChanges() {
        for (Map.Entry<BossBar, String> entry : bossBars.entrySet()) {
            BossBar bar = entry.getKey();
            Component line = Component.text("boss bar ").append(bar.name())
                    .append(Component.text(" [" + Math.round(bar.progress() * 100) + "%, " + bar.color() + "]"));
            String text = LegacyComponentSerializer.legacySection().serialize(line);
            if (!text.equals(entry.getValue())) {
                entry.setValue(text);
                server.print("[" + name + "] ", line);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInPlayer && ((StandInPlayer) obj).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
