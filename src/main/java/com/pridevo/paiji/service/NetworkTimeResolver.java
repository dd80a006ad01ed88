/*
 * Network time for the watermark. resolve sends one HEAD request to the team server the app is
 * configured with (SyncService.serverUrl) and reads the HTTP Date header; the drift is that time
 * minus the device clock at the middle of the round trip (plus half a second, as the header drops
 * the milliseconds). It never throws and stays within its budget: an unreachable server, or a
 * reply without a Date header, gives ok=false and corrected=false. watermarkTime moves the shutter
 * time by the drift when the result is usable, and otherwise keeps the shutter time.
 */
package com.pridevo.paiji.service;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/** 联网校时：取团队服务器响应头 Date，与本机时钟的偏差用于校正水印时间。 */
public final class NetworkTimeResolver {
    private NetworkTimeResolver() {}

    public static class Result {
        public boolean ok;
        public boolean corrected;
        /** Network time at the moment of the reply. */
        public long netTime;
        /** Network time minus device time. */
        public long driftMs;
        public String source = "";
    }

    /** Blocking; each of connect and read gets half the budget. */
    public static Result resolve(Context ctx, int timeoutMs) {
        Result r = new Result();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(SyncService.serverUrl(ctx));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(Math.max(1, timeoutMs / 2));
            conn.setReadTimeout(Math.max(1, timeoutMs / 2));
            conn.setUseCaches(false);
            long t0 = System.currentTimeMillis();
            conn.getResponseCode();
            long t1 = System.currentTimeMillis();
            long date = conn.getHeaderFieldDate("Date", 0);
            if (date <= 0) return r;
            r.driftMs = date + 500 - (t0 + t1) / 2;
            r.netTime = t1 + r.driftMs;
            r.ok = true;
            r.corrected = true;
            r.source = url.getHost();
        } catch (Throwable e) {
            Log.w("NetworkTimeResolver", "校时失败: " + e);
        } finally {
            if (conn != null) conn.disconnect();
        }
        return r;
    }

    /** The time the watermark shows for a shutter press. */
    public static long watermarkTime(long shutterTime, Result r) {
        return r != null && r.ok ? shutterTime + r.driftMs : shutterTime;
    }
}
