/*
 * Declares the report's row data and the calls between view and presenter: the presenter pushes
 * rows, summary and export path, and the view asks it to load or export.
 */
package com.pridevo.paiji.features.report;

import com.pridevo.paiji.mvp.BaseView;

import java.util.List;

/** 考勤报表 MVP 契约：定义 View / Presenter 行为。 */
public interface ReportContract {

    /** 统计表的一行：成员+日期的打卡次数与出勤状态。 */
    class Row {
        /**
         * Empty-string defaults keep member and date non-null on every new Row.
         */
        public String member = "";
        public String date = "";
        public int count;
        public boolean present;
    }

    interface View extends BaseView {
        void bindRows(List<Row> rows);
        void bindSummary(String summary);
        void onExported(String path);
    }

    interface Presenter {
        void load();
        void export();
    }
}
