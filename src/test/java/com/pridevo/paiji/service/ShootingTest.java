/*
 * Runs the capture pipeline under Robolectric with a plain Application. It covers the camera
 * controller, location fixes, network time, and PhotoSaver writing the watermark and anti-forgery
 * code. It also covers verification, gallery publishing, deletion, demo seeding and backfill. Each
 * test gets a fresh database. shoot() saves a grey raw frame through ShootModel and PhotoSaver
 * with fixed corrected time and location, and the later tests reuse it. Fixes are injected through
 * the shadow LocationManager, and asynchronous results are awaited with Screens.await.
 */
package com.pridevo.paiji.service;

import static com.pridevo.paiji.features.Screens.await;
import static com.pridevo.paiji.features.Screens.freshDb;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.confirm.ConfirmModel;
import com.pridevo.paiji.features.photo.PhotoDetailModel;
import com.pridevo.paiji.features.shoot.ShootModel;
import com.pridevo.paiji.model.CheckTask;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.WatermarkTemplate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no PaijiApp start-up threads racing the test
public class ShootingTest {
    private Application app;
    private AppDatabase db;

    @Before public void setUp() throws Exception {
        db = freshDb();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Records each callback and the thread that delivered the capture result, so the test can
     * check that it arrives on the main thread.
     */
    private static class Cb implements CameraController.Callback {
        boolean ready; String error; File captured; Thread thread;
        @Override public void onReady() { ready = true; }
        @Override public void onError(String m) { error = m; }
        @Override public void onCaptured(File f) { captured = f; thread = Thread.currentThread(); }
        @Override public void onCaptureFailed(String m) { error = m; thread = Thread.currentThread(); }
    }

    @Test public void cameraCapturesRealJpegOnMainThreadAndFlipsAndFlashes() throws Exception {
        // The owner is already RESUMED, so the camera can bind to it without an activity.
        LifecycleOwner owner = new LifecycleOwner() {
            final LifecycleRegistry reg = new LifecycleRegistry(this);
            { reg.setCurrentState(Lifecycle.State.RESUMED); }
            @Override public Lifecycle getLifecycle() { return reg; }
        };
        CameraController cam = new CameraController();
        PreviewView view = new PreviewView(app);
        Cb cb = new Cb();
        // Before start there is no bound camera, so the flash toggle returns false and capture
        // fails at once with the not-ready message.
        assertFalse("flash before ready", cam.toggleFlash());
        cam.capture(new File(app.getCacheDir(), "x.jpg"), cb);
        assertEquals("相机未就绪", cb.error);
        // Both fields are reset so the await below waits for the real capture callback rather than
        // this failure.
        cb.error = null; cb.thread = null;

        cam.start(app, owner, view, false, cb);
        await(() -> cb.ready);
        assertTrue(cb.ready);
        assertTrue("back lens has a flash", cam.toggleFlash());
        // The capture goes to the app's external pictures folder; decoding only the bounds checks
        // that it is a JPEG of at least 640x480.
        File raw = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "RAW_1.jpg");
        cam.capture(raw, cb);
        await(() -> cb.thread != null);
        assertSame(raw, cb.captured);
        assertSame(Looper.getMainLooper().getThread(), cb.thread);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(raw.getPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        assertTrue(o.outWidth >= 640 && o.outHeight >= 480);

        cb.ready = false;
        // Switching to the front lens reports ready without any await, so the callback has run
        // before switchCamera returns.
        cam.switchCamera(owner, view, cb);
        assertTrue(cb.ready);
        assertFalse("front lens has no flash", cam.toggleFlash());
        cam.stop();
        assertFalse(cam.toggleFlash());
        cam.release();
    }

    /**
     * Simulates a GPS fix with 8 m accuracy and 12 m altitude, stamped with the current time.
     */
    private void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(8f); l.setAltitude(12);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    @Test public void locationFromDeviceFixElseNotOkWithinBudget() {
        long t0 = System.currentTimeMillis();
        // Without permission, acquire fails. With permission but no fix, it gives up within its
        // budget, so both 400 ms attempts together stay under 2 s.
        LocationService.LocResult none = LocationService.acquire(app, 400);
        assertFalse("no permission", none.ok);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationService.LocResult noFix = LocationService.acquire(app, 400);
        assertFalse("no fix", noFix.ok);
        assertTrue(System.currentTimeMillis() - t0 < 2000);

        fix(30.2741, 120.1551);
        LocationService.LocResult r = LocationService.acquire(app, 1500);
        assertTrue(r.ok);
        assertEquals(30.2741, r.lat, 1e-9);
        assertEquals(120.1551, r.lng, 1e-9);
        assertEquals(8f, r.accuracy, 0f);
        assertNotNull(r.address);
    }

    @Test public void checkinInRangeOnlyNearTheTask() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShootModel model = new ShootModel(app);
        CheckTask task = db.tasks().get(0);
        assertFalse("no fix counts as out of range", model.isInRange(task, LocationService.acquire(app, 300)));
        // Uses about 111 000 m per degree of latitude; for example, a 100 m radius moves the fix
        // 50 m, 0.00045 degrees, north, which is inside the circle.
        fix(task.lat + task.radius / 2 / 111000.0, task.lng);  // half the radius north
        assertTrue(model.isInRange(task, LocationService.acquire(app, 1000)));
        // Moving the radius plus 200 m north puts the fix outside the check-in circle.
        fix(task.lat + (task.radius + 200) / 111000.0, task.lng);
        assertFalse(model.isInRange(task, LocationService.acquire(app, 1000)));
    }

