/*
 * Builds the built-in catalogue of watermark templates that ships with the app. build() calls one
 * helper per category (attendance, engineering, brand, duty, property, coord, lunar, baby,
 * fieldwork, custom). Each helper gets shared visual defaults from style(), adjusts a few of them,
 * and arranges its fixed rows around the fields the caller passes in. Every helper finishes
 * through base(), which copies the rows into the template and lists the ones FieldCatalog marks as
 * VIP. The small factories f, locked and fill make the three kinds of field. The class holds no
 * state, so each build() call returns entirely new objects.
 */
package com.pridevo.paiji.data;

import com.pridevo.paiji.model.FieldCatalog;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.model.WmField;
import com.pridevo.paiji.model.WmStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 出厂模板库。 */
public final class TemplateSeeder {

    /**
     * Ids of a subset of the templates built below; every key matches one passed in build().
     * Arrays.asList gives a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final List<String> FEATURED_KEYS =
            Arrays.asList("att_commute", "eng_patrol", "brand_store", "duty_night", "baby_birth", "lunar_day");

    /**
     * Only static members exist; the private constructor stops instantiation.
     */
    private TemplateSeeder() {
    }

    /**
     * Returns a new mutable list on every call, with the categories in a fixed order and templates
     * in insertion order within each category. Every template and field is newly built here, so
     * callers may edit the result without changing what the next call returns.
     */
    public static List<WatermarkTemplate> build() {
        List<WatermarkTemplate> list = new ArrayList<>();

        // 考勤
        list.add(attendance("att_commute", "上下班打卡", "考勤打卡 · 时间地点防篡改",
                "打卡", "星悦城项目部",
                f("name", "王建国"), locked("time"), locked("location"), locked("date")));
        // As in the call above, the passed time and location are discarded by attendance() as
        // duplicates of its own locked pair, so the rows are time, location, name, customer.
        list.add(attendance("att_field", "外勤打卡", "外勤打卡 · 客户拜访留痕",
                "外勤", "星悦城项目部",
                f("name", "王建国"), locked("time"), locked("location"), f("customer", "星悦城门店")));
        list.add(attendance("att_store", "门店考勤", "连锁门店 · 上下班打卡",
                "打卡", "品悦家居 · 文一西路店",
                f("name", "王建国"), locked("time"), locked("location"), f("serial", "A021")));
        list.add(attendance("att_project", "项目考勤", "工程项目 · 实名考勤",
                "打卡", "星悦城项目部",
                f("name", "王建国"), locked("time"), locked("location"), f("building", "3号楼")));
        list.add(attendance("att_night", "夜班考勤", "夜班值守 · 时间地点锁定",
                "打卡", "星悦城项目部",
                f("name", "王建国"), locked("time"), locked("location"), f("duty", "夜间值守")));
        // serial is passed before time and location, yet attendance() always puts its locked time
        // and location first, so the final order is time, location, name, serial.
        list.add(attendance("att_realname", "工地实名打卡", "工地实名制 · 到岗留痕",
                "打卡", "星悦城项目部",
                f("name", "王建国"), f("serial", "X0007"), locked("time"), locked("location")));

        // 工程记录
        list.add(engineering("eng_patrol", "项目巡检", "工程记录 · 项目巡检/验收/用工",
                "项目巡检", f("area", "室外 · 3号楼东侧外立面"), f("content", "管路"), fill("unit")));
        // No unit field is passed here, so engineering() appends a fill-at-shoot unit row at the
        // end. The rows become logo, project, area, content, time, weather, location, coord
        // (unchecked), unit.
        list.add(engineering("eng_material", "材料验收", "材料进场验收 · 数量与规格留痕",
                "材料验收", f("area", "工地南门堆场"), f("content", "钢筋 HRB400")));
        list.add(engineering("eng_progress", "施工进度", "工程进度 · 每日形象进度",
                "施工进度", f("area", "3号楼主体"), f("content", "三层顶板浇筑")));
        list.add(engineering("eng_hidden", "隐蔽工程", "隐蔽工程 · 验收前留证",
                "隐蔽工程", f("area", "3号楼东侧"), f("content", "水电预埋")));
        list.add(engineering("eng_safety", "安全巡查", "安全巡查 · 隐患整改闭环",
                "安全巡查", f("area", "全场地"), f("content", "临边防护")));
        list.add(engineering("eng_labor", "劳务用工", "劳务用工 · 实名与人数核对",
                "劳务用工", f("area", "3号楼"), f("content", "木工班组 18 人")));
        list.add(engineering("eng_purchase", "物资采购", "物资采购 · 到场签收",
                "物资采购", f("area", "材料堆场"), f("content", "周转架料")));
        list.add(engineering("eng_quality", "质量验收", "质量验收 · 实测实量",
                "质量验收", f("area", "3号楼 5 层"), f("content", "墙面垂直度")));
        list.add(engineering("eng_equip", "设备巡检", "设备巡检 · 塔吊/施工电梯",
                "设备巡检", f("area", "1号塔吊"), f("content", "日常点检")));
        list.add(engineering("eng_final", "竣工验收", "竣工验收 · 分部分项",
                "竣工验收", f("area", "3号楼整体"), f("content", "装饰装修")));

        // 品牌宣传
        list.add(brand("brand_store", "门店实拍", "品牌宣传 · Logo/联系方式/防盗",
                "品悦家居 · 门店实拍", true));
        // With tile false, brand() leaves the subtitle empty and sets tileLogo to false.
        list.add(brand("brand_wechat", "微商推广", "微商推广 · 微信号与电话",
                "品悦家居 · 优选好物", false));
        list.add(brand("brand_goods", "商品发货", "商品发货 · 单号与联系方式",
                "品悦家居 · 发货记录", false));
        list.add(brand("brand_sign", "客户签收", "客户签收 · 交付凭证",
                "品悦家居 · 交付签收", false));
        list.add(brand("brand_event", "活动记录", "门店活动 · 现场留痕",
                "品悦家居 · 门店活动", true));
        list.add(brand("brand_visit", "品牌巡店", "品牌巡店 · 陈列检查",
                "品悦家居 · 巡店记录", false));

        // 执勤执法
        list.add(duty("duty_night", "东区夜巡", "执勤执法 · 综合执法/安保巡逻",
                "东区夜巡", f("name", "赵强"), f("serial", "A021"), f("patrol", "文一西路—古墩路")));
        // patrol is supplied, so duty() adds no default patrol and appends only coord, giving
        // time, name, patrol, coord.
        list.add(duty("duty_road", "路段巡逻", "路段巡逻 · 巡查轨迹留证",
                "路段巡逻", f("name", "赵强"), f("patrol", "文一西路")));
        // No patrol field is passed, so duty() adds coord and then the default patrol: time, name,
        // duty, coord, patrol.
        list.add(duty("duty_law", "综合执法", "综合执法 · 现场取证",
                "综合执法", f("name", "赵强"), f("duty", "占道经营")));
        list.add(duty("duty_gate", "门岗执勤", "门岗执勤 · 交接班记录",
                "门岗执勤", f("name", "赵强"), f("duty", "人员登记")));
        list.add(duty("duty_fire", "消防检查", "消防检查 · 隐患上报",
                "消防检查", f("name", "赵强"), f("duty", "消火栓检查")));

        // 物业服务
        list.add(property("prop_renovate", "装修巡查", "物业装修 · 装修巡查",
                "装修巡查", f("building", "3号楼"), f("inspect", "拆改与水路"), f("room", "3-1201")));
        // property() surrounds the passed fields with time and location, giving time, building,
        // inspect, location.
        list.add(property("prop_trash", "垃圾清运", "物业装修 · 装修垃圾清运",
                "垃圾清运", f("building", "B区"), f("inspect", "清运完成")));
        list.add(property("prop_gate", "门岗登记", "物业装修 · 外来人员登记",
                "门岗登记", f("building", "南门"), f("inspect", "访客登记")));
        list.add(property("prop_repair", "设施维修", "物业装修 · 公区维修",
                "设施维修", f("building", "1号楼"), f("inspect", "电梯门机")));
        list.add(property("prop_clean", "楼层保洁", "物业装修 · 保洁验收",
                "楼层保洁", f("building", "3号楼"), f("inspect", "公区地面")));

        // 经纬度
        list.add(coord("coord_survey", "测绘留证", "经纬度 · 测绘留证", "测绘留证"));
        // All coordinate templates share the same four rows and differ only in key, texts and
        // title.
        list.add(coord("coord_midao", "米道经纬度", "经纬度 · 米道放样", "米道放样"));
        list.add(coord("coord_land", "地块边界", "经纬度 · 地块边界确认", "地块边界"));
        list.add(coord("coord_tower", "杆塔定位", "经纬度 · 杆塔定位", "杆塔定位"));
        list.add(coord("coord_patrol", "巡查坐标", "经纬度 · 巡查点打卡", "巡查点"));

        // 农历节日
        list.add(lunar("lunar_day", "农历水印", "农历节日 · 农历/倒计时/宜忌",
                "农历水印"));
        list.add(lunar("lunar_festival", "节日倒计时", "农历节日 · 节日倒计时",
                "节日倒计时"));
        list.add(lunar("lunar_solar", "二十四节气", "农历节日 · 节气提醒",
                "二十四节气"));
        list.add(lunar("lunar_yiji", "宜忌日历", "农历节日 · 每日宜忌",
                "宜忌日历"));
        list.add(lunar("lunar_tradition", "传统节日", "农历节日 · 传统节日",
                "传统节日"));

        // 宝宝记录
        list.add(baby("baby_birth", "出生天数", "宝宝记录 · 成长天数/月龄",
                "小星星成长记录"));
        list.add(baby("baby_month", "月龄记录", "宝宝记录 · 月龄与身高体重",
                "小星星成长记录"));
        list.add(baby("baby_grow", "身高体重", "宝宝记录 · 生长指标",
                "小星星成长记录"));
        list.add(baby("baby_daily", "亲子日常", "宝宝记录 · 日常留痕",
                "小星星日常"));
        list.add(baby("baby_fullmoon", "满月纪念", "宝宝记录 · 满月/百天",
                "小星星满月"));

        // 外勤打卡扩展
        list.add(fieldwork("fw_visit", "拜访打卡", "外勤打卡 · 客户拜访",
                "客户拜访"));
        list.add(fieldwork("fw_store", "门店巡访", "外勤打卡 · 门店巡访",
                "门店巡访"));
        list.add(fieldwork("fw_return", "客户回访", "外勤打卡 · 客户回访",
                "客户回访"));
        list.add(fieldwork("fw_delivery", "配送签收", "外勤打卡 · 配送签收",
                "配送签收"));
        list.add(fieldwork("fw_service", "售后上门", "外勤打卡 · 售后上门",
                "售后上门"));

        // 自定义
        list.add(custom("cus_blank", "空白自定义", "自定义 · 全字段自由开关",
                "我的水印"));
        list.add(custom("cus_minimal", "极简时间", "自定义 · 仅时间与地点",
                "极简"));
        list.add(custom("cus_coord", "纯经纬度", "自定义 · 坐标与海拔",
                "坐标留证"));
        list.add(custom("cus_full", "全字段", "自定义 · 全部字段组合",
                "全字段"));

        return list;
    }

