/*
 * Stands in for two outside services the app calls: the weather proxy
 * (https://api.weatherproxy.example/api.php?param=..., types 1 ipfind key, 2 forecast.io forecast,
 * 4 Google geocode, 5 forecast.io forecast of one day) and the IP-location service ipfind.co
 * (https://ipfind.co/me?auth=KEY). A small HTTP server on 127.0.0.1 with a table of real cities;
 * the app is pointed at it by the system properties weather.proxy.url and weather.ipfind.url.
 */
package weatherproxy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class WeatherProxyServer {
    /** requestCount(IPFIND): requests to /me; requestCount(1..5): proxy requests of that type. */
    public static final int IPFIND = 0;

    // name|administrative area|country|country code|lat|lon|IANA zone
    private static final String[] CITY_TABLE = {
            "Paris|\u00CEle-de-France|France|FR|48.8566|2.3522|Europe/Paris", "London|England|United Kingdom|GB|51.5074|-0.1278|Europe/London",
            "Berlin|Berlin|Germany|DE|52.52|13.405|Europe/Berlin", "Madrid|Community of Madrid|Spain|ES|40.4168|-3.7038|Europe/Madrid",
            "Rome|Lazio|Italy|IT|41.9028|12.4964|Europe/Rome", "Reykjavik|Capital Region|Iceland|IS|64.1466|-21.9426|Atlantic/Reykjavik",
            "Moscow|Moscow|Russia|RU|55.7558|37.6173|Europe/Moscow", "Istanbul|Istanbul|Turkey|TR|41.0082|28.9784|Europe/Istanbul",
            "Cairo|Cairo Governorate|Egypt|EG|30.0444|31.2357|Africa/Cairo", "Lagos|Lagos|Nigeria|NG|6.5244|3.3792|Africa/Lagos",
            "Nairobi|Nairobi County|Kenya|KE|-1.2921|36.8219|Africa/Nairobi", "Johannesburg|Gauteng|South Africa|ZA|-26.2041|28.0473|Africa/Johannesburg",
            "Dubai|Dubai|United Arab Emirates|AE|25.2048|55.2708|Asia/Dubai", "Mumbai|Maharashtra|India|IN|19.076|72.8777|Asia/Kolkata",
            "Bangkok|Bangkok|Thailand|TH|13.7563|100.5018|Asia/Bangkok", "Hanoi|Hanoi|Vietnam|VN|21.0278|105.8342|Asia/Ho_Chi_Minh",
            "Singapore|Singapore|Singapore|SG|1.3521|103.8198|Asia/Singapore", "Beijing|Beijing|China|CN|39.9042|116.4074|Asia/Shanghai",
            "Seoul|Seoul|South Korea|KR|37.5665|126.978|Asia/Seoul", "Tokyo|Tokyo|Japan|JP|35.6762|139.6503|Asia/Tokyo",
            "Sydney|New South Wales|Australia|AU|-33.8688|151.2093|Australia/Sydney", "Auckland|Auckland|New Zealand|NZ|-36.8485|174.7633|Pacific/Auckland",
            "Los Angeles|California|United States|US|34.0522|-118.2437|America/Los_Angeles", "Chicago|Illinois|United States|US|41.8781|-87.6298|America/Chicago",
            "New York|New York|United States|US|40.7128|-74.006|America/New_York", "Toronto|Ontario|Canada|CA|43.6532|-79.3832|America/Toronto",
            "Mexico City|Mexico City|Mexico|MX|19.4326|-99.1332|America/Mexico_City", "S\u00E3o Paulo|S\u00E3o Paulo|Brazil|BR|-23.5505|-46.6333|America/Sao_Paulo",
            "Buenos Aires|Buenos Aires|Argentina|AR|-34.6037|-58.3816|America/Argentina/Buenos_Aires",
    };
    /**
     * Geocode, ipfind and zone answers all come from these 29 rows, whereas the public services
     * cover any place; a point far from every row still geocodes to the nearest one, however
     * distant.
     */
    private static final String[][] CITIES = new String[CITY_TABLE.length][];

    static {
        for (int i = 0; i < CITY_TABLE.length; i++) CITIES[i] = CITY_TABLE[i].split("\\|");
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "weatherproxy");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final AtomicIntegerArray counts = new AtomicIntegerArray(6);
    private final SecureRandom random = new SecureRandom();
    private volatile String[] defaultCity;

    private WeatherProxyServer(int port) throws IOException {
        setDefaultCity(System.getProperty("weatherproxy.default.city", "Paris"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api.php", this::handleProxy);
        server.createContext("/me", this::handleIpFind);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static WeatherProxyServer start(int port) {
        try {
            return new WeatherProxyServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        WeatherProxyServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("weather proxy: " + s.proxyUrl() + "  ipfind: " + s.ipfindUrl());
        new CountDownLatch(1).await();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String proxyUrl() {
        return "http://127.0.0.1:" + getPort() + "/api.php";
    }

    public String ipfindUrl() {
        return "http://127.0.0.1:" + getPort() + "/me";
    }

    public int requestCount(int type) {
        return counts.get(type);
    }

    /** The table city that ipfind answers for 127.0.0.1 (by name, case-insensitive). */
    public void setDefaultCity(String name) {
        for (String[] city : CITIES) {
            if (city[0].equalsIgnoreCase(name)) {
                defaultCity = city;
                return;
            }
        }
        throw new IllegalArgumentException("No city " + name + " in the table");
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handleProxy(HttpExchange exchange) throws IOException {
        try {
            String param = queryValue(exchange.getRequestURI().getRawQuery(), "param");
            if (param == null) throw new IllegalArgumentException("missing param");
            String text = new String(Base64.getUrlDecoder().decode(param.trim()), StandardCharsets.UTF_8);
            // version=1&type=N&app_id=ID&request=URL; the URL keeps its own '&'.
            String[] parts = text.split("&", 4);
            if (parts.length < 4 || !parts[1].startsWith("type=") || !parts[3].startsWith("request="))
                throw new IllegalArgumentException("bad param: " + text);
            int type = Integer.parseInt(parts[1].substring(5));
            String request = parts[3].substring(8);
            String answer;
            if (type == 1) {
                answer = newKey();
            } else if (type == 2 || type == 5) {
                answer = forecast(request);
            } else if (type == 4) {
                answer = geocode(request);
            } else {
                throw new IllegalArgumentException("unknown type " + type);
            }
            counts.incrementAndGet(type);
            send(exchange, 200, Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
        }
    }

    // The ipfind key: the decoded answer is the bare key, which LocationFinder stores and sends.
    private String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) key.append(String.format("%02x", b));
        keys.add(key.toString());
        return key.toString();
    }

    // https://api.forecast.io/forecast/KEY/lat,lon[,time]
    private String forecast(String request) {
        // The key segment after /forecast/ is skipped and never checked, while forecast.io refuses
        // an unknown key; query options such as units or exclude are dropped too, so the answer is
        // always in US units with every block.
        String path = request.substring(request.indexOf("/forecast/") + 10).split("\\?")[0];
        String[] values = path.substring(path.indexOf('/') + 1).split(",");
        double lat = Double.parseDouble(values[0]), lon = Double.parseDouble(values[1]);
        boolean timeMachine = values.length > 2;
        long time = timeMachine ? Long.parseLong(values[2].trim()) : System.currentTimeMillis() / 1000;
        return new Forecast(lat, lon, zoneAt(lat, lon)).build(time, timeMachine).toString();
    }

    // The nearest table city's zone within 800 km, else the nautical zone of the longitude.
    static ZoneId zoneAt(double lat, double lon) {
        String[] city = nearest(lat, lon);
        if (distanceKm(lat, lon, city) < 800) return ZoneId.of(city[6]);
        // Beyond 800 km the zone is only whole hours from the longitude, with no daylight saving,
        // unlike the local zone forecast.io reports: lon 100 gives 100 / 15 = 6.67, which rounds
        // to 7 and gives Etc/GMT-7.
        int hours = (int) Math.round(lon / 15);
        return ZoneId.of(hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours));
    }

    // maps.googleapis.com/maps/api/geocode/json?latlng=lat,lon&key=K or ?address=TEXT&key=K
    private String geocode(String request) {
        // The key is ignored, whereas Google answers REQUEST_DENIED for a bad one, and an address
        // matches only as a substring of a table row's "City, Country".
        String query = request.contains("?") ? request.substring(request.indexOf('?') + 1) : "";
        String latlng = queryValue(query, "latlng"), address = queryValue(query, "address");
        JsonArray results = new JsonArray();
        if (latlng != null) {
            String[] values = latlng.split(",");
            results.add(place(nearest(Double.parseDouble(values[0]), Double.parseDouble(values[1]))));
        } else if (address != null) {
            String wanted = address.trim().toLowerCase();
            for (String[] city : CITIES) {
                if (!wanted.isEmpty() && (city[0] + ", " + city[2]).toLowerCase().contains(wanted))
                    results.add(place(city));
            }
        } else {
            throw new IllegalArgumentException("geocode needs latlng or address");
        }
        JsonObject root = new JsonObject();
        root.add("results", results);
        root.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        return root.toString();
    }

    private static JsonObject place(String[] city) {
        JsonArray components = new JsonArray();
        components.add(component(city[0], city[0], "locality"));
        components.add(component(city[1], city[1], "administrative_area_level_1"));
        components.add(component(city[2], city[3], "country"));
        JsonObject location = new JsonObject();
        location.addProperty("lat", Double.parseDouble(city[4]));
        location.addProperty("lng", Double.parseDouble(city[5]));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        // Google results also carry place_id, types, a viewport and location_type in geometry, and
        // more address components; only these three levels are built.
        JsonObject place = new JsonObject();
        place.addProperty("formatted_address", city[0] + ", " + city[2]);
        place.add("address_components", components);
        place.add("geometry", geometry);
        return place;
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonObject component = new JsonObject();
        component.addProperty("long_name", longName);
        component.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        component.add("types", types);
        return component;
    }

    private static String[] nearest(double lat, double lon) {
        String[] best = CITIES[0];
        for (String[] city : CITIES) {
            if (distanceKm(lat, lon, city) < distanceKm(lat, lon, best)) best = city;
        }
        return best;
    }

    private static double distanceKm(double lat, double lon, String[] city) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(Double.parseDouble(city[4]));
        double dp = p2 - p1, dl = Math.toRadians(Double.parseDouble(city[5]) - lon);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // ipfind.co/me?auth=KEY: the place of the caller's address, raw JSON.
    private void handleIpFind(HttpExchange exchange) throws IOException {
        counts.incrementAndGet(IPFIND);
        String key = queryValue(exchange.getRequestURI().getRawQuery(), "auth");
        if (key == null || !keys.contains(key)) {
            send(exchange, 401, "{\"error\":\"Invalid or missing auth key\",\"code\":401}");
            return;
        }
        InetAddress caller = exchange.getRemoteAddress().getAddress();
        String[] city = "127.0.0.1".equals(caller.getHostAddress()) ? defaultCity
                : CITIES[Math.floorMod(caller.getHostAddress().hashCode(), CITIES.length)];
        JsonObject answer = new JsonObject();
        answer.addProperty("ip_address", caller.getHostAddress());
        answer.addProperty("country", city[2]);
        answer.addProperty("country_code", city[3]);
        answer.addProperty("city", city[0]);
        answer.addProperty("region", city[1]);
        answer.addProperty("latitude", Double.parseDouble(city[4]));
        answer.addProperty("longitude", Double.parseDouble(city[5]));
        answer.addProperty("timezone", city[6]);
        send(exchange, 200, answer.toString());
    }

    private static String queryValue(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
