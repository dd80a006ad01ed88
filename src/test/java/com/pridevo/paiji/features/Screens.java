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
import com.pridevo.paiji.service.SyncService;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Shared steps of the screen tests: a freshly seeded, logged-in database and dialog/toast access. */
public final class Screens {
    /** Waits for the app's start-up threads, then starts from a new seeded paiji.db with kv api_token set. */
    public static AppDatabase freshDb() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().matches("demo-seed|team-sync")) t.join(30000);
        Field f = AppDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        AppDatabase old = (AppDatabase) f.get(null);
        if (old != null) old.close();
        f.set(null, null);
        RuntimeEnvironment.getApplication().deleteDatabase(AppDatabase.DB_NAME);
        AppDatabase db = AppDatabase.get(RuntimeEnvironment.getApplication());
        db.kvSet("api_token", "t");
        db.kvSet("server_url", "http://127.0.0.1:9"); // no outside host; tests that need the stand-in point it there
        return db;
    }

    /** Runs the main looper until done holds (background threads at work), failing after ~20 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) { idle(); Thread.sleep(20); }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Waits until the team syncs already queued (the Me tab starts them) have run, by queueing one more behind them on their one worker. */
    public static void settle() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        SyncService.syncNow(RuntimeEnvironment.getApplication(), (ok, m) -> done.set(true));
        await(done::get);
    }

    /** The answer to the stand-in's arithmetic captcha "x + y = ?". */
    public static String solve(CharSequence question) {
        String[] q = question.toString().split(" ");
        return String.valueOf(Integer.parseInt(q[0]) + Integer.parseInt(q[2]));
    }

    /** The next unused phone number for register. */
    public static long nextPhone = 13800000000L;

    /** Registers on the configured team server as RegisterDialog does: captcha → SMS → submit → logout, store, switch, refresh. */
    public static String register(boolean enterprise, String org) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        String phone = String.valueOf(nextPhone++);
        JSONObject c = SyncService.registerCaptcha(app);
        JSONObject sms = SyncService.registerSendSms(app, phone, enterprise ? "enterprise" : "personal", c.optLong("captcha_id"),
                solve(c.optString("question")));
        JSONObject r = enterprise
                ? SyncService.registerEnterprise(app, phone, "abc123", sms.optString("dev_code"), org, "91330100MA2H0000XY", "王建国")
                : SyncService.registerPersonal(app, phone, "abc123", sms.optString("dev_code"));
        SyncService.logout(app);
        AppDatabase db = AppDatabase.get(app);
        db.kvSet("member_phone", phone);
        db.kvSet("api_token", r.optString("token", ""));
        SyncService.onAccountSwitched(app, phone);
        SyncService.refreshAll(app);
        return phone;
    }

    /** The live threads, to compare with poolThreadsSince. */
    public static Set<Thread> threads() { return new HashSet<>(Thread.getAllStackTraces().keySet()); }

    /** Thread-pool workers alive now that were not in before: a pool made for one task and never shut down. */
    public static List<String> poolThreadsSince(Set<Thread> before) {
        List<String> left = new ArrayList<>();
        for (Thread t : threads()) if (!before.contains(t) && t.isAlive() && t.getName().startsWith("pool-")) left.add(t.getName());
        return left;
    }

    static String toast() { idle(); return ShadowToast.getTextOfLatestToast(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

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
