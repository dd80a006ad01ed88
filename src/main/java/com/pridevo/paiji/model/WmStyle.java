/*
 * Display settings for a watermark: position and header codes, colors, size and opacity factors,
 * logo options and title text. toJson and fromJson map every field one to one under its own name,
 * and fromJson falls back to the initializer defaults for missing keys. copy reuses that round
 * trip, and preset starts from the defaults and sets only header and accent.
 */
package com.pridevo.paiji.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模板的样式，序列化为 JSON。
 */
public class WmStyle implements Serializable {
    /** 位置 */
    public static final int POS_LEFT_TOP = 0;
    public static final int POS_TOP_CENTER = 1;
    public static final int POS_RIGHT_TOP = 2;
    public static final int POS_LEFT_BOTTOM = 3;   // 默认
    public static final int POS_BOTTOM_CENTER = 4;
    public static final int POS_RIGHT_BOTTOM = 5;

    /** 头部样式：无头部 / 6 种彩色头 / 考勤 / 自定义 */
    public static final int HEADER_NONE = 0;
    public static final int HEADER_ORANGE = 1;
    public static final int HEADER_BLUE   = 2;
    public static final int HEADER_PINK   = 3;
    public static final int HEADER_RED    = 4;
    public static final int HEADER_TEAL   = 5;
    public static final int HEADER_DARK   = 6;   // 深色头部
    public static final int HEADER_ATTENDANCE = 7; // 考勤样式
    public static final int HEADER_CUSTOM = 8;

    public int position = POS_LEFT_BOTTOM;
    public int textColor = 0xFFFFFFFF;
    /** 字号缩放 */
    public float fontSizeScale = 1.0f;
    /** 背景透明度 0~1 */
    public float bgOpacity = 0.45f;
    /** 头部样式 0~8 */
    public int headerStyle = HEADER_ORANGE;
    /** 强调色 */
    public int accentColor = 0xFFFF7A00;
    public String logoPath;
    /** 品牌图大小倍率 */
    public float logoScale = 1.0f;
    /** 品牌图透明度 0~1 */
    public float logoOpacity = 1.0f;
    /** 品牌图平铺 */
    public boolean tileLogo = false;

    public String title = "";
    public String subtitle = "";
    public boolean showLockBadge = false; // 行锁徽章

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("position", position);
        o.put("textColor", textColor);
        o.put("fontSizeScale", fontSizeScale);
        o.put("bgOpacity", bgOpacity);
        o.put("headerStyle", headerStyle);
        o.put("accentColor", accentColor);
        // A null logoPath is written as an empty string, so after copy or a save and reload it is
        // the empty string rather than null.
        o.put("logoPath", logoPath == null ? "" : logoPath);
        o.put("logoScale", logoScale);
        o.put("logoOpacity", logoOpacity);
        o.put("tileLogo", tileLogo);
        o.put("title", title);
        o.put("subtitle", subtitle);
        o.put("showLockBadge", showLockBadge);
        return o;
    }

    public static WmStyle fromJson(JSONObject o) {
        WmStyle s = new WmStyle();
        // Codes are read as stored, without range checks, so a value outside the POS_ or HEADER_
        // constants comes back unchanged.
        s.position = o.optInt("position", POS_LEFT_BOTTOM);
        s.textColor = o.optInt("textColor", 0xFFFFFFFF);
        // Floats are stored as doubles and cast back to float on read.
        s.fontSizeScale = (float) o.optDouble("fontSizeScale", 1.0);
        s.bgOpacity = (float) o.optDouble("bgOpacity", 0.45);
        s.headerStyle = o.optInt("headerStyle", HEADER_ORANGE);
        s.accentColor = o.optInt("accentColor", 0xFFFF7A00);
        s.logoPath = o.optString("logoPath", "");
        s.logoScale = (float) o.optDouble("logoScale", 1.0);
        s.logoOpacity = (float) o.optDouble("logoOpacity", 1.0);
        s.tileLogo = o.optBoolean("tileLogo", false);
        s.title = o.optString("title", "");
        s.subtitle = o.optString("subtitle", "");
        s.showLockBadge = o.optBoolean("showLockBadge", false);
        return s;
    }

    public WmStyle copy() {
        try {
            // Copies by serializing and then parsing, so a field not handled in both toJson and
            // fromJson would come back at its default.
            return fromJson(toJson());
        } catch (JSONException e) {
            return new WmStyle();
        }
    }

    /** 按头部样式与强调色生成预设 */
    public static WmStyle preset(int headerStyle, int accentColor) {
        // Everything other than header and accent keeps the defaults, such as position left-bottom
        // and bgOpacity 0.45.
        WmStyle s = new WmStyle();
        s.headerStyle = headerStyle;
        s.accentColor = accentColor;
        return s;
    }

    /** 字号三档描述 */
    public String sizeLabel() {
        // Both boundaries fall to 中: 0.92 and 1.12 give 中, while 0.9 gives 小 and 1.2 gives 大.
        if (fontSizeScale < 0.92f) return "小";
        if (fontSizeScale > 1.12f) return "大";
        return "中";
    }
}
