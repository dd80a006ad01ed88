/*
 * Template made of ordered rows and a style, with lookups over the rows, JSON conversion through
 * WmField and WmStyle, and a deep copy. rowsJson and styleJson produce the stored strings, and
 * parseRows and parseStyle rebuild them. Both directions swallow JSON errors and return something
 * usable instead of throwing.
 */
package com.pridevo.paiji.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 水印模板。
 * rows 与 style 序列化为 JSON 存储。
 */
public class WatermarkTemplate implements Serializable {
    /** 来源层 */
    public static final int SRC_OFFICIAL = 0;   // 官方模板
    public static final int SRC_TEAM = 1;       // 团队模板
    public static final int SRC_MINE = 2;       // 个人模板

    public long id;
    public String key = "";
    public int categoryId = 2;   // 默认工程记录
    public String name = "";
    public int source = SRC_OFFICIAL;

    /** 行有序 */
    public List<WmField> rows = new ArrayList<>();
    public WmStyle style = new WmStyle();

    /** VIP 字段 id 列表 */
    public List<String> vipFields = new ArrayList<>();

    public boolean syncToTeam = false;   // 同步给团队
    public boolean favorite = false;
    public boolean teamLocked = false;
    public long lastUsedAt = 0;
    public String description = "";

    public WatermarkTemplate() {
    }

    public WatermarkTemplate(String key, String name, int categoryId, int source) {
        this.key = key;
        this.name = name;
        this.categoryId = categoryId;
        this.source = source;
    }

    public WmField field(String fieldId) {
        // Returns the first row with that fieldId, or null. Because it calls equals on each row's
        // fieldId, every row must have a non-null fieldId.
        for (WmField f : rows) {
            if (f.fieldId.equals(fieldId)) return f;
        }
        return null;
    }

    public boolean isLocked(String fieldId) {
        WmField f = field(fieldId);
        // A field absent from rows counts as unlocked.
        return f != null && f.locked;
    }

    /** 模板里已勾选的行是否含 VIP 字段 */
    public boolean hasVipField() {
        // Only checked rows count. The VIP flag comes from FieldCatalog, not from vipFields, so a
        // row whose id the catalog lacks is never VIP.
        for (WmField f : rows) {
            if (f.checked && FieldCatalog.isVip(f.fieldId)) return true;
        }
        return false;
    }

    // —— 序列化 ——
    public String rowsJson() {
        JSONArray arr = new JSONArray();
        for (WmField f : rows) {
            try {
                // A row whose toJson throws is dropped, so the array can have fewer entries than
                // rows.
                arr.put(f.toJson());
            } catch (JSONException ignore) {
            }
        }
        return arr.toString();
    }

    public String styleJson() {
        try {
            return style.toJson().toString();
        } catch (JSONException e) {
            // Any JSON failure yields an empty object, which parseStyle reads back as all
            // defaults.
            return "{}";
        }
    }

    public static List<WmField> parseRows(String json) {
        List<WmField> out = new ArrayList<>();
        // Null or empty input gives an empty list, never null.
        if (json == null || json.isEmpty()) return out;
        try {
            // The try wraps the whole loop, so malformed text or a non-object element stops
            // parsing and returns the rows read so far. For example, an array of three whose
            // second element is a number yields one row.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                out.add(WmField.fromJson(arr.getJSONObject(i)));
            }
        } catch (JSONException ignore) {
        }
        return out;
    }

    public static WmStyle parseStyle(String json) {
        // Null, empty or unparsable input all give a default WmStyle, and missing keys take
        // defaults inside fromJson.
        if (json == null || json.isEmpty()) return new WmStyle();
        try {
            return WmStyle.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return new WmStyle();
        }
    }

    /** 深拷贝，包括 id */
    public WatermarkTemplate copy() {
        // Rows and vipFields get new lists, and each row and the style are copied, so editing the
        // copy leaves this template's rows and lists untouched. Strings are shared because Java
        // strings are immutable.
        WatermarkTemplate t = new WatermarkTemplate();
        t.id = id;
        t.key = key;
        t.categoryId = categoryId;
        t.name = name;
        t.source = source;
        t.rows = new ArrayList<>();
        for (WmField f : rows) t.rows.add(f.copy());
        t.style = style.copy();
        t.vipFields = new ArrayList<>(vipFields);
        t.syncToTeam = syncToTeam;
        t.favorite = favorite;
        t.teamLocked = teamLocked;
        t.lastUsedAt = lastUsedAt;
        t.description = description;
        return t;
    }
}
