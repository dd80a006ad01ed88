/*
 * Fills an empty photo library once with six sample records, each backed by a JPEG drawn on a
 * canvas and stamped by WatermarkRenderer. seedIfNeeded checks a demo_seeded flag and the photo
 * count in AppDatabase. For each sample row it builds a FieldResolver.Snapshot, resolves the
 * template values, then renders and saves the image and its thumbnail. It then hashes the file and
 * builds a verification code through PhotoVerifier, and inserts a PhotoRecord carrying a fixed
 * verification JSON. The flag is written at the end whether or not every sample succeeded, so
 * seeding is attempted at most once.
 */
package com.pridevo.paiji.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Environment;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.util.DateUtil;
import com.pridevo.paiji.util.UiUtil;
import com.pridevo.paiji.watermark.FieldResolver;
import com.pridevo.paiji.watermark.WatermarkRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Seeds demo photo records backed by real JPEG files when the photo library is empty;
 * the records are marked with demo=true.
 */
public final class DemoSeeder {

  private DemoSeeder() {}

  /**
   * Both early exits and the final write leave demo_seeded set. A library that already had photos
   * is therefore never seeded later, even if it is emptied.
   */
  public static void seedIfNeeded(Context ctx) {
    AppDatabase db = AppDatabase.get(ctx);
    if (db.kvGetBool("demo_seeded", false)) return;
    // A non-empty library marks seeding as done without creating any files.
    if (db.countPhotos() > 0) {
      db.kvSet("demo_seeded", "1");
      return;
    }

    // template key, time, task name
    String[][] samples = {
        {"eng_patrol", "10:26", "3号楼主体施工巡检"},
        {"eng_material", "09:31", "材料进场验收拍照"},
        {"att_commute", "10:52", ""},
        {"eng_patrol", "11:18", "3号楼主体施工巡检"},
        {"att_commute", "13:40", ""},
        {"eng_safety", "14:08", "安全帽佩戴抽查"}
    };

    // Falls back to an internal pictures folder when getExternalFilesDir returns null, for example
    // when external storage is unavailable.
    File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    if (dir == null) dir = new File(ctx.getFilesDir(), "pictures");
    if (!dir.exists()) dir.mkdirs();

    // Sample times are offsets from the day before todayStart: that value minus 86,400,000 ms.
    long baseDay = DateUtil.todayStart() - 24L * 3600 * 1000; // demo data dated yesterday
    // seq advances for every row, including rows skipped below, so file names, coordinates and
    // serials stay tied to the row's position.
    int seq = 0;
    for (String[] s : samples) {
      seq++;
      try {
        WatermarkTemplate t = db.templateByKey(s[0]);
        // A row whose template key is not found is skipped; seq has already been incremented for
        // it.
        if (t == null) continue;
        String[] hm = s[1].split(":");
        // For example, "10:26" gives baseDay + 10×3,600,000 + 26×60,000 = baseDay + 37,560,000 ms.
        long t0 = baseDay + 3600000L * Long.parseLong(hm[0]) + 60000L * Long.parseLong(hm[1]);

        FieldResolver.Snapshot snap = new FieldResolver.Snapshot();
        snap.time = t0;
        snap.hasLocation = true;
        // Each row is shifted 0.0002 degrees on both axes, so row 3 sits at 30.2747, 120.1557.
        snap.lat = 30.2741 + seq * 0.0002;
        snap.lng = 120.1551 + seq * 0.0002;
        snap.altitude = 12.0;
        snap.accuracy = 8f;
        snap.address = "示例市示例区示例路 1 号";
        snap.weather = "多云 15℃ 东北风2级";
        snap.wind = "东北风 2 级";
        // Uses the stored user name when one exists, otherwise the default shown.
        snap.userName = db.kvGet("user_name", "张明");
        snap.taskName = s[2];
        // The serial is "A" followed by seq+20, zero-padded to three digits; seq 1 gives A021.
        snap.serial = String.format(Locale.CHINA, "A%03d", 20 + seq);
        snap.count = seq;

        // The same resolved values feed both the drawn watermark and the plain-text copy in
        // wmText, so the two always match.
        Map<String, String> vals = FieldResolver.resolve(t, snap);
        Bitmap photo = renderSamplePhoto(t, vals, seq);
        File out = new File(dir, "DEMO_" + seq + ".jpg");
        // If the write fails, this sample is skipped before any record is built.
        try (FileOutputStream fos = new FileOutputStream(out)) {
          photo.compress(Bitmap.CompressFormat.JPEG, 88, fos);
        } catch (Throwable ignored) {
          continue;
        }
        // Width and height are read before recycle, because the bitmap's pixels cannot be used
        // afterwards.
        int w = photo.getWidth(), h = photo.getHeight();
        photo.recycle();

        File thumb = new File(dir, "DEMO_" + seq + "_thumb.jpg");
        String thumbPath = UiUtil.makeThumb(out.getAbsolutePath(), thumb);

        PhotoRecord pr = new PhotoRecord();
        pr.path = out.getAbsolutePath();
        pr.thumbPath = thumbPath != null ? thumbPath : "";
        pr.shotTime = t0;
        pr.netTime = t0;
        // Demo records report no clock drift: network time equals shot time.
        pr.driftMs = 0;
        pr.timeCorrected = false;
        pr.lat = snap.lat; pr.lng = snap.lng; pr.altitude = 12; pr.accuracy = 8;
        pr.address = snap.address; pr.hasLocation = true;
        pr.templateId = t.id; pr.templateName = t.name; pr.categoryId = t.categoryId;
        pr.taskId = -1; pr.taskName = s[2];
        pr.author = snap.userName;
        pr.width = w; pr.height = h;
        pr.wmText = WatermarkRenderer.plainText(t, vals);

        // The hash and the code are computed from the saved, compressed JPEG, so they describe the
        // file exactly as it is on disk.
        String fileHash = PhotoVerifier.fileHash(out.getAbsolutePath());
        String code = PhotoVerifier.buildCode(t0, snap.lat, snap.lng,
            DeviceFingerprint.get(ctx), t.key, fileHash);
        // The record is marked as passed without running any checks; its JSON comes from
        // buildDemoVerifyJson.
        pr.verifyPassed = true;
        pr.verifyReason = "";
        pr.verifyJson = buildDemoVerifyJson(code, fileHash, t.key, pr, ctx);
        pr.syncState = PhotoRecord.SYNC_DONE;
        pr.demo = true;

        db.insertPhoto(pr);
      } catch (Throwable ignored) {
        // a failing sample is skipped
      }
    }
    // Reached after the loop even when every sample failed, so seeding is not retried on later
    // calls.
    db.kvSet("demo_seeded", "1");
  }

