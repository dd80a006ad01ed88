/*
 * Publishes every stored photo that has no media URI yet, and whose file still exists, to the
 * system gallery through MediaStoreExporter. The returned URI is saved so that the photo is not
 * listed again. Any error ends the whole pass silently.
 */
package com.pridevo.paiji.service;

import android.content.Context;
import android.net.Uri;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.PhotoRecord;

import java.io.File;

/** 把 media_uri 为空且文件仍存在的历史照片补写进系统相册。 */
public final class GalleryBackfill {

  private GalleryBackfill() {}

  public static void run(Context ctx) {
    try {
      AppDatabase db = AppDatabase.get(ctx);
      for (PhotoRecord pr : db.photosWithoutMediaUri()) {
        File f = new File(pr.path);
        // A missing file is skipped and keeps its empty URI, so it is checked again on the next
        // run.
        if (!f.exists()) continue;
        Uri uri = MediaStoreExporter.publish(ctx, f);
        // A null URI leaves the record unchanged, so it is retried on a later run.
        if (uri != null) db.updateMediaUri(pr.id, uri.toString());
      }
    } catch (Throwable ignored) {
    }
  }
}