    /**
     * Makes a field with the constructor flag true and a preset sample value. Category helpers
     * pass an empty string for rows that have no sample.
     */
    private static WmField f(String id, String value) {
        WmField fl = new WmField(id, true);
        fl.value = value;
        return fl;
    }

    /**
     * The value stays whatever the WmField constructor sets. The field is marked locked and also
     * made non-editable.
     */
    private static WmField locked(String id) {
        WmField fl = new WmField(id, true);
        fl.locked = true;
        fl.editable = false;
        return fl;
    }

    /**
     * Marks the field to be filled at shooting time and starts it with an empty value.
     */
    private static WmField fill(String id) {
        WmField fl = new WmField(id, true);
        fl.fillAtShoot = true;
        fl.value = "";
        return fl;
    }

    /**
     * The source is always SRC_OFFICIAL here. rows is a new ArrayList copied from the
     * varargs array, so it can grow. vipFields keeps row order and is not de-duplicated. Unchecked
     * rows are still counted, such as engineering's coord.
     */
    private static WatermarkTemplate base(String key, String name, int cat, String desc, WmStyle style,
                                          WmField... fields) {
        WatermarkTemplate t = new WatermarkTemplate(key, name, cat, WatermarkTemplate.SRC_OFFICIAL);
        t.description = desc;
        t.style = style;
        t.rows = new ArrayList<>(Arrays.asList(fields));
        t.vipFields = new ArrayList<>();
        for (WmField fl : t.rows) {
            if (FieldCatalog.isVip(fl.fieldId)) {
                t.vipFields.add(fl.fieldId);
            }
        }
        return t;
    }

