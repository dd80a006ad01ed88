/*
 * Reads the user, team, tasks, photo count and progress from the AppDatabase instance for the task
 * screen, and moves task statuses forward by wall-clock time. expireOutdatedTasks writes each
 * changed task back one at a time, and the presenter runs it before reading so that listed
 * statuses are current.
 */
package com.pridevo.paiji.features.task;

import android.content.Context;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.CheckTask;
import com.pridevo.paiji.model.Team;
import com.pridevo.paiji.model.UserProfile;
import com.pridevo.paiji.mvp.BaseModel;
import com.pridevo.paiji.util.DateUtil;

import java.util.List;

/**
 * Model：负责本地数据读写与基础业务。
 *
 * <p>Presenter 只调本类，不直接碰 {@link AppDatabase}。</p>
 */
public class TaskModel extends BaseModel {

    private final AppDatabase db;

    public TaskModel(Context context) {
        super(context);
        this.db = AppDatabase.get(context);
    }

    public UserProfile user() {
        return db.user();
    }

    public Team team() {
        return db.team();
    }

    public List<CheckTask> tasks() {
        return db.tasks();
    }

    public int todayPhotos() {
        return db.countTodayPhotos();
    }

    /** @return 长度 2 的数组 [已完成, 总数] */
    public int[] progress() {
        return db.taskProgress();
    }

    /** 任务自动过期逻辑（时间到后作废），未开始的任务到点后转为进行中 */
    public void expireOutdatedTasks() {
        // One timestamp is used for the whole pass. Passing endTs is checked before reaching
        // startTs, so a status 0 task whose window has fully passed goes straight to 3 and never
        // to 1. Statuses other than 0 and 1 are never changed.
        long now = System.currentTimeMillis();
        for (CheckTask t : db.tasks()) {
            if (t.status == CheckTask.STATUS_TODO || t.status == CheckTask.STATUS_DOING) {
                if (now > t.endTs) {
                    t.status = CheckTask.STATUS_EXPIRED;
                    db.updateTask(t);
                } else if (t.status == CheckTask.STATUS_TODO && now >= t.startTs) {
                    t.status = CheckTask.STATUS_DOING;
                    db.updateTask(t);
                }
            }
        }
    }

    public String todaySubtitle() {
        Team team = team();
        return DateUtil.monthDayWeek(System.currentTimeMillis())
                + " · " + team.name;
    }
}
