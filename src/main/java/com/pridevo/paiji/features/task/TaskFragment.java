/*
 * Task home screen that shows what TaskPresenter binds and passes clicks on to it. The presenter
 * is created, attached and loaded in onCreateView, reloaded on every onResume, and detached in
 * onDestroyView, so each return to the screen redraws the header, summary and task list from
 * storage. Each task's status code picks its badge, its meta text, its action button and whether
 * tapping the row starts check-in.
 */
package com.pridevo.paiji.features.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pridevo.paiji.R;
import com.pridevo.paiji.model.CheckTask;
import com.pridevo.paiji.util.UiUtil;

import java.util.List;

/** 任务首页（Home）- View 层：转发事件，业务全部在 Presenter */
public class TaskFragment extends Fragment implements TaskContract.View {

    private TextView greeting, subtitle, statPhotos, statTasks, statStreak;
    private LinearLayout taskContainer;
    private TaskPresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_task, container, false);
        greeting = v.findViewById(R.id.greeting);
        subtitle = v.findViewById(R.id.subtitle);
        statPhotos = v.findViewById(R.id.stat_photos);
        statTasks = v.findViewById(R.id.stat_tasks);
        statStreak = v.findViewById(R.id.stat_streak);
        taskContainer = v.findViewById(R.id.task_container);
        v.findViewById(R.id.report_entry).setOnClickListener(x -> presenter.openReport());
        v.findViewById(R.id.all_tasks).setOnClickListener(x -> presenter.openAllTasks());
        v.findViewById(R.id.bell).setOnClickListener(x -> presenter.openAllTasks());

        // Attach must come before load, because load returns early when the presenter is not
        // attached.
        presenter = new TaskPresenter();
        presenter.attach(this, requireActivity());
        presenter.load();
        return v;
    }

    /** 重新加载数据，保证状态实时回显 */
    public void reload() {
        // On the first resume this loads a second time, right after onCreateView has already
        // loaded. The isAdded check skips calls made while the fragment is detached.
        if (presenter != null && isAdded()) presenter.load();
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void bindHeader(String greetingText, String subtitleText) {
        greeting.setText(greetingText);
        subtitle.setText(subtitleText);
    }

    @Override
    public void bindSummary(int todayPhotos, int completed, int total, int streakDays) {
        statPhotos.setText(String.valueOf(todayPhotos));
        // Shows progress as completed/total, so 3 of 5 tasks done becomes "3/5".
        statTasks.setText(completed + "/" + total);
        statStreak.setText(getString(R.string.task_streak_value, streakDays));
    }

    @Override
    public void bindTasks(List<CheckTask> tasks) {
        // Old rows are cleared first, so repeated loads on resume replace the list instead of
        // adding to it. A null or empty list shows a single placeholder text instead.
        taskContainer.removeAllViews();
        if (tasks == null || tasks.isEmpty()) {
            TextView empty = new TextView(requireContext());
            empty.setText(R.string.task_no_task);
            empty.setTextColor(0xFF8E8E93);
            empty.setPadding(0, UiUtil.dp(requireContext(), 20), 0, 0);
            taskContainer.addView(empty);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (CheckTask t : tasks) {
            View item = inflater.inflate(R.layout.item_task, taskContainer, false);
            bindTaskItem(item, t);
            taskContainer.addView(item);
        }
    }

    private void bindTaskItem(View item, CheckTask t) {
        TextView name = item.findViewById(R.id.name);
        TextView status = item.findViewById(R.id.status);
        TextView meta = item.findViewById(R.id.meta);
        TextView action = item.findViewById(R.id.action);

        name.setText(t.name);
        status.setText(t.statusText());
        // Status selects the badge drawable and the text colour. Any code other than 1, 2 or 3,
        // including 0, falls to the default badge.
        switch (t.status) {
            case CheckTask.STATUS_DOING: status.setBackgroundResource(R.drawable.bg_badge_orange); status.setTextColor(0xFFFF7A00); break;
            case CheckTask.STATUS_DONE: status.setBackgroundResource(R.drawable.bg_badge_green);  status.setTextColor(0xFF22C55E); break;
            case CheckTask.STATUS_EXPIRED: status.setBackgroundResource(R.drawable.bg_badge_red);    status.setTextColor(0xFFFF3B30); break;
            default: status.setBackgroundResource(R.drawable.bg_badge_gray);  status.setTextColor(0xFF8E8E93); break;
        }
        // Status 0 uses a format without the shot count, while every other status also shows
        // shotCount next to requireCount.
        if (t.status == CheckTask.STATUS_TODO) {
            meta.setText(getString(R.string.task_meta_range_todo, t.placeName, t.radius, t.requireCount));
        } else {
            meta.setText(getString(R.string.task_meta_range, t.placeName, t.radius, t.shotCount, t.requireCount));
        }
        // Only status 1 shows the action button, and GONE is set explicitly for every other
        // status.
        if (t.status == CheckTask.STATUS_DOING) {
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(v -> presenter.goCheckin(t));
        } else {
            action.setVisibility(View.GONE);
        }
        item.setOnClickListener(v -> {
            // A row tap starts check-in for statuses 0 and 1 and does nothing for the others.
            // goCheckin still refuses tasks that have no template.
            if (t.status == CheckTask.STATUS_DOING || t.status == CheckTask.STATUS_TODO) presenter.goCheckin(t);
        });
    }

    @Override
    public void toast(String msg) {
        if (isAdded()) UiUtil.toast(requireContext(), msg);
    }

    @Override
    public boolean isAlive() {
        return isAdded() && getView() != null;
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) presenter.detach();
        super.onDestroyView();
    }
}
