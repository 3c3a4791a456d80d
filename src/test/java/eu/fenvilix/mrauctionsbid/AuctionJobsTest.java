/*
 * End-to-end checks of the auction plugin. Each test calls start(), sends console and player
 * commands through run(), and moves time on with ticks() at 20 to a second. It then asserts on the
 * printed text, balances, inventories and data files. openAuction() leaves Alice's two diamonds up
 * for bidding from 1000, with Bob holding 5000, as the balances asserted below show. The countdown
 * lasts 60 ticks and the auction 300. Events records the plugin's create and win events for the
 * tests that check their values.
 */
package eu.fenvilix.mrauctionsbid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvilix.mrauctionsbid.api.events.AuctionCreateEvent;
import eu.fenvilix.mrauctionsbid.api.events.AuctionWinEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** One test for each job the plugin offers, driven through the stand-in server's console. */
class AuctionJobsTest extends PluginHost {
    /**
     * The plugin's data folder; tests read and rewrite its YAML files and .crashdata there
     * directly.
     */
    private static final File DATA = new File("plugins/MrAuctionsBid");

    /**
     * Keeps every create and win event in the order they fire, so a test reads the first one with
     * get(0).
     */
    public static class Events implements Listener {
        final List<AuctionCreateEvent> created = new ArrayList<>();
        final List<AuctionWinEvent> won = new ArrayList<>();

        @EventHandler
        public void onCreate(AuctionCreateEvent event) {
            created.add(event);
        }

        @EventHandler
        public void onWin(AuctionWinEvent event) {
            won.add(event);
        }
    }

    /**
     * Registers a new Events before the action under test; events fired before this call are not
     * recorded.
     */
    private Events listen() {
        Events events = new Events();
        server.registerEvents(events, plugin);
        return events;
    }

    @Test
    void startWritesTheFilesAndStopSettlesTheRunningAuction() throws Exception {
        start();
        for (String file : List.of("config.yml", "messages.yml", "blacklist.yml")) {
            assertTrue(new File(DATA, file).isFile(), file);
        }
        assertTrue(run("auctions").contains("--- MrAuctionsBid Console Help ---"));
        openAuction();
        run("Bob: /mab bid 1500");
        stop();
        // stop() is expected to settle the open auction like a normal end: Bob receives the
        // diamonds, and Alice, who began with 100, ends with 100 + 1500 = 1600.
        assertTrue(inventory("Bob").contains("DIAMOND x2"));
        assertEquals(1600, balance("Alice"));
    }

    @Test
    void bannerAndHelpPages() throws Exception {
        start();
        run("join Alice");
        String banner = run("Alice: /mab");
        assertTrue(banner.contains("[Alice]   MrAuctionsBid v1.0.0") && banner.contains("Author: _ExampleDev_"), banner);
        String help = run("Alice: /auction");
        for (String usage : List.of("/mab create <price>", "/mab bid <price>", "/mab reload", "/mab blacklist <add/remove>", "/mab pending")) {
            assertTrue(help.contains("[Alice]   " + usage + " - "), usage);
        }
        assertTrue(help.contains("Page 1 of 1"));
        // The five usages fit on one page, since (5 + 4) / 5 = 1, so page 9 is clamped to page 1
        // and still lists /mab pending.
        assertTrue(run("Alice: /mab help 9").contains("[Alice]   /mab pending - Claim your pending rewards"));
        assertTrue(run("mab help").contains("/mab reload - Reload plugin configuration"));
    }

    @Test
    void createTakesTheItemRunsTheCountdownAndOpensBidding() throws Exception {
        start();
        Events events = listen();
        // Alice joins with 100 and Bob with nothing; creating takes the held diamonds at once,
        // before the countdown has ended.
        String created = run("join Alice 100", "join Bob", "hand Alice DIAMOND 2", "Alice: /mab create 1000");
        assertTrue(created.contains("[Alice] [MrAuctionsBid] Your auction of 2x [Diamond] starts soon, from 1000."), created);
        assertTrue(created.contains("[Bob] hears BLOCK_AMETHYST_BLOCK_PLACE"));
        assertTrue(created.contains("[Bob] boss bar Auction starting in 3 seconds [100%, GREEN]"));
        assertFalse(inventory("Alice").contains("DIAMOND"));
        assertEquals(1000, events.created.get(0).getStartPrice());
        // After 21 ticks, 2 of the 3 countdown seconds are left, shown as 2 / 3 = 67%.
        assertTrue(ticks(21).contains("[Bob] boss bar Auction starting in 2 seconds [67%, GREEN]"));
        // After 61 ticks in all, the 60-tick countdown is over and bidding opens with the
        // 15-second timer full.
        String opened = ticks(40);
        assertTrue(opened.contains("[Bob] [MrAuctionsBid] Alice auctions 2x [Diamond] from 1000! Bid with /auction bid <amount>."), opened);
        assertTrue(opened.contains("[Bob] boss bar 2x [Diamond]  | Auction end in 15 seconds (/auction bid) [100%, YELLOW]"));
    }