  /**
   * Returns code, fileHash, the device fingerprint, the template key and five check items, all
   * marked passed and not skipped. The resolution item embeds p.width×p.height, so those fields
   * must be set before this call. If building the JSON throws, a minimal demo object is returned
   * instead.
   */
  private static String buildDemoVerifyJson(String code, String fileHash, String templateKey,
                                            PhotoRecord p, Context ctx) {
    try {
      JSONObject r = new JSONObject();
      r.put("code", code);
      r.put("fileHash", fileHash);
      r.put("device", DeviceFingerprint.get(ctx));
      r.put("template", templateKey);
      JSONArray items = new JSONArray();
      String[][] entries = {
          {"分辨率检测", "通过 · " + p.width + "×" + p.height},
          {"防伪码校验", "防伪码一致"},
          {"异常修改检测", "照片指纹未变化"},
          {"时间校验", "通过 · 时间与授时一致"},
          {"经纬度校验", "通过 · 坐标在有效范围"}
      };
      for (String[] e : entries) {
        JSONObject it = new JSONObject();
        it.put("name", e[0]);
        it.put("passed", true);
        it.put("skipped", false);
        it.put("detail", e[1]);
        items.put(it);
      }
      r.put("items", items);
      return r.toString();
    } catch (Exception e) {
      return "{\"demo\":true}";
    }
  }

  /** Render a simulated photo: dark gradient background + building silhouette + real watermark. */
  private static Bitmap renderSamplePhoto(WatermarkTemplate t, Map<String, String> vals, int seq) {
    // Draws on a fixed 900×1200 portrait canvas. Even and odd seq values pick slightly different
    // gradient colours, so neighbouring samples look different.
    int w = 900, h = 1200;
    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);

    // background gradient
    Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    int c1 = seq % 2 == 0 ? 0xFF3E4A57 : 0xFF44505C;
    int c2 = seq % 2 == 0 ? 0xFF1B2229 : 0xFF232A31;
    // The gradient runs from the top-left corner to a point 360 px across on the bottom edge;
    // CLAMP holds the end colours beyond that line.
    bg.setShader(new LinearGradient(0, 0, w * 0.4f, h, c1, c2, Shader.TileMode.CLAMP));
    c.drawRect(0, 0, w, h, bg);
    bg.setShader(null);

    // scene silhouette
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(0xFF5A6672);
    for (int i = 0; i < 4; i++) {
      // Draws four columns, each 70 px wide, starting at x = 80, 300, 520 and 740.
      float bx = 80 + i * 220;
      c.drawRect(new RectF(bx, 200, bx + 70, 900), p);
    }
    p.setColor(0xFF6B7885);
    c.drawRect(new RectF(40, 420, w - 40, 470), p);
    c.drawRect(new RectF(40, 700, w - 40, 740), p);
    // faint diagonal lines
    Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    grid.setColor(0x33FFFFFF);
    grid.setStrokeWidth(3);
    for (int i = 0; i < 6; i++) {
      // Draws six lines, each slanting 90 px to the right between y 180 and y 980.
      c.drawLine(60 + i * 150f, 180, 150 + i * 150f, h - 220, grid);
    }
    Paint ground = new Paint(Paint.ANTI_ALIAS_FLAG);
    ground.setColor(0xFF2A3138);
    // The ground band covers the bottom 260 px, from y 940 to y 1200.
    c.drawRect(new RectF(0, h - 260, w, h), ground);

    // render watermark for real
    WatermarkRenderer.Params wp = new WatermarkRenderer.Params();
    // dp scales the 390-unit layout to the canvas width, about 2.31 at 900 px. The watermark is
    // capped at 86% of the width, 774 px.
    wp.dp = w / 390f;
    wp.template = t;
    wp.values = vals;
    wp.maxWidth = w * 0.86f;
    WatermarkRenderer.draw(c, wp, w, h);
    return bmp;
  }
}
