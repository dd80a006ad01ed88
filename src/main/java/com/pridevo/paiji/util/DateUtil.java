/*
 * Turns timestamps into Chinese date text for watermarks. It covers Gregorian strings with weekday
 * names, lunar month and day names through ICU's ChineseCalendar, a stem-branch year label, lunar
 * festivals, days to the next Spring Festival, the zodiac sign and a simple do/avoid pair. Every
 * method is static and builds a fresh Calendar or SimpleDateFormat per call in the default time
 * zone, so no state is shared between calls. The lunar helpers build on lunarMonth and lunarDay,
 * and lunarFestival compares against their exact output strings.
 */
package com.pridevo.paiji.util;

import android.icu.util.ChineseCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 水印可用的日期/农历/风俗工具。中国节假日、黄历等纯文本小知识。
 */
public final class DateUtil {

    private DateUtil() {}

    private static final String[] WEEK_CN = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    private static final String[] LUNAR_MONTH = {"", "正月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "冬月", "腊月"};
    private static final String[] LUNAR_DAY_TENS = {"初", "十", "廿", "三"};
    private static final String[] LUNAR_DAY_UNIT = {"十", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    private static final String[] GAN = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    private static final String[] ZHI = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};

    public static String wmTime(long millis) {
        // SimpleDateFormat is not thread-safe, so each call builds its own instead of sharing a
        // static instance.
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.CHINA);
        return df.format(new Date(millis)) + " " + week(millis);
    }