    /**
     * Defaults shared by every category: position 3, opaque white text (ARGB 0xFFFFFFFF) and
     * background opacity 0.45. Colours are ARGB ints with alpha FF. Helpers that need a different
     * opacity set it after this call, or the default would overwrite it.
     */
    private static WmStyle style(int headerStyle, int accent, String title, String subtitle) {
        WmStyle s = new WmStyle();
        s.headerStyle = headerStyle;
        s.accentColor = accent;
        s.position = WmStyle.POS_LEFT_BOTTOM;
        s.textColor = 0xFFFFFFFF;
        s.bgOpacity = 0.45f;
        s.title = title;
        s.subtitle = subtitle;
        return s;
    }

    private static WatermarkTemplate attendance(String key, String name, String desc, String title,
                                                String subtitle, WmField... extra) {
        // Header style 7 with the lock badge shown. Templates from this helper carry category 1.
        WmStyle s = style(WmStyle.HEADER_ATTENDANCE, 0xFF2C3A4B, title, subtitle);
        s.showLockBadge = true;
        List<WmField> fields = new ArrayList<>();
        fields.add(locked("time"));
        fields.add(locked("location"));
        // 时间与地点固定在前且锁定，附加字段按 fieldId 去重
        for (WmField fl : extra) {
            // Checks against every field kept so far, including earlier extras, so the first
            // occurrence of an id wins. For example, a passed locked("time") is dropped in favour
            // of the one added just above.
            boolean dup = false;
            for (WmField ex : fields) {
                if (ex.fieldId.equals(fl.fieldId)) {
                    dup = true;
                }
            }
            if (!dup) {
                fields.add(fl);
            }
        }
        // The list is turned back into an array only to fit base()'s varargs.
        return base(key, name, 1, desc, s, fields.toArray(new WmField[0]));
    }

