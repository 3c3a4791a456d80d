package eu.fenvilix.mrultimatelibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvilix.mrauctionsbid.PluginHost;
import eu.fenvilix.mrultimatelibrary.stats.FenviLixStats;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;

/** The library parts carried in the plugin's jar: registration, update check, telemetry, version detection. */
class LibraryTest extends PluginHost {
    /**
     * The library's data folder, which the base class wipes before each test with the rest of
     * plugins.
     */
    private static final File LIBRARY = new File("plugins/MrUltimateLibrary");

    private String startAndCheckForUpdates(String versions, String answer) throws Exception {
        write(new File(SERVICES, "modrinth/mrauctionsbid.txt"), versions);
        start();
        // One tick lets the scheduled update check begin; its answer is then awaited.
        ticks(1);
        waitFor(() -> printed().contains(answer));
        return printed();
    }

    @Test
    void registrationAndTheUpdateCheckFindANewerRelease() throws Exception {
        // 1.1.0 is newer than the running 1.0.0, so the check reports it.
        String console = startAndCheckForUpdates("1.0.0 release\n1.1.0 release\n", "A new version");
        assertTrue(console.contains("[MrAuctionsBid] Plugin connecting to MrUltimateLibrary: MrAuctionsBid v1.0.0"));
        assertTrue(console.contains("[MrAuctionsBid] A new version 1.1.0 is available, you are running 1.0.0."), console);
        assertEquals("1.1.0", MrLibRegisterPlugin.getPlugin("MrAuctionsBid").getLatestStableVersion());
    }

    @Test
    void updateCheckChoosesTheNewestReleaseAsStableAndTheNewestBetaOrAlphaAsDev() throws Exception {
        // Stable is the newest release line, 1.0.0, which equals the running version; dev is the
        // newest beta or alpha, where 1.1.0-alpha beats 1.0.1-beta.
        String console = startAndCheckForUpdates("0.9.0 release\n1.0.1-beta beta\n1.0.0 release\n1.1.0-alpha alpha\n", "latest version");
        assertTrue(console.contains("You are running the latest version 1.0.0."), console);
        MrLibRegisterPlugin.RegisteredPlugin registered = MrLibRegisterPlugin.getPlugin("MrAuctionsBid");
        assertEquals("1.0.0", registered.getLatestStableVersion());
        assertEquals("1.1.0-alpha", registered.getLatestDevVersion());
    }

    @Test
    void failedUpdateCheckIsOneConsoleLine() throws Exception {
        start();
        ticks(1);
        waitFor(() -> printed().contains("updates"));
        assertTrue(printed().contains("[MrAuctionsBid] Could not check for updates: Modrinth answered 404"));
        // The failure must appear without a stack trace.
        assertFalse(printed().contains("Exception"));
    }

