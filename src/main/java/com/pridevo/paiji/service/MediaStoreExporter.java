package com.pridevo.paiji.service;

import android.content.Context;
import android.net.Uri;

import java.io.File;

// SKELETON (issue 3): signatures only, bodies to be written.
public final class MediaStoreExporter {
    private MediaStoreExporter() {}
    public static Uri publish(Context ctx, File file) { throw new UnsupportedOperationException("issue 3"); }
}
