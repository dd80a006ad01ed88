package com.pridevo.paiji.service;

import android.content.Context;

import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.watermark.FieldResolver;

// SKELETON (issue 3): signatures only, bodies to be written.
public final class PhotoSaver {
    private PhotoSaver() {}
    public static class Options {
        public boolean saveOriginal;
        public boolean verifyEnabled;
        public long taskId = -1L;
        public String taskName = "";
        public String author = "";
    }
    public static PhotoRecord save(Context appCtx, String rawPath, WatermarkTemplate tpl, FieldResolver.Snapshot snap,
                                   NetworkTimeResolver.Result time, LocationService.LocResult loc,
                                   String deviceFingerprint, Options opt) throws Exception { throw new UnsupportedOperationException("issue 3"); }
}
