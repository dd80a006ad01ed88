package com.pridevo.paiji.service;

import android.content.Context;

// SKELETON (issue 3): signatures only, bodies to be written.
public final class NetworkTimeResolver {
    private NetworkTimeResolver() {}
    public static class Result {
        public boolean ok;
        public boolean corrected;
        public long netTime;
        public long driftMs;
        public String source = "";
    }
    public static Result resolve(Context ctx, int timeoutMs) { throw new UnsupportedOperationException("issue 3"); }
    public static long watermarkTime(long shutterTime, Result r) { throw new UnsupportedOperationException("issue 3"); }
}
