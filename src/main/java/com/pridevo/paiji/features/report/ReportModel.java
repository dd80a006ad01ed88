/*
 * Turns stored photo records into attendance rows and a summary line. buildRows counts photos per
 * author and day. It then adds one absent row dated today for each non-pending member who has no
 * row for today. summary counts those rows. ReportPresenter calls both on its background thread,
 * summary after buildRows.
 */
package com.pridevo.paiji.features.report;

import android.content.Context;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.Member;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.mvp.BaseModel;
import com.pridevo.paiji.util.DateUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 考勤报表数据层：按成员/日期聚合打卡记录为统计行。 */
public class ReportModel extends BaseModel {

    private final AppDatabase db;

    public ReportModel(Context ctx) {
        super(ctx);
        this.db = AppDatabase.get(ctx);
    }

    /** 聚合全部记录，并把"今日尚无记录的正式成员"补一行"缺卡"。 */
    public List<ReportContract.Row> buildRows() {
        List<PhotoRecord> photos = db.photos(null, 0, false);
        // LinkedHashMap keeps keys in first-seen order, so rows follow the order of the photo
        // list.
        Map<String, Integer> grouped = new LinkedHashMap<>();
        for (PhotoRecord photo : photos) {
            String date = DateUtil.ymd(photo.shotTime);
            // An empty author falls back to a fixed placeholder name. Example: two photos by A on
            // day d1 and one on d2 give A|d1 → 2 and A|d2 → 1.
            String key = (photo.author.isEmpty() ? "未署名" : photo.author) + "|" + date;
            grouped.put(key, grouped.getOrDefault(key, 0) + 1);
        }
        List<ReportContract.Row> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : grouped.entrySet()) {
            // Splits the key back into member and date. The length check leaves date empty if the
            // key had no second part.
            String[] parts = entry.getKey().split("\\|");
            ReportContract.Row row = new ReportContract.Row();
            row.member = parts[0];
            row.date = parts.length > 1 ? parts[1] : "";
            row.count = entry.getValue();
            // Grouped counts are always at least 1, so every aggregated row is present. Absent
            // rows come only from the member loop below.
            row.present = row.count > 0;
            result.add(row);
        }
        String today = DateUtil.ymd(System.currentTimeMillis());
        for (Member member : db.members()) {
            // Pending members are never given an absent row.
            if (member.pending) {
                continue;
            }
            boolean hasToday = false;
            for (ReportContract.Row r : result) {
                // A member counts for today only when a row's author string equals member.name
                // exactly. Each member scans the whole result list.
                if (r.member.equals(member.name) && r.date.equals(today)) {
                    hasToday = true;
                    break;
                }
            }
            if (!hasToday) {
                ReportContract.Row row = new ReportContract.Row();
                row.member = member.name;
                row.date = today;
                row.count = 0;
                row.present = false;
                result.add(row);
            }
        }
        return result;
    }

    /** 计算汇总文案：统计条数 / 出勤条数 / 照片总数 / 出勤率。 */
    public String summary(List<ReportContract.Row> rows) {
        int totalCount = 0;
        int presentCount = 0;
        int photoTotal = 0;
        for (ReportContract.Row row : rows) {
            totalCount++;
            photoTotal += row.count;
            if (row.present) {
                presentCount++;
            }
        }
        // Rounds the present share to a whole percent. For example, 2 present of 3 gives 66.67,
        // which rounds to 67. With no rows the rate is 0 rather than a division by zero.
        int rate = totalCount == 0 ? 0 : Math.round(presentCount * 100f / totalCount);
        return "统计记录 " + totalCount + " 条 · 出勤 " + presentCount
                + " 条 · 打卡照片 " + photoTotal + " 张 · 出勤率 " + rate + "%";
    }
}
