package com.pridevo.paiji.service;

import android.content.Context;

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
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) { throw new UnsupportedOperationException("issue 3"); }
    public static String coordText(double lat, double lng) { throw new UnsupportedOperationException("issue 3"); }
}
