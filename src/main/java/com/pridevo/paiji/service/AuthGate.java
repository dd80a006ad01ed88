package com.pridevo.paiji.service;

import android.app.Activity;
import android.content.Context;

// SKELETON (issue 4): signatures only, bodies to be written.
public final class AuthGate {
    private AuthGate() {}
    public static boolean loggedIn(Context ctx) { return !SyncService.token(ctx).isEmpty(); }
    public static void showLogin(Activity activity, Runnable after) { throw new UnsupportedOperationException("issue 4"); }
    public static void require(Activity activity, Runnable action) { throw new UnsupportedOperationException("issue 4"); }
}
