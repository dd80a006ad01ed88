/*
 * Writes a real grey JPEG and a PhotoRecord whose verifyJson holds a code that
 * PhotoVerifier.buildCode computes from network time, location, device fingerprint, template key
 * and file hash. verify is then run against it under four conditions. A matching record passes. A
 * missing location is skipped and still passes. One appended byte fails both the code check and
 * the alteration check. Shot time more than a minute off fails unless the record is marked
 * time-corrected.
 */
package com.pridevo.paiji.service;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.pridevo.paiji.model.PhotoRecord;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoVerifierTest {
    @Test public void passesMatchingRecordAndFailsChangedFile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File f = new File(ctx.getFilesDir(), "p.jpg");
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GRAY);
        try (FileOutputStream os = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 88, os); }

        // As DemoSeeder and PhotoSaver: device fingerprint in the version slot, template key in dev.
        PhotoRecord r = new PhotoRecord();
        r.path = f.getAbsolutePath(); r.width = 800; r.height = 600;
        // Shot time and network time start out equal, so the time check sees zero drift until
        // shotTime is moved further down.
        r.shotTime = r.netTime = 1_760_000_000_000L;
        r.lat = 30.2741; r.lng = 120.1551; r.hasLocation = true;
        String dev = DeviceFingerprint.get(ctx), hash = PhotoVerifier.fileHash(r.path);
        String code = PhotoVerifier.buildCode(r.netTime, r.lat, r.lng, dev, "eng_patrol", hash);
        r.verifyJson = new JSONObject().put("code", code).put("fileHash", hash).toString();

        // The hash is computed again from the file on disk; it equals the stored hash because the
        // file has not changed yet.
        PhotoVerifier.Result ok = PhotoVerifier.verify(r, PhotoVerifier.fileHash(r.path), dev, "eng_patrol", r.verifyJson);
        assertTrue(ok.reason, ok.passed);
        assertEquals(code, ok.code);

        r.hasLocation = false;   // no fix is skipped, not failed
        PhotoVerifier.Result noLoc = PhotoVerifier.verify(r, hash, dev, "eng_patrol", r.verifyJson);
        assertTrue(noLoc.passed);
        assertEquals("无定位", noLoc.reason);
        r.hasLocation = true;

        // Appending one byte changes the file hash, so neither the rebuilt code nor the stored
        // fileHash matches any more.
        try (FileOutputStream os = new FileOutputStream(f, true)) { os.write(1); }
        PhotoVerifier.Result bad = PhotoVerifier.verify(r, PhotoVerifier.fileHash(r.path), dev, "eng_patrol", r.verifyJson);
        assertFalse(bad.passed);
        assertEquals("防伪码校验未通过、异常修改检测未通过", bad.reason);

        r.shotTime += 61_000;   // clock drift over a minute fails unless the time was corrected
        // The stored hash is passed here instead of the altered file's hash, so only the time
        // check fails: 61 000 ms is past the one-minute limit.
        assertEquals("时间校验未通过", PhotoVerifier.verify(r, hash, dev, "eng_patrol", r.verifyJson).reason);
        r.timeCorrected = true;
        assertTrue(PhotoVerifier.verify(r, hash, dev, "eng_patrol", r.verifyJson).passed);
    }
}
