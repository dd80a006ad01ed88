package com.pridevo.paiji.service;

import android.content.Context;
import android.location.Location;

import java.util.Locale;

// SKELETON (issue 3): signatures only, bodies to be written.
public final class LocationService {
    private LocationService() {}
    public static class LocResult {
        public boolean ok;
        public double lat, lng;
        public double altitude;
        public float accuracy;
        public String address = "";
        public long timeMs;
    }
    public static LocResult acquire(Context ctx, int timeoutMs) { throw new UnsupportedOperationException("issue 3"); }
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
