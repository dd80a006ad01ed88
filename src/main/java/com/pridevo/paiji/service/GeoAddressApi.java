/*
 * Reverse-geocodes a coordinate through an HTTP GET and returns an Addr holding the administrative
 * fields plus two derived display lines. reverse calls reverseOnce, waits 400 ms on failure and
 * tries once more. reverseOnce builds the query from the credentials, longitude and latitude, reads
 * the body on HTTP 200 through fetch (which ApiHzWeather shares) and passes it to parse. parse
 * accepts only a body whose own code field is 200, then derives regionLine and watermarkLine from
 * the parsed parts.
 */
package com.pridevo.paiji.service;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 聚合数据「逆地址解析」—— 经度在前、纬度在后，返回结构化地址与 POI。
 *
 * <p>接口：https://cn.apihz.cn/api/other/jwjuhe2.php
 *
 * <p>线程：网络请求阻塞，必须在后台线程调用。
 */
public final class GeoAddressApi {

  private static final String ENDPOINT = "https://cn.apihz.cn/api/other/jwjuhe2.php";
  /** 接口账号参数。 */
  private static final String API_ID = "YOUR_API_ID";
  private static final String API_KEY = "YOUR_API_KEY";

  private GeoAddressApi() {}

  /**
   * reverseOnce returns null without making a network call unless both credentials are non-empty.
   */
  public static boolean configured() {
    return !API_ID.isEmpty() && !API_KEY.isEmpty();
  }

  /** 解析后的地址结构。 */
  public static class Addr {
    /**
     * Only parse sets this to true; a newly constructed Addr starts as false.
     */
    public boolean ok;
    public String address = "";   // API 拼好的整串地址（备用）
    public String nation = "";
    public String province = "";
    public String city = "";
    public String county = "";
    public String town = "";
    public String poi = "";
    public String road = "";
    public String regionLine = "";    // 省+市+区+镇/乡，无 POI
    public String watermarkLine = ""; // 水印地址行：优先区+POI，其次区级，再次整串
  }

  /** 查询一次，失败自动重试 1 次；仍失败返回 null。 */
  public static Addr reverse(double lat, double lng, int timeoutMs) {
    Addr a = reverseOnce(lat, lng, timeoutMs);
    if (a != null) return a;
    // An interrupt cuts the wait short, but the retry still runs; the interrupt status is cleared
    // when the exception is thrown.
    try { Thread.sleep(400); } catch (InterruptedException ignored) {}
    return reverseOnce(lat, lng, timeoutMs);
  }

  private static Addr reverseOnce(double lat, double lng, int timeoutMs) {
    if (!configured()) return null;
    String body = fetch(ENDPOINT + "?id=" + enc(API_ID) + "&key=" + enc(API_KEY)
        + "&lon=" + lng + "&lat=" + lat, timeoutMs, "GeoAddressApi");
    return body == null ? null : parse(body);
  }

  /** One GET to an apihz endpoint (rebased by WebApiBase): the body on HTTP 200, else null, logged under tag. */
  static String fetch(String url, int timeoutMs, String tag) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(WebApiBase.rebase(url)).openConnection();
      // The timeout applies separately to connecting and to each read. One attempt can therefore
      // exceed timeoutMs, and reverse can take two attempts plus 400 ms.
      conn.setConnectTimeout(timeoutMs);
      conn.setReadTimeout(timeoutMs);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("User-Agent", "PaiJiWatermarkCamera/1.0 (Android)");
      int code = conn.getResponseCode();
      if (code != 200) {
        Log.w(tag, "http " + code);
        return null;
      }
      StringBuilder sb = new StringBuilder();
      // Lines are joined without newlines, which JSON parsing tolerates.
      try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
        String l;
        while ((l = r.readLine()) != null) sb.append(l);
      }
      return sb.toString();
    } catch (Exception e) {
      Log.w(tag, "请求失败: " + e);
      return null;
    } finally {
      // disconnect runs on every path, including the early return for a non-200 response.
      if (conn != null) conn.disconnect();
    }
  }

  /** 解析响应。code 非 200 或解析失败时返回 null。 */
  public static Addr parse(String json) {
    try {
      JSONObject o = new JSONObject(json);
      // HTTP 200 alone is not enough: the body's code field must also be 200. A missing code
      // defaults to 0 and is rejected.
      if (o.optInt("code", 0) != 200) return null;
      Addr a = new Addr();
      a.ok = true;
      a.address = o.optString("address", "");
      a.nation = o.optString("nation", "");
      a.province = o.optString("province", "");
      a.city = o.optString("city", "");
      a.county = o.optString("county", "");
      a.town = o.optString("town", "");
      a.poi = o.optString("poi", "");
      a.road = o.optString("road", "");
      // Must run after every field is filled, because both derived lines read them.
      a.regionLine = regionLine(a);
      a.watermarkLine = watermarkLine(a);
      return a;
    } catch (Exception e) {
      return null;
    }
  }

  /** 省+市+区+镇/乡（无 POI）。 */
  public static String regionLine(Addr a) {
    if (a == null) return "";
    StringBuilder sb = new StringBuilder();
    String p = a.province == null ? "" : a.province;
    String c = a.city == null ? "" : a.city;
    if (!p.isEmpty()) sb.append(p);
    // City is skipped when it equals province, so a municipality whose province and city are the
    // same name appears only once.
    if (!c.isEmpty() && !c.equals(p)) sb.append(c);
    // county and town are read without null checks; parse always fills them with at least an empty
    // string.
    if (!a.county.isEmpty()) sb.append(a.county);
    if (!a.town.isEmpty()) sb.append(a.town);
    return sb.toString();
  }

  /**
   * 水印用的地址行：优先「区级+POI」，其次只区级，再次整串地址。
   */
  public static String watermarkLine(Addr a) {
    if (a == null) return "";
    String region = regionLine(a);
    String poi = a.poi == null ? "" : a.poi.trim();
    // The POI is appended only when the region text does not already contain it. Region "AB" with
    // POI "C" gives "ABC"; a POI already contained in the region falls through to the region
    // alone.
    if (!poi.isEmpty() && !region.contains(poi)) return region + poi;
    if (!region.isEmpty()) return region;
    // The full address string is used only when every region part is empty.
    return a.address == null ? "" : a.address;
  }

  static String enc(String s) {
    // If encoding throws, the parameter becomes an empty string instead of propagating the
    // exception.
    try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; }
  }
}
