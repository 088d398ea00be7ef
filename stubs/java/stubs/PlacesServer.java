// Stand-in for the Google Places web service (legacy "place/nearbysearch/json" and "place/details/json") that
// alarm/PlaceSearch calls. A small HTTP server on the loopback address that answers from a data file of places
// (stubs/data/places.csv): nearby search by keyword and location, ranked by distance, and details by reference,
// in the JSON shape the app reads. The API key is required but not checked (the app keeps its placeholder).
//
// Start:  java stubs/java/stubs/PlacesServer.java [port, 0 = any free one] [data file, default stubs/data/places.csv]
// It prints the base URL to put into the app's setting "pref_places_base_url".
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlacesServer {

    /** One line of the data file. */
    static final class Place {
        String reference, name, keywords, route, streetNumber, postalCode, locality, country, countryCode, phone, website;
        double lat, lng;
        /** Monday..Sunday, each a list of {from, to} in minutes of the day; null = no opening hours known. */
        List<List<int[]>> hours;
    }

    private static final String[] DAYS_EN = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    private static final String[] DAYS_DE = {"Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"};

    private final List<Place> places;
    private final HttpServer server;

    public PlacesServer(int port, File dataFile) throws IOException {
        places = load(dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL the app's setting takes, e.g. http://127.0.0.1:8099/maps/api/place/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/place/";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = new File(args.length > 1 ? args[1] : "stubs/data/places.csv");
        PlacesServer s = new PlacesServer(port, data);
        s.start();
        System.out.println("Places stand-in serving " + s.places.size() + " places at " + s.baseUrl());
    }

    // ---- data file: reference;name;keywords;lat;lng;route;street_number;postal_code;locality;country;country_code;phone;website;hours
    // hours: seven parts Monday..Sunday separated by '|', each "08:00-12:00,14:00-18:00", empty = closed; a wholly
    // empty column = no opening hours known. Lines starting with '#' are comments.
    static List<Place> load(File file) throws IOException {
        List<Place> list = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(";", -1);
            if (f.length != 14) throw new IOException("Expected 14 fields: " + line);
            Place p = new Place();
            p.reference = f[0];
            p.name = f[1];
            p.keywords = f[2];
            p.lat = Double.parseDouble(f[3]);
            p.lng = Double.parseDouble(f[4]);
            p.route = f[5];
            p.streetNumber = f[6];
            p.postalCode = f[7];
            p.locality = f[8];
            p.country = f[9];
            p.countryCode = f[10];
            p.phone = f[11];
            p.website = f[12];
            p.hours = f[13].isEmpty() ? null : parseHours(f[13]);
            list.add(p);
        }
        return list;
    }

    private static List<List<int[]>> parseHours(String text) throws IOException {
        String[] days = text.split("\\|", -1);
        if (days.length != 7) throw new IOException("Expected 7 days of hours: " + text);
        List<List<int[]>> week = new ArrayList<>();
        for (String day : days) {
            List<int[]> ranges = new ArrayList<>();
            if (!day.isEmpty()) {
                for (String range : day.split(",")) {
                    String[] ft = range.split("-");
                    ranges.add(new int[]{minutes(ft[0]), minutes(ft[1])});
                }
            }
            week.add(ranges);
        }
        return week;
    }

    private static int minutes(String hhmm) {
        String[] hm = hhmm.trim().split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String body;
        if (path.endsWith("/nearbysearch/json")) body = nearbySearch(q);
        else if (path.endsWith("/details/json")) body = details(q);
        else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String status(String status, String message, String emptyField) {
        return "{\"error_message\":" + str(message) + ",\"html_attributions\":[]," + emptyField + ",\"status\":\"" + status + "\"}";
    }

    String nearbySearch(Map<String, String> q) {
        if (isBlank(q.get("key"))) return status("REQUEST_DENIED", "You must use an API key to authenticate each request.", "\"results\":[]");
        String location = q.get("location");
        String[] latLng = location == null ? new String[0] : location.split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(latLng[0].trim());
            lng = Double.parseDouble(latLng[1].trim());
        } catch (RuntimeException e) {
            return status("INVALID_REQUEST", "Invalid request. Missing or invalid 'location' parameter.", "\"results\":[]");
        }
        String keyword = q.containsKey("keyword") ? q.get("keyword") : q.get("name");
        boolean byDistance = "distance".equals(q.get("rankby"));
        if (byDistance && isBlank(keyword))
            return status("INVALID_REQUEST", "rankby=distance requires a keyword, name or type.", "\"results\":[]");
        if (!byDistance && isBlank(q.get("radius")))
            return status("INVALID_REQUEST", "Invalid request. Missing the 'radius' parameter.", "\"results\":[]");
        // Like the service: results lie within 50 km, and a radius is capped at 50 000 m.
        double radiusKm = byDistance ? 50.0 : Math.min(50.0, Double.parseDouble(q.get("radius")) / 1000.0);

        List<Place> found = new ArrayList<>();
        final Map<Place, Double> distance = new HashMap<>();
        for (Place p : places) {
            double d = distanceKm(lat, lng, p.lat, p.lng);
            if (matches(p, keyword) && d <= radiusKm) {
                found.add(p);
                distance.put(p, d);
            }
        }
        // rankby=distance: nearest first; otherwise the data file's order stands for prominence.
        if (byDistance) found.sort(Comparator.comparingDouble(distance::get));
        // The real service hands out up to 60 results, 20 per page, with a next_page_token for the
        // next page. This stub cuts the list at 20 and never sends a token, so a caller asking for
        // later pages gets nothing more.
        if (found.size() > 20) found = found.subList(0, 20);

        StringBuilder b = new StringBuilder("{\"html_attributions\":[],\"results\":[");
        for (int i = 0; i < found.size(); i++) {
            Place p = found.get(i);
            if (i > 0) b.append(',');
            // Each result carries only geometry, name, place_id, reference and vicinity. That is
            // far fewer fields than the real service returns, with no types, rating or icon, for
            // example.
            b.append("{\"geometry\":{\"location\":{\"lat\":").append(p.lat).append(",\"lng\":").append(p.lng).append("}}")
                    .append(",\"name\":").append(str(p.name))
                    .append(",\"place_id\":").append(str(p.reference))
                    .append(",\"reference\":").append(str(p.reference))
                    .append(",\"vicinity\":").append(str(street(p) + ", " + p.locality)).append('}');
        }
        return b.append("],\"status\":\"").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"}").toString();
    }

    /**
     * The keyword matches when each of its words of four or more letters (all its words if it has none that long)
     * occurs, ignoring case, in the place's name, keywords or address.
     */
    static boolean matches(Place p, String keyword) {
        if (keyword == null) return true;
        String text = (p.name + " " + p.keywords + " " + street(p) + " " + p.postalCode + " " + p.locality).toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<>(), longWords = new ArrayList<>();
        for (String w : keyword.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (w.isEmpty()) continue;
            words.add(w);
            if (w.length() >= 4) longWords.add(w);
        }
        for (String w : longWords.isEmpty() ? words : longWords)
            if (!text.contains(w)) return false;
        return true;
    }

    String details(Map<String, String> q) {
        if (isBlank(q.get("key"))) return status("REQUEST_DENIED", "You must use an API key to authenticate each request.", "\"result\":{}");
        String ref = q.containsKey("reference") ? q.get("reference") : q.get("place_id");
        if (isBlank(ref)) return status("INVALID_REQUEST", "Invalid request. Missing the 'reference' or 'place_id' parameter.", "\"result\":{}");
        Place p = null;
        for (Place candidate : places) if (candidate.reference.equals(ref)) p = candidate;
        if (p == null) return "{\"html_attributions\":[],\"status\":\"NOT_FOUND\"}";
        // Only language=de changes anything here, and only the day names and the "closed" and
        // "open 24 hours" wording of the opening hours. Any other language gives English, whereas
        // the real service also localizes names and addresses.
        boolean de = "de".equals(q.get("language"));

        StringBuilder b = new StringBuilder("{\"html_attributions\":[],\"result\":{\"address_components\":[");
        b.append(component(p.streetNumber, p.streetNumber, "\"street_number\"")).append(',')
                .append(component(p.route, p.route, "\"route\"")).append(',')
                .append(component(p.locality, p.locality, "\"locality\",\"political\"")).append(',')
                .append(component(p.country, p.countryCode.toUpperCase(Locale.ROOT), "\"country\",\"political\"")).append(',')
                .append(component(p.postalCode, p.postalCode, "\"postal_code\"")).append(']');
        b.append(",\"formatted_address\":").append(str(street(p) + ", " + p.postalCode + " " + p.locality + ", " + p.country));
        if (!p.phone.isEmpty()) b.append(",\"formatted_phone_number\":").append(str(p.phone));
        b.append(",\"geometry\":{\"location\":{\"lat\":").append(p.lat).append(",\"lng\":").append(p.lng).append("}}");
        b.append(",\"name\":").append(str(p.name));
        // open_now comes from this machine's clock, not from the place's own time zone as in the
        // real service. The object also lacks the periods list that the service sends.
        if (p.hours != null) b.append(",\"opening_hours\":").append(openingHours(p.hours, de, LocalDateTime.now()));
        b.append(",\"place_id\":").append(str(p.reference)).append(",\"reference\":").append(str(p.reference));
        if (!p.website.isEmpty()) b.append(",\"website\":").append(str(p.website));
        return b.append("},\"status\":\"OK\"}").toString();
    }

    private static String component(String longName, String shortName, String types) {
        return "{\"long_name\":" + str(longName) + ",\"short_name\":" + str(shortName) + ",\"types\":[" + types + "]}";
    }

    /** open_now from the given local time; weekday_text Monday first, e.g. "Monday: 08:00 – 12:00, 14:00 – 18:00". */
    static String openingHours(List<List<int[]>> week, boolean de, LocalDateTime now) {
        int today = now.getDayOfWeek().getValue() - 1, minute = now.getHour() * 60 + now.getMinute();
        boolean open = false;
        for (int[] r : week.get(today)) open |= r[0] <= minute && minute < r[1];
        StringBuilder b = new StringBuilder("{\"open_now\":").append(open).append(",\"weekday_text\":[");
        for (int d = 0; d < 7; d++) {
            StringBuilder day = new StringBuilder((de ? DAYS_DE : DAYS_EN)[d]).append(": ");
            List<int[]> ranges = week.get(d);
            if (ranges.isEmpty()) day.append(de ? "Geschlossen" : "Closed");
            else if (ranges.size() == 1 && ranges.get(0)[0] == 0 && ranges.get(0)[1] == 24 * 60) day.append(de ? "24 Stunden geöffnet" : "Open 24 hours");
            else for (int i = 0; i < ranges.size(); i++)
                day.append(i > 0 ? ", " : "").append(hhmm(ranges.get(i)[0])).append(" – ").append(hhmm(ranges.get(i)[1]));
            b.append(d > 0 ? "," : "").append(str(day.toString()));
        }
        return b.append("]}").toString();
    }

    private static String hhmm(int minutes) {
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static String street(Place p) {
        return p.route + " " + p.streetNumber;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(a));
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
