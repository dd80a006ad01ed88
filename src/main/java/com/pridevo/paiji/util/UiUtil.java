/*
 * Collects small Android helpers: dp-to-pixel conversion, toasts that ignore a null context,
 * memory-bounded bitmap decoding with EXIF rotation, file copying into the app's logo folder, JPEG
 * thumbnails and byte export, a gradient placeholder bitmap and text truncation. decodeSampled is
 * the shared entry for reading images from paths. It first reads only the header to choose a
 * power-of-two sample size, then decodes and passes the result through applyExifRotation. Failures
 * generally come back as null or 0 instead of exceptions.
 */
package com.pridevo.paiji.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class UiUtil {

    private UiUtil() {}

    public static int dp(Context c, float v) {
        // Adding 0.5 before the cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.625 is 26.25 + 0.5, which casts to 26.
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void toast(Context c, String msg) {
        if (c == null) return;
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    public static void toastLong(Context c, String msg) {
        if (c == null) return;
        Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
    }

    /** 从文件按采样率解码，长边不超过 maxDim 的两倍，控制内存 */
    public static Bitmap decodeSampled(String path, int maxDim) {
        if (path == null) return null;
        File f = new File(path);
        if (!f.exists()) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the dimensions are read and no pixel memory is
        // allocated.
        BitmapFactory.decodeFile(path, bounds);
        int w = bounds.outWidth, h = bounds.outHeight;
        int sample = 1;
        int longEdge = Math.max(w, h);
        while (longEdge / sample > maxDim) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            Bitmap bmp = BitmapFactory.decodeFile(path, opts);
            return applyExifRotation(path, bmp);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * 读取照片 EXIF 方向并自动矫正，保证手机拍摄的照片展示时是"正"的
     * （手机以横放姿势拍照时，像素数据实际是横的，靠 EXIF 记录旋转角）。
     */
    private static Bitmap applyExifRotation(String path, Bitmap bmp) {
        if (bmp == null) return null;
        FileInputStream fis;
        try {
            fis = new FileInputStream(path);
        } catch (Exception e) {
            return bmp;
        }
        try {
            ExifInterface exif = new ExifInterface(fis);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int degrees;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:  degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
                // NORMAL, a missing tag and the mirrored orientations all return the bitmap
                // unchanged.
                default: fis.close(); return bmp;
            }
            Matrix m = new Matrix();
            m.postRotate(degrees);
            Bitmap rot = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // createBitmap can hand back the same instance, so the source is recycled only when a
            // new bitmap was made, leaving the caller with just the rotated copy.
            if (rot != bmp) bmp.recycle();
            fis.close();
            return rot;
        } catch (Exception e) {
            try { fis.close(); } catch (Exception ignore) {}
            // Any failure while reading EXIF falls back to the unrotated bitmap.
            return bmp;
        }
    }

    /** 文件大小字节数 */
    public static long fileSize(String path) {
        File f = new File(path);
        // A missing file reports 0, the same as an empty one.
        return f.exists() ? f.length() : 0;
    }

    /** 将 InputStream 复制到应用 files/logo 目录，返回保存路径 */
    public static String copyToFiles(Context c, InputStream in, String name) {
        // Both streams are closed on every path, also when the copy fails.
        try (InputStream src = in) {
            File dir = new File(c.getFilesDir(), "logo");
            if (!dir.exists()) dir.mkdirs();
            // An existing file with the same name in files/logo is overwritten.
            File out = new File(dir, name);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = src.read(buf)) > 0) fos.write(buf, 0, n);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /** 将本地图片缩小后存为 JPEG 缩略图，返回保存路径 */
    public static String makeThumb(String path, File saveTo) {
        // The image is sampled so its long edge is at most 480 px, then compressed as JPEG at
        // quality 80.
        Bitmap bmp = decodeSampled(path, 480);
        if (bmp == null) return null;
        try {
            FileOutputStream fos = new FileOutputStream(saveTo);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            return saveTo.getAbsolutePath();
        } catch (Exception e) {
            return null;
        } finally {
            // The decoded bitmap is recycled in finally on every path, since only the written file
            // is handed back.
            bmp.recycle();
        }
    }

    /** 生成淡彩占位图 */
    public static Bitmap placeholder(int w, int h, int top, int bottom) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Fills with a vertical gradient from top to bottom color, then overlays three translucent
        // white rectangles placed at fixed fractions of w and h.
        LinearGradient g = new LinearGradient(0, 0, 0, h, top, bottom, Shader.TileMode.CLAMP);
        p.setShader(g);
        c.drawRect(0, 0, w, h, p);
        p.setShader(null);
        p.setColor(0x22FFFFFF);
        c.drawRect(new RectF(w * 0.1f, h * 0.18f, w * 0.44f, h * 0.46f), p);
        c.drawRect(new RectF(w * 0.52f, h * 0.10f, w * 0.90f, h * 0.40f), p);
        p.setColor(0x14FFFFFF);
        c.drawRect(new RectF(w * 0.16f, h * 0.50f, w * 0.84f, h * 0.74f), p);
        return b;
    }

    public static byte[] toBytes(Bitmap b, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Output is always JPEG, so any alpha channel is dropped.
        b.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        return bos.toByteArray();
    }

    public static String limitText(String s, int max) {
        if (s == null) return "";
        // Length counts UTF-16 chars, not display width, and null becomes an empty string.
        return s.length() > max ? s.substring(0, max) : s;
    }
}
