/* Stand-in for the Paper server's world: it prints the items dropped in it. */
package standin;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInWorld implements World {
    private final StandInServer server;
    private final String name;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // Unlike Paper, which spawns an item entity near the location with a small random offset,
        // this stub only prints the drop and returns an Item that is never added to any world.
        Dropped dropped = new Dropped(location, item.clone());
        server.print("[" + name + "] ", Component.text("dropped " + item + " at [" + (int) location.getX() + ", "
                + (int) location.getY() + ", " + (int) location.getZ() + "]"));
        return dropped;
    }

    private final class Dropped implements Item {
        private final UUID uuid = UUID.randomUUID();
        private final Location location;
        private final ItemStack stack;

        Dropped(Location location, ItemStack stack) {
            this.location = location;
            this.stack = stack;
        }

        @Override
        public ItemStack getItemStack() {
            return stack;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public World getWorld() {
            return StandInWorld.this;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public void sendMessage(String message) {
        }

        @Override
        public String getName() {
            return stack.getType().name();
        }

        @Override
        public boolean hasPermission(String name) {
            return false;
        }
    }
}