    @Test public void networkTimeUnreachableLeavesShutterTime() {
        // Nothing answers on port 1 of localhost, so resolve has to fail and return within its
        // 1000 ms budget plus a margin.
        db.kvSet("server_url", "http://127.0.0.1:1");
        long t0 = System.currentTimeMillis();
        NetworkTimeResolver.Result r = NetworkTimeResolver.resolve(app, 1000);
        assertTrue(System.currentTimeMillis() - t0 < 1500);
        assertFalse(r.ok || r.corrected);
        // A failed or null result leaves the shutter time unchanged; an ok result adds driftMs, so
        // 1000 + 250 gives 1250.
        assertEquals(1000L, NetworkTimeResolver.watermarkTime(1000L, r));
        assertEquals(1000L, NetworkTimeResolver.watermarkTime(1000L, null));
        r.ok = true; r.driftMs = 250;
        assertEquals(1250L, NetworkTimeResolver.watermarkTime(1000L, r));
    }

    /**
     * The gallery copy must be a MediaStore images URI, and its content must be as many bytes long
     * as the saved file.
     */
    private void assertGalleryCopy(String uri, String path) throws Exception {
        assertTrue(uri, uri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(uri))) {
            assertEquals(new File(path).length(), in.readAllBytes().length);
        }
    }

    /** A raw grey frame, saved the way ShootPresenter.onRawCaptured does. */
    private PhotoRecord shoot(boolean saveOriginal, CheckTask task) throws Exception {
        // nanoTime keeps raw file names unique when one test shoots more than once.
        File raw = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "RAW_" + System.nanoTime() + ".jpg");
        Bitmap b = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF808080);
        try (FileOutputStream o = new FileOutputStream(raw)) { b.compress(Bitmap.CompressFormat.JPEG, 95, o); }
        ShootModel model = new ShootModel(app);
        WatermarkTemplate tpl = model.currentTemplate();
        NetworkTimeResolver.Result time = new NetworkTimeResolver.Result();
        // The network time is 1500 ms ahead and marked corrected, so the saved shotTime has to
        // equal shutter + 1500.
        time.ok = time.corrected = true; time.driftMs = 1500; time.netTime = System.currentTimeMillis() + 1500;
        LocationService.LocResult loc = new LocationService.LocResult();
        loc.ok = true; loc.lat = 30.2741; loc.lng = 120.1551; loc.accuracy = 5f; loc.address = "浙江省杭州市西湖区";
        long shutter = System.currentTimeMillis();
        PhotoSaver.Options opt = new PhotoSaver.Options();
        opt.saveOriginal = saveOriginal;
        // The model's verify setting decides whether a code is written; with verify_on set to 0
        // the verifyJson stays empty.
        opt.verifyEnabled = model.verifyOn();
        opt.taskId = task == null ? -1 : task.id;
        opt.author = model.user().name;
        PhotoRecord rec = PhotoSaver.save(app, raw.getPath(), tpl, model.snapshot(shutter, time, loc, null, tpl, task),
                time, loc, DeviceFingerprint.get(app), opt);
        assertEquals(shutter + 1500, rec.shotTime);
        // Without saveOriginal the raw file is deleted after saving; with saveOriginal it is kept.
        assertEquals(saveOriginal, raw.exists());
        return rec;
    }

    @Test public void photoSavedWithWatermarkVerifiesAndFailsAfterAlteration() throws Exception {
        PhotoRecord rec = db.photo(shoot(false, null).id);
        assertEquals(960, rec.width);
        assertEquals(1280, rec.height);
        assertTrue(new File(rec.thumbPath).exists());
        assertTrue(rec.timeCorrected && rec.hasLocation && rec.verifyPassed);
        // No original was kept, so originalPath is empty rather than null.
        assertEquals("", rec.originalPath);
        assertTrue(rec.wmText.contains("浙江省杭州市西湖区"));
        assertGalleryCopy(rec.mediaUri, rec.path);

        // The watermark card is burnt into the pixels: part of the grey frame changed.
        Bitmap saved = BitmapFactory.decodeFile(rec.path);
        // Samples every fourth pixel in both directions, 240 x 320 = 76 800 samples, and counts
        // those whose low byte, the blue channel, is more than 24 away from grey 0x80.
        int changed = 0;
        for (int y = 0; y < saved.getHeight(); y += 4)
            for (int x = 0; x < saved.getWidth(); x += 4)
                if (Math.abs((saved.getPixel(x, y) & 0xFF) - 0x80) > 24) changed++;
        // More than 2% of the samples must have changed: 960 * 1280 / 16 / 50 = 1536.
        assertTrue("watermark pixels: " + changed, changed > 960 * 1280 / 16 / 50);

        PhotoVerifier.Result ok = new PhotoDetailModel(app).verify(rec);
        assertTrue(ok.reason, ok.passed);
        // All five items are checked and none is skipped, because the record has a location and a
        // corrected time.
        assertEquals(5, ok.items.size());
        for (PhotoVerifier.Item it : ok.items) assertTrue(it.name, it.passed && !it.skipped);
        assertTrue(new ConfirmModel(app).verify(rec).passed);

        // Overwriting one byte in the middle changes the hash, which fails both the code check and
        // the alteration check.
        try (RandomAccessFile f = new RandomAccessFile(rec.path, "rw")) { f.seek(f.length() / 2); f.write(0x55); }
        PhotoVerifier.Result bad = new PhotoDetailModel(app).verify(rec);
        assertFalse(bad.passed);
        assertTrue(bad.reason, bad.reason.contains("防伪码校验") && bad.reason.contains("异常修改检测"));
    }

    @Test public void checkinShotCountsTowardsTaskAndDeleteRemovesFiles() throws Exception {
        CheckTask task = db.tasks().get(0);
        int before = task.shotCount;
        db.kvSet("verify_on", "0"); // verify capsule off: no anti-forgery code
        PhotoRecord rec = shoot(true, task);
        assertTrue(rec.verifyJson.isEmpty() && !rec.verifyPassed);
        // A shot tied to a task raises that task's count by exactly one and stores the task id on
        // the photo.
        assertEquals(before + 1, db.task(task.id).shotCount);
        assertEquals(task.id, db.photo(rec.id).taskId);
        assertTrue(new File(rec.originalPath).exists());
        // Delete removes the row together with the photo file, the thumbnail and the kept
        // original.
        new PhotoDetailModel(app).delete(rec.id);
        assertNull(db.photo(rec.id));
        assertFalse(new File(rec.path).exists() || new File(rec.thumbPath).exists() || new File(rec.originalPath).exists());
    }

    @Test public void demoPhotosSeededOnceAndBackfillPublishesSavedPhoto() throws Exception {
        DemoSeeder.seedIfNeeded(app);
        // On an empty database the seeder adds six demo photos; a second call adds none.
        assertEquals(6, db.countPhotos());
        DemoSeeder.seedIfNeeded(app);
        assertEquals(6, db.countPhotos());
        PhotoRecord demo = db.latestPhoto();
        assertTrue(demo.demo && new File(demo.path).exists());
        // Demo records carry verify data that passes just as a real shot does.
        assertTrue(new PhotoDetailModel(app).verify(demo).passed);

        PhotoRecord rec = shoot(false, null);
        db.updateMediaUri(rec.id, ""); // as a photo whose publishing failed or predates it
        // Backfill publishes every photo that has no media URI, so none is left without one.
        GalleryBackfill.run(app);
        assertTrue(db.photosWithoutMediaUri().isEmpty());
        assertGalleryCopy(db.photo(rec.id).mediaUri, rec.path);
        assertTrue(new PhotoDetailModel(app).verify(rec).passed); // source untouched
    }
}