    @Test
    void bidTakesTheMoneyRefundsTheLeaderAndExtendsTheTimerUpToItsLength() throws Exception {
        start();
        openAuction();
        run("join Carol 5000");
        // 100 ticks use 5 of the auction's 15 seconds, leaving 10 when Bob bids.
        ticks(100);
        String first = run("Bob: /mab bid 1200");
        // Bob pays 1200 out of 5000 at once, leaving 3800.
        assertEquals(3800, balance("Bob"));
        assertTrue(first.contains("[Alice] [MrAuctionsBid] Bob bids 1200 on 2x [Diamond]!") && first.contains("[Carol] hears BLOCK_AMETHYST_BLOCK_STEP"), first);
        String second = run("Carol: /mab bid 1300");
        // Carol's higher bid returns Bob's 1200, bringing him back to 5000, and costs her 1300 of
        // 5000, leaving 3700.
        assertEquals(5000, balance("Bob"));
        assertEquals(3700, balance("Carol"));
        assertTrue(second.contains("[Bob] [MrAuctionsBid] You were outbid on 2x [Diamond], your 1200 was refunded."), second);
        // 10 seconds were left: the first bid gives 15, the second cannot pass the auction's 15.
        assertTrue(ticks(1).contains("Auction end in 15 seconds"));
    }

    @Test
    void endGivesTheItemAndTheMoneyThenRemovesTheBar() throws Exception {
        start();
        Events events = listen();
        openAuction();
        run("Bob: /mab bid 1500");
        // 301 ticks pass the 300-tick auction, so the win message, the payout and the win event
        // all appear together.
        String end = ticks(301);
        assertTrue(end.contains("[Bob] [MrAuctionsBid] You won 2x [Diamond] for 1500!"), end);
        assertTrue(inventory("Bob").contains("DIAMOND x2"));
        assertEquals(1600, balance("Alice"));
        assertEquals(1500, events.won.get(0).getAmount());
        assertTrue(end.contains("[Alice] boss bar Auction Ended, winner is Bob buyed for 1500 [0%, RED]") && end.contains("[Bob] hears BLOCK_AMETHYST_CLUSTER_BREAK"));
        // The ended bar still counts as a running auction until it is hidden 60 ticks later, so a
        // create before then is refused.
        assertTrue(run("hand Alice STONE", "Alice: /mab create 1000").contains("An auction is already running"));
        assertTrue(ticks(60).contains("[Alice] boss bar hidden"));
        assertTrue(run("Alice: /mab create 1000").contains("Your auction of 1x [Stone]"));
        // Without the second start flag, no MrCommunityQuest line is printed.
        assertFalse(printed().contains("MrCommunityQuest"));
    }

    @Test
    void auctionWithoutBidsGivesTheItemBack() throws Exception {
        start();
        openAuction();
        // With no bids, the winner is None at price 0, the diamonds go back and Alice's 100 is
        // unchanged.
        assertTrue(ticks(301).contains("winner is None buyed for 0"));
        assertTrue(inventory("Alice").contains("DIAMOND x2"));
        assertEquals(100, balance("Alice"));
    }

    @Test
    void blacklistAddAndRemoveChangeTheFileAndWhatCanBeAuctioned() throws Exception {
        start();
        run("op Alice", "join Alice 100", "hand Alice DIAMOND");
        // The typed name is upper-cased before it is stored, so "diamond" is written to the file
        // as DIAMOND.
        assertTrue(run("Alice: /mab blacklist add diamond").contains("[Alice] [MrAuctionsBid] DIAMOND was added to the blacklist."));
        assertTrue(read(new File(DATA, "blacklist.yml")).contains("- DIAMOND"));
        assertTrue(run("Alice: /mab create 1000").contains("This item cannot be auctioned."));
        assertTrue(run("Alice: /mab blacklist remove DIAMOND").contains("DIAMOND was removed from the blacklist."));
        assertFalse(read(new File(DATA, "blacklist.yml")).contains("DIAMOND"));
        assertTrue(run("Alice: /mab create 1000").contains("Your auction of"));
    }

    @Test
    void pendingShowsWhatWaitsForAnOnlinePlayer() throws Exception {
        start();
        openAuction();
        // Bob rejoins while leading, so the end finds the leader it stored offline.
        run("Bob: /mab bid 1500", "quit Bob", "join Bob");
        ticks(301);
        String pending = run("op Alice", "Alice: /mab pending Bob");
        // Bob is the buyer, so his pending rewards hold the diamonds and no money.
        assertTrue(pending.contains("Pending rewards of Bob:") && pending.contains("Items (1):") && pending.contains("- 2x DIAMOND"), pending);
        assertTrue(pending.contains("No pending money."));
        // A name that matches no online player is refused.
        assertTrue(run("Alice: /mab pending Nobody").contains("Nobody is not online."));
    }

    @Test
    void statsPageForAdminsOnly() throws Exception {
        start();
        String stats = run("mab stats");
        // Run from the console, the stats page shows the Vault economy and no active auction,
        // while Bob as a plain player is refused /mab info.
        assertTrue(stats.contains("Economy Type: Vault") && stats.contains("Vault Enabled: true") && stats.contains("Active Auction: No"), stats);
        assertTrue(run("join Bob", "Bob: /mab info").contains("You do not have permission to do that."));
    }

