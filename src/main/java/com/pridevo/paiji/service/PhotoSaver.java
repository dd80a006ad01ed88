/*
 * Turns a raw camera JPEG into a saved, verified photo, on the pattern of DemoSeeder. save decodes
 * the raw file (EXIF rotation applied), resolves the template's values from the snapshot, burns
 * the watermark (and logo) into the pixels and writes the result with a thumbnail into the app's
 * pictures folder. The raw file is kept as the original only when saveOriginal is on. The
 * verification code and JSON are built from the file exactly as stored, with the same
 * PhotoVerifier argument order as its other callers (device fingerprint, then template key). The
 * record is inserted into AppDatabase, a check-in counts towards its task, and the photo is
 * published to the system gallery. The template's last-used time and the upload queue are left
 * to the caller.
 */
package com.pridevo.paiji.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.CheckTask;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.util.UiUtil;
import com.pridevo.paiji.watermark.FieldResolver;
import com.pridevo.paiji.watermark.WatermarkRenderer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** 成片保存：烧录水印 → 落盘/缩略图 → 防伪码 → 入库 → 发布到系统相册。 */
public final class PhotoSaver {
    private PhotoSaver() {}

    public static class Options {
        public boolean saveOriginal;
        public boolean verifyEnabled;
        public long taskId = -1L;
        public String taskName = "";
        public String author = "";
    }

    public static PhotoRecord save(Context appCtx, String rawPath, WatermarkTemplate tpl, FieldResolver.Snapshot snap,
                                   NetworkTimeResolver.Result time, LocationService.LocResult loc,
                                   String deviceFingerprint, Options opt) throws Exception {
        if (tpl == null) throw new IllegalArgumentException("未选择水印模板");
        Bitmap raw = UiUtil.decodeSampled(rawPath, 4096);
        if (raw == null) throw new IllegalStateException("无法读取拍摄的照片");
        Map<String, String> vals = FieldResolver.resolve(tpl, snap);
        String logoPath = tpl.style == null ? null : tpl.style.logoPath;
        Bitmap logo = logoPath == null || logoPath.isEmpty() ? null : UiUtil.decodeSampled(logoPath, 512);
        Bitmap photo = WatermarkRenderer.burnIn(raw, tpl, vals, logo);

        File dir = appCtx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = new File(appCtx.getFilesDir(), "pictures");
        if (!dir.exists()) dir.mkdirs();
        String name = "PJ_" + System.currentTimeMillis();
        File out = new File(dir, name + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            if (!photo.compress(Bitmap.CompressFormat.JPEG, 88, fos)) throw new IllegalStateException("照片编码失败");
        }
        PhotoRecord p = new PhotoRecord();
        p.width = photo.getWidth();
        p.height = photo.getHeight();
        photo.recycle();
        raw.recycle();
        p.path = out.getAbsolutePath();
        String thumb = UiUtil.makeThumb(p.path, new File(dir, name + "_thumb.jpg"));
        p.thumbPath = thumb != null ? thumb : "";
        if (opt.saveOriginal) {
            p.originalPath = rawPath;
        } else {
            new File(rawPath).delete();
        }

        p.shotTime = snap.time;
        boolean netOk = time != null && time.ok;
        p.netTime = netOk ? time.netTime : snap.time;
        p.driftMs = netOk ? time.driftMs : 0;
        p.timeCorrected = snap.timeCorrected;
        p.hasLocation = snap.hasLocation;
        p.lat = snap.lat; p.lng = snap.lng; p.altitude = snap.altitude; p.accuracy = snap.accuracy;
        p.address = snap.address;
        p.templateId = tpl.id; p.templateName = tpl.name; p.categoryId = tpl.categoryId;
        p.taskId = opt.taskId; p.taskName = opt.taskName; p.author = opt.author;
        p.wmText = WatermarkRenderer.plainText(tpl, vals);
        JSONArray rows = new JSONArray();
        for (WatermarkRenderer.Row r : WatermarkRenderer.buildRows(tpl, vals)) {
            rows.put(new JSONObject().put("label", r.label).put("value", r.value));
        }
        p.wmRowsJson = rows.toString();

        if (opt.verifyEnabled) {
            // Hash of the final file on disk; nothing is written to it afterwards.
            String fileHash = PhotoVerifier.fileHash(p.path);
            String code = PhotoVerifier.buildCode(p.netTime, p.lat, p.lng, deviceFingerprint, tpl.key, fileHash);
            p.verifyJson = new JSONObject().put("code", code).put("fileHash", fileHash)
                    .put("device", deviceFingerprint).put("template", tpl.key).toString();
            PhotoVerifier.Result v = PhotoVerifier.verify(p, fileHash, deviceFingerprint, tpl.key, p.verifyJson);
            JSONArray items = new JSONArray();
            for (PhotoVerifier.Item it : v.items) {
                items.put(new JSONObject().put("name", it.name).put("passed", it.passed)
                        .put("skipped", it.skipped).put("detail", it.detail));
            }
            p.verifyJson = new JSONObject(p.verifyJson).put("items", items).toString();
            p.verifyPassed = v.passed;
            p.verifyReason = v.reason;
        } else {
            p.verifyReason = "未开启验真";
        }

        AppDatabase db = AppDatabase.get(appCtx);
        if (db.insertPhoto(p) < 0) throw new IllegalStateException("照片记录保存失败");
        if (opt.taskId > 0) {
            CheckTask t = db.task(opt.taskId);
            if (t != null) {
                t.shotCount++;
                if (t.shotCount >= t.requireCount) t.status = CheckTask.STATUS_DONE;
                db.updateTask(t);
            }
        }
        Uri media = MediaStoreExporter.publish(appCtx, out);
        if (media != null) {
            p.mediaUri = media.toString();
            db.updateMediaUri(p.id, p.mediaUri);
        }
        return p;
    }
}
