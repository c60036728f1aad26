package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the publisher's servers (stubs/, named in the README): the config CDN, the geo-IP
 * lookup and the analytics backend, on 127.0.0.1, JDK only.
 *
 *   java stubs/adserver/PublisherServer.java PORT FOLDER
 *
 * GET /geoip answers {"countryCode": ...} for the caller's address; POST .../getCountry answers
 * {"dataReturn": country, "resultCode": 1} for the ip_address in its form field data. Both look the
 * address up in FOLDER/ip-country.txt, where each line is "PREFIX COUNTRY", the longest prefix of
 * the address wins and "*" matches any. Every POST to .../initEvent and every other POST is
 * recorded: printed as one line and kept for recorded(). Any other GET serves the file of FOLDER.
 */
public class PublisherServer {
    public static final String IP_TABLE = "ip-country.txt";

    private final Path folder;
    private final HttpServer server;
    private final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());

    public PublisherServer(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        PublisherServer server = new PublisherServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        server.start();
        System.out.println("[server] serving " + server.folder + " on http://127.0.0.1:" + server.port() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The recorded POSTs, one line each, in the order they came. */
    public List<String> recorded() {
        synchronized (recorded) {
            return new ArrayList<>(recorded);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                String data = FormField(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "data");
                if (path.endsWith("/getCountry")) {
                    String country = Country(JsonField(data, "ip_address"));
                    Record("getCountry " + JsonField(data, "ip_address") + " -> " + country);
                    Send(exchange, 200, "{\"dataReturn\": \"" + country + "\", \"resultCode\": 1}", "application/json");
                } else if (path.endsWith("/initEvent")) {
                    Record("initEvent " + JsonField(data, "event_name") + " campaign=" + JsonField(data, "campaign_id")
                            + " game=" + JsonField(data, "event_params_received_game"));
                    Send(exchange, 200, "{\"resultCode\": 1}", "application/json");
                } else {
                    Record("POST " + path);
                    Send(exchange, 200, "{\"resultCode\": 1}", "application/json");
                }
            } else if (path.equals("/geoip")) {
                String country = Country(exchange.getRemoteAddress().getAddress().getHostAddress());
                Send(exchange, 200, "{\"countryCode\": \"" + country + "\"}", "application/json");
            } else {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                    Send(exchange, 404, "not found", "text/plain");
                } else {
                    exchange.getResponseHeaders().set("Content-Type", ContentType(file.toString()));
                    exchange.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream out = exchange.getResponseBody(); InputStream in = Files.newInputStream(file)) {
                        in.transferTo(out);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void Record(String line) {
        recorded.add(line);
        System.out.println("[server] " + line);
    }

    /** The country of the longest prefix of ip in the folder's table, or "" when none matches. */
    private String Country(String ip) throws IOException {
        Path table = folder.resolve(IP_TABLE);
        if (ip == null || !Files.isRegularFile(table)) return "";
        String best = "";
        int bestLength = -1;
        for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 2 || parts[0].startsWith("#")) continue;
            int length = parts[0].equals("*") ? 0 : ip.startsWith(parts[0]) ? parts[0].length() : -1;
            if (length > bestLength) {
                best = parts[1];
                bestLength = length;
            }
        }
        return best;
    }

    private static String FormField(String body, String name) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** The string value of a top-level field of the flat JSON objects that the plug-in posts. */
    private static String JsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String ContentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static void Send(HttpExchange exchange, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
