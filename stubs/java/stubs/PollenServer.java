// Stand-in for the pollen page service (donnerwetter.de /pollenflug/region.hts?plz=<zip>&PTag=<day>)
// that PollenForecast reads: a small HTTP server on the loopback address that builds the page for a
// postcode and day from the data file stubs/data/pollen.csv (lines plz,day,name,level).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PollenServer {
    public static final String PATH = "/pollenflug/region.hts";

    private final HttpServer server;
    private final File data;
    private final AtomicInteger requests = new AtomicInteger();

    public PollenServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counting requests, including the rejected ones, is this stub's own addition,
                // read through getRequestCount; the real page service has nothing like it.
                requests.incrementAndGet();
                answer(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to put into the app setting pref_pollen_url. */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + PATH;
    }

    public int getRequestCount() {
        return requests.get();
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String plz = query.get("plz");
        String day = query.get("PTag");
        if (plz == null || plz.isEmpty() || day == null || !day.matches("[012]")) {
            send(exchange, 400, "<html><body>plz und PTag (0, 1 oder 2) fehlen</body></html>\n");
            return;
        }

        StringBuilder rows = new StringBuilder();
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split(",");
            if (line.startsWith("#") || f.length != 4 || !f[0].equals(plz) || !f[1].equals(day)) continue;
            rows.append("<tr valign=\"middle\" align=\"left\">\n")
                    .append("<td><font size=\"2\">").append(f[2]).append("</font></td>\n")
                    .append("<td><img src=\"/bilder/poll").append(f[3]).append(".gif\" width=\"60\" height=\"12\">\n")
                    .append("</td>\n</tr>\n");
        }

        // A postcode without data gets the table with its header row only.
        String page = "<html>\n<head>\n<meta charset=\"utf-8\">\n<title>Pollenflug PLZ " + plz + ", Tag " + day + "</title>\n</head>\n<body>\n"
                + "<table>\n<tr>\n<td>\n<table>\n<tr>\n<td>\n<table>\n"
                + "<tr bgcolor=\"#FFFBD6\" valign=\"middle\" align=\"left\">\n<td><b>Pollenart</b></td>\n<td><b>Belastung</b>\n</td>\n</tr>\n"
                + rows
                + "</table>\n</td>\n</tr>\n</table>\n</td>\n</tr>\n</table>\n</body>\n</html>\n";
        send(exchange, 200, page);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Arguments: [port, 0 = any free one] [data file, default stubs/data/pollen.csv]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = new File(args.length > 1 ? args[1] : "stubs/data/pollen.csv");
        PollenServer server = new PollenServer(port, data);
        server.start();
        System.out.println("Pollen stand-in serving " + data + " at " + server.getUrl());
    }
}
