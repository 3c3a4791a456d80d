/*
 * Stand-in for the MrCommunityQuest plugin: its listener keeps a tally per player of auctions
 * created, items won and money earned, and prints each call that MrAuctionsBid makes.
 */
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class MrCommunityQuest extends JavaPlugin {
    private final AuctionsListener listener = new AuctionsListener();

    public AuctionsListener getMrAuctionsBidListener() {
        return listener;
    }

    public class AuctionsListener {
        /** Per player: auctions created, items won, money earned. */
        private final Map<UUID, double[]> tally = new ConcurrentHashMap<>();

        public void processAuctionCreation(Player player, ItemStack item, double minimumPrice) {
            count(player, 0, 1, "created an auction of " + item + " from " + minimumPrice);
        }

        public void processItemWithdrawal(Player player, ItemStack item) {
            count(player, 1, 1, "won " + item);
        }

        public void processAuctionEarnings(Player player, double amount) {
            count(player, 2, amount, "earned " + amount);
        }

        private void count(Player player, int index, double amount, String what) {
            double[] counts = tally.computeIfAbsent(player.getUniqueId(), id -> new double[3]);
            counts[index] += amount;
            getLogger().info(player.getName() + " " + what + " (created " + (int) counts[0] + ", won " + (int) counts[1] + ", earned " + counts[2] + ")");
        }
    }
}
