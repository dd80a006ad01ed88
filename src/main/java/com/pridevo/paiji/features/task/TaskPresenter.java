/*
 * Runs the task home screen. load() expires outdated tasks, then pushes the greeting header, the
 * daily summary and the task list into the view. Check-in clicks go to MainActivity and the report
 * entry opens ReportActivity.
 */
package com.pridevo.paiji.features.task;

import android.content.Intent;

import com.pridevo.paiji.R;
import com.pridevo.paiji.features.main.MainActivity;
import com.pridevo.paiji.features.report.ReportActivity;
import com.pridevo.paiji.model.CheckTask;
import com.pridevo.paiji.model.UserProfile;
import com.pridevo.paiji.mvp.BasePresenter;
import com.pridevo.paiji.util.DateUtil;

import java.util.List;

/** Presenter：业务调度，绑数据 + 回显。onResume 时由 View 触发 load() 实现数据回显。 */
public class TaskPresenter extends BasePresenter<TaskContract.View> implements TaskContract.Presenter {

    private TaskModel model;

    @Override
    protected void onCreateView(TaskContract.View view) {
        model = new TaskModel(activity());
    }

    @Override
    public void load() {
        // Returns early when not attached, so a reload after detach does nothing.
        if (!isAttached()) return;
        // 数据回显前先处理过期任务
        model.expireOutdatedTasks();

        UserProfile user = model.user();
        view().bindHeader(activity().getString(R.string.task_greeting,
                DateUtil.greeting(System.currentTimeMillis()), user.name), model.todaySubtitle());

        int[] progress = model.progress();
        // Streak days come from the user profile, while the photo count and the progress pair are
        // counted by the model.
        view().bindSummary(model.todayPhotos(), progress[0], progress[1], user.streakDays);

        List<CheckTask> tasks = model.tasks();
        view().bindTasks(tasks);
    }

    @Override
    public void goCheckin(CheckTask task) {
        if (task == null) return;
        // A templateId of zero or below means no watermark template is bound, so check-in is
        // refused with a toast. Outside MainActivity the call does nothing.
        if (task.templateId <= 0) {
            toast("该任务未绑定水印模板");
            return;
        }
        // 由 MainActivity 完成打卡跳转
        if (activity() instanceof MainActivity) {
            ((MainActivity) activity()).goCheckin(task.id, task.templateId);
        }
    }

    @Override
    public void openReport() {
        if (activity() == null) return;
        activity().startActivity(new Intent(activity(), ReportActivity.class));
    }

    @Override
    public void openAllTasks() {
        toast(activity().getString(R.string.task_no_task));
    }
}
