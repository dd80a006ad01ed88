/*
 * Produces a display-ready summary of the current weather for a location. It tries a 30-minute
 * database cache first, then ApiHzWeather by city and then by IP, and finally Open-Meteo by
 * coordinates. Both network paths fill the same Weather object and write its text and wind back to
 * the cache under a key rounded to one decimal degree. A cache hit restores only text and wind, so
 * temp, humidity, pressure, city and alarm keep their defaults in that case. ok is false when no
 * source produced a summary.
 */
package com.pridevo.paiji.service;

import android.content.Context;
import android.util.Log;

import com.pridevo.paiji.data.AppDatabase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/** 获取指定经纬度的当前天气：apihz 为主（可配，带预警），失败回退 Open-Meteo。 */
public final class WeatherService {

    private WeatherService() {}

    /**
     * Humidity and pressure default to -1 to mark missing values; temp is 0 when no temperature
     * was available.
     */
    public static class Weather {
        public boolean ok;
        public int temp;        // ℃
        public String text = "";   // 晴 多云 雷阵雨
        public String wind = "";   // 东南风3级
        public int humidity = -1;  // 湿度，无→-1
        public int pressure = -1;  // 气压，无→-1
        public String city = "";   // 城市
        public String alarm = "";  // 当前预警标题
    }

    /** 不带地址的版本，等同 address 传 null。 */
    public static Weather fetch(Context ctx, double lat, double lng, int timeoutMs) {
        return fetch(ctx, lat, lng, null, timeoutMs);
    }

    /**
     * 获取天气（先查 30 分钟缓存）。优先 apihz（可配），失败回退 Open-Meteo。
     * address 用于取城市名；lat/lng 用于缓存 key 和 Open-Meteo 查询。
     */
    public static Weather fetch(Context ctx, double lat, double lng, String address, int timeoutMs) {
        Weather out = new Weather();
        AppDatabase db = AppDatabase.get(ctx);
        // 缓存 key 用约 0.1° 精度（≈10km），同区域复用
        String ckey = String.format(Locale.US, "weather_%.1f_%.1f", lat, lng);
        String cached = db.kvGet(ckey, "");
        if (!cached.isEmpty()) {
            // Stored as millis|text|wind; an unparsable timestamp reads as 0 and so always counts
            // as expired.
            String[] parts = cached.split("[|]");
            // Entries younger than 30 minutes (1,800,000 ms) are returned without any network
            // call.
            if (parts.length >= 2 && System.currentTimeMillis() - parseLong(parts[0]) < 30 * 60_000L) {
                out.text = parts[1];
                out.wind = parts.length > 2 ? parts[2] : "";
                out.ok = true;
                return out;
            }
        }
        // 主：apihz（可配，带预警/气压/城市）。失败再回退 Open-Meteo。
        Log.i("WeatherService", "apihz configured=" + ApiHzWeather.configured()
                + " address=" + address + " city=" + cityFrom(address));
        if (ApiHzWeather.configured()) {
            // An empty or null address gives an empty city, which is passed to byCity as is.
            String city = cityFrom(address);
            ApiHzWeather.Raw r = ApiHzWeather.byCity(city, timeoutMs);
            Log.i("WeatherService", "byCity(" + city + ") -> " + (r != null ? "ok" : "null"));
            if (r == null) {
                r = ApiHzWeather.byIp("", timeoutMs); // 按出口 IP 兜底
                Log.i("WeatherService", "byIp -> " + (r != null ? "ok" : "null"));
            }
            if (r != null) {
                applyRaw(r, out);
                Log.i("WeatherService", "apihz ok city=" + r.city + " -> " + out.text
                        + " humidity=" + out.humidity + " pressure=" + out.pressure + " alarm=" + r.alarmTitle);
                // Cached only after the apihz data has been applied, using the same format the
                // cache read above expects.
                db.kvSet(ckey, System.currentTimeMillis() + "|" + out.text + "|" + out.wind);
                return out;
            }
        }
        // 回退：Open-Meteo（无预警/气压）
        Log.w("WeatherService", "apihz 不可用或未配置，回退 Open-Meteo");
        // Its boolean result is ignored; on failure out keeps ok=false and its defaults.
        fetchOpenMeteo(ctx, db, ckey, lat, lng, timeoutMs, out);
        return out;
    }

    private static void applyRaw(ApiHzWeather.Raw r, Weather out) {
        String text = ApiHzWeather.weatherText(r);
        String wind = ApiHzWeather.windText(r);
        // A NaN temperature becomes 0 and is left out of the text; e.g. 25.6 rounds to 26 and
        // renders as "26℃ ".
        out.temp = Double.isNaN(r.temperature) ? 0 : (int) Math.round(r.temperature);
        out.humidity = r.humidity;
        out.pressure = r.pressure;
        out.city = r.city;
        out.alarm = r.alarmTitle;
        out.wind = wind;
        StringBuilder sb = new StringBuilder();
        // Missing parts are skipped and the result trimmed, so no extra spacing remains; ok is
        // true only if at least one part was present.
        if (!text.isEmpty()) sb.append(text).append(' ');
        if (!Double.isNaN(r.temperature)) sb.append(out.temp).append("℃ ");
        if (!wind.isEmpty()) sb.append(wind);
        out.text = sb.toString().trim();
        out.ok = !out.text.isEmpty();
    }

