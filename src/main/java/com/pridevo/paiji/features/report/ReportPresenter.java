/*
 * Builds and exports the attendance report away from the UI thread. load runs
 * ReportModel.buildRows and summary on a single worker thread. It caches the rows and posts them
 * to the view only if it is still attached. export copies the cached rows, writes a header row and
 * one line per row to an xlsx file in the app's downloads folder, and posts the path or an error
 * toast. onCreateView creates the model from activity(), and onDestroyView shuts the worker down.
 */
package com.pridevo.paiji.features.report;

import android.os.Environment;

import com.pridevo.paiji.mvp.BasePresenter;
import com.pridevo.paiji.util.DateUtil;
import com.pridevo.paiji.util.XlsxWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 考勤报表 Presenter：在后台聚合数据并导出 xlsx，回主线程驱动 View。 */
public class ReportPresenter extends BasePresenter<ReportContract.View> implements ReportContract.Presenter {

    private ReportModel model;
    /**
     * A single thread runs loads and exports one at a time, in the order they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private List<ReportContract.Row> rows = new ArrayList<>();

    @Override
    protected void onCreateView(ReportContract.View view) {
        model = new ReportModel(activity());
    }

    @Override
    protected void onDestroyView() {
        // shutdownNow drops queued tasks and interrupts a running one once the view goes away.
        io.shutdownNow();
    }

    @Override
    public void load() {
        if (!isAttached()) {
            return;
        }
        io.execute(() -> {
            List<ReportContract.Row> result = model.buildRows();
            String summaryText = model.summary(result);
            // The cache is what export reads, so nothing can be exported until a load has
            // finished.
            this.rows = result;
            runOnUi(() -> {
                if (!isAttached()) {
                    return;
                }
                view().bindRows(result);
                view().bindSummary(summaryText);
            });
        });
    }

    @Override
    public void export() {
        // Before the first load completes, rows is still the empty initial list, so the user gets
        // a toast instead of an empty file.
        if (rows.isEmpty()) {
            toast("暂无可导出的考勤数据");
            return;
        }
        // The copy is taken on the calling thread, so a later load that replaces rows cannot
        // change a file that is being written.
        final List<ReportContract.Row> snapshot = new ArrayList<>(rows);
        io.execute(() -> {
            try {
                List<String[]> rowsData = new ArrayList<>();
                rowsData.add(new String[]{"成员", "日期", "打卡张数", "状态"});
                for (ReportContract.Row row : snapshot) {
                    rowsData.add(new String[]{row.member, row.date, String.valueOf(row.count),
                            row.present ? "出勤" : "缺卡"});
                }
                File dir = activity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) {
                    // getExternalFilesDir returns null when external storage is unavailable. The
                    // file then goes to a "downloads" folder under internal files.
                    dir = new File(activity().getFilesDir(), "downloads");
                }
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The name holds only the day, so exports made on the same day share one file
                // name.
                File file = new File(dir, "考勤报表_" + DateUtil.ymd(System.currentTimeMillis()) + ".xlsx");
                XlsxWriter.write(file, "考勤报表", rowsData);
                String path = file.getAbsolutePath();
                runOnUi(() -> {
                    if (isAttached()) {
                        view().onExported(path);
                    }
                });
            } catch (Exception e) {
                // Any failure while building or writing is shown as a toast with the exception
                // message.
                runOnUi(() -> toast("导出失败：" + e.getMessage()));
            }
        });
    }
}