    private static WatermarkTemplate engineering(String key, String name, String desc, String title,
                                                  WmField... fields) {
        // The header title is fixed to the project name, and the caller's title becomes the
        // subtitle.
        WmStyle s = style(WmStyle.HEADER_ORANGE, 0xFFFF7A00, "星悦城项目部", title);
        List<WmField> list = new ArrayList<>();
        list.add(f("logo", ""));
        list.add(f("project", ""));
        for (WmField fl : fields) {
            list.add(fl);
        }
        list.add(f("time", ""));
        list.add(f("weather", ""));
        list.add(f("location", ""));
        WmField coord = f("coord", "");
        // The coord row is present but starts unchecked, unlike every other row this helper adds.
        coord.checked = false;
        list.add(coord);
        // Adds unit only when the caller did not pass one, so eng_patrol keeps its own single unit
        // row.
        if (list.stream().noneMatch(fl -> "unit".equals(fl.fieldId))) {
            list.add(fill("unit"));
        }
        return base(key, name, 2, desc, s, list.toArray(new WmField[0]));
    }

    private static WatermarkTemplate brand(String key, String name, String desc, String title, boolean tile) {
        // The subtitle appears only when tiling is on; otherwise it is an empty string.
        WmStyle s = style(WmStyle.HEADER_DARK, 0xFF14161A, title, tile ? "全屏防盗水印已开启" : "");
        s.tileLogo = tile;
        // A logo opacity of 0.6 is set for every brand template, whether it tiles or not.
        s.logoOpacity = 0.6f;
        return base(key, name, 3, desc, s,
                f("time", ""), f("date", ""), f("weather", ""),
                f("wechat", "PYJIAJU"), f("phone", "400-800-1234"),
                f("address", "杭州市西湖区文一西路 128 号"));
    }

