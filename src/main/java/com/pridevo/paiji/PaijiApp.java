/*
 * Sets up process-wide state when the app starts. It keeps a static handle to the application and
 * opens the database early. It then starts two background threads: one seeds demo data and
 * backfills gallery photos, and the other pulls the team template when sync is configured. It also
 * registers a network callback that pumps the upload queue whenever a network becomes available.
 */
package com.pridevo.paiji;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.service.DemoSeeder;
import com.pridevo.paiji.service.GalleryBackfill;
import com.pridevo.paiji.service.SyncService;
import com.pridevo.paiji.service.UploadQueue;

public class PaijiApp extends Application {
    /**
     * Assigned in onCreate, so get() returns null until that has run.
     */
    private static PaijiApp inst;

    public static PaijiApp get(){ return inst; }
    public AppDatabase db(){ return AppDatabase.get(this); }

    @Override
    public void onCreate() {
        super.onCreate();
        inst = this;
        db(); // warm up db
        // 图库：演示数据播种，随后回填图库照片
        new Thread(() -> { DemoSeeder.seedIfNeeded(getApplicationContext()); GalleryBackfill.run(getApplicationContext()); }, "demo-seed").start();
        // 后台待传队列：网络可用即 pump
        registerNetworkCallback();
        // 已开启团队同步：启动时拉取模板
        new Thread(() -> { if (SyncService.configured(getApplicationContext())) try { SyncService.pullTemplate(getApplicationContext()); } catch (Exception ignored) {} }, "team-sync").start();
    }

    /**
     * Any failure while registering, including a missing connectivity service, is swallowed; the
     * upload queue is then never pumped on network changes.
     */
    private void registerNetworkCallback(){
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) cm.registerNetworkCallback(new NetworkRequest.Builder().build(),
                    new ConnectivityManager.NetworkCallback(){
                        // Runs once for each network that becomes available, so the queue can be
                        // pumped several times in a row.
                        @Override public void onAvailable(Network n){ UploadQueue.pump(getApplicationContext()); }
                    });
        } catch (Exception ignored) {}
    }
}
