/*
 * Robolectric tests that drive the shoot page inside MainActivity, the confirm screen and the
 * photo detail screen against one StubServer shared by the class. Each test starts from freshDb,
 * marks privacy as agreed, points both the stored server_url and the paiji.webapi system property
 * at the stub, and grants camera and location permissions; fix then feeds a GPS location through
 * the shadow LocationManager. The helpers chain together: main builds and idles the activity,
 * shoot presses the shutter and uses started to wait for ConfirmActivity's intent, then loads the
 * saved record by its photoId extra, and card reads the overlay's private values map to see what
 * the live card shows.
 */
package com.pridevo.paiji.features;

import static com.pridevo.paiji.features.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.confirm.ConfirmActivity;
import com.pridevo.paiji.features.main.MainActivity;
import com.pridevo.paiji.features.photo.PhotoDetailActivity;
import com.pridevo.paiji.features.task.TaskFragment;
import com.pridevo.paiji.model.CheckTask;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.service.GeoAddressApi;
import com.pridevo.paiji.service.SyncService;
import com.pridevo.paiji.stub.StubServer;
import com.pridevo.paiji.ui.WatermarkOverlayView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/** §2 Shoot tab inside MainActivity, §3 Confirm screen and §7 photo detail, against the stub servers. */
@RunWith(RobolectricTestRunner.class)
public class ShootScreenTest {
    /**
     * Started once in up and stopped once in down, so a test that needs a dead server makes and
     * stops its own instead of stopping this one.
     */
    private static StubServer server;
    private Application app;
    private AppDatabase db;

    @BeforeClass public static void up() throws Exception { server = StubServer.start(0); }
    @AfterClass public static void down() { server.stop(); }

