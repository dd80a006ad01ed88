/*
 * Drives the album and task tabs inside MainActivity and the attendance report screen under
 * Robolectric. Each test starts on a fresh database with the privacy flag and an organisation name
 * set. Photos are inserted straight into the database with paths to files that do not exist.
 * Assertions read adapter counts, view text, toasts and the next started intent. The report screen
 * loads and exports off the main thread, so its test polls for the summary text and for the export
 * toast.
 */
package com.pridevo.paiji.features;

import static com.pridevo.paiji.features.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.album.AlbumFragment;
import com.pridevo.paiji.features.main.MainActivity;
import com.pridevo.paiji.features.photo.PhotoDetailActivity;
import com.pridevo.paiji.features.report.ReportActivity;
import com.pridevo.paiji.features.task.TaskFragment;
import com.pridevo.paiji.model.CheckTask;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.util.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.zip.ZipFile;

/** §6 album and §4 task tabs (inside MainActivity) and §5 attendance report. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTaskReportTest {
    private AppDatabase db;
    /**
     * Both values are fixed when the test instance is built. Yesterday is one hour before today's
     * start, so it lands on the previous day whatever the time of day.
     */
    private final long now = System.currentTimeMillis(), yesterday = DateUtil.todayStart() - 3_600_000L;

    @Before public void setUp() throws Exception {
        db = freshDb();
        db.kvSet("privacy_agreed", "1");
        db.kvSet("org_name", "星悦城项目部");
    }

    private long photo(long time, int cat, String wm, String author) {
        PhotoRecord p = new PhotoRecord();
        // No image file is written; the tests only look at the rows' counts, text, categories and
        // ids.
        p.path = "/nonexistent/" + wm + ".jpg"; p.shotTime = time; p.categoryId = cat; p.wmText = wm; p.author = author;
        return db.insertPhoto(p);
    }

    /**
     * Counts adapter items rather than laid-out children, so it works before the grid has been
     * measured.
     */
    private static int shown(View root) { return ((RecyclerView) root.findViewById(R.id.grid)).getAdapter().getItemCount(); }

    @Test public void albumChipsSearchRefreshAndOpenAPhoto() {
        photo(now, 1, "上下班打卡", "");
        photo(yesterday, 2, "钢筋 材料进场", "");
        long pipe = photo(now - 1000, 2, "管路 3号楼", "");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlbumFragment f = tab(a, MainActivity.TAB_ALBUM, AlbumFragment.class);
        View root = f.getView();
        assertEquals(3, shown(root));
        assertTrue(((TextView) root.findViewById(R.id.subtitle)).getText().toString().contains("星悦城项目部"));
        // These counts come from the three photos: two shot today and one yesterday, one in
        // category 1 and two in category 2. So 今日 gives 2 and 考勤打卡 gives 1.
        int[] expect = {3, 2, 1, 2, 1};                                    // 全部 今日 考勤打卡 项目巡检 材料验收
        for (int i = 0; i < 5; i++) { child(root, R.id.chip_bar, i).performClick(); assertEquals(expect[i], shown(root)); }
        f.reload();                                                        // tab shown again: 材料验收 still applies
        assertEquals(1, shown(root));
        child(root, R.id.chip_bar, 0).performClick();
        ((EditText) root.findViewById(R.id.search)).setText(" 3号楼 ");
        // The surrounding spaces must be ignored, because the one photo holding 3号楼 would not
        // contain the query with its trailing space.
        assertEquals(1, shown(root));
        ((EditText) root.findViewById(R.id.search)).setText("没有这张");
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty).getVisibility());
        assertEquals(a.getString(R.string.album_empty), ((TextView) root.findViewById(R.id.empty)).getText().toString());
        click(root, R.id.refresh);
        assertEquals(a.getString(R.string.album_refresh), toast());
        // Refresh drops the search that matched nothing, so all three photos come back.
        assertEquals(3, shown(root));
        RecyclerView rv = root.findViewById(R.id.grid);
        // Without a measure and layout pass the RecyclerView creates no view holders, and the
        // lookup below would return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2000);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();   // newest first: 上下班打卡, 管路
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(pipe, open.getLongExtra("photoId", -1));
    }

    @Test public void taskHomeExpiresTasksAndStartsACheckIn() {
        // Task 1 is left unfinished with an end time already past and is expected to reach status
        // 3. Task 3 starts a minute ago and is expected at status 1.
        CheckTask done = db.task(1); done.status = 0; db.updateTask(done);           // to be expired
        db.getWritableDatabase().execSQL("UPDATE tasks SET end_ts=? WHERE id=1", new Object[]{now - 1000});
        db.getWritableDatabase().execSQL("UPDATE tasks SET template_id=0 WHERE id=2");  // no template bound
        db.getWritableDatabase().execSQL("UPDATE tasks SET start_ts=? WHERE id=3", new Object[]{now - 60_000});
        // Two of 刘晓东's photos are from today and one is from yesterday. The photo stat shows 2, so
        // only today's are counted.
        photo(now, 1, "a", "刘晓东"); photo(now, 1, "b", "刘晓东"); photo(yesterday, 1, "c", "刘晓东");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = tab(a, MainActivity.TAB_TASK, TaskFragment.class).getView();
        assertEquals(3, db.task(1).status);
        assertEquals(1, db.task(3).status);
        assertTrue(((TextView) root.findViewById(R.id.greeting)).getText().toString().contains("张明远"));
        assertEquals("2", ((TextView) root.findViewById(R.id.stat_photos)).getText().toString());
        assertEquals("0/3", ((TextView) root.findViewById(R.id.stat_tasks)).getText().toString());
        ViewPager pager = a.findViewById(R.id.pager);
        // Rows are not shown in id order: index 0 is task 2, index 1 is task 3 and index 2 is the
        // expired task 1.
        child(root, R.id.task_container, 2).performClick(); idle();        // expired row: ignored
        child(root, R.id.task_container, 0).performClick();                // task 2 has no template
        assertEquals("该任务未绑定水印模板", toast());
        assertEquals(MainActivity.TAB_TASK, pager.getCurrentItem());
        child(root, R.id.task_container, 1).findViewById(R.id.action).performClick();
        idle();
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("已进入打卡拍照模式"));
        assertEquals(MainActivity.TAB_SHOOT, pager.getCurrentItem());
    }

    /**
     * Polls up to 200 times, 20 ms apart, idling the main looper on each pass, until the summary
     * is non-empty. This lets a result posted back by the loader be seen.
     */
    private static String loaded(ReportActivity a) throws InterruptedException {
        TextView s = a.findViewById(R.id.summary);
        for (int i = 0; i < 200 && s.getText().toString().isEmpty(); i++) { Thread.sleep(20); idle(); }
        return s.getText().toString();
    }

    @Test public void reportShowsAttendanceAndExportsXlsx() throws Exception {
        photo(now, 1, "a", "刘晓东"); photo(now - 1000, 1, "b", "刘晓东"); photo(yesterday, 1, "c", "");
        ReportActivity a = Robolectric.buildActivity(ReportActivity.class).setup().get();
        // Five records with two attended give 2 / 5 = 40 %. The three punch photos are the three
        // inserted in category 1.
        assertEquals("统计记录 5 条 · 出勤 2 条 · 打卡照片 3 张 · 出勤率 40%", loaded(a));
        // The ten children are the five record rows, each paired with a divider.
        assertEquals(10, ((android.view.ViewGroup) a.findViewById(R.id.rows)).getChildCount());   // 5 rows + dividers
        click(a.getWindow().getDecorView(), R.id.export);
        File x = new File(a.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "考勤报表_" + DateUtil.ymd(now) + ".xlsx");
        // Polls for up to 200 tries, 20 ms apart, because the export finishes off the main thread.
        for (int i = 0; i < 200 && !a.getString(R.string.report_export_done, x.getAbsolutePath()).equals(toast()); i++) Thread.sleep(20);
        assertEquals(a.getString(R.string.report_export_done, x.getAbsolutePath()), toast());
        // An xlsx file is a zip archive; the first worksheet entry is the only content checked.
        try (ZipFile z = new ZipFile(x)) { assertNotNull(z.getEntry("xl/worksheets/sheet1.xml")); }
    }
}
