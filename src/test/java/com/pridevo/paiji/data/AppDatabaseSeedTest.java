/*
 * Checks the data a fresh database is seeded with on first build. It also checks that a database
 * whose version number is forced back to 3 is upgraded on reopening without losing its photo or
 * key-value rows.
 */
package com.pridevo.paiji.data;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.pridevo.paiji.features.Screens;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.CheckTask;
import com.pridevo.paiji.model.Member;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseSeedTest {
    @Test public void firstBuildSeedsTemplatesWorkspaceTeamTasksAndDefault() throws Exception {
        AppDatabase db = Screens.freshDb();

        // The seeded team template reports source 1 and is locked, and the personal one reports
        // source 2 and is a favorite.
        WatermarkTemplate team = db.templateByKey("team_eng_patrol"), mine = db.templateByKey("mine_lunar_day");
        assertEquals(1, team.source);
        assertTrue(team.teamLocked);
        assertEquals(2, mine.source);
        assertTrue(mine.favorite);
        assertTrue(db.allTemplates().size() > 11);

        assertEquals("张明远", db.kvGet("user_name", ""));
        assertTrue(db.kvGetBool("verify_on", false));
        assertEquals("PJ-XYC-2026", db.team().teamCode);
        List<String> names = new ArrayList<>();
        for (Member m : db.members()) names.add(m.name + (m.pending ? "?" : ""));
        // A trailing question mark marks a pending member, so among the names checked only 许志诚 may
        // be pending.
        assertTrue(names.toString(), names.containsAll(List.of("张明远", "刘晓东", "何文杰", "郑雅琴", "许志诚?")));

        List<CheckTask> tasks = db.tasks();
        assertEquals(3, tasks.size());
        for (CheckTask t : tasks) {
            // Noon of the current day must fall inside every seeded task's window.
            assertTrue(t.isInWindow(DateUtil.todayStart() + 12 * 3600_000L));
            assertEquals(t.templateName, db.template(t.templateId).name);
        }
        assertArrayEquals(new int[]{1, 3}, db.taskProgress());
        assertEquals("eng_patrol", db.defaultTemplate().key);
        assertEquals("eng_patrol", db.effectiveTemplate().key);
    }

    @Test public void aVersionThreeDatabaseUpgradesStepByStepKeepingItsRows() throws Exception {
        AppDatabase db = Screens.freshDb();
        db.insertPhoto(new PhotoRecord());
        db.kvSet("user_name", "王建国");
        int photos = db.countPhotos();
        db.close();
        // Clears the private static singleton by reflection, so that AppDatabase.get opens the
        // file again instead of handing back the closed instance.
        Field f = AppDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(AppDatabase.DB_NAME).getPath(), null, 0);
        // Rewrites only the schema version number and leaves the tables as they are, so the next
        // open runs the upgrade path over existing rows.
        raw.setVersion(3);
        raw.close();

        db = AppDatabase.get(RuntimeEnvironment.getApplication());   // onUpgrade(3, 5)
        assertEquals(photos, db.countPhotos());
        assertEquals("王建国", db.kvGet("user_name", ""));
    }
}
