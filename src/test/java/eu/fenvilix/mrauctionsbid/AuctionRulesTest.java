/*
 * Covers the edge cases under the auction jobs: refused creates and bids, delivery to offline
 * players and to full inventories, blacklist entries tied to custom model data, fallbacks for bad
 * config values, message migration, and colours as a player sees them. Each test starts the
 * plugin, drives it with run() and ticks(), and checks text, balances, inventories and files. A
 * start(true, false) run gives output with colours rendered as ANSI escape codes, which two tests
 * read.
 */
package eu.fenvilix.mrauctionsbid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvilix.mrauctionsbid.managers.ConfigManager;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The rules, branches and error paths that the auction jobs rest on. */
class AuctionRulesTest extends PluginHost {
    private static final File DATA = new File("plugins/MrAuctionsBid");

    @Test
    void createRefusals() throws Exception {
        start();
        run("join Alice 100", "join Bob");
        assertTrue(run("Alice: /mab create 1000").contains("Hold the item in your main hand."));
        run("hand Alice DIAMOND");
        assertTrue(run("Alice: /mab create").contains("Usage: /mab create <price>"));
        // Text, negatives, NaN and Infinity are all refused as invalid amounts, not as too low.
        assertTrue(run("Alice: /mab create ten").contains("Enter a valid, positive amount."));
        assertTrue(run("Alice: /mab create -5").contains("Enter a valid, positive amount."));
        assertTrue(run("Alice: /mab create NaN").contains("Enter a valid, positive amount."));
        assertTrue(run("Alice: /mab create Infinity").contains("Enter a valid, positive amount."));
        // 999 is under the 1000 minimum.
        assertTrue(run("Alice: /mab create 999").contains("The amount is too low, the limit is 1000."));
        // The refused creates leave the diamond in Alice's hand.
        assertTrue(inventory("Alice").contains("DIAMOND x1"));
        // Operators hold mrauctionsbid.bypass.minimum.
        assertTrue(run("op Alice", "Alice: /mab create 10").contains("Your auction of 1x [Diamond] starts soon, from 10."));
        // Alice's auction is still in its countdown, which already blocks Bob, and his stone is
        // not taken.
        assertTrue(run("hand Bob STONE", "Bob: /mab create 2000").contains("An auction is already running"));
        assertTrue(inventory("Bob").contains("STONE x1"));
    }

    @Test
    void bidRefusals() throws Exception {
        start();
        run("join Carol 100");
        assertTrue(run("Carol: /mab bid 50").contains("There is no auction to bid on."));
        openAuction();
        // The seller is refused even with a high enough bid.
        assertTrue(run("Alice: /mab bid 5000").contains("You cannot bid on your own auction."));
        // Bidding exactly the 1000 start price is too low; a bid must exceed it.
        assertTrue(run("Bob: /mab bid 1000").contains("The amount is too low, the limit is 1000."));
        assertTrue(run("Bob: /mab bid 0").contains("Enter a valid, positive amount."));
        assertTrue(run("Bob: /mab bid lots").contains("Enter a valid, positive amount."));
        assertTrue(run("Bob: /mab bid NaN").contains("Enter a valid, positive amount."));
        // Carol holds 100, short of 2000.
        assertTrue(run("Carol: /mab bid 2000").contains("You do not have enough money."));
        run("Bob: /mab bid 1100");
        // A leader cannot raise their own bid.
        assertTrue(run("Bob: /mab bid 1200").contains("You are already the highest bidder."));
        ticks(201);
        // 201 ticks later the auction is in its last seconds. Carol is refused as closed, even
        // though 1150 beats 1100 and she lacks the money.
        assertTrue(run("Carol: /mab bid 1150").contains("The auction ends in a few seconds, bidding is closed."));
        // Only Bob's 1100 was taken: 5000 - 1100 = 3900, and Carol keeps 100.
        assertEquals(3900, balance("Bob"));
        assertEquals(100, balance("Carol"));
    }

    @Test
    void offlineWinnerGetsTheItemAtJoinAndAFullInventoryDropsTheRest() throws Exception {
        start();
        openAuction();
        run("Bob: /mab bid 1500", "quit Bob");
        ticks(301);
        // The winner is offline at the end, yet the item is not returned to Alice.
        assertFalse(inventory("Alice").contains("DIAMOND"));
        run("join Bob");
        server.getPlayer("Bob").getInventory().removeItem(new ItemStack(Material.DIAMOND, 2));
        // Of the 36 main slots, 35 hold dirt and one holds 63 diamonds, leaving room for exactly 1
        // more diamond.
        server.getPlayer("Bob").getInventory().addItem(new ItemStack(Material.DIRT, 35 * 64), new ItemStack(Material.DIAMOND, 63));
        run("quit Bob");
        ticks(60);
        run("hand Alice DIAMOND 3", "Alice: /mab create 1000");
        ticks(61);
        // 1000.5 beats the 1000 start price, so fractional bids are accepted.
        run("join Bob", "Bob: /mab bid 1000.5", "quit Bob");
        ticks(301);
        String joined = run("join Bob");
        // Of the 3 diamonds won, 1 tops the stack up to 64 and the other 2 drop at Bob's position,
        // together with the notice.
        assertTrue(inventory("Bob").contains("DIAMOND x64"), printed());
        assertTrue(joined.contains("[world] dropped DIAMOND x2 at [12, 64, -7]"), joined);
        assertTrue(joined.contains("[Bob] [MrAuctionsBid] Upozorneni! Inventar byl plny pri doruceni, itemy spadly na zem na: world [12, 64, -7]"));
    }

