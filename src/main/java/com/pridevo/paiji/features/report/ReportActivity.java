/*
 * Shows the attendance report and hands user actions to a ReportPresenter. onCreate wires the back
 * and export buttons, creates the presenter, attaches this activity as its view and starts the
 * load. The presenter later calls bindRows and bindSummary on the UI thread with the rows and
 * summary text that ReportModel built. Export only forwards the click, and the presenter reports
 * back through onExported or toast. isAlive lets the presenter ignore callbacks once the activity
 * is finishing, and onDestroy detaches it.
 */
package com.pridevo.paiji.features.report;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pridevo.paiji.R;
import com.pridevo.paiji.util.UiUtil;

import java.util.List;

/**
 * 考勤报表页（View 层）：按成员/日期展示打卡次数与出勤状态，并支持导出 xlsx。
 * 统计逻辑由 {@link ReportModel} 完成，本类只负责展示与交互转发。
 */
public class ReportActivity extends AppCompatActivity implements ReportContract.View {

    private ReportPresenter presenter;
    private LinearLayout rowsContainer;
    private TextView summary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        rowsContainer = findViewById(R.id.rows);
        summary = findViewById(R.id.summary);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.export).setOnClickListener(v -> presenter.export());
        presenter = new ReportPresenter();
        presenter.attach(this, this);
        presenter.load();
    }

    @Override
    public void bindRows(List<ReportContract.Row> rows) {
        // Clears the old rows first, so a second load replaces the table instead of appending to
        // it.
        rowsContainer.removeAllViews();
        for (ReportContract.Row row : rows) {
            LinearLayout r = new LinearLayout(this);
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(0, UiUtil.dp(this, 10), 0, UiUtil.dp(this, 10));
            // Weights 2, 2, 1, 1 give member and date a third of the width each and count and
            // status a sixth each. Status is green when present and red when absent.
            r.addView(cell(row.member, 2, 0xFF1A1A1A, false));
            r.addView(cell(row.date, 2, 0xFF8E8E93, false));
            r.addView(cell(String.valueOf(row.count), 1, 0xFF1A1A1A, false));
            r.addView(cell(row.present ? getString(R.string.report_present) : getString(R.string.report_absent),
                    1, row.present ? 0xFF22C55E : 0xFFFF3B30, false));
            rowsContainer.addView(r);
            LinearLayout line = new LinearLayout(this);
            // Each divider is a full-width line one pixel high under its row.
            line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            line.setBackgroundColor(0xFFEDEDF0);
            rowsContainer.addView(line);
        }
    }

    /**
     * Builds one table cell with width 0 and the given weight, so the LinearLayout shares out the
     * width by weight.
     */
    private TextView cell(String text, int weight, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(12);
        t.setTextColor(color);
        if (bold) {
            t.setTypeface(null, android.graphics.Typeface.BOLD);
        }
        t.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
        return t;
    }

    @Override
    public void bindSummary(String text) {
        summary.setText(text);
    }

    @Override
    public void onExported(String path) {
        UiUtil.toast(this, getString(R.string.report_export_done, path));
    }

    @Override
    public void toast(String msg) {
        UiUtil.toast(this, msg);
    }

    @Override
    public boolean isAlive() {
        // Turns false once the activity is finishing or destroyed, so late background results are
        // not bound to a dead screen.
        return !isFinishing() && !isDestroyed();
    }

    @Override
    protected void onDestroy() {
        // Detaches before super.onDestroy. The null check covers a failure in onCreate before the
        // presenter was created.
        if (presenter != null) {
            presenter.detach();
        }
        super.onDestroy();
    }
}
