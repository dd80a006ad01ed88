/*
 * Records each photo's sync state in the database and uploads pending photos on one background
 * thread. enqueue sets state 0 when no server is configured and 1 (pending) otherwise, and starts
 * pump only when a network is up. pump repeatedly reads the pending photos, uploads each one
 * through SyncService, and sets successful ones to 2. The single-thread executor and the PUMPING
 * flag keep upload passes from overlapping.
 */
package com.pridevo.paiji.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.PhotoRecord;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** 异步上传队列：单线程池，补传待传的照片。 */
public final class UploadQueue {

    /**
     * One worker thread, so upload passes run in submission order and never at the same time.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();

    private UploadQueue() {}

    /** 登记一张照片：未配置（无服务器）→ 0；无网 → 1（待传），待联网补传；有网 → 1 并立即补传。 */
    public static void enqueue(Context context, long photoId) {
        AppDatabase db = AppDatabase.get(context);
        if (!SyncService.configured(context)) {
            db.updateSyncState(photoId, PhotoRecord.SYNC_LOCAL_ONLY);
            return;
        }
        if (!networkAvailable(context)) {
            db.updateSyncState(photoId, PhotoRecord.SYNC_PENDING);
            return;
        }
        // 网络可用 → 注册待传并立即开始上传
        db.updateSyncState(photoId, PhotoRecord.SYNC_PENDING);
        pump(context);
    }

    /** 执行补传：有网时把待传的照片依次上传。 */
    public static void pump(Context context) {
        // The application context is captured instead of the caller's, so a short-lived Activity
        // context is not held by the queued task.
        final Context app = context.getApplicationContext();
        POOL.execute(() -> {
            if (!PUMPING.compareAndSet(false, true)) return; // 串行：已有一轮在跑，直接丢弃
            try {
                // Checked again on the worker because configuration or connectivity may have
                // changed since pump was called.
                if (!SyncService.configured(app) || !networkAvailable(app)) return;
                AppDatabase db = AppDatabase.get(app);
                // 反复取待传列表，直到取空、一轮无任何成功或达到 5 轮
                boolean progressed = true;
                int guard = 0; // 兜底防死循环
                // Stops when a pass uploads nothing, when the list is empty, or after five passes;
                // e.g. if every upload fails, the loop ends after the first pass.
                while (progressed && guard++ < 5) {
                    progressed = false;
                    // Read again on every pass so the list reflects state changes made while the
                    // previous pass ran.
                    List<PhotoRecord> list = db.pendingPhotos();
                    if (list.isEmpty()) break;
                    for (PhotoRecord p : list) {
                        if (upload(app, p)) {
                            // Failed uploads are left unchanged and stay pending for a later pump.
                            db.updateSyncState(p.id, PhotoRecord.SYNC_DONE);
                            progressed = true;
                        }
                    }
                }
            } finally {
                // Cleared in finally so an exception thrown during an upload still releases the
                // gate.
                PUMPING.set(false);
            }
        });
    }

    /** 串行闸：一次只跑一轮补传，避免并发把同一张照片传两遍。 */
    private static final AtomicBoolean PUMPING = new AtomicBoolean(false);

    /** 上传单张，成功返回 true。 */
    private static boolean upload(Context app, PhotoRecord p) {
        return SyncService.uploadPhoto(app, p);
    }

    /** 当前是否有可用的网络连接。 */
    public static boolean networkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) { return false; }
    }
}