    @Test
    void onlineWinnerWithAFullInventoryGetsTheItemAtTheirFeetAndAColouredNotice() throws Exception {
        start(true, false);
        openAuction();
        // 36 stacks of dirt fill every slot, so both diamonds drop.
        server.getPlayer("Bob").getInventory().addItem(new ItemStack(Material.DIRT, 36 * 64));
        run("Bob: /mab bid 1500");
        String end = ticks(301);
        assertTrue(end.contains("[world] dropped DIAMOND x2"));
        // The notice must arrive colourized, with no raw &c&l left in it.
        assertTrue(end.contains("Upozorneni!") && !end.contains("&c&l"), end);
    }

    @Test
    void blacklistEntriesWithCustomModelData() throws Exception {
        start();
        run("op Alice", "join Alice 100", "hand Alice DIAMOND_SWORD 1 1001");
        // "add HAND" blacklists the held item as material plus model data; the keyword is
        // case-insensitive, so the second add is reported as a duplicate.
        assertTrue(run("Alice: /mab blacklist add HAND").contains("DIAMOND_SWORD:1001 was added to the blacklist."));
        assertTrue(run("Alice: /mab blacklist add hand").contains("DIAMOND_SWORD:1001 is already on the blacklist."));
        assertTrue(run("Alice: /mab create 1000").contains("This item cannot be auctioned."));
        // Model data 1002 is a different entry, so this sword may be sold.
        assertTrue(run("hand Alice DIAMOND_SWORD 1 1002", "Alice: /mab create 1000").contains("Your auction of"));
        // 422 ticks carry that auction through its countdown, its timer and its ended bar.
        ticks(422);
        // A sword without model data does not match DIAMOND_SWORD:1001.
        assertTrue(run("hand Alice DIAMOND_SWORD", "Alice: /mab create 1000").contains("Your auction of"));
    }

    @Test
    void configFallbacksForUnknownColoursStylesAndSounds() throws Exception {
        DATA.mkdirs();
        // The file exists before start(), so the plugin reads these values instead of writing its
        // own.
        write(new File(DATA, "config.yml"), "MrAuctionsBid:\n  BossBars:\n    StartAuction:\n      BarColor: orange\n      BarStyle: notched_10\n"
                + "    Auction:\n      BarColor: blue\n      BarStyle: WAVY\n    EndAuction:\n      BarStyle: segmented_6\n"
                + "  Sounds:\n    StartAuction: entity.player.levelup\n    BidtoAuction: no.such.sound\n");
        start();
        ConfigManager config = plugin.getConfigManager();
        // orange is unknown and falls back to GREEN, notched_10 is read as SEGMENTED_10 and WAVY
        // falls back to SOLID. A sound in dotted key form resolves to its constant, and an unknown
        // sound gives BLOCK_AMETHYST_BLOCK_STEP. Keys that are absent keep 1000 and 15.
        assertEquals(BarColor.GREEN, config.getStartAuctionBarColor());
        assertEquals(BarStyle.SEGMENTED_10, config.getStartAuctionBarStyle());
        assertEquals(BarColor.BLUE, config.getAuctionBarColor());
        assertEquals(BarStyle.SOLID, config.getAuctionBarStyle());
        assertEquals(BarStyle.SEGMENTED_6, config.getEndAuctionBarStyle());
        assertEquals(Sound.ENTITY_PLAYER_LEVELUP, config.getStartAuctionSound());
        assertEquals(Sound.BLOCK_AMETHYST_BLOCK_STEP, config.getBidToAuctionSound());
        assertEquals(1000, config.getMinimumPriceAuctionStart());
        assertEquals(15, config.getAuctionTimer());
    }

    @Test
    void missingMessagesAreMigratedAndOwnTextsKept() throws Exception {
        DATA.mkdirs();
        // Only one message exists. Start must add the missing keys, such as Prefix and the bid
        // usage, and keep the custom NoAuction text.
        write(new File(DATA, "messages.yml"), "MrAuctionsBid:\n  Messages:\n    NoAuction: '&cNo auction now.'\n");
        start();
        String messages = read(new File(DATA, "messages.yml"));
        assertTrue(messages.contains("No auction now.") && messages.contains("Prefix:") && messages.contains("Bid: '&cUsage: /mab bid <amount>'"), messages);
        run("join Bob");
        assertTrue(run("Bob: /mab bid 5").contains("[Bob] [MrAuctionsBid] No auction now."));
        assertTrue(run("Bob: /mab bid").contains("Usage: /mab bid <amount>"));
    }

    @Test
    void coloursAndGradientsAsAPlayerSeesThem() throws Exception {
        start(true, false);
        run("join Alice");
        String banner = run("Alice: /mab");
        // The gradient runs from #8B5CF6 to #D946EF and the bold holds on every letter; &7 is grey.
        String gradient = banner.substring(banner.indexOf("\u001b[1m\u001b[38;2;139;92;246mM"), banner.indexOf("\u001b[38;2;217;70;239md"));
        // "MrAuctionsBid" has 13 letters, so its "i" sits at t = 6 / 12 = 0.5: red 139 + 78 * 0.5
        // = 178, green 92 - 22 * 0.5 = 81, and blue 246 - 7 * 0.5 = 242.5, which rounds to 243. A
        // reset or normal-intensity code would mean the bold had been dropped.
        assertTrue(gradient.contains("\u001b[38;2;178;81;243mi") && !gradient.contains("\u001b[0m") && !gradient.contains("\u001b[22m"), gradient);
        // &7 renders as 170,170,170.
        assertTrue(banner.contains("\u001b[38;2;170;170;170mv1.0.0"));
        // &c renders as 255,85,85.
        assertTrue(run("Alice: /mab bid 5").contains("\u001b[38;2;255;85;85mThere is no auction to bid on."));
    }
}
