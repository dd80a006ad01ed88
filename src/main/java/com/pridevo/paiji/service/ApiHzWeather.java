/*
 * Current weather from the apihz provider (same host as GeoAddressApi), looked up by city name or by
 * the caller's IP. Each lookup is one HTTP GET with the BuildConfig id/key; only HTTP 200 with a body
 * whose own code is 200 is accepted, and any other outcome gives null. Raw keeps the provider's
 * fields, with NaN/-1/"" marking what was missing; weatherText and windText turn them into the
 * display parts WeatherService joins. WeatherService is the only caller.
 */
package com.pridevo.paiji.service;

import android.util.Log;

import com.pridevo.paiji.BuildConfig;

import org.json.JSONObject;

/** apihz 实时天气：按城市 / 按 IP 查询。网络阻塞，须在后台线程调用。 */
public final class ApiHzWeather {

    private static final String BY_CITY = "https://cn.apihz.cn/api/tianqi/tqyb.php";
    private static final String BY_IP = "https://cn.apihz.cn/api/tianqi/tqybip.php";

    private ApiHzWeather() {}

    /** Missing values keep these defaults: NaN temperature, -1 humidity/pressure, "" text. */
    public static class Raw {
        public String city = "";
        public double temperature = Double.NaN;
        public int humidity = -1;
        public int pressure = -1;
        public String alarmTitle = "";
        public String place = "";          // 中国, 上海, 徐家汇
        public String weather1 = "";       // 当前天气
        public String weather2 = "";       // 转…
        public String windDirection = "";  // 东北风
        public String windScale = "";      // 3级 / 微风
    }

    public static boolean configured() {
        return !BuildConfig.WEATHER_API_ID.isEmpty() && !BuildConfig.WEATHER_API_KEY.isEmpty();
    }

    public static Raw byCity(String city, int timeoutMs) {
        return get(BY_CITY + "?id=" + enc(BuildConfig.WEATHER_API_ID) + "&key=" + enc(BuildConfig.WEATHER_API_KEY)
                + "&place=" + enc(city), timeoutMs);
    }

    /** ip "" lets the provider use the caller's address. */
    public static Raw byIp(String ip, int timeoutMs) {
        return get(BY_IP + "?id=" + enc(BuildConfig.WEATHER_API_ID) + "&key=" + enc(BuildConfig.WEATHER_API_KEY)
                + "&ip=" + enc(ip), timeoutMs);
    }

    /** 「多云」或「晴转多云」；未知为 ""。 */
    public static String weatherText(Raw r) {
        if (r.weather1.isEmpty()) return r.weather2;
        return r.weather2.isEmpty() || r.weather2.equals(r.weather1) ? r.weather1 : r.weather1 + "转" + r.weather2;
    }

    /** 「东南风3级」；未知为 ""。 */
    public static String windText(Raw r) {
        return r.windDirection + r.windScale;
    }

    private static Raw get(String u, int timeoutMs) {
        if (!configured()) return null;
        String body = GeoAddressApi.fetch(u, timeoutMs, "ApiHzWeather");
        if (body == null) return null;
        try {
            JSONObject o = new JSONObject(body);
            if (o.optInt("code", 0) != 200) {
                Log.w("ApiHzWeather", "code " + o.optInt("code", 0) + " " + o.optString("msg", ""));
                return null;
            }
            Raw raw = new Raw();
            raw.temperature = o.optDouble("temperature", Double.NaN);
            raw.humidity = o.optInt("humidity", -1);
            raw.pressure = o.optInt("pressure", -1);
            raw.alarmTitle = o.optString("alarm", "");
            raw.place = o.optString("place", "");
            // "中国, 上海, 徐家汇" → 上海; a place without commas is the city itself.
            String[] parts = raw.place.split(",\\s*");
            raw.city = parts.length > 1 ? parts[1] : raw.place;
            raw.weather1 = o.optString("weather1", "");
            raw.weather2 = o.optString("weather2", "");
            raw.windDirection = o.optString("windDirection", "");
            raw.windScale = o.optString("windScale", "");
            return raw;
        } catch (Exception e) {
            Log.w("ApiHzWeather", "请求失败: " + e);
            return null;
        }
    }

    private static String enc(String s) { return GeoAddressApi.enc(s); }
}
