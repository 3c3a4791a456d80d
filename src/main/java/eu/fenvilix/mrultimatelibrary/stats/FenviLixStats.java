/*
 * Runs opt-in usage telemetry for the library and for the plugins registered with it. init reads
 * the stored server id and API key from plugins/MrUltimateLibrary, verifies or obtains a key from
 * the stats service, and schedules a repeating async task that sends one ping per registered
 * plugin. accept writes the server id file, and a later init treats that file as acceptance.
 * Pings, error reports and shutdown notices each require the shared static flags accepted and
 * keyActive plus a server hash, and go out as hand-built JSON through one shared HttpClient.
 * Startup reports are limited to one per five minutes and send plugin versions, hooked plugins and
 * a masked copy of latest.log, then tell the requesting sender the URL that comes back.
 */
package eu.fenvilix.mrultimatelibrary.stats;

import eu.fenvilix.mrultimatelibrary.MrLibRegisterPlugin;
import eu.fenvilix.mrultimatelibrary.MrUltimateLibrary;
import eu.fenvilix.mrultimatelibrary.economy.MrLibEconomy;
import eu.fenvilix.mrultimatelibrary.scheduler.MrLibScheduler;
import eu.fenvilix.mrultimatelibrary.utils.MrLibColors;
import eu.fenvilix.mrultimatelibrary.utils.MrLibConfig;
import eu.fenvilix.mrultimatelibrary.utils.MrLibConsoleSayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class FenviLixStats {

    /**
     * The base URL comes from the mrlib.stats.url system property. It is read once, when the class
     * loads, so the property must be set before then. The three endpoint constants below are fixed
     * from this same value.
     */
    private static final String STATS_URL = System.getProperty("mrlib.stats.url", "https://dev.stats-service.example");
    private static final String PING_URL = STATS_URL + "/api/analytics/ping";
    private static final String ERROR_URL = STATS_URL + "/api/analytics/report-error";
    private static final String SHUTDOWN_URL = STATS_URL + "/api/analytics/shutdown";
    
    /**
     * Holds the first line of server-id.txt, or a fresh UUID written by accept. The null check
     * here gates pings, error reports and shutdown notices.
     */
    private static String serverHash;
    /**
     * Loaded from .statskey, then replaced by any key the verify call returns. Every POST except
     * the verify call sends it as the X-Api-Key header, or an empty header when it is null.
     */
    private static String apiKey;
    /**
     * Starts true and is set false only when the verify reply contains the exact text
     * "is_active":false. Nothing in this class sets it back to true.
     */
    private static boolean keyActive = true;
    /**
     * True only when server-id.txt existed at init. accept() writes that file but leaves this flag
     * false, so telemetry starts only after the next restart.
     */
    private static boolean accepted = false;
    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * One cooldown shared by every plugin and every sender that asks for a startup report. Its
     * start value of 0 lets the first request through.
     */
    private static long lastReportTime = 0;

    public static void init(JavaPlugin core) {
        // This relative path resolves against the server's working directory, not the plugin's
        // data folder. Several plugins built on this library therefore share one id and one key.
        File globalDir = new File("plugins/MrUltimateLibrary");
        if (!globalDir.exists()) globalDir.mkdirs();

        File file = new File(globalDir, "server-id.txt");
        // The file only has to exist to count as acceptance. If it is empty, loadServerHash
        // returns null, accepted is still true, and the null-hash checks in the send methods keep
        // anything from going out.
        if (file.exists()) {
            accepted = true;
            serverHash = loadServerHash(file);
        } else {
            accepted = false;
        }

        File keyFile = new File(globalDir, ".statskey");
        if (keyFile.exists()) {
            apiKey = loadServerHash(keyFile); // Reusing simple line loader
        }

        // Always try to fetch a new key or verify the existing one
        try {
            // This request is always sent, with an empty key when none is stored. client.send
            // blocks the calling thread until the reply arrives or the 10 s timeout ends.
            String verifyJson = String.format("{\"key\":\"%s\",\"owner\":\"Plugin Client\"}", 
                escapeJson(apiKey != null ? apiKey : ""));
            
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(STATS_URL + "/api/key/verify-or-create"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(verifyJson, StandardCharsets.UTF_8))
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Replies outside 2xx are ignored, so the key loaded from disk and keyActive stay as
            // they were.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                String body = response.body();
                // This is a plain substring test, so a reply written as "is_active": false (with a
                // space) would not match.
                if (body.contains("\"is_active\":false")) {
                    keyActive = false;
                }
                
                // If key was renewed or new one created, update local file
                if (body.contains("\"key\"")) {
                    // Extract key from JSON simply
                    int s = body.indexOf("\"key\"") + 5;
                    // Worked example: for {"key":"abc123"}, the index after "key" points at the
                    // colon. The next quote is the value's opening quote, +1 moves to 'a', and e
                    // stops at the closing quote, giving abc123. An escaped quote inside the value
                    // would cut the key short.
                    s = body.indexOf("\"", s) + 1;
                    int e = body.indexOf("\"", s);
                    apiKey = body.substring(s, e);
                    // The key is written back on every successful reply that contains one, even
                    // when it is the same as the stored key.
                    saveApiKey(keyFile, apiKey);
                }
            }
        } catch (Exception ignored) {}

        // Schedule persistent 5-minute pings for ALL registered plugins
        MrLibScheduler.runTaskTimerAsynchronously(core, () -> {
            // This check runs on every tick of the timer, not once at scheduling time. Because
            // accept() never sets the flag, a server accepted during this run keeps skipping pings
            // until it restarts.
            if (!accepted) return;
            // Each entry is a string map that uses the keys name, version and modrinthSlug.
            // sendPing applies its own key, hash and config checks to each entry.
            for (Map<String, String> data : MrLibRegisterPlugin.getSharedPluginsData().values()) {
                String name = data.get("name");
                String version = data.get("version");
                String slug = data.get("modrinthSlug");
                sendPing(name, version, slug);
            }
        }, 200L, 6000L); // 10s delay, then every 5 minutes
    }

    /**
     * Both flags must hold for the enabled text. A server that has accepted but whose key was
     * reported inactive shows as Not Accepted. The & codes are left raw for the caller to
     * colorize.
     */
    public static String getStatusLine() {
        if (accepted && keyActive) {
            return "&7Privacy policy &aAccepted &8| &7Telemetry &aEnabled";
        } else {
            return "&7Privacy policy &cNot Accepted &8| &7Telemetry &cDisabled";
        }
    }

    /**
     * This returns the flag read at init, so it stays false after accept() until the next restart.
     */
    public static boolean isAccepted() {
        return accepted;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static void shutdown() {
        // Each send is synchronous and one request goes out per registered plugin, so the caller
        // waits for every reply in turn, at most 10 s for each.
        if (!accepted || !keyActive || serverHash == null) return;

        // Unlike sendPing, this sends regardless of the analytics config flag. It still needs
        // accepted, keyActive and a non-null hash.
        for (Map<String, String> data : MrLibRegisterPlugin.getSharedPluginsData().values()) {
            String slug = data.get("modrinthSlug");
            // With no Modrinth slug, the lower-cased plugin name stands in for it, the same rule
            // sendPing uses. For example, a plugin named MrShop is sent as mrshop.
            if (slug == null || slug.isEmpty()) {
                slug = data.get("name").toLowerCase();
            }

            String json = String.format(
                "{\"plugin_slug\":\"%s\",\"server_hash\":\"%s\"}",
                escapeJson(slug),
                escapeJson(serverHash)
            );

            sendPostSync(SHUTDOWN_URL, json);
        }
    }

    /**
     * The core argument is not read here. The early return only applies when acceptance was
     * already loaded at init. Before a restart, every call writes a new UUID over server-id.txt.
     */
    public static void accept(JavaPlugin core) {
        if (accepted) return;
        File globalDir = new File("plugins/MrUltimateLibrary");
        if (!globalDir.exists()) globalDir.mkdirs();

        File file = new File(globalDir, "server-id.txt");
        serverHash = UUID.randomUUID().toString();
        try {
            // FileWriter truncates the file, so the file holds only the new UUID with no line
            // break. loadServerHash reads it back as its first line.
            try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
                writer.print(serverHash);
            }
            // The success message sits after the write inside the try, so it is printed only when
            // the write did not throw. A failed write gives no message at all.
            MrLibConsoleSayer.MrSay_Success("Privacy policy acknowledged by admin. Telemetry will activate on next restart.");
        } catch (IOException ignored) {}
    }

    /**
     * Shows the notice and records acceptance in the same call. The file is therefore written
     * whenever the policy is printed on a server that has not yet accepted.
     */
    public static void printPolicyAndAccept(JavaPlugin core) {
        if (accepted) return;
        
        printPolicyToConsole();
        accept(core);
    }

    /**
     * The status section is fixed text that always reads NOT SENDING DATA. It does not check
     * accepted, unlike sendPolicyToPlayer.
     */
    public static void printPolicyToConsole() {
        MrLibConsoleSayer.MrSay_Clean("");
        MrLibConsoleSayer.MrSay_Clean("&b&lMrUltimateLibrary &8» &fPrivacy & Telemetry Notice");
        MrLibConsoleSayer.MrSay_Clean("&7This software transmits technical metadata for optimization and diagnostics.");
        MrLibConsoleSayer.MrSay_Clean("");
        MrLibConsoleSayer.MrSay_Clean("&3&l[01] &bTECHNICAL DATA");
        MrLibConsoleSayer.MrSay_Clean("&8• &7Collected: &fJava/MC versions, OS, CPU cores, TPS, Player count");
        MrLibConsoleSayer.MrSay_Clean("&8• &7Frequency: &fEvery 5 minutes (Critical crashes reported instantly)");
        MrLibConsoleSayer.MrSay_Clean("");
        MrLibConsoleSayer.MrSay_Clean("&3&l[02] &bPRIVACY & SAFETY");
        MrLibConsoleSayer.MrSay_Clean("&8• &7No player names, UUIDs, or IP addresses are collected automatically.");
        MrLibConsoleSayer.MrSay_Clean("&8• &7Player names may appear in logs if you manually send them via our pastebin.");
        MrLibConsoleSayer.MrSay_Clean("&8• &7Data is used exclusively for technical diagnostics.");
        MrLibConsoleSayer.MrSay_Clean("");
        MrLibConsoleSayer.MrSay_Clean("&3&l[03] &bLOG SUBMISSION");
        MrLibConsoleSayer.MrSay_Clean("&8• &7We recommend using &bdev.stats-service.example/paste &7for sharing logs.");
        MrLibConsoleSayer.MrSay_Clean("&8• &7Our pastebin automatically masks all IP addresses before submission.");
        MrLibConsoleSayer.MrSay_Clean("&8• &7Avoid 3rd party sites or raw logs in Discord for better privacy.");
        MrLibConsoleSayer.MrSay_Clean("&8• &7You can request log deletion at any time via Discord.");
        MrLibConsoleSayer.MrSay_Clean("");
        MrLibConsoleSayer.MrSay_Clean("&3&l[04] &bSTATUS & ACCEPTANCE");
        MrLibConsoleSayer.MrSay_Clean("&8• &7Current Status: &c&lNOT SENDING DATA &7(Waiting for approval)");
        MrLibConsoleSayer.MrSay_Clean("&8• &eAcceptance: &fRestarting the server implies agreement with these terms.");
        MrLibConsoleSayer.MrSay_Clean("");
        MrLibConsoleSayer.MrSay_Clean("&bDetailed Policy: &fhttps://dev.stats-service.example/policy");
        MrLibConsoleSayer.MrSay_Clean("");
    }

    /**
     * The status line depends only on accepted, not on keyActive, so it can read ACTIVE while
     * getStatusLine reports telemetry as disabled.
     */
    public static void sendPolicyToPlayer(Player player) {
        player.sendMessage("");
        player.sendMessage(MrLibColors.colorize("&b&lMrUltimateLibrary &8» &fPrivacy & Telemetry Notice"));
        player.sendMessage(MrLibColors.colorize("&7This software transmits technical metadata for optimization and diagnostics."));
        player.sendMessage("");
        player.sendMessage(MrLibColors.colorize("&3&l[01] &bTECHNICAL DATA"));
        player.sendMessage(MrLibColors.colorize("&8• &7Collected: &fJava/MC versions, OS, CPU cores, TPS, Player count"));
        player.sendMessage(MrLibColors.colorize("&8• &7Frequency: &fEvery 5 minutes (Critical crashes reported instantly)"));
        player.sendMessage("");
        player.sendMessage(MrLibColors.colorize("&3&l[02] &bPRIVACY & SAFETY"));
        player.sendMessage(MrLibColors.colorize("&8• &7No player names, UUIDs, or IP addresses are collected automatically."));
        player.sendMessage(MrLibColors.colorize("&8• &7Player names may appear in logs if you manually send them via our pastebin."));
        player.sendMessage(MrLibColors.colorize("&8• &7Data is used exclusively for technical diagnostics."));
        player.sendMessage("");
        player.sendMessage(MrLibColors.colorize("&3&l[03] &bLOG SUBMISSION"));
        player.sendMessage(MrLibColors.colorize("&8• &7We recommend using &bdev.stats-service.example/paste &7for sharing logs."));
        player.sendMessage(MrLibColors.colorize("&8• &7Our pastebin automatically masks all IP addresses before submission."));
        player.sendMessage(MrLibColors.colorize("&8• &7Avoid 3rd party sites or raw logs in Discord for better privacy."));
        player.sendMessage(MrLibColors.colorize("&8• &7You can request log deletion at any time via Discord."));
        player.sendMessage("");
        player.sendMessage(MrLibColors.colorize("&3&l[04] &bSTATUS & ACCEPTANCE"));
        // Only the unaccepted branch adds the restart acceptance line.
        if (accepted) {
            player.sendMessage(MrLibColors.colorize("&8• &7Current Status: &a&lACTIVE &7(Sending data)"));
        } else {
            player.sendMessage(MrLibColors.colorize("&8• &7Current Status: &c&lDISABLED &7(Waiting for approval)"));
            player.sendMessage(MrLibColors.colorize("&8• &eAcceptance: &fRestarting the server implies agreement."));
        }
        player.sendMessage("");
        player.sendMessage(MrLibColors.colorize("&bDetailed Policy: &fhttps://dev.stats-service.example/policy"));
        player.sendMessage("");
    }

    /**
     * Also used to read .statskey, because both files hold one value on their first line. Later
     * lines are ignored.
     */
    private static String loadServerHash(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            // The empty check runs before trim, so a first line of only spaces returns an empty
            // string rather than null. sendPing rejects that empty hash, but shutdown and
            // reportError test only for null.
            if (line != null && !line.isEmpty()) {
                return line.trim();
            }
        } catch (IOException ignored) {}
        // Don't generate a hash here — only accept() does that
        return null;
    }

    /**
     * The parent directories are created in case the folder was removed after init. FileWriter
     * replaces the old key, and write errors are silently dropped.
     */
    private static void saveApiKey(File keyFile, String key) {
        try {
            if (!keyFile.getParentFile().exists()) keyFile.getParentFile().mkdirs();
            try (PrintWriter writer = new PrintWriter(new FileWriter(keyFile))) {
                writer.print(key);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Delegates with the registered plugin's name, version and slug, so both overloads follow the
     * same checks.
     */
    public static void sendPing(MrLibRegisterPlugin.RegisteredPlugin plugin) {
        sendPing(plugin.getName(), plugin.getVersion(), plugin.getModrinthSlug());
    }

    public static void sendPing(String name, String version, String slug) {
        // An empty hash is rejected here as well as a null one. This covers a server-id.txt whose
        // first line is whitespace.
        if (!accepted || !keyActive || serverHash == null || serverHash.isEmpty()) return;
        // The analytics setting defaults to false, so acceptance alone sends nothing until the
        // config enables it.
        if (!MrLibConfig.getConfig().getBoolean("analytics", false)) return;

        // Use correct slug if provided, otherwise derive from name
        String targetSlug = slug;
        if (targetSlug == null || targetSlug.isEmpty()) {
            targetSlug = name.toLowerCase();
        }

        // Keeps only the part before the first hyphen. For example, 1.20.4-R0.1-SNAPSHOT becomes
        // 1.20.4.
        String mcVersion = Bukkit.getBukkitVersion().split("-")[0];
        String javaVersion = System.getProperty("java.version");
        int players = Bukkit.getOnlinePlayers().size();
        String serverType = Bukkit.getName(); // Paper, Purpur, etc.
        int coreCount = Runtime.getRuntime().availableProcessors();
        // The value is formatted below with two decimals, so 19.987 is sent as 19.99.
        double tps = getTPS();

        String json = String.format(
                "{\"plugin_slug\":\"%s\",\"server_hash\":\"%s\",\"players\":%d,\"java_version\":\"%s\",\"mc_version\":\"%s\",\"plugin_version\":\"%s\",\"server_type\":\"%s\",\"core_count\":%d,\"tps\":%.2f}",
                escapeJson(targetSlug),
                escapeJson(serverHash),
                players,
                escapeJson(javaVersion),
                escapeJson(mcVersion),
                escapeJson(version),
                escapeJson(serverType),
                coreCount,
                tps
        );

        // Fire-and-forget: the method returns before the request finishes, and the reply is never
        // read.
        sendPost(PING_URL, json);
    }

    /**
     * Requires the same flags as pings plus its own error-reporting setting, which defaults to
     * false. Unlike pings, the payload carries no server_hash field.
     */
    public static void reportError(String pluginSlug, Throwable throwable, String message) {
        if (!accepted || !keyActive || serverHash == null) return;
        if (!MrLibConfig.getConfig().getBoolean("error-reporting", false)) return;

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Renders the full stack trace, including causes, into memory so it can be masked and
        // embedded as one JSON string.
        throwable.printStackTrace(pw);
        String stackTrace = sw.toString();

        String mcVersion = Bukkit.getBukkitVersion().split("-")[0];
        String javaVersion = System.getProperty("java.version");

        // Mask private info in message and stack trace
        String msg = maskPrivateInfo(message != null ? message : throwable.toString());
        String maskedStackTrace = maskPrivateInfo(stackTrace);

        String pluginVersion = "unknown";
        // The plugin version comes from the library's own registry by slug. An unregistered slug
        // is reported as unknown.
        MrLibRegisterPlugin.RegisteredPlugin registered = MrLibRegisterPlugin.getPluginBySlug(pluginSlug);
        if (registered != null) pluginVersion = registered.getVersion();
        String json = String.format(
                "{\"plugin_slug\":\"%s\",\"message\":\"%s\",\"stack_trace\":\"%s\",\"java_version\":\"%s\",\"plugin_version\":\"%s\",\"mc_version\":\"%s\"}",
                escapeJson(pluginSlug),
                escapeJson(msg),
                escapeJson(maskedStackTrace),
                escapeJson(javaVersion),
                escapeJson(pluginVersion),
                escapeJson(mcVersion)
        );

        sendPost(ERROR_URL, json);
    }

    private static String maskPrivateInfo(String text) {
        if (text == null) return null;
        // Mask IPv4 addresses
        text = text.replaceAll("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b", "// PRIVATE INFORMATION //");
        // Mask common Windows user paths: C:\Users\Name\...
        text = text.replaceAll("(?i)[A-Z]:\\\\Users\\\\[^\\\\\\s]+", "// PRIVATE INFORMATION //");
        // Mask common Linux user paths: /home/name/...
        text = text.replaceAll("/home/[^/\\s]+", "// PRIVATE INFORMATION //");
        // Mask macOS user paths: /Users/name/...
        text = text.replaceAll("/Users/[^/\\s]+", "// PRIVATE INFORMATION //");
        return text;
    }

    /**
     * Bukkit.getTPS exists on Paper and returns recent averages with the shortest window first. On
     * servers without it, calling it throws an error such as NoSuchMethodError, which the
     * Throwable catch turns into the reflective path.
     */
    private static double getTPS() {
        try {
            // Paper has this method
            return Bukkit.getTPS()[0];
        } catch (Throwable ignored) {
            try {
                // Fallback for older versions or other forks if they expose field or method
                Object server = Bukkit.getServer().getClass().getDeclaredMethod("getServer").invoke(Bukkit.getServer());
                Field tpsField = server.getClass().getField("recentTps");
                double[] tps = (double[]) tpsField.get(server);
                return tps[0];
            } catch (Throwable ignored2) {
                // Any failure in the reflective path reports a full 20.0, so an unreadable TPS
                // looks like a healthy server.
                return 20.0; // Default fallback
            }
        }
    }

    /**
     * Returns an empty string for null so String.format never writes the word null into the JSON.
     * Backslashes are doubled first so the backslashes added by the later replacements are not
     * doubled again. For example, a"b becomes a\"b.
     */
    private static String escapeJson(String text) {
        if (text == null) return "";
        return text.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\b", "\\b")
                .replace("\f", "\\f")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Blocks the caller for up to the 10 s request timeout. The response body is read and thrown
     * away, and every error, including a timeout, is swallowed.
     */
    private static void sendPostSync(String url, String json) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("User-Agent", "MrUltimateLibrary-Telemetry")
                    .header("X-Api-Key", apiKey != null ? apiKey : "")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();

            client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception ignored) {}
    }

    /**
     * This request sets no timeout of its own, so only the client's 10 s connect timeout applies.
     * The status check in the callback takes no action, so every outcome is dropped.
     */
    private static void sendPost(String url, String json) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("User-Agent", "MrUltimateLibrary-Telemetry")
                    .header("X-Api-Key", apiKey != null ? apiKey : "")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();

            client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() >= 400) {
                    }
                })
                .exceptionally(ex -> null);
        } catch (Exception ignored) {}
    }

    /**
     * Sends the report with no ticket id, which leaves the ticket_id field out of the JSON.
     */
    public static void executeStartupReport(String pluginSlug, CommandSender sender) {
        executeStartupReport(pluginSlug, null, sender);
    }

    public static void executeStartupReport(String pluginSlug, String ticketId, CommandSender sender) {
        long now = System.currentTimeMillis();
        // Worked example: if the last report was 120000 ms ago, left is (300000 - 120000) / 1000 =
        // 180 seconds. Integer division rounds down, so 999 ms remaining shows as 0 seconds.
        if (now - lastReportTime < 300000) { // 5 minutes
            long left = (300000 - (now - lastReportTime)) / 1000;
            sender.sendMessage(ChatColor.RED + "Please wait " + left + " seconds before generating another report.");
            return;
        }
        // The cooldown starts before the async work runs, so a report that later fails still
        // blocks the next one for five minutes. This path checks neither acceptance nor a config
        // flag.
        lastReportTime = now;

        sender.sendMessage(MrLibColors.colorize("&aGenerating startup report..."));

        MrLibScheduler.runTaskAsynchronously(MrUltimateLibrary.getInstance(), () -> {
            try {
                String MrUltimateLibraryVersion = MrUltimateLibrary.getInstance().getDescription().getVersion();
                String javaVersion = System.getProperty("java.version");
                String pluginVersion = "unknown";

                // The slug is first tried as a loaded plugin's name. If no plugin has that name,
                // the library's registry is searched by slug. With neither match, the version
                // stays unknown.
                Plugin targetPlugin = Bukkit.getPluginManager().getPlugin(pluginSlug);
                if (targetPlugin != null) {
                    pluginVersion = targetPlugin.getDescription().getVersion();
                } else {
                    MrLibRegisterPlugin.RegisteredPlugin registered = MrLibRegisterPlugin.getPluginBySlug(pluginSlug);
                    if (registered != null) pluginVersion = registered.getVersion();
                }
                
                // Scan hooked plugins
                List<String> ourPlugins = new ArrayList<>();
                for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
                    // A plugin is counted when its name starts with Mr or when its author list
                    // contains either listed author string. It must also be registered with the
                    // library, checked on the next line.
                    boolean isOurPlugin = p.getName().startsWith("Mr") || 
                                        (p.getDescription().getAuthors() != null && 
                                        (p.getDescription().getAuthors().contains("PluginAuthor") || 
                                         p.getDescription().getAuthors().contains("_PluginAuthor_")));
                    
                    if (isOurPlugin && MrLibRegisterPlugin.getPlugin(p.getName()) != null) {
                        ourPlugins.add(p.getName());
                    }
                }

                List<String> otherPlugins = new ArrayList<>();
                // Scan for enabled economies
                for (MrLibEconomy.EconomyType type : MrLibEconomy.EconomyType.values()) {
                    if (MrLibEconomy.isEnabled(type)) {
                        otherPlugins.add(type.name());
                    }
                }

                // Builds a JSON array by hand with a comma between items but none after the last.
                // For example, two names give ["MrA","MrB"] and an empty list gives [].
                StringBuilder ourPlugsJson = new StringBuilder("[");
                for (int i = 0; i < ourPlugins.size(); i++) {
                    ourPlugsJson.append("\"").append(escapeJson(ourPlugins.get(i))).append("\"");
                    if (i < ourPlugins.size() - 1) ourPlugsJson.append(",");
                }
                ourPlugsJson.append("]");
                
                StringBuilder otherPlugsJson = new StringBuilder("[");
                for (int i = 0; i < otherPlugins.size(); i++) {
                    otherPlugsJson.append("\"").append(escapeJson(otherPlugins.get(i))).append("\"");
                    if (i < otherPlugins.size() - 1) otherPlugsJson.append(",");
                }
                otherPlugsJson.append("]");

                // Read latest.log
                String rawLog = readStartupLog();
                // Log lines are masked with the same patterns as error reports, then escaped into
                // one JSON string field.
                String maskedLog = maskPrivateInfo(rawLog);
                
                // The ticket field carries its own leading comma and fills the last %s, just
                // before the closing brace, so the JSON stays valid whether or not a ticket is
                // given.
                String ticketPart = "";
                if (ticketId != null && !ticketId.isEmpty()) {
                    ticketPart = String.format(",\"ticket_id\":\"%s\"", escapeJson(ticketId));
                }

                String json = String.format(
                    "{\"plugin_slug\":\"%s\",\"server_hash\":\"%s\",\"MrUltimateLibrary_version\":\"%s\",\"plugin_version\":\"%s\",\"java_version\":\"%s\",\"hooked_our_plugins\":%s,\"hooked_other_plugins\":%s,\"startup_log\":\"%s\"%s}",
                    escapeJson(pluginSlug),
                    escapeJson(serverHash != null ? serverHash : ""),
                    escapeJson(MrUltimateLibraryVersion),
                    escapeJson(pluginVersion),
                    escapeJson(javaVersion),
                    ourPlugsJson.toString(),
                    otherPlugsJson.toString(),
                    escapeJson(maskedLog),
                    ticketPart
                );

                sendReportStartupPost(STATS_URL + "/api/analytics/report-startup", json, sender);

            } catch (Exception e) {
                // Only failures while building the payload land here. Network and HTTP errors are
                // reported by the callbacks in sendReportStartupPost, after this task has already
                // returned.
                sender.sendMessage(MrLibColors.colorize("&cFailed to generate report: " + e.getMessage()));
            }
        });
    }

    private static String readStartupLog() {
        // This path is relative to the working directory, the server's usual log location.
        // Failures to find or read the file come back as text, and that text is sent as the
        // startup_log value.
        File logFile = new File("logs/latest.log");
        if (!logFile.exists()) return "latest.log not found";
        
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), StandardCharsets.UTF_8))) {
            String line;
            int count = 0;
            while ((line = reader.readLine()) != null && count < 2000) {
                content.append(line).append("\n");
                count++;
            }
        } catch (Exception e) {
            return "Failed to read log: " + e.getMessage();
        }
        return content.toString();
    }

    /**
     * The sender hears the outcome from the HttpClient's completion thread, so messages arrive
     * after the scheduler task has finished.
     */
    private static void sendReportStartupPost(String url, String json, CommandSender sender) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("User-Agent", "MrUltimateLibrary-Telemetry")
                    .header("X-Api-Key", apiKey != null ? apiKey : "")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();

            client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    String body = response.body();
                    // Only a 2xx reply is treated as success. Any other status is shown to the
                    // sender as a number, and the body is ignored.
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        // Try to extract URL or ID from response
                        // Expecting something like {"url":"...","id":"..."}
                        String pasteUrl = extractUrlFromBody(body);
                        sender.sendMessage(MrLibColors.colorize("&a✓ Startup report sent successfully to analytics!"));
                        sender.sendMessage(MrLibColors.colorize("&bURL: &f" + pasteUrl));
                        sender.sendMessage(MrLibColors.colorize("&7&o(Ownership expires in 3 minutes if unclaimed)"));
                    } else {
                        sender.sendMessage(MrLibColors.colorize("&cFailed to send report: Status " + response.statusCode()));
                    }
                })
                .exceptionally(ex -> {
                    sender.sendMessage(MrLibColors.colorize("&cNetwork error sending report: " + ex.getMessage()));
                    return null;
                });

        } catch (Exception e) {
            sender.sendMessage(MrLibColors.colorize("&cFailed to build report request: " + e.getMessage()));
        }
    }

    /**
     * Checks are tried in order: an empty body gives the default paste page, a body starting with
     * http is used as is, then a url field, then an id field, and otherwise the trimmed raw body
     * is returned.
     */
    private static String extractUrlFromBody(String body) {
        if (body == null || body.trim().isEmpty()) return "https://dev.stats-service.example/paste";
        // The prefix test runs on the untrimmed body, so a URL with leading whitespace skips this
        // branch and is returned by the final trim instead.
        if (body.startsWith("http")) return body.trim();
        
        try {
            // Very simple JSON parsing for "url" or "id"
            if (body.contains("\"url\"")) {
                int s = body.indexOf("\"url\"") + 5;
                s = body.indexOf("\"", s) + 1;
                int e = body.indexOf("\"", s);
                return body.substring(s, e).replace("\\/", "/");
            }
            if (body.contains("\"id\"")) {
                int s = body.indexOf("\"id\"") + 4;
                s = body.indexOf("\"", s) + 1;
                int e = body.indexOf("\"", s);
                // If the closing quote is missing, indexOf returns -1 and substring throws. The
                // catch then falls through to returning the raw trimmed body.
                String id = body.substring(s, e);
                return "https://dev.stats-service.example/paste/" + id;
            }
        } catch (Exception ignored) {}
        
        return body.trim();
    }
}