    private static WatermarkTemplate duty(String key, String name, String desc, String title,
                                          WmField... fields) {
        // Fixed header text "执勤执法", with the caller's title as the subtitle. Category 4.
        WmStyle s = style(WmStyle.HEADER_BLUE, 0xFF2457C4, "执勤执法", title);
        List<WmField> list = new ArrayList<>();
        list.add(f("time", ""));
        for (WmField fl : fields) {
            list.add(fl);
        }
        // coord and patrol are each added only when the caller did not supply them, which avoids
        // duplicate rows.
        if (list.stream().noneMatch(fl -> "coord".equals(fl.fieldId))) {
            list.add(f("coord", ""));
        }
        if (list.stream().noneMatch(fl -> "patrol".equals(fl.fieldId))) {
            list.add(f("patrol", "文一西路—古墩路"));
        }
        return base(key, name, 4, desc, s, list.toArray(new WmField[0]));
    }

    private static WatermarkTemplate property(String key, String name, String desc, String title,
                                              WmField... fields) {
        // Fixed header title for the service centre, with the caller's title as the subtitle.
        // Category 5.
        WmStyle s = style(WmStyle.HEADER_TEAL, 0xFF00A6A6, "物业服务中心", title);
        List<WmField> list = new ArrayList<>();
        list.add(f("time", ""));
        for (WmField fl : fields) {
            list.add(fl);
        }
        list.add(f("location", ""));
        return base(key, name, 5, desc, s, list.toArray(new WmField[0]));
    }

    private static WatermarkTemplate coord(String key, String name, String desc, String title) {
        WmStyle s = style(WmStyle.HEADER_NONE, 0xFF22A06B, title, "");
        // Raises the opacity from the shared 0.45 to 0.5. This must stay after style(), which sets
        // the default.
        s.bgOpacity = 0.5f;
        return base(key, name, 6, desc, s,
                f("coord", ""), f("altitude", ""), f("azimuth", ""), f("time", ""));
    }

    private static WatermarkTemplate lunar(String key, String name, String desc, String title) {
        // No subtitle; the rows are lunar, countdown, festival, time and location. Category 7.
        return base(key, name, 7, desc, style(WmStyle.HEADER_RED, 0xFFCC2222, title, ""),
                f("lunar", ""), f("countdown", ""), f("festival", ""), f("time", ""), f("location", ""));
    }

    private static WatermarkTemplate baby(String key, String name, String desc, String title) {
        // Sample height and weight values are preset, and the other rows start empty. Category 8.
        return base(key, name, 8, desc, style(WmStyle.HEADER_PINK, 0xFFF06292, title, ""),
                f("birthday", ""), f("date", ""), f("weather", ""), f("height", "62cm"), f("weight", "6.8kg"));
    }

    private static WatermarkTemplate fieldwork(String key, String name, String desc, String title) {
        // Time and location are locked here too, but unlike attendance() there is no
        // de-duplication, because the row set is fixed.
        return base(key, name, 9, desc, style(WmStyle.HEADER_ORANGE, 0xFFE9A400, "外勤打卡", title),
                locked("time"), locked("location"), f("customer", "星悦城门店"), f("distance", ""), f("name", "王建国"));
    }

    private static WatermarkTemplate custom(String key, String name, String desc, String title) {
        // Neutral grey accent, with the background opacity lowered to 0.4 after the shared
        // defaults. Category 10.
        WmStyle s = style(WmStyle.HEADER_NONE, 0xFF9AA0A6, title, "");
        s.bgOpacity = 0.4f;
        return base(key, name, 10, desc, s,
                f("time", ""), f("date", ""), f("location", ""), f("weather", ""),
                f("coord", ""), f("custom", ""));
    }
}
