/*
 * One template row tied to a FieldCatalog id, with a label snapshot, a static value and flags. It
 * converts to and from JSON for WatermarkTemplate storage and computes the text shown in the row.
 */
package com.pridevo.paiji.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模板的一行，对应 FieldCatalog 中的一个字段。
 */
public class WmField implements Serializable {
    public String fieldId;     // 关联 FieldCatalog
    public String label;       // 快照标签，未知 id 时也能保留
    public String value = "";  // 静态值
    public boolean checked = true;
    public boolean editable = true;
    public boolean locked = false;  // 团队模板行锁
    public boolean fillAtShoot = false; // 拍摄时填写 → 值为空时显示占位

    public WmField() {
    }

    public WmField(String fieldId, boolean checked) {
        this.fieldId = fieldId;
        // The label is taken from the catalog at construction, or is the id itself if the catalog
        // lacks it. It is then kept as stored, independent of later catalog lookups.
        this.label = FieldCatalog.labelOf(fieldId);
        this.checked = checked;
    }

    public static WmField of(String fieldId, String value, boolean checked) {
        WmField f = new WmField(fieldId, checked);
        // A null value is stored as an empty string, so displayValue and toJson always see a
        // string.
        f.value = value == null ? "" : value;
        return f;
    }

    /** 行内展示文本（拍摄时填写的显示占位） */
    public String displayValue() {
        // An entered value wins. With no value, a fillAtShoot row shows the placeholder and any
        // other row shows nothing.
        if (value != null && value.length() > 0) return value;
        if (fillAtShoot) return "____（拍摄时填写）";
        return "";
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("fieldId", fieldId);
        o.put("label", label);
        o.put("value", value);
        o.put("checked", checked);
        o.put("editable", editable);
        o.put("locked", locked);
        o.put("fillAtShoot", fillAtShoot);
        return o;
    }

    public static WmField fromJson(JSONObject o) {
        WmField f = new WmField();
        f.fieldId = o.optString("fieldId");
        // Missing keys take the same defaults as the field initializers. A missing label is
        // rebuilt from the catalog, falling back to the id.
        f.label = o.optString("label", FieldCatalog.labelOf(f.fieldId));
        f.value = o.optString("value", "");
        f.checked = o.optBoolean("checked", true);
        f.editable = o.optBoolean("editable", true);
        f.locked = o.optBoolean("locked", false);
        f.fillAtShoot = o.optBoolean("fillAtShoot", false);
        return f;
    }

    public WmField copy() {
        // Field-by-field copy; every field is a string or a boolean, so nothing is left shared
        // that could be changed in place.
        WmField c = new WmField();
        c.fieldId = fieldId;
        c.label = label;
        c.value = value;
        c.checked = checked;
        c.editable = editable;
        c.locked = locked;
        c.fillAtShoot = fillAtShoot;
        return c;
    }
}
