package eu.fenvilix.mrultimatelibrary.utils;

import eu.fenvilix.mrultimatelibrary.MrLibRegisterPlugin;
import eu.fenvilix.mrultimatelibrary.scheduler.MrLibScheduler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks Modrinth for a project's versions and tells the console whether a newer one exists. The base
 * address comes from the "mrlib.modrinth.url" system property.
 */
public class MrLibUpdateChecker {

    private static final String MODRINTH_URL = System.getProperty("mrlib.modrinth.url", "https://api.modrinth.com");
    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public static void checkAndPrintVersion(JavaPlugin plugin, String modrinthSlug) {
        String pluginName = plugin.getName();
        String currentVersion = plugin.getDescription().getVersion();

        // Off the main thread, because the request waits for Modrinth's answer.
        MrLibScheduler.runTaskAsynchronously(plugin, () -> {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(MODRINTH_URL + "/v2/project/" + modrinthSlug + "/version"))
                        .header("User-Agent", "MrUltimateLibrary/" + pluginName)
                        .timeout(Duration.ofSeconds(10))
                        .GET()
                        .build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) {
                    MrLibConsoleSayer.MrSay_Clean("&8[&c" + pluginName + "&8] &cCould not check for updates: Modrinth answered " + response.statusCode());
                    return;
                }

                // Modrinth lists the newest version first, so the first release is the latest stable
                // and the first beta or alpha the latest dev version.
                String latestStable = null;
                String latestDev = null;
                for (String version : topLevelObjects(response.body())) {
                    String number = stringField(version, "version_number");
                    String type = stringField(version, "version_type");
                    if ("release".equals(type) && latestStable == null) {
                        latestStable = number;
                    } else if (("beta".equals(type) || "alpha".equals(type)) && latestDev == null) {
                        latestDev = number;
                    }
                }

                MrLibRegisterPlugin.RegisteredPlugin registered = MrLibRegisterPlugin.getPlugin(pluginName);
                if (registered != null) {
                    registered.setLatestStableVersion(latestStable);
                    registered.setLatestDevVersion(latestDev);
                }

                if (latestStable != null && compareVersions(latestStable, currentVersion) > 0) {
                    MrLibConsoleSayer.MrSay_Clean("&8[&e" + pluginName + "&8] &eA new version &f" + latestStable + " &eis available, you are running &f" + currentVersion + "&e.");
                } else {
                    MrLibConsoleSayer.MrSay_Clean("&8[&a" + pluginName + "&8] &aYou are running the latest version &f" + currentVersion + "&a.");
                }
            } catch (Exception e) {
                MrLibConsoleSayer.MrSay_Clean("&8[&c" + pluginName + "&8] &cCould not check for updates: " + e);
            }
        });
    }

    /**
     * The objects of the top-level JSON array, found by counting braces outside strings, so the
     * nested files and dependencies stay inside their version.
     */
    private static List<String> topLevelObjects(String json) {
        List<String> objects = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                objects.add(json.substring(start, i + 1));
            }
        }
        return objects;
    }

    /**
     * The first string value of the field, e.g. "version_type":"beta" gives beta. The nested
     * objects of a version never carry version_number or version_type.
     */
    private static String stringField(String json, String name) {
        int at = json.indexOf("\"" + name + "\"");
        if (at < 0) return null;
        int s = json.indexOf("\"", json.indexOf(":", at) + 1) + 1;
        return json.substring(s, json.indexOf("\"", s));
    }

    /**
     * Compares part by part as numbers, so 1.10.0 is newer than 1.9.2. Anything after a part's
     * leading digits is ignored, and a missing part counts as 0.
     */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[.-]");
        String[] y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
