/*
 * WeatherStub: a local stand-in for the weather service that WeatherClient calls (Open-Meteo's
 * /v1/search and /v1/forecast), used by the tests and the launcher. It serves no real weather:
 * places come from a small table in this file, and every forecast value is computed
 * deterministically from the requested latitude, longitude and the current time.
 *
 * Run: java stubs/weather/WeatherStub.java <port>   (binds 127.0.0.1, JDK only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One handler serves every path: search and forecast answer GET requests, and anything else gets
 * 404 with an error body.
 */
public class WeatherStub {
    // name, admin1, country, latitude, longitude
    static final Object[][] PLACES = {
        {"北京", "北京市", "中国", 39.90, 116.41}, {"上海", "上海市", "中国", 31.23, 121.47},
        {"杭州", "浙江省", "中国", 30.27, 120.16}, {"成都", "四川省", "中国", 30.57, 104.07},
        {"广州", "广东省", "中国", 23.13, 113.26}, {"东京", "东京都", "日本", 35.68, 139.69},
        {"伦敦", "英格兰", "英国", 51.51, -0.13}, {"纽约", "纽约州", "美国", 40.71, -74.01},
    };

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "18089");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WeatherStub::handle);
        server.start();
        System.out.println("WeatherStub listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (!"GET".equals(ex.getRequestMethod())) send(ex, 404, error("Not found"));
        else if (path.equals("/v1/search")) send(ex, 200, search(q));
        else if (path.equals("/v1/forecast")) {
            Double lat = number(q.get("latitude")), lon = number(q.get("longitude"));
            if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                send(ex, 400, error("Invalid or missing latitude/longitude"));
            } else {
                Double days = number(q.get("forecast_days"));
                int n = days == null ? 3 : (int) Math.max(1, Math.min(16, days));
                send(ex, 200, forecast(lat, lon, n, System.currentTimeMillis() / 1000));
            }
        } else send(ex, 404, error("Not found"));
    }

    static String search(Map<String, String> q) {
        String name = q.getOrDefault("name", "").trim().toLowerCase(Locale.ROOT);
        Double c = number(q.get("count"));
        int count = c == null ? 10 : (int) Math.max(1, Math.min(100, c));
        StringBuilder sb = new StringBuilder();
        int found = 0;
        for (Object[] p : PLACES) {
            if (name.isEmpty() || found >= count || !((String) p[0]).toLowerCase(Locale.ROOT).contains(name)) continue;
            sb.append(found++ == 0 ? "" : ",").append(String.format(Locale.ROOT,
                "{\"name\":\"%s\",\"admin1\":\"%s\",\"country\":\"%s\",\"latitude\":%.2f,\"longitude\":%.2f}",
                p[0], p[1], p[2], p[3], p[4]));
        }
        return found == 0 ? "{}" : "{\"results\":[" + sb + "]}";
    }

    static String forecast(double lat, double lon, int days, long nowSec) {
        long hour0 = nowSec / 3600 * 3600, day0 = nowSec / 86400 * 86400;
        StringBuilder time = new StringBuilder(), temp = new StringBuilder(), prob = new StringBuilder(), rain = new StringBuilder();
        // Always 72 hourly values whatever forecast_days asks, whereas Open-Meteo returns 24
        // hourly values per forecast day.
        for (int i = 0; i < 72; i++) {
            long t = hour0 + i * 3600L;
            String sep = i == 0 ? "" : ",";
            int p = probability(lat, lon, t);
            time.append(sep).append(t);
            temp.append(sep).append(fmt(temperature(lat, lon, t)));
            prob.append(sep).append(p);
            rain.append(sep).append(fmt(p >= 50 ? (p - 50) / 8.0 : 0));
        }
        StringBuilder dTime = new StringBuilder(), dMax = new StringBuilder(), dMin = new StringBuilder(), dProb = new StringBuilder(), dCode = new StringBuilder();
        for (int d = 0; d < days; d++) {
            long start = day0 + d * 86400L;
            double max = -1e9, min = 1e9;
            int maxProb = 0;
            for (int h = 0; h < 24; h++) {
                long t = start + h * 3600L;
                double v = temperature(lat, lon, t);
                max = Math.max(max, v);
                min = Math.min(min, v);
                maxProb = Math.max(maxProb, probability(lat, lon, t));
            }
            String sep = d == 0 ? "" : ",";
            dTime.append(sep).append(start);
            dMax.append(sep).append(fmt(max));
            dMin.append(sep).append(fmt(min));
            dProb.append(sep).append(maxProb);
            dCode.append(sep).append(code(maxProb, min, max, false));
        }
        double now = temperature(lat, lon, nowSec);
        double localHour = (((nowSec % 86400) / 3600.0 + lon / 15) % 24 + 24) % 24;
        int nowCode = code(probability(lat, lon, nowSec), now, now, localHour >= 4 && localHour < 8);
        // The requested variable lists and the timezone parameter are ignored: every series is
        // always sent and timezone is always UTC, while Open-Meteo returns only the requested
        // variables in the requested timezone.
        return "{\"timezone\":\"UTC\",\"current\":{\"temperature_2m\":" + fmt(now) + ",\"weather_code\":" + nowCode + "},"
            + "\"hourly\":{\"time\":[" + time + "],\"temperature_2m\":[" + temp + "],\"precipitation_probability\":[" + prob
            + "],\"precipitation\":[" + rain + "]},"
            + "\"daily\":{\"time\":[" + dTime + "],\"temperature_2m_max\":[" + dMax + "],\"temperature_2m_min\":[" + dMin
            + "],\"precipitation_probability_max\":[" + dProb + "],\"weather_code\":[" + dCode + "]}}";
    }

    /** Latitude sets the base; a diurnal sine peaks around 15:00 local solar time; a slow wave varies the days. */
    static double temperature(double lat, double lon, long t) {
        double localHour = (((t % 86400) / 3600.0 + lon / 15) % 24 + 24) % 24;
        double base = 30 - 0.5 * Math.abs(lat);
        return base + 5 * Math.sin(2 * Math.PI * (localHour - 9) / 24) + 2 * Math.sin(t / 86400.0 * 1.3 + lat);
    }

    /** Rain probability 0..100 from two interfering waves over the hour number and the place. */
    static int probability(double lat, double lon, long t) {
        double h = t / 3600.0;
        double w = Math.sin(h / 7 + lat * 0.3 + lon * 0.2) * Math.cos(h / 17 + lon * 0.1);
        return (int) Math.max(0, Math.min(100, Math.round(50 + 55 * w)));
    }

    /** Maps rain probability and temperature to codes WeatherClient.condition knows. */
    static int code(int prob, double min, double max, boolean morning) {
        if (prob >= 85 && max >= 20) return 95;
        if (prob >= 60) return min <= 0 ? 71 : 61;
        if (morning && prob >= 40) return 45;
        return prob >= 45 ? 3 : prob >= 30 ? 2 : prob >= 15 ? 1 : 0;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            } catch (IllegalArgumentException ignored) { }
        }
        return map;
    }

    static Double number(String s) {
        try {
            double v = Double.parseDouble(s);
            return Double.isFinite(v) ? v : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String fmt(double v) { return String.format(Locale.ROOT, "%.1f", v); }

    static String error(String reason) { return "{\"error\":true,\"reason\":\"" + reason + "\"}"; }

    static void send(HttpExchange ex, int status, String json) throws java.io.IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
