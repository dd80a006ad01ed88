/*
 * Base of every screen's presenter. attach stores the view and its activity and then calls
 * onCreateView; detach calls onDestroyView and forgets both. runOnUi and toast may be called from
 * any thread and after detach: they post to the main thread and drop the work once the view is gone.
 */
package com.pridevo.paiji.mvp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class BasePresenter<V extends BaseView> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private V view;
    private Activity activity;

    public void attach(V view, Activity activity) {
        this.view = view;
        this.activity = activity;
        onCreateView(view);
    }

    public void detach() {
        try { onDestroyView(); } catch (RuntimeException ignored) {}
        view = null;
        activity = null;
    }

    protected void onCreateView(V view) {}
    protected void onDestroyView() {}

    protected V view() { return view; }
    protected Activity activity() { return activity; }

    /** True from attach until detach while the activity is neither finishing nor destroyed. */
    protected boolean isAttached() {
        Activity a = activity;
        return view != null && a != null && !a.isFinishing() && !a.isDestroyed();
    }

    /** Runs r on the main thread unless the view has gone by then. */
    protected void runOnUi(Runnable r) {
        Runnable guarded = () -> { V v = view; if (v != null && v.isAlive()) r.run(); };
        if (Looper.myLooper() == Looper.getMainLooper()) guarded.run(); else MAIN.post(guarded);
    }

    /** Shows msg through the view on the main thread; nothing once the view is detached. */
    protected void toast(String msg) {
        Runnable r = () -> { V v = view; if (v != null) v.toast(msg); };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else MAIN.post(r);
    }
}
