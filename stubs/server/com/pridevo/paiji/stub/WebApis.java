/*
 * STAND-IN for the public web APIs the watermark uses, which cannot be reached here: apihz reverse
 * geocoding (GeoAddressApi), apihz weather by city and by IP (ApiHzWeather) and Open-Meteo's current
 * weather (WeatherService). The app reaches them here when the system property paiji.webapi holds
 * this server's base address. Answers use the JSON shapes the app parses and are computed from the
 * request: the address from the nearest of a few city centres, the weather from the coordinates
 * (a city or IP is first mapped to its city's centre). Setting apiHzWeatherDown makes both apihz
 * weather endpoints answer 503, so the Open-Meteo fallback can be exercised.
 */
package com.pridevo.paiji.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class WebApis {
    /** Flipped by tests: apihz weather endpoints answer HTTP 503. */
    public static volatile boolean apiHzWeatherDown;

    private static final String[][] CITIES = {   // city, province, lat, lng
            {"北京市", "北京市", "39.9042", "116.4074"}, {"上海市", "上海市", "31.2304", "121.4737"},
            {"杭州市", "浙江省", "30.2741", "120.1551"}, {"南京市", "江苏省", "32.0603", "118.7969"},
            {"广州市", "广东省", "23.1291", "113.2644"}, {"成都市", "四川省", "30.5728", "104.0668"},
            {"武汉市", "湖北省", "30.5928", "114.3055"}, {"西安市", "陕西省", "34.3416", "108.9398"}};
    private static final int[] CODES = {0, 2, 3, 45, 61, 80, 95};
    private static final String[] TEXTS = {"晴", "多云", "阴", "雾", "小雨", "阵雨", "雷阵雨"};
    private static final String[] DIRS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

    private WebApis() {}

    static void register(HttpServer http) {
        http.createContext("/api/other/jwjuhe2.php", ex -> reply(ex, 200, reverse(query(ex))));
        http.createContext("/api/tianqi/tqyb.php", ex -> apiHz(ex, city(query(ex).getOrDefault("place", ""))));
        http.createContext("/api/tianqi/tqybip.php", ex -> {
            String ip = query(ex).getOrDefault("ip", "");
            if (ip.isEmpty()) ip = ex.getRemoteAddress().getAddress().getHostAddress();
            apiHz(ex, CITIES[Math.floorMod(ip.hashCode(), CITIES.length)]);
        });
        http.createContext("/v1/forecast", ex -> {
            Map<String, String> q = query(ex);
            double lat = Double.parseDouble(q.get("latitude")), lng = Double.parseDouble(q.get("longitude"));
            double[] w = weather(lat, lng);
            JSONObject cur = new JSONObject();
            put(cur, "temperature_2m", w[0]); put(cur, "relative_humidity_2m", (int) w[1]);
            put(cur, "weather_code", CODES[(int) w[2]]); put(cur, "wind_speed_10m", w[3]);
            put(cur, "wind_direction_10m", w[4]);
            JSONObject o = new JSONObject();
            put(o, "latitude", lat); put(o, "longitude", lng); put(o, "current", cur);
            reply(ex, 200, o);
        });
    }

    /** Weather at a point: {temp ℃, humidity %, index into CODES, wind km/h, wind degrees}. */
    private static double[] weather(double lat, double lng) {
        int h = (int) Math.abs(Math.round(lat * 100) * 31 + Math.round(lng * 100));
        return new double[]{Math.round((30 - 0.6 * Math.abs(lat - 20)) * 10) / 10.0, 35 + h % 60,
                h % CODES.length, (h % 400) / 10.0, h % 360};
    }

    private static JSONObject reverse(Map<String, String> q) {
        JSONObject o = new JSONObject();
        if (q.getOrDefault("id", "").isEmpty() || q.getOrDefault("key", "").isEmpty()) {
            put(o, "code", 400); put(o, "msg", "缺少 id/key");
            return o;
        }
        double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lon"));
        String[] c = CITIES[0];
        for (String[] x : CITIES) if (dist(lat, lng, x) < dist(lat, lng, c)) c = x;
        double km = dist(lat, lng, c) * 111;
        double deg = Math.toDegrees(Math.atan2((lng - d(c[3])) * Math.cos(Math.toRadians(lat)), lat - d(c[2])));
        String dir = DIRS[(int) Math.round((deg + 360) / 45) % 8];
        String poi = km < 0.5 ? "市中心" : String.format("市中心%s%.1f公里", dir, km);
        put(o, "code", 200); put(o, "nation", "中国"); put(o, "province", c[1]); put(o, "city", c[0]);
        put(o, "county", ""); put(o, "town", ""); put(o, "road", ""); put(o, "poi", poi);
        put(o, "address", "中国" + (c[1].equals(c[0]) ? "" : c[1]) + c[0] + poi);
        return o;
    }

    private static void apiHz(HttpExchange ex, String[] c) throws IOException {
        if (apiHzWeatherDown) { reply(ex, 503, new JSONObject()); return; }
        JSONObject o = new JSONObject();
        if (c == null) { put(o, "code", 400); put(o, "msg", "未找到该城市"); reply(ex, 200, o); return; }
        double[] w = weather(d(c[2]), d(c[3]));
        int i = (int) w[2];
        put(o, "code", 200); put(o, "temperature", w[0]); put(o, "humidity", (int) w[1]);
        put(o, "pressure", 1000 + (int) w[1] % 25); put(o, "windSpeed", Math.round(w[3] / 3.6 * 10) / 10.0);
        put(o, "windDirectionDegree", (int) w[4]); put(o, "windDirection", DIRS[(int) Math.round(w[4] / 45) % 8] + "风");
        put(o, "windScale", beaufort(w[3]) + "级"); put(o, "precipitation", 0);
        put(o, "weather1", TEXTS[i]); put(o, "weather2", TEXTS[(i + 1) % TEXTS.length]);
        put(o, "place", "中国, " + c[0].substring(0, c[0].length() - 1) + ", " + c[0]);
        reply(ex, 200, o);
    }

    /** The city entry named by place ("杭州" or "杭州市"), or null. */
    private static String[] city(String place) {
        if (place.isEmpty()) return null;
        for (String[] c : CITIES) if (c[0].startsWith(place) || place.startsWith(c[0])) return c;
        return null;
    }

    private static int beaufort(double kmh) {
        double[] upper = {1, 6, 12, 20, 29, 39, 50, 62};
        int b = 0;
        while (b < upper.length && kmh >= upper[b]) b++;
        return b;
    }

    /** Distance in degrees of latitude (a degree of longitude shrinks with cos(lat)). */
    private static double dist(double lat, double lng, String[] c) {
        return Math.hypot(lat - d(c[2]), (lng - d(c[3])) * Math.cos(Math.toRadians(lat)));
    }

    private static double d(String s) { return Double.parseDouble(s); }

    private static void put(JSONObject o, String k, Object v) {
        try { o.put(k, v); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
