/*
 * Stand-in for the outside services the library calls, which cannot be reached here: the Modrinth
 * version list and the stats service. It binds to loopback only and keeps its data in a folder:
 *   modrinth/<slug>.txt   one version a line, "<version_number> <version_type>", oldest first
 *   keys.txt              the API keys it has handed out
 *   ping.log, shutdown.log, report-error.log   each body received, one a line
 *   paste/<id>.json       each startup report
 * java -cp stubs-server.jar standin.OutsideServices PORT [FOLDER]
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class OutsideServices {
    private final File folder;
    private final String address;

    private OutsideServices(File folder, String address) {
        this.folder = folder;
        this.address = address;
    }

    /** Starts the services on the given port (0 picks a free one); the base address is http://127.0.0.1:PORT. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        OutsideServices services = new OutsideServices(folder, "http://127.0.0.1:" + http.getAddress().getPort());
        new File(folder, "paste").mkdirs();
        new File(folder, "modrinth").mkdirs();
        http.createContext("/", exchange -> {
            try {
                services.handle(exchange);
            } catch (RuntimeException e) {
                services.answer(exchange, 500, "{\"error\":\"" + e + "\"}");
            }
        });
        http.start();
        return http;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only the path picks the answer, so query parameters are ignored: the Modrinth API uses
        // loaders, game_versions and featured to filter this list, but here every listed version
        // always comes back.
        if (path.startsWith("/v2/project/") && path.endsWith("/version")) {
            File versions = new File(folder, "modrinth/" + path.substring(12, path.length() - 8) + ".txt");
            if (!versions.isFile()) {
                answer(exchange, 404, "{\"error\":\"not_found\",\"description\":\"the requested route does not exist\"}");
                return;
            }
            List<String> entries = new ArrayList<>();
            for (String line : Files.readAllLines(versions.toPath())) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2) {
                    // Each version carries only these two fields, whereas Modrinth's version
                    // objects also hold the id, name, game versions, loaders, files and publish
                    // date, so code reading any other field finds nothing here.
                    entries.add("{\"version_number\":\"" + parts[0] + "\",\"version_type\":\"" + parts[1] + "\"}");
                }
            }
            Collections.reverse(entries);
            answer(exchange, 200, "[" + String.join(",", entries) + "]");
        } else if (path.equals("/api/key/verify-or-create")) {
            File keys = new File(folder, "keys.txt");
            List<String> known = keys.isFile() ? Files.readAllLines(keys.toPath()) : List.of();
            String key = field(body, "key");
            if (key == null || !known.contains(key)) {
                key = UUID.randomUUID().toString();
                Files.writeString(keys.toPath(), key + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            answer(exchange, 200, "{\"key\":\"" + key + "\",\"is_active\":true}");
        } else if (path.matches("/api/analytics/(ping|shutdown|report-error)")) {
            Files.writeString(new File(folder, path.substring(15) + ".log").toPath(), body.replace("\n", " ") + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer(exchange, 200, "{\"ok\":true}");
        } else if (path.equals("/api/analytics/report-startup")) {
            String id = UUID.randomUUID().toString().substring(0, 8);
            Files.writeString(new File(folder, "paste/" + id + ".json").toPath(), body);
            answer(exchange, 200, "{\"url\":\"" + address + "/paste/" + id + "\",\"id\":\"" + id + "\"}");
        } else if (path.startsWith("/paste/") && new File(folder, "paste/" + path.substring(7) + ".json").isFile()) {
            answer(exchange, 200, Files.readString(new File(folder, "paste/" + path.substring(7) + ".json").toPath()));
        } else {
            answer(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    /** The string value of a top-level field in a flat JSON object, or null. */
    private static String field(String json, String name) {
        int at = json.indexOf("\"" + name + "\"");
        if (at < 0) return null;
        int start = json.indexOf('"', json.indexOf(':', at) + 1) + 1;
        return start > 0 ? json.substring(start, json.indexOf('"', start)) : null;
    }

    private void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer http = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "services-data"));
        System.out.println("Modrinth and stats stand-ins on http://127.0.0.1:" + http.getAddress().getPort());
    }
}
