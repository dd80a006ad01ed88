/*
 * Mutable record of one captured photo: file paths, location, watermark snapshot, task link,
 * verification evidence and sync state. The two text methods turn the sync code and the category
 * into display strings, and badgeText resolves the category name through Category.
 */
package com.pridevo.paiji.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/** 拍摄记录 */
public class PhotoRecord {
    public static final int SYNC_LOCAL_ONLY = 0;
    public static final int SYNC_PENDING = 1;
    public static final int SYNC_DONE = 2;

    public long id;
    public String path = "";
    public String originalPath = "";
    public String thumbPath = "";
    public String mediaUri = "";
    public double lat;
    public double lng;
    public boolean hasLocation;
    public String address = "";
    public long shotTime;
    public int categoryId;
    public long templateId;
    public String templateName = "";
    // 水印内容快照
    public String wmText = "";
    public String wmRowsJson = "";
    public long taskId = -1;          // 巡检/打卡任务关联 -1=无
    public String taskName = "";
    public String author = "";
    public boolean demo;
    public int width;                 // 成片宽 像素
    public int height;                // 成片高 像素

    // —— 防作弊凭证 ——
    public long netTime;              // 联网校时时间戳
    public long driftMs;              // 与联网时间偏差 毫秒
    public double altitude;           // 海拔
    public double accuracy;           // 定位精度 米
    public boolean timeCorrected;     // 系统时间是否已同步
    public boolean verifyPassed;      // 验真是否全部通过
    public String verifyReason = "";  // 不通过原因
    public String verifyJson = "";    // 验真详情 JSON

    public int syncState = SYNC_LOCAL_ONLY;

    public String syncStateText() {
        // Any value other than 1 or 2, including the default 0, is shown as local only.
        switch (syncState) {
            case SYNC_PENDING: return "待同步（网络恢复后自动续传）";
            case SYNC_DONE: return "已同步";
            default: return "仅本地（未配置服务器）";
        }
    }

    public String badgeText(SimpleDateFormat fmt) {
        String tag;
        // A categoryId of 0 or below skips the lookup. A positive id that Category does not know
        // falls back to 工程记录, so it also ends up as 巡检.
        if (categoryId > 0) tag = Category.nameOf(categoryId);
        else tag = "巡检";
        // 角标用短标签：打卡→"考勤"，工程记录→"巡检"
        String shortTag;
        // endsWith catches both 考勤打卡 and 外勤打卡, so categories 1 and 9 share the 考勤 badge. A name
        // with no rule, such as 经纬度, passes through unchanged.
        if (tag.endsWith("打卡")) shortTag = "考勤";
        else if (tag.equals("工程记录")) shortTag = "巡检";
        else if (tag.equals("品牌宣传")) shortTag = "品牌";
        else if (tag.equals("执勤执法")) shortTag = "执勤";
        else shortTag = tag;
        // The caller's formatter sets the time part; an HH:mm formatter gives something like 09:30
        // · 巡检.
        return fmt.format(new Date(shotTime)) + " · " + shortTag;
    }
}
