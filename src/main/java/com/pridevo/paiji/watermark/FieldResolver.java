/*
 * Turns watermark field ids into display text for the template editor preview and for real
 * check-ins. sample() fills a Snapshot with fixed demo values, overlays the stored user profile
 * and team name, then hands it to resolve(). resolve() builds a map from the snapshot's live data,
 * putting placeholder text wherever a value is missing. It then lets the template's own saved row
 * values and project settings replace the defaults.
 */
package com.pridevo.paiji.watermark;

import com.pridevo.paiji.PaijiApp;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.UserProfile;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.model.WmField;
import com.pridevo.paiji.service.LocationService;
import com.pridevo.paiji.util.DateUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 字段解析器：将 WmField 的 fieldId 解析为水印上的真实文本。
 *
 * 两套入口：
 *  - sample()  : 模板编辑器预览用，返回样例值（基于固定/当前数据）
 *  - resolve() : 真实打卡用，返回采集到的实时值
 *
 * 模板行里带自填 value 的 fieldId，在没有实时值时使用该 value。
 */
public final class FieldResolver {
    private FieldResolver() {}

    /** 真实打卡采集到的数据快照 */
    public static class Snapshot {
        /**
         * Defaults to the moment the snapshot is created, so a snapshot made without setting time
         * still stamps the current time.
         */
        public long time = System.currentTimeMillis();
        public boolean timeCorrected;
        public double lat, lng, altitude;
        public float accuracy;
        public boolean hasLocation;
        public String address = "";
        public String weather = "";          // 例：多云 15℃ 东北风2级
        public String wind = "";             // 例：东北风 2 级
        public String userName = "张三";
        public String project = "绿荫苑项目部 · 3号楼主体装修工程";
        public String taskName = "";
        public String serial = "A021";
        public int count = 1;
        public String qrCode = "";
        public String distance = "";
    }

    /** 生成样例值（编辑器预览用） */
    public static Map<String, String> sample(WatermarkTemplate tpl) {
        // The demo fields all start filled in so every preview row shows text, including
        // location-dependent ones.
        Snapshot s = new Snapshot();
        s.time = System.currentTimeMillis();
        s.hasLocation = true;
        s.lat = 30.274100; s.lng = 120.155100; s.altitude = 12;
        s.accuracy = 8;
        s.address = "示例市示范区样板路 1 号";
        s.weather = "多云 15℃ 东北风2级";
        s.wind = "东北风 2 级";
        s.userName = "示例"; s.serial = "A021";
        s.qrCode = "PJ-DEMO-0001"; s.distance = "128m";
        // 若有用户资料，用真实姓名/工号/班组覆盖样例
        try {
            // Any exception during database access is swallowed, leaving the demo name, serial and
            // project in place so a preview is still produced.
            AppDatabase db = PaijiApp.get().db();
            UserProfile u = db.user();
            if (u != null && u.name != null && !u.name.isEmpty()) s.userName = u.name;
            if (u != null && u.empNo != null && !u.empNo.isEmpty()) s.serial = u.empNo;
            String team = db.kvGet("team_name", "");
            if (!team.isEmpty()) s.project = team;
        } catch (Exception ignore) { }
        return resolve(tpl, s);
    }

    /** 真实打卡解析 */
    public static Map<String, String> resolve(WatermarkTemplate tpl, Snapshot s) {
        Map<String, String> m = new HashMap<>();
        // A null snapshot is treated as all defaults with no location, so resolve never throws on
        // it.
        if (s == null) s = new Snapshot();

        m.put("time", DateUtil.wmTime(s.time));
        m.put("date", DateUtil.dateWithWeek(s.time));
        // An address is shown only when both hasLocation is true and the address is non-empty;
        // otherwise the fixed failure text is used.
        m.put("location", s.hasLocation && !s.address.isEmpty() ? s.address : "定位失败");
        m.put("coord", s.hasLocation ? LocationService.coordText(s.lat, s.lng) : "—");
        // Altitude is rounded to whole metres, so 12.6 becomes "13m".
        m.put("altitude", s.hasLocation ? Math.round(s.altitude) + "m" : "—");
        m.put("weather", s.weather.isEmpty() ? "—" : s.weather);
        m.put("wind", s.wind.isEmpty() ? "—" : s.wind);
        // 方位：这里只是兜底文本，防水印上出现空白
        m.put("azimuth", "—");
        m.put("lunar", DateUtil.lunarFull(s.time));
        m.put("festival", DateUtil.lunarFestival(s.time).isEmpty() ? "—" : DateUtil.lunarFestival(s.time));
        m.put("countdown", "距春节 " + DateUtil.daysToSpringFestival(s.time) + " 天");
        m.put("constellation", DateUtil.constellation(s.time));
        m.put("count", "第 " + s.count + " 次");
        m.put("serial", s.serial);
        m.put("qrcode", s.qrCode.isEmpty() ? "扫码验真" : s.qrCode);
        m.put("map", s.hasLocation ? "地图已记录" : "—");
        m.put("name", s.userName);
        m.put("project", s.project);
        m.put("distance", s.distance);
        m.put("custom", "");

        // 模板字段自定义值兜底：若模板里某行 fieldId 未被本次实时数据覆盖，优先用模板储存值
        // （如样例/用户在编辑器填的值），而不是显示 "—"
        if (tpl != null) {
            // Row values fill only slots that are absent, empty or the dash placeholder. An empty
            // weather string becomes "—" and is then replaced by the row's value. "custom" stays
            // empty here: a template may hold several custom rows, and each shows its own value.
            for (WmField f : tpl.rows) {
                if (f.value == null || f.value.isEmpty() || "custom".equals(f.fieldId)) continue;
                String cur = m.get(f.fieldId);
                if (cur == null || cur.isEmpty() || "—".equals(cur)) {
                    m.put(f.fieldId, f.value);
                }
            }

            // 模板 "project" 字段用户自填值优先，
            // 否则用模板的 style.title · style.subtitle
            WmField pf = tpl.field("project");
            if (pf != null && pf.value != null && !pf.value.isEmpty()) {
                m.put("project", pf.value);
            } else if (tpl.style != null && tpl.style.title != null && !tpl.style.title.isEmpty()) {
                // With title "A" and subtitle "B", the result is "A · B"; if the subtitle is
                // empty, it is just "A".
                String projectText = (tpl.style.subtitle != null && !tpl.style.subtitle.isEmpty())
                        ? tpl.style.title + " · " + tpl.style.subtitle
                        : tpl.style.title;
                m.put("project", projectText);
            }
        }
        return m;
    }

    /** 坐标是否有效 */
    public static boolean validCoord(double lat, double lng) {
        // Both bounds are inclusive, and exactly (0,0) counts as invalid. NaN also fails, because
        // its comparisons are false.
        return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 && !(lat == 0 && lng == 0);
    }

    public static String accuracyText(float acc) {
        // A zero or negative accuracy gives the unknown text; otherwise the value is rounded to
        // whole metres, so 7.6 becomes "8m".
        if (acc <= 0) return "未知";
        return String.format(Locale.CHINA, "%.0fm", acc);
    }
}
