/*
 * Checks the lifecycle of the presenter base class. attach stores the view and the activity before
 * it calls the onCreateView hook. detach drops the view, so later toasts and runOnUi posts do
 * nothing. runOnUi called from a worker thread hands its work to the main looper.
 */
package com.pridevo.paiji.mvp;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BasePresenterTest {
    static class View implements BaseView {
        String last;
        @Override public void toast(String msg) { last = msg; }
        @Override public boolean isAlive() { return true; }
    }
    static class P extends BasePresenter<View> {
        boolean created;
        /**
         * True only if the hook already sees both the view and the activity, which shows attach
         * stores them before calling it.
         */
        @Override protected void onCreateView(View v) { created = isAttached() && activity() != null; }
    }

    @Test public void attachRunsHookWithActivityAndDetachForgetsView() {
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        P p = new P(); View v = new View();
        p.attach(v, a);
        assertTrue(p.created);
        p.toast("hi");
        assertEquals("hi", v.last);
        p.detach();
        assertFalse(p.isAttached());
        assertNull(p.view());
        // After detach, both calls must do nothing: the toast leaves last at "hi", and the
        // runnable would fail the test if it ran.
        p.toast("late");
        p.runOnUi(() -> fail("ran after detach"));
        assertEquals("hi", v.last);
    }

    @Test public void runOnUiFromWorkerRunsOnMainThread() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        P p = new P(); p.attach(new View(), a);
        AtomicReference<Thread> ran = new AtomicReference<>();
        Thread t = new Thread(() -> p.runOnUi(() -> ran.set(Thread.currentThread())));
        t.start(); t.join();
        // The worker thread has ended, but its runnable waits in the main-looper queue until idle
        // runs it on the main thread.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ran.get());
    }
}
