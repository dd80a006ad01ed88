/*
 * Immutable field definition. FieldCatalog creates one per field id and looks them up by id, and
 * sample is an empty string when a field has no example text.
 */
package com.pridevo.paiji.model;

/** 一个字段的定义：id / 标签 / 是否VIP / 是否高级字段 */
public class FieldDef {
    public final String id;
    public final String label;
    public final boolean vip;
    public final boolean advanced;
    /** 行内示例文案 */
    public final String sample;

    public FieldDef(String id, String label, boolean vip, boolean advanced, String sample) {
        this.id = id;
        this.label = label;
        this.vip = vip;
        this.advanced = advanced;
        this.sample = sample;
    }
}
