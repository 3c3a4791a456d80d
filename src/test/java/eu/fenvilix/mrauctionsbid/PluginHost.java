/*
 * Gives the plugin tests a shared harness: the outside services start once per JVM, and each test
 * begins with an empty plugins folder and cleared service logs. A test must call start before
 * anything that touches server or output, because both stay null until then. Every helper that
 * drives the server goes through capture, so it answers only the console text printed during that
 * call, while printed() gives everything since the last start. waitFor and the file helpers let
 * tests poll and read what the services wrote to disk.
 */
package eu.fenvilix.mrauctionsbid;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import standin.MrCommunityQuest;
import standin.OutsideServices;
import standin.StandInServer;

/**
 * Runs the built plugin in the stand-in server, from target/classes and its plugin.yml, in the
 * test working directory target/test-run. Ticks are stepped by hand; the Modrinth and stats
 * settings point at the stand-in services on this machine.
 */
public abstract class PluginHost {
    protected static final File SERVICES = new File("services");
    /**
     * Static and only started when null, so every test class extending this shares one service
     * instance and one port for the whole run.
     */
    protected static HttpServer services;

    protected StandInServer server;
    protected MrAuctionsBid plugin;
    private ByteArrayOutputStream output;
    /**
     * Lets stopServer skip a second shutdown when the test already called stop().
     */
    private boolean stopped;

    @BeforeAll
    static void startOutsideServices() throws IOException {
        if (services == null) {
            // Leftovers from an earlier run are removed before the services begin writing into the
            // folder.
            delete(SERVICES);
            services = OutsideServices.start(0, SERVICES);
            // The URL is built from the port actually bound, read back from the server address.
            String url = "http://127.0.0.1:" + services.getAddress().getPort();
            // Both properties get the same URL because one server answers the stats and the
            // Modrinth requests alike.
            System.setProperty("mrlib.stats.url", url);
            System.setProperty("mrlib.modrinth.url", url);
        }
    }

    @BeforeEach
    void freshServerFolder() {
        delete(new File("plugins"));
        // Only these four files are cleared, so other files in the services folder, such as
        // keys.txt, carry over from test to test.
        Stream.of("ping.log", "shutdown.log", "report-error.log", "modrinth/mrauctionsbid.txt").forEach(f -> delete(new File(SERVICES, f)));
    }

    @AfterEach
    void stopServer() {
        // server is null when a test never called start.
        if (server != null && !stopped) server.shutdown();
    }

    /** Starts a new server as a restart would, without stopping the one before (as kill -9 does). */
    protected String start(boolean colours, boolean withCommunityQuest) throws Exception {
        // Each start gets a new buffer, so printed() never shows text from an earlier server in
        // the same test.
        output = new ByteArrayOutputStream();
        server = new StandInServer(new PrintStream(output, true, StandardCharsets.UTF_8), colours);
        stopped = false;
        if (withCommunityQuest) {
            server.addBuiltIn(new MrCommunityQuest(), new PluginDescriptionFile("MrCommunityQuest", "1.0.0", MrCommunityQuest.class.getName()));
        }
        // Loads the plugin from the location the compiled MrAuctionsBid class was loaded from, the
        // target/classes folder named above.
        plugin = (MrAuctionsBid) server.load(new File(MrAuctionsBid.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        // Answers only what enabling the plugins printed.
        return capture(server::enablePlugins);
    }

    protected String start() throws Exception {
        return start(false, false);
    }

    protected String stop() {
        // Set before the shutdown, so the after-each hook will not shut down again even if this
        // one throws.
        stopped = true;
        return capture(server::shutdown);
    }

    /** Runs console lines and answers what was printed meanwhile. */
    protected String run(String... lines) {
        return capture(() -> {
            for (String line : lines) server.runLine(line);
        });
    }

    protected String ticks(int count) {
        return capture(() -> {
            for (int i = 0; i < count; i++) server.tick();
        });
    }

    /** Alice holds 2 diamonds and auctions them from 1000; Bob has 5000; bidding is open. */
    protected String openAuction() {
        // Answers the commands' output followed by the output of the 61 ticks.
        return run("join Alice 100", "join Bob 5000", "hand Alice DIAMOND 2", "Alice: /mab create 1000") + ticks(61);
    }

    protected String inventory(String name) {
        return java.util.Arrays.toString(server.getPlayer(name).getInventory().getContents());
    }

    protected double balance(String name) {
        return server.getEconomy().getBalance(server.getPlayer(name));
    }

    protected String printed() {
        return output.toString(StandardCharsets.UTF_8);
    }

    private String capture(Runnable action) {
        // The buffer length before the action marks where this call's output starts; if it held 40
        // bytes and the action adds 25, bytes 40 to 64 are decoded.
        int mark = output.size();
        action.run();
        return new String(output.toByteArray(), mark, output.size() - mark, StandardCharsets.UTF_8);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart (about 5 seconds), then returns quietly even if the
        // condition is still false, so the caller's assertion reports the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    }

    protected static String read(File file) {
        try {
            // A missing file reads as the empty string, which lets tests assert that a log was
            // never written.
            return file.exists() ? Files.readString(file.toPath()) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected static void write(File file, String text) throws IOException {
        // The path needs a parent directory, because getParentFile gives null for a bare file
        // name.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    protected static void delete(File file) {
        if (!file.exists()) return;
        try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
            // Reverse order visits children before their directory, so each directory is already
            // empty when its turn comes; the results of delete are not checked.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