    @Test
    void telemetryAfterThePolicyIsAccepted() throws Exception {
        // The first start with an empty library folder shows the notice and creates the server id
        // and the stats key.
        String first = start();
        assertTrue(first.contains("MrUltimateLibrary » Privacy & Telemetry Notice") && first.contains("Restarting the server implies agreement"));
        assertTrue(new File(LIBRARY, "server-id.txt").isFile());
        String key = read(new File(LIBRARY, ".statskey"));
        assertTrue(read(new File(SERVICES, "keys.txt")).contains(key) && !key.isEmpty());
        stop();
        // A stop before the policy is accepted sends no shutdown report.
        assertEquals("", read(new File(SERVICES, "shutdown.log")));

        // Turning both settings on stands for accepting the policy.
        write(new File(LIBRARY, "config.yml"), "analytics: true\nerror-reporting: true\n");
        assertFalse(start().contains("Privacy & Telemetry Notice"));
        // The key created on the first start is reused after the restart.
        assertEquals(key, read(new File(LIBRARY, ".statskey")));
        ticks(100);
        waitFor(() -> read(new File(SERVICES, "ping.log")).contains("mrauctionsbid"));
        assertTrue(read(new File(SERVICES, "ping.log")).contains("\"plugin_slug\":\"mrauctionsbid\""));

        // The error goes both to the report-error service and to the console at SEVERE level.
        MrUltimateLibrary.reportError("MrAuctionsBid", new IllegalStateException("auction broke"));
        waitFor(() -> read(new File(SERVICES, "report-error.log")).contains("auction broke"));
        assertTrue(read(new File(SERVICES, "report-error.log")).contains("\"message\":\"auction broke\""));
        assertTrue(printed().contains("[SEVERE] [MrAuctionsBid] An error occurred in MrAuctionsBid: java.lang.IllegalStateException: auction broke"));

        FenviLixStats.executeStartupReport("MrAuctionsBid", server.getConsoleSender());
        ticks(1);
        waitFor(() -> printed().contains("URL: "));
        Matcher url = Pattern.compile("URL: (\\S+)").matcher(printed());
        assertTrue(url.find(), printed());
        String report = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url.group(1))).build(), HttpResponse.BodyHandlers.ofString()).body();
        // Here the slug is the plugin name as passed, while pings and shutdown reports carry the
        // lower-case slug.
        assertTrue(report.contains("\"plugin_slug\":\"MrAuctionsBid\"") && report.contains("\"startup_log\":\"[INFO] Enabling MrAuctionsBid"), report);

        stop();
        // With the policy accepted, the stop now posts a shutdown report.
        assertTrue(read(new File(SERVICES, "shutdown.log")).contains("\"plugin_slug\":\"mrauctionsbid\""));
    }

    @Test
    void aStatsServiceThatNeverAnswersHoldsUpNeitherStartNorStop() throws Exception {
        write(new File(LIBRARY, "server-id.txt"), "server-hash");
        // The key check and the shutdown report are taken but never answered.
        services.createContext("/api/key/verify-or-create", exchange -> {});
        services.createContext("/api/analytics/shutdown", exchange -> {});
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
                start();
                stop();
            });
        } finally {
            // The contexts are removed in finally because the service instance is shared with
            // every later test.
            services.removeContext("/api/key/verify-or-create");
            services.removeContext("/api/analytics/shutdown");
        }
    }

    private static void serverVersion(String version) {
        // The proxy answers getVersion with the given string and null for every other Server
        // method.
        Bukkit.setServer((Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] { Server.class },
                (proxy, method, args) -> method.getName().equals("getVersion") ? version : null));
        // Clearing the cache makes the detector read the new version string.
        MrLibVersionDetector.clearCache();
    }

    @Test
    void versionDetectorOnTheOldAndTheNewScheme() {
        serverVersion("git-Paper-196 (MC: 1.20.1)");
        assertEquals("1.20.1", MrLibVersionDetector.getVersion());
        assertTrue(MrLibVersionDetector.is1_20() && MrLibVersionDetector.isSupported() && !MrLibVersionDetector.isNewVersionScheme());
        assertTrue(MrLibVersionDetector.isAtLeast(20, 1) && !MrLibVersionDetector.isAtLeast(21));

        serverVersion("git-Paper-39 (MC: 26.1)");
        assertEquals("26.1", MrLibVersionDetector.getVersion());
        assertTrue(MrLibVersionDetector.is26() && MrLibVersionDetector.isAtLeast(21) && MrLibVersionDetector.isSupported());
        // 26.1 packs to 26,001,000, that is 26 × 1,000,000 + 1 × 1,000.
        assertEquals(26001000, MrLibVersionDetector.getVersionNumber());

        serverVersion("git-Paper-5 (MC: 1.21.11)");
        // 1.21.11 is expected to count as unsupported.
        assertFalse(MrLibVersionDetector.isSupported());
        serverVersion("unknown");
        // A string with no version in it gives "Unknown" and major version 0.
        assertEquals("Unknown", MrLibVersionDetector.getVersion());
        assertEquals(0, MrLibVersionDetector.getMajorVersion());
    }
}