    /**
     * 从地址中提取城市名（给 apihz 按城市查）。
     * 例：「北京市朝阳区…」→「北京市」；「市」不在第 2 字及以后时取前 6 字。
     */
    public static String cityFrom(String address) {
        if (address == null || address.isEmpty()) return "";
        int c = address.indexOf('市');
        if (c < 1) return address.length() > 6 ? address.substring(0, 6) : address;
        int start = 0;
        // Looks back at most seven characters before '市' for a 省/区/县/州/盟 marker and starts just
        // after it; e.g. "江苏省南京市" gives "南京市", while "北京市朝阳区" finds no marker and gives "北京市".
        // The character just before '市' belongs to the name, so "浙江省杭州市" gives "杭州市", not "市".
        for (int i = c - 2, lo = Math.max(0, c - 7); i >= lo; i--) {
            char ch = address.charAt(i);
            if (ch == '省' || ch == '区' || ch == '县' || ch == '州' || ch == '盟') { start = i + 1; break; }
        }
        return address.substring(start, c + 1);
    }

    /** 回退：Open-Meteo（无气压/预警）。 */
    private static boolean fetchOpenMeteo(Context ctx, AppDatabase db, String ckey,
                                          double lat, double lng, int timeoutMs, Weather out) {
        HttpURLConnection conn = null;
        try {
            // Requests only the current temperature, humidity, weather code and 10 m wind fields,
            // with times in the Asia/Shanghai zone.
            String u = "https://api.open-meteo.com/v1/forecast?latitude=" + lat + "&longitude=" + lng
                    + "&current=temperature_2m,relative_humidity_2m,weather_code,wind_speed_10m,wind_direction_10m"
                    + "&timezone=Asia%2FShanghai";
            conn = (HttpURLConnection) new URL(WebApiBase.rebase(u)).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            // Any status other than 200 returns without touching out.
            if (conn.getResponseCode() != 200) return false;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line; while ((line = r.readLine()) != null) sb.append(line);
            }
            // Missing fields fall back to defaults: temperature 0, humidity -1 and code -1, which
            // falls into the <=2 branch of weatherText and reads 多云.
            JSONObject cur = new JSONObject(sb.toString()).getJSONObject("current");
            double temp = cur.optDouble("temperature_2m", 0);
            int humidity = cur.optInt("relative_humidity_2m", -1);
            int code = cur.optInt("weather_code", -1);
            double windSpeed = cur.optDouble("wind_speed_10m", 0);
            double windDir = cur.optDouble("wind_direction_10m", 0);
            String cond = weatherText(code);
            int level = windLevel(windSpeed);
            String dir = windDir(windDir);
            out.temp = (int) Math.round(temp);
            out.humidity = humidity;
            out.wind = dir + level + "级";
            // e.g. code 61, 21.4℃ and a 15 km/h wind from 135° give "雨 21℃ 东南风3级".
            out.text = cond + " " + out.temp + "℃ " + out.wind;
            out.ok = true;
            // The cache is written only on success, so a failed fallback leaves any expired entry
            // in place.
            db.kvSet(ckey, System.currentTimeMillis() + "|" + out.text + "|" + out.wind);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Bad or empty timestamps parse as 0, which the cache check treats as stale.
     */
    private static long parseLong(String s) { try { return Long.parseLong(s); } catch (Exception e) { return 0L; } }

    /**
     * Buckets Open-Meteo weather codes by upper bound, so the order of the tests matters, since
     * each assumes the earlier ones failed; codes above 99 read as 多云.
     */
    private static String weatherText(int code) {
        if (code == 0) return "晴";
        if (code <= 2) return "多云";
        if (code == 3) return "阴";
        if (code <= 49) return "雾";
        if (code <= 59) return "毛毛雨";
        if (code <= 69) return "雨";
        if (code <= 79) return "雪";
        if (code <= 84) return "阵雨";
        if (code <= 86) return "阵雪";
        if (code <= 99) return "雷阵雨";
        return "多云";
    }

    private static String windDir(double deg) {
        String[] d = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};
        // Rounds to the nearest of eight 45° sectors, and the final %8 folds sector 8 back to 北;
        // e.g. 350°/45 ≈ 7.78 rounds to 8, giving index 0.
        int i = (int) Math.round(((deg % 360) / 45)) % 8;
        return d[i] + "风";
    }

    private static int windLevel(double kmh) {
        // 近似蒲福风级（km/h → 级）
        if (kmh < 1) return 0;
        if (kmh < 6) return 1;
        if (kmh < 12) return 2;
        if (kmh < 20) return 3;
        if (kmh < 29) return 4;
        if (kmh < 39) return 5;
        if (kmh < 50) return 6;
        // Any speed of 50 km/h or more is capped at level 7.
        return 7;
    }
}