    public static String wmTimeShort(long millis) {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).format(new Date(millis));
    }

    public static String dateWithWeek(long millis) {
        return new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(new Date(millis)) + " " + week(millis);
    }

    public static String confirmTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }

    public static String ymd(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
    }

    public static String week(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes WEEK_CN,
        // which starts with Sunday.
        return WEEK_CN[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    public static String monthDayWeek(long millis) {
        String day = new SimpleDateFormat("M月d日", Locale.CHINA).format(new Date(millis));
        return day + " " + week(millis);
    }

    /** 按给定时间问候：上午/下午/晚上 */
    public static String greeting(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Hour buckets are 0–11 for 上午, 12–17 for 下午 and 18–23 for 晚上.
        int h = c.get(Calendar.HOUR_OF_DAY);
        if (h < 12) return "上午";
        if (h < 18) return "下午";
        return "晚上";
    }

    /** 今天 00:00 的毫秒数 */
    public static long todayStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** 今天 23:59:59.999 的毫秒数 */
    public static long todayEnd() {
        // Adds 86,400,000 ms less one to today's midnight, so the range is inclusive at both ends.
        return todayStart() + 86400000L - 1;
    }

    /** 农历月名，如"正月" */
    public static String lunarMonth(long millis) {
        ChineseCalendar cc = new ChineseCalendar();
        cc.setTimeInMillis(millis);
        // ChineseCalendar months are zero-based, so m + 1 maps onto LUNAR_MONTH, whose slot 0 is
        // empty. The clamp keeps the index within 1..12.
        int m = cc.get(ChineseCalendar.MONTH);
        // A leap month shares its number with the month before it and is told apart only by
        // IS_LEAP_MONTH, giving names such as 闰四月.
        boolean leap = cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
        int idx = Math.max(1, Math.min(12, m + 1));
        String name = LUNAR_MONTH[idx];
        return leap ? "闰" + name : name;
    }

    /** 农历日名，如"初一" "十五" "廿三" */
    public static String lunarDay(long millis) {
        ChineseCalendar cc = new ChineseCalendar();
        cc.setTimeInMillis(millis);
        int d = cc.get(ChineseCalendar.DAY_OF_MONTH);
        // Days 10 and 20 need fixed names because the table lookup below would build 十十 and 廿十.
        if (d == 10) return "初十";
        if (d == 20) return "二十";
        if (d == 30) return "三十";
        // The tens digit picks the prefix and the units digit the suffix, with a units digit of 0
        // reading 十. For example, 7 gives 初七, 19 gives 十九 and 28 gives 廿八.
        int tens = d / 10;
        int unit = d % 10;
        return LUNAR_DAY_TENS[tens] + LUNAR_DAY_UNIT[unit];
    }

    public static String ganZhiYear(long millis) {
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(millis);
        int y = target.get(Calendar.YEAR);
        // 春节前仍属上一农历年
        if (millis < springFestival(y)) y--;
        // 公历 2024 = 甲辰年
        int offset = (y - 4) % 60;
        if (offset < 0) offset += 60;
        int ganIdx = offset % 10;
        int zhiIdx = offset % 12;
        return GAN[ganIdx] + ZHI[zhiIdx] + "年";
    }

    public static String lunarFull(long millis) {
        return ganZhiYear(millis) + " " + lunarMonth(millis) + lunarDay(millis);
    }

    /** 农历节日：春节/元宵/端午/七夕/中秋/重阳/腊八，闰月及其它返回空 */
    public static String lunarFestival(long millis) {
        String lm = lunarMonth(millis);
        String ld = lunarDay(millis);
        // A leap month never counts as a festival, even when the month name after 闰 matches.
        if (lm.startsWith("闰")) return "";
        if (lm.equals("正月")) {
            if (ld.equals("初一")) return "春节";
            if (ld.equals("十五")) return "元宵节";
        } else if (lm.equals("五月") && ld.equals("初五")) return "端午节";
        else if (lm.equals("七月") && ld.equals("初七")) return "七夕节";
        else if (lm.equals("八月") && ld.equals("十五")) return "中秋节";
        else if (lm.equals("九月") && ld.equals("初九")) return "重阳节";
        else if (lm.equals("腊月") && ld.equals("初八")) return "腊八节";
        return "";
    }

    /** 从今天起到下一个春节的天数（今年春节已过则取明年），不小于 0 */
    public static int daysToSpringFestival(long millis) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(millis);
        int year = now.get(Calendar.YEAR);
        long sf = springFestival(year);
        // The comparison is against the start of the current day, so a festival falling today
        // still counts and yields 0.
        if (sf < todayStart()) {
            sf = springFestival(year + 1);
        }
        // Integer division drops a partial day, and Math.max keeps the result non-negative.
        long diff = (sf - todayStart()) / (24L * 60 * 60 * 1000);
        return (int) Math.max(0, diff);
    }

    /** 指定公历年内农历正月初一的零点毫秒数 */
    private static long springFestival(int year) {
        // 农历扩展年份与公历年份编号不同，取该公历年年中所在的农历年
        Calendar mid = Calendar.getInstance();
        mid.clear();
        // clear() runs first so the probe instant is midnight on June 1 with no leftover time
        // fields. By June the lunar new year of that Gregorian year has begun, so the probe's
        // EXTENDED_YEAR is the lunar year that starts within it.
        mid.set(year, Calendar.JUNE, 1);
        ChineseCalendar probe = new ChineseCalendar();
        probe.setTimeInMillis(mid.getTimeInMillis());
        ChineseCalendar cc = new ChineseCalendar();
        cc.set(ChineseCalendar.EXTENDED_YEAR, probe.get(ChineseCalendar.EXTENDED_YEAR));
        cc.set(ChineseCalendar.MONTH, 0);
        cc.set(ChineseCalendar.DAY_OF_MONTH, 1);
        cc.set(ChineseCalendar.IS_LEAP_MONTH, 0);
        Calendar g = Calendar.getInstance();
        // cc keeps the current time of day in the fields that were not set, so the Gregorian copy
        // is reset to midnight before returning.
        g.setTimeInMillis(cc.getTimeInMillis());
        g.set(Calendar.HOUR_OF_DAY, 0);
        g.set(Calendar.MINUTE, 0);
        g.set(Calendar.SECOND, 0);
        g.set(Calendar.MILLISECOND, 0);
        return g.getTimeInMillis();
    }

    /** 星座（按公历月日） */
    public static String constellation(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int m = c.get(Calendar.MONTH) + 1;
        int d = c.get(Calendar.DAY_OF_MONTH);
        String[] signNames = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
                "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
        // edgeDays[m − 1] is the first day of month m that belongs to the next sign, so Jan 19
        // stays 摩羯座 and Jan 20 becomes 水瓶座. Any date on or after the edge takes the following
        // name, which is why 摩羯座 appears again at the end for late December.
        int[] edgeDays = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
        int idx = m - 1;
        if (d < edgeDays[idx]) return signNames[m - 1];
        return signNames[idx + 1];
    }

    /** 宜忌（极简版，按日期取模散列成一对，仅作文本展示） */
    public static String yiJi(long millis) {
        String[] yi = {"出行", "会友", "开工", "嫁娶", "纳财", "祈福"};
        String[] ji = {"动土", "远行", "开仓", "安葬", "作灶", "伐木"};
        ChineseCalendar cc = new ChineseCalendar();
        cc.setTimeInMillis(millis);
        int day = cc.get(ChineseCalendar.DAY_OF_MONTH);
        // Both lists have six entries, so a lunar day picks the same position in each. For
        // example, day 15 gives 15 % 6 = 3, which pairs 嫁娶 with 安葬.
        int yIdx = day % yi.length;
        int jIdx = day % ji.length;
        return "宜：" + yi[yIdx] + "　忌：" + ji[jIdx];
    }
}