    @Test
    void reloadEndsTheAuctionAndRereadsAllThreeFiles() throws Exception {
        start();
        openAuction();
        run("Bob: /mab bid 1500");
        // The files are changed while the auction runs. The reload must first end that auction,
        // which hands Bob the diamonds. It then picks up the 5000 minimum, the new NoAuction text
        // and a blacklist holding only STONE.
        write(new File(DATA, "config.yml"), read(new File(DATA, "config.yml")).replace("MinimumPriceAuctionStart: 1000", "MinimumPriceAuctionStart: 5000"));
        write(new File(DATA, "messages.yml"), read(new File(DATA, "messages.yml")).replace("There is no auction to bid on.", "Nothing to bid on."));
        write(new File(DATA, "blacklist.yml"), "blacklisted-items:\n- STONE\n");
        assertTrue(run("mab reload").contains("Configuration files reloaded successfully."));
        assertTrue(inventory("Bob").contains("DIAMOND x2"));
        // Lets the ended bar clear before the refusals are checked.
        ticks(60);
        assertTrue(run("Bob: /mab bid 10").contains("Nothing to bid on."));
        assertTrue(run("hand Alice DIAMOND", "Alice: /mab create 1000").contains("the limit is 5000"));
        // 6000 clears the new minimum, so this refusal can only come from the blacklist.
        assertTrue(run("hand Alice STONE", "Alice: /mab create 6000").contains("This item cannot be auctioned."));
    }

    @Test
    void tabCompletion() throws Exception {
        start();
        run("op Alice", "join Alice", "Alice: /mab blacklist add GOLD_INGOT");
        // Completion works by prefix: "bl" gives blacklist, add offers material names that start
        // with the typed text, and remove offers only what is already listed, here GOLD_INGOT.
        assertTrue(run("tab Alice /mab bl").contains("[Alice] tab [blacklist]"));
        assertTrue(run("tab Alice /mab blacklist ").contains("tab [add, remove]"));
        assertTrue(run("tab Alice /mab blacklist add DIA").contains("tab [DIAMOND, DIAMOND_SWORD]"));
        assertTrue(run("tab Alice /mab blacklist remove ").contains("tab [GOLD_INGOT]"));
    }

    @Test
    void joinDeliversPendingMoneyAndShowsTheCurrentBar() throws Exception {
        start();
        openAuction();
        // Alice is offline at the end, so her 1500 is held back and paid when she joins, giving
        // 100 + 1500 = 1600, and the ended bar is shown to her at join.
        run("Bob: /mab bid 1500", "quit Alice");
        ticks(301);
        String joined = run("join Alice");
        assertEquals(1600, balance("Alice"));
        assertTrue(joined.contains("[Alice] boss bar Auction Ended, winner is Bob buyed for 1500 [0%, RED]"), joined);
    }

    @Test
    void crashDataIsSettledAtTheNextStartAndOnlyOnce() throws Exception {
        start();
        openAuction();
        run("Bob: /mab bid 1500");
        // While a bid is active, the auction state is mirrored to .crashdata.
        assertTrue(read(new File(DATA, ".crashdata")).contains("hasActiveAuction: true"));
        // Calling start() again without stop() acts as a restart after a crash. Alice joins here
        // with no money, so her 1500 is exactly the settled bid, and the file is then deleted.
        start();
        run("join Alice", "join Bob");
        assertTrue(inventory("Bob").contains("DIAMOND x2"));
        assertEquals(1500, balance("Alice"));
        assertFalse(new File(DATA, ".crashdata").exists());
        // A third start finds no file, so nothing is paid twice.
        start();
        run("join Alice", "join Bob");
        assertFalse(inventory("Bob").contains("DIAMOND"));
        assertEquals(0, balance("Alice"));
    }

    @Test
    void communityQuestIsToldOfCreationWinAndEarnings() throws Exception {
        // The second flag turns on the MrCommunityQuest lines, each showing that player's running
        // counts of auctions created and won and money earned.
        start(false, true);
        openAuction();
        run("Bob: /mab bid 1500");
        // 361 ticks run past the auction's end at 301 and through the 60 ticks the ended bar
        // stays.
        String log = ticks(361);
        assertTrue(printed().contains("[MrCommunityQuest] Alice created an auction of DIAMOND x2 from 1000.0 (created 1, won 0, earned 0.0)"));
        assertTrue(log.contains("[MrCommunityQuest] Bob won DIAMOND x2 (created 0, won 1, earned 0.0)"), log);
        assertTrue(log.contains("[MrCommunityQuest] Alice earned 1500.0 (created 1, won 0, earned 1500.0)"));
        // An unsold auction runs 60 + 300 ticks plus the bar's 60. It is reported as created, but
        // never as won or earned.
        String unsold = run("hand Bob DIAMOND", "Bob: /mab create 1000") + ticks(421);
        assertTrue(unsold.contains("Bob created an auction") && !unsold.contains("] Bob won") && !unsold.contains("] Bob earned"), unsold);
    }
}
