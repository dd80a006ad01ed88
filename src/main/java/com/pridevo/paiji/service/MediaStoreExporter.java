/*
 * Copies a saved photo into the shared system gallery, leaving the app's own file untouched (its
 * hash is the verification evidence). On Android 10 and later the copy goes through MediaStore
 * into Pictures/Paiji, hidden with IS_PENDING until its bytes are written; before that the file is
 * copied into the public Pictures/Paiji folder and registered with MediaStore. publish returns the
 * gallery Uri, or null on any failure (a half-made gallery entry is removed again).
 */
package com.pridevo.paiji.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** 把成片复制进系统相册（MediaStore），不改动原文件。 */
public final class MediaStoreExporter {
    private MediaStoreExporter() {}

    private static final String FOLDER = "Paiji";

    public static Uri publish(Context ctx, File file) {
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER);
                if (!dir.exists() && !dir.mkdirs()) return null;
                File copy = new File(dir, file.getName());
                try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(copy)) {
                    copy(in, out);
                }
                cv.put(MediaStore.Images.Media.DATA, copy.getAbsolutePath());
                return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            }
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + FOLDER);
            cv.put(MediaStore.Images.Media.IS_PENDING, 1);
            uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) return null;
            try (InputStream in = new FileInputStream(file); OutputStream out = cr.openOutputStream(uri)) {
                if (out == null) throw new java.io.IOException("no output stream for " + uri);
                copy(in, out);
            }
            cv.clear();
            cv.put(MediaStore.Images.Media.IS_PENDING, 0);
            cr.update(uri, cv, null, null);
            return uri;
        } catch (Throwable e) {
            if (uri != null) {
                try { cr.delete(uri, null, null); } catch (Throwable ignored) {}
            }
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}
