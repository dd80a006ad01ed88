/*
 * Defines the contract for the task home screen: the presenter pushes the header text, summary
 * counts and task list into the view through the three bind methods.
 */
package com.pridevo.paiji.features.task;

import com.pridevo.paiji.model.CheckTask;
import com.pridevo.paiji.mvp.BaseView;

import java.util.List;

/** MVP 契约：任务首页 */
public interface TaskContract {

    interface View extends BaseView {
        void bindHeader(String greeting, String subtitle);

        void bindSummary(int todayPhotos, int completed, int total, int streakDays);

        void bindTasks(List<CheckTask> tasks);
    }

    interface Presenter {
        /** 加载全部数据并刷新界面（onResume 调用，实现回显） */
        void load();

        void goCheckin(CheckTask task);

        void openReport();

        void openAllTasks();
    }
}
