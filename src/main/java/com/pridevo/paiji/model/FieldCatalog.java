/*
 * Static registry of every watermark field. Each id is registered once, in display order, with its
 * label, VIP flag, advanced flag and sample text, and other model classes read labels and VIP
 * status from here by id. All registration happens in the static initializer, so lookups see a
 * complete catalog. For an unknown id, get gives null, labelOf gives the id itself and isVip gives
 * false.
 */
package com.pridevo.paiji.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 字段目录：全部字段的 id、标签与示例值，标签统一由这里取。
 */
public final class FieldCatalog {

    /**
     * Private so the class is used only through its static members.
     */
    private FieldCatalog() {
    }

    // ===== 字段 id =====
    public static final String LOGO = "logo";
    public static final String PROJECT = "project";
    public static final String AREA = "area";
    public static final String CONTENT = "content";
    public static final String UNIT = "unit";
    public static final String TIME = "time";
    public static final String DATE = "date";
    public static final String LOCATION = "location";
    public static final String CUSTOM = "custom";

    public static final String NAME = "name";
    public static final String DUTY = "duty";
    public static final String PATROL = "patrol";
    public static final String BUILDING = "building";
    public static final String INSPECT = "inspect";
    public static final String ROOM = "room";
    public static final String CUSTOMER = "customer";
    public static final String DISTANCE = "distance";
    public static final String BABY = "baby";
    public static final String BIRTHDAY = "birthday";
    public static final String HEIGHT = "height";
    public static final String WEIGHT = "weight";
    public static final String BRAND = "brand";
    public static final String WECHAT = "wechat";
    public static final String PHONE = "phone";
    public static final String ADDRESS = "address";
    public static final String DESIGNER = "designer";

    public static final String WEATHER = "weather";
    public static final String COORD = "coord";
    public static final String ALTITUDE = "altitude";
    public static final String AZIMUTH = "azimuth";
    public static final String WIND = "wind";
    public static final String LUNAR = "lunar";
    public static final String FESTIVAL = "festival";
    public static final String COUNTDOWN = "countdown";
    public static final String CONSTELLATION = "constellation";
    public static final String COUNT = "count";
    public static final String SERIAL = "serial";
    public static final String QRCODE = "qrcode";
    public static final String MAP = "map";

    // 注册的字段目录（插入序即展示序）
    private static final Map<String, FieldDef> BY_ID = new LinkedHashMap<>();
    /**
     * Both collections are declared above the static block because static initializers run in
     * source order. Moved below it, add would write to null. ALL keeps listing order and BY_ID
     * gives lookup by id.
     */
    private static final List<FieldDef> ALL = new ArrayList<>();

    /**
     * Each id must be added once. A repeated id would replace the map entry but appear twice in
     * ALL, so lookup and listing would disagree.
     */
    private static void add(FieldDef d) {
        BY_ID.put(d.id, d);
        ALL.add(d);
    }

    static {
        // 基础字段
        add(new FieldDef(LOGO, "品牌图", false, false, ""));
        // The first flag is VIP and the second is advanced. An empty sample means the row has no
        // inline example text.
        add(new FieldDef(PROJECT, "工程名称", false, false, "星悦城项目部 · 3号楼主体装修工程"));
        add(new FieldDef(AREA, "施工区域", false, false, "室外 · 3号楼东侧外立面"));
        add(new FieldDef(CONTENT, "施工内容", false, false, "管路"));
        add(new FieldDef(UNIT, "施工单位", false, false, ""));
        add(new FieldDef(TIME, "拍摄时间", false, false, ""));
        add(new FieldDef(DATE, "日期与星期", false, false, ""));
        add(new FieldDef(LOCATION, "地点", false, false, ""));
        add(new FieldDef(CUSTOM, "自定义行", false, false, ""));
        // 场景示例
        add(new FieldDef(NAME, "人名", false, false, "王建国"));
        add(new FieldDef(DUTY, "执勤事项", false, false, "东区夜巡"));
        add(new FieldDef(PATROL, "巡逻路段", false, false, "文一西路—古墩路"));
        add(new FieldDef(BUILDING, "楼栋", false, false, "3号楼"));
        add(new FieldDef(INSPECT, "巡查项", false, false, "公共区域"));
        add(new FieldDef(ROOM, "业主房号", false, false, "3-1201"));
        add(new FieldDef(CUSTOMER, "客户名", false, false, "星悦城门店"));
        add(new FieldDef(DISTANCE, "距离", false, false, "128m"));
        add(new FieldDef(BABY, "宝宝昵称", false, false, "小星星"));
        add(new FieldDef(BIRTHDAY, "出生天数", false, false, "出生第 128 天"));
        add(new FieldDef(HEIGHT, "身高", false, false, "62cm"));
        add(new FieldDef(WEIGHT, "体重", false, false, "6.8kg"));
        add(new FieldDef(BRAND, "品牌名", false, false, "品悦家居"));
        add(new FieldDef(WECHAT, "微信号", false, false, "PYJIAJU"));
        add(new FieldDef(PHONE, "电话", false, false, "400-800-1234"));
        add(new FieldDef(ADDRESS, "地址", false, false, "杭州市西湖区文一西路 128 号"));
        // This is the only field marked advanced without being VIP, so advanced() lists it first,
        // ahead of the VIP entries.
        add(new FieldDef(DESIGNER, "设计单位", false, true, ""));
        // 场景特性（全是 VIP）
        add(new FieldDef(WEATHER, "天气", true, false, "多云 15℃ 东北风2级"));
        // WEATHER and COORD are VIP but not advanced, so advanced() leaves them out. Every field
        // from ALTITUDE on is both.
        add(new FieldDef(COORD, "经纬度", true, false, "N30.2741° E120.1551°"));
        add(new FieldDef(ALTITUDE, "海拔", true, true, "12m"));
        add(new FieldDef(AZIMUTH, "方位角", true, true, "北偏东 35°"));
        add(new FieldDef(WIND, "风速", true, true, "东北风 2 级"));
        add(new FieldDef(LUNAR, "农历", true, true, "丙午年 十月初七"));
        add(new FieldDef(FESTIVAL, "节日", true, true, "春节"));
        add(new FieldDef(COUNTDOWN, "倒计时", true, true, "距春节 73 天"));
        add(new FieldDef(CONSTELLATION, "星座", true, true, "天蝎座"));
        add(new FieldDef(COUNT, "计数", true, true, "第 3 次"));
        add(new FieldDef(SERIAL, "编号", true, true, "A021"));
        add(new FieldDef(QRCODE, "验真二维码", true, true, ""));
        add(new FieldDef(MAP, "地图", true, true, ""));
    }

    public static FieldDef get(String id) {
        // Returns null for an id that was never registered.
        return BY_ID.get(id);
    }

    public static String labelOf(String id) {
        FieldDef d = BY_ID.get(id);
        // Falls back to the raw id, so an unregistered id such as foo is shown as foo rather than
        // failing.
        return d == null ? id : d.label;
    }

    public static boolean isVip(String id) {
        FieldDef d = BY_ID.get(id);
        // Unregistered ids count as not VIP.
        return d != null && d.vip;
    }

    public static List<FieldDef> all() {
        // Hands out the backing list itself, in registration order, which is also display order.
        return ALL;
    }

    /** 标记为高级的字段 */
    public static List<FieldDef> advanced() {
        // Builds a fresh list on every call by filtering ALL, keeping catalog order. With the
        // current entries it holds twelve fields, starting with DESIGNER.
        List<FieldDef> out = new ArrayList<>();
        for (FieldDef d : ALL) {
            if (d.advanced) out.add(d);
        }
        return out;
    }
}
