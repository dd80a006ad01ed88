/*
 * Plain task record. statusText turns its status code into display text, windowText turns its
 * millisecond time window into display text, and isInWindow tests timestamps against that window.
 */
package com.pridevo.paiji.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 巡检/打卡任务：电子围栏 + 拍摄时段 + 数量。
 */
public class CheckTask {
    /** 0 未开始 / 1 进行中 / 2 已完成 / 3 已过期 */
    public static final int STATUS_TODO = 0;
    public static final int STATUS_DOING = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_EXPIRED = 3;

    public long id;
    public String name = "";            // 任务编号/名称
    public String project = "";         // 关联工程项目
    public String placeName = "";       // 打卡位置
    public double lat, lng;             // 围栏中心
    public int radius = 500;            // 围栏半径 米
    public long startTs;                // 拍摄时段开始
    public long endTs;                  // 拍摄时段结束
    public int requireCount = 1;        // 需拍 张
    public int shotCount = 0;           // 已拍 张
    public long templateId;             // 关联水印模板
    public String assignee = "";        // 下达给
    public int status = STATUS_TODO;
    public String templateName = "";    // 展示用模板名

    public String statusText() {
        // Any status outside 1 to 3, including the default 0, falls to 未开始.
        switch (status) {
            case STATUS_DOING: return "进行中";
            case STATUS_DONE: return "已完成";
            case STATUS_EXPIRED: return "已过期";
            default: return "未开始";
        }
    }

    public String windowText() {
        // Only hours and minutes are printed, in the default time zone. A window from 08:00 to
        // 18:30 reads 08:00–18:30 whatever the dates are.
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.CHINA);
        return f.format(new Date(startTs)) + "–" + f.format(new Date(endTs));
    }

    public boolean isInWindow(long ts) {
        // Both ends count, and when endTs is before startTs no timestamp passes.
        return ts >= startTs && ts <= endTs;
    }
}
