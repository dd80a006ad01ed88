package com.pridevo.paiji.features;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.main.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared steps of the screen tests: a freshly seeded, logged-in database and dialog/toast access. */
public final class Screens {
    /** Waits for the app's demo-seed thread, then starts from a new seeded paiji.db with kv api_token set. */
    public static AppDatabase freshDb() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("demo-seed".equals(t.getName())) t.join(30000);
        Field f = AppDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        AppDatabase old = (AppDatabase) f.get(null);
        if (old != null) old.close();
        f.set(null, null);
        RuntimeEnvironment.getApplication().deleteDatabase(AppDatabase.DB_NAME);
        AppDatabase db = AppDatabase.get(RuntimeEnvironment.getApplication());
        db.kvSet("api_token", "t");
        return db;
    }

    static String toast() { idle(); return ShadowToast.getTextOfLatestToast(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until done holds (background work posts back to it), for at most 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { idle(); Thread.sleep(20); }
        org.junit.Assert.assertTrue("timed out", done.getAsBoolean());
    }

    /** Taps tab i of MainActivity's strip and returns that tab's fragment. */
    static <T extends Fragment> T tab(MainActivity a, int i, Class<T> c) {
        ((ViewGroup) a.findViewById(R.id.tab_strip)).getChildAt(i).performClick(); idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        throw new AssertionError(c.getSimpleName());
    }

    static void click(View root, int id) { root.findViewById(id).performClick(); idle(); }

    static View child(View root, int id, int i) { return ((ViewGroup) root.findViewById(id)).getChildAt(i); }

    /** Types text into the latest dialog's first EditText (if any) and presses OK. */
    static void answer(String text) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        EditText et = find(d.getWindow().getDecorView(), EditText.class);
        if (et != null) et.setText(text);
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps item i of the latest list dialog. */
    static void pick(int i) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        android.widget.ListView lv = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView() : ((AlertDialog) d).getListView();
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getItemIdAtPosition(i));
        idle();
    }

    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T r = find(((ViewGroup) v).getChildAt(i), c);
            if (r != null) return r;
        }
        return null;
    }
}
