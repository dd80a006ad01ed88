/*
 * Holds the fixed set of watermark categories, built once in a static block. Lookup by id never
 * returns null, because an unknown id falls back to a default entry.
 */
package com.pridevo.paiji.model;

import java.util.ArrayList;
import java.util.List;

/** 水印分类 */
public class Category {
    public final int id;
    public final String name;
    /** 角标 / 标签 / 强调色 */
    public final int color;
    /** 缩略图占位底色 */
    public final int tileColor;

    public Category(int id, String name, int color, int tileColor) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.tileColor = tileColor;
    }

    /**
     * Declared before the static block so the list exists when the block runs. Its order is the
     * order that all() hands out.
     */
    private static final List<Category> ALL = new ArrayList<>();
    static {
        ALL.add(new Category(1, "考勤打卡", 0xFFFF7A00, 0xFFFFF1E5));
        ALL.add(new Category(2, "工程记录", 0xFF2F6BFF, 0xFFEAF0FF));
        ALL.add(new Category(3, "品牌宣传", 0xFF7C5CFF, 0xFFF1EDFF));
        ALL.add(new Category(4, "执勤执法", 0xFF1E6FE0, 0xFFE8F0FE));
        ALL.add(new Category(5, "物业装修", 0xFF00A6A6, 0xFFE5F7F7));
        ALL.add(new Category(6, "经纬度", 0xFF22A06B, 0xFFE7F8EF));
        ALL.add(new Category(7, "农历节日", 0xFFE23B3B, 0xFFFDECEC));
        ALL.add(new Category(8, "宝宝记录", 0xFFF06292, 0xFFFFEDF3));
        ALL.add(new Category(9, "外勤打卡", 0xFFE9A400, 0xFFFFF6E0));
        ALL.add(new Category(10, "自定义", 0xFF9AA0A6, 0xFFF2F3F5));
    }

    public static List<Category> all() { return ALL; }

    /** 找不到时回退到第二项（工程记录） */
    public static Category of(int id) {
        // Linear scan over the ten entries. An id not in the list, such as 0 or 11, returns index
        // 1 (the entry with id 2), so nameOf never gets null.
        for (Category c : ALL) if (c.id == id) return c;
        return ALL.get(1);
    }

    public static String nameOf(int id) { return of(id).name; }
}
