/*
 * Location for the watermark and for check-in range checks. acquire blocks the calling worker
 * thread for at most its time budget: with a location permission it takes the newest last-known
 * fix if it is under a minute old, otherwise it listens on every enabled provider for a new one.
 * The address line comes from GeoAddressApi within whatever budget is left ("" if it does not
 * answer in time). acquire never throws: a missing permission, provider or fix gives ok=false.
 * distanceMeters and coordText are plain helpers for the range check and the coordinate text.
 */
package com.pridevo.paiji.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** 定位：系统 LocationManager 取坐标，GeoAddressApi 逆地理出地址行。 */
public final class LocationService {
    private LocationService() {}

    /** A last-known fix younger than this counts as current. */
    private static final long FRESH_MS = 60_000L;

    public static class LocResult {
        public boolean ok;
        public double lat, lng;
        public double altitude;
        public float accuracy;
        public String address = "";
        public long timeMs;
    }

    /** Blocking, from a worker thread; returns within timeoutMs and never throws. */
    public static LocResult acquire(Context ctx, int timeoutMs) {
        LocResult r = new LocResult();
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return r;
            }
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return r;
            Location fix = null;
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (fix == null || l.getTime() > fix.getTime())) fix = l;
            }
            if (fix == null || System.currentTimeMillis() - fix.getTime() > FRESH_MS) {
                fix = listen(lm, deadline);
            }
            if (fix == null) return r;
            r.ok = true;
            r.lat = fix.getLatitude();
            r.lng = fix.getLongitude();
            r.altitude = fix.getAltitude();
            r.accuracy = fix.getAccuracy();
            r.timeMs = fix.getTime();
            r.address = address(r.lat, r.lng, deadline - System.currentTimeMillis());
        } catch (Throwable e) {
            // SecurityException (permission revoked meanwhile) or a provider failure: keep what we have.
        }
        return r;
    }

    /** Waits until the deadline for the first update of any enabled provider. */
    private static Location listen(LocationManager lm, long deadline) throws InterruptedException {
        Location[] got = new Location[1];
        CountDownLatch latch = new CountDownLatch(1);
        // All four methods spelled out: before API 30 they are abstract.
        LocationListener l = new LocationListener() {
            @Override public void onLocationChanged(Location loc) { got[0] = loc; latch.countDown(); }
            @Override public void onStatusChanged(String p, int status, android.os.Bundle extras) {}
            @Override public void onProviderEnabled(String p) {}
            @Override public void onProviderDisabled(String p) {}
        };
        try {
            for (String p : lm.getProviders(true)) {
                lm.requestLocationUpdates(p, 0L, 0f, l, Looper.getMainLooper());
            }
            latch.await(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } finally {
            lm.removeUpdates(l);
        }
        return got[0];
    }

    /** Reverse geocoding on its own thread, abandoned when the budget runs out. */
    private static String address(double lat, double lng, long budgetMs) throws InterruptedException {
        if (budgetMs < 200) return "";
        String[] line = {""};
        Thread t = new Thread(() -> {
            GeoAddressApi.Addr a = GeoAddressApi.reverse(lat, lng, (int) (budgetMs / 2));
            if (a != null) line[0] = a.watermarkLine;
        }, "geo-reverse");
        t.setDaemon(true);
        t.start();
        t.join(budgetMs);
        return line[0] == null ? "" : line[0];
    }

    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        float[] d = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, d);
        return d[0];
    }
    /** "N30.2741° E120.1551°", as FieldCatalog's sample for the coord field. */
    public static String coordText(double lat, double lng) {
        return String.format(Locale.US, "%s%.4f° %s%.4f°", lat >= 0 ? "N" : "S", Math.abs(lat), lng >= 0 ? "E" : "W", Math.abs(lng));
    }
}