    /**
     * freshDb must run first: it replaces the database and writes an unreachable server_url, which
     * the lines below then overwrite.
     */
    @Before public void setUp() throws Exception {
        db = freshDb();
        app = RuntimeEnvironment.getApplication();
        db.kvSet("privacy_agreed", "1");
        db.kvSet("server_url", server.baseUrl());
        // The web API base goes to the same stub; bothWeatherApisDown... overrides this property
        // with a stopped server so those calls fail.
        System.setProperty("paiji.webapi", server.baseUrl());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Pushes a GPS fix stamped with the current time and 8 m accuracy through the shadow
     * LocationManager to whatever listeners the app registered.
     */
    private void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(8f); l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /**
     * setup() runs create, start and resume; idle then drains the main-looper work that start-up
     * posted.
     */
    private static MainActivity main() { MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get(); idle(); return a; }

    /**
     * Reads WatermarkOverlayView's private field "values" by reflection; the tests look up the
     * keys weather, location and coord, and a renamed field fails here with an AssertionError.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> card(Activity a) {
        try {
            Field f = WatermarkOverlayView.class.getDeclaredField("values");
            f.setAccessible(true);
            return (Map<String, String>) f.get(a.findViewById(R.id.watermark_overlay));
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /**
     * Polls through await: the assignment inside the condition keeps the first intent found, so
     * later polls do not consume further started intents, and the class name is then checked. The
     * shutter saves in the background, so the ConfirmActivity intent appears only after several
     * loops.
     */
    private static Intent started(Activity a, Class<?> c) throws Exception {
        Intent[] next = new Intent[1];
        await(() -> next[0] != null || (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(c.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Shutter → saved photo → ConfirmActivity started with its id. */
    private PhotoRecord shoot(MainActivity a) throws Exception {
        a.findViewById(R.id.shutter).performClick();
        return db.photo(started(a, ConfirmActivity.class).getLongExtra("photoId", -1));
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void viewfinderNeedsCameraPermissionThenVerifyFlipFlashAndEmptyAlbum() throws Exception {
        // Camera denied: the fallback view replaces the preview and a toast names the reason; the
        // later steps grant it and check that the preview returns.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity a = main();
        View preview = a.findViewById(R.id.camera_view), fallback = a.findViewById(R.id.camera_fallback);
        assertEquals(View.VISIBLE, fallback.getVisibility());
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(app.getString(R.string.shoot_camera_unavailable, app.getString(R.string.camera_permission_denied)), toast());
        assertNotNull(shadowOf(a).getNextStartedActivity());   // M1 asks for the camera

        // The shadow grant comes before the result is delivered, so any permission check made
        // while the activity handles the result sees it; 0 in the grant array is
        // PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);   // granted at the M1 request
        a.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        idle();
        assertEquals(View.GONE, fallback.getVisibility());
        assertEquals(View.VISIBLE, preview.getVisibility());
        // the live card's area lies between the top bar (with the storage warning) and the bottom bar
        View card = a.findViewById(R.id.watermark_overlay), top = (View) a.findViewById(R.id.storage_bar).getParent(),
                bottom = (View) a.findViewById(R.id.shutter).getParent().getParent();
        // The card's top edge must lie at or below the top bar's bottom and its bottom edge at or
        // above the bottom bar's top; top height > 0 keeps a zero-height bar from passing
        // trivially.
        int[] c = new int[2], t = new int[2], b = new int[2];
        card.getLocationInWindow(c); top.getLocationInWindow(t); bottom.getLocationInWindow(b);
        assertTrue(top.getHeight() > 0 && c[1] >= t[1] + top.getHeight() && c[1] + card.getHeight() <= b[1]);

        View flash = a.findViewById(R.id.flash_btn);
        flash.performClick();
        assertEquals(1f, flash.getAlpha(), 0f);   // back lens: flash on
        // After flipping to the front lens, the same flash tap is expected to give the unsupported
        // toast instead of turning the flash on.
        a.findViewById(R.id.flip_btn).performClick(); idle();
        flash.performClick();
        assertEquals("当前设备不支持闪光灯或相机未就绪", toast());

        // The first tap turns verification off and writes verify_on=0, so a fresh database starts
        // with verification on; the second tap writes 1 again.
        a.findViewById(R.id.verify_capsule).performClick();
        assertEquals("照片验真已关闭", toast());
        assertEquals("0", db.kvGet("verify_on", ""));
        assertEquals(app.getString(R.string.shoot_verify_off), text(a, R.id.verify_capsule));
        a.findViewById(R.id.verify_capsule).performClick();
        assertEquals("照片验真已开启", toast());
        assertEquals("1", db.kvGet("verify_on", ""));

        // With no saved photo the thumbnail only toasts; assertNull confirms no activity was
        // started.
        a.findViewById(R.id.thumb).performClick();
        assertEquals(app.getString(R.string.album_empty), toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void liveCardThenShotCarriesAddressWeatherNetTimeAndConfirmUploads() throws Exception {
        // Uses up one phone number from nextPhone and stores the stub's token and member_phone, so
        // an organisation and team server are set for the upload below.
        register(true, "星悦建设");   // org + team server configured
        fix(30.2741, 120.1551);
        MainActivity a = main();
        // The weather fetch runs off the main thread, so the test waits until the card's weather
        // value contains a temperature sign.
        await(() -> card(a).get("weather").contains("℃"));
        // The expected address comes from the same reverse lookup called directly with the same
        // coordinates, so it matches whatever the stub returns.
        String address = GeoAddressApi.reverse(30.2741, 120.1551, 2000).watermarkLine;
        Map<String, String> card = card(a);
        assertEquals(address, card.get("location"));
        String weather = card.get("weather");

        PhotoRecord rec = shoot(a);
        // The saved watermark must carry the same address and weather the live card showed before
        // the shot.
        assertTrue(rec.wmText, rec.wmText.contains(address) && rec.wmText.contains(weather));
        assertTrue(rec.timeCorrected);   // the stub's Date header
        // netTime must fall within 10 s of the local clock, taken from the stub's response time.
        assertTrue(Math.abs(rec.netTime - System.currentTimeMillis()) < 10_000);
        assertTrue(rec.verifyPassed && new File(rec.path).exists());

        Intent i = new Intent(app, ConfirmActivity.class).putExtra("photoId", rec.id);
        ConfirmActivity c = Robolectric.buildActivity(ConfirmActivity.class, i).setup().get();
        // Confirm's verification runs asynchronously, so the test waits for the verify tag before
        // checking the other lines.
        await(() -> text(c, R.id.tag_verify).equals(app.getString(R.string.confirm_verify_ok)));
        assertTrue(text(c, R.id.time_line).endsWith(app.getString(R.string.verify_time_corrected)));
        assertEquals(address, text(c, R.id.address_line));
        assertEquals(app.getString(R.string.confirm_time_fixed), text(c, R.id.tag_time));
        assertEquals(app.getString(R.string.confirm_loc_checked), text(c, R.id.tag_location));
        for (int id : new int[]{R.id.tag_time, R.id.tag_location, R.id.tag_verify})
            assertEquals(0xFF7BF0A8, ((TextView) c.findViewById(id)).getCurrentTextColor());
        // Uploading toasts, finishes the screen, and the background sync later moves the record's
        // syncState to 2.
        c.findViewById(R.id.upload).performClick();
        assertEquals(app.getString(R.string.confirm_uploaded), toast());
        assertTrue(c.isFinishing());
        await(() -> db.photo(rec.id).syncState == 2);

        settle();   // the Me tab's syncs would write the organisation back
        db.kvSet("org_name", "");   // no organisation: kept on the device only
        // The same photo reopened with org_name cleared: the button reads confirm_done, and
        // tapping it keeps the photo local, setting syncState from 2 back to 0.
        ConfirmActivity local = Robolectric.buildActivity(ConfirmActivity.class, i).setup().get();
        assertEquals(app.getString(R.string.confirm_done), text(local, R.id.upload));
        local.findViewById(R.id.upload).performClick();
        assertEquals(app.getString(R.string.confirm_local_only), toast());
        assertEquals(0, db.photo(rec.id).syncState);
        assertTrue(local.isFinishing());
    }

    @Test public void bothWeatherApisDownCardShowsPlaceholdersAndShootingWorks() throws Exception {
        // A server started and stopped at once leaves an address with nothing listening, so both
        // the weather and the reverse-geocoding calls fail.
        StubServer gone = StubServer.start(0);
        gone.stop();
        System.setProperty("paiji.webapi", gone.baseUrl());
        fix(30.2741, 120.1551);
        MainActivity a = main();
        // Coordinates come from the fix alone, so the card shows them, e.g. N30.2741, even while
        // the network calls fail.
        await(() -> card(a).get("coord").startsWith("N30.2741"));
        PhotoRecord rec = shoot(a);   // queued behind the failed weather fetch on the presenter's worker
        assertEquals("—", card(a).get("weather"));
        assertEquals("定位失败", card(a).get("location"));   // no address without the reverse-geocoding API
        assertTrue(rec.hasLocation && rec.verifyPassed && !rec.wmText.contains("℃"));
    }

    @Test public void checkinInRangeSavesTaskAndDistanceOutOfRangeStillShootsPlain() throws Exception {
        CheckTask task = db.tasks().get(0);
        // Gives the first seeded task the fw_visit template; the task is re-read so
        // task.templateId reflects the update.
        db.getWritableDatabase().execSQL("UPDATE tasks SET template_id=? WHERE id=?",   // a template with the distance row
                new Object[]{db.templateByKey("fw_visit").id, task.id});
        task = db.task(task.id);
        // Places the fix half the radius north of the task, converting metres to degrees with the
        // 111000 factor; with a 200 m radius that is 100 m, about 0.0009 degrees, inside range.
        fix(task.lat + task.radius / 2 / 111000.0, task.lng);
        MainActivity a = main();
        checkin(a, task);
        assertEquals(db.templateByKey("fw_visit").id, ((WatermarkOverlayView) a.findViewById(R.id.watermark_overlay)).getTemplate().id);
        PhotoRecord in = shoot(a);
        assertEquals(task.id, in.taskId);
        assertEquals(task.templateId, in.templateId);
        assertEquals(task.name, in.taskName);
        // (?s) lets . cross line breaks, so the check finds a 距离 row ending in a number of metres
        // on any line of the watermark.
        assertTrue(in.wmText, in.wmText.matches("(?s).*距离\\S*\\s*\\d+m.*"));

        // radius + 200 metres north puts the fix outside range, so the shutter shows the
        // not-in-range dialog instead of saving.
        fix(task.lat + (task.radius + 200) / 111000.0, task.lng);
        a.findViewById(R.id.shutter).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.task_not_in_range),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // answer(null) leaves any text field untouched and presses the positive button, shooting
        // anyway; the new record carries no task (taskId -1).
        answer(null);   // 仍然拍摄
        PhotoRecord plain = db.photo(started(a, ConfirmActivity.class).getLongExtra("photoId", -1));
        assertEquals(-1, plain.taskId);
        assertNotEquals(in.id, plain.id);
    }

    /** 去打卡 on the task's row of the Task tab. */
    private static void checkin(MainActivity a, CheckTask task) {
        // Opens the Task tab and clicks every row whose name equals the task's name; idle then
        // lets the switch to the shoot page run.
        ViewGroup list = tab(a, MainActivity.TAB_TASK, TaskFragment.class).getView().findViewById(R.id.task_container);
        for (int i = 0; i < list.getChildCount(); i++)
            if (task.name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) list.getChildAt(i).performClick();
        idle();
    }

    /**
     * Checks that after an activity recreate the Task tab's check-in still reaches the shoot page
     * that is shown, by the overlay switching to the task's template.
     */
    @Test public void afterARecreateTheTaskTabStillStartsACheckinOnTheShownShootPage() throws Exception {
        CheckTask task = db.tasks().get(0);
        db.getWritableDatabase().execSQL("UPDATE tasks SET template_id=? WHERE id=?", new Object[]{db.templateByKey("fw_visit").id, task.id});
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity a = c.recreate().get();   // as after a rotation: the pager shows restored fragments
        idle();
        checkin(a, task);
        assertEquals(db.templateByKey("fw_visit").id, ((WatermarkOverlayView) a.findViewById(R.id.watermark_overlay)).getTemplate().id);
    }

    @Test public void thumbnailOpensLastPhotoWhoseFiveChecksPassThenDelete() throws Exception {
        fix(30.2741, 120.1551);
        MainActivity a = main();
        PhotoRecord rec = shoot(a);
        a.findViewById(R.id.thumb).performClick();
        Intent i = started(a, PhotoDetailActivity.class);
        assertEquals(rec.id, i.getLongExtra("photoId", -1));

        PhotoDetailActivity d = Robolectric.buildActivity(PhotoDetailActivity.class, i).setup().get();
        android.view.ViewGroup checks = d.findViewById(R.id.check_container);
        // The five verification rows are added asynchronously; the test waits for all five, then
        // requires the second child of each row to start with 通过.
        await(() -> checks.getChildCount() == 5);
        assertEquals(app.getString(R.string.verify_passed), text(d, R.id.verify_title));
        for (int k = 0; k < 5; k++)
            assertTrue(((TextView) ((android.view.ViewGroup) checks.getChildAt(k)).getChildAt(1)).getText().toString().startsWith("通过"));

        // Delete first shows a confirmation dialog, so the record still exists until the positive
        // button is pressed; afterwards both the row and the file are gone and the screen
        // finishes.
        d.findViewById(R.id.btn_delete).performClick();
        idle();
        assertNotNull(db.photo(rec.id));   // asks first
        answer(null);
        assertEquals("删除成功", toast());
        assertNull(db.photo(rec.id));
        assertFalse(new File(rec.path).exists());
        assertTrue(d.isFinishing());
    }
}
