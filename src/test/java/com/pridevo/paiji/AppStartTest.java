package com.pridevo.paiji;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.Screens;
import com.pridevo.paiji.features.main.MainActivity;
import com.pridevo.paiji.service.SyncService;
import com.pridevo.paiji.stub.StubServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The start: the stand-in server on a local port, the app's settings pointed at it, PaijiApp and
 * MainActivity launched as the launcher does, the first screen saved as PNG under target/screens.
 * Then the main activity's jobs (jobs.md §1 M1–M3) as a user runs them.
 */
@org.robolectric.annotation.Config(qualifiers = "w393dp-h852dp")
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static StubServer server;
    private AppDatabase db;

    @BeforeClass public static void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("paiji.webapi", server.baseUrl());
    }

    @AfterClass public static void stopServer() {
        server.stop();
    }

    @Before public void loggedOutFirstRun() throws Exception {
        db = Screens.freshDb();
        db.kvSet("api_token", "");
        SyncService.saveConfig(RuntimeEnvironment.getApplication(), server.baseUrl(), "");
    }

    private static MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static void png(View root, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    private static String message(AlertDialog d) {
        return ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static int tab(MainActivity a) { return ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem(); }

    /** Picks a Shoot-tab menu entry (menu_btn) by its title. */
    private static void menu(MainActivity a, int title) {
        a.findViewById(R.id.menu_btn).performClick();
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < m.getMenu().size(); i++) {
            MenuItem it = m.getMenu().getItem(i);
            if (it.getTitle().toString().equals(a.getString(title))) m.getMenu().performIdentifierAction(it.getItemId(), 0);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test public void startShowsPrivacyDialogAndAgreeingRequestsPermissions() throws Exception {
        MainActivity a = launch();
        assertTrue(a.getApplication() instanceof PaijiApp);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertTrue(message(dlg).contains("继续使用即表示同意《隐私政策》"));
        png(a.getWindow().getDecorView(), "start-main");
        png(dlg.getWindow().getDecorView(), "start-privacy-dialog");
        assertEquals("", db.kvGet("privacy_agreed", ""));

        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1", db.kvGet("privacy_agreed", ""));
        assertFalse(dlg.isShowing());
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(100, req.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(req.requestedPermissions));
        assertFalse(a.isFinishing());
        assertEquals(MainActivity.TAB_SHOOT, tab(a));
    }

    @Test public void decliningPrivacyClosesTheApp() {
        MainActivity a = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertEquals("", db.kvGet("privacy_agreed", ""));
    }

    /** An SMS code from the stub server, past its arithmetic captcha, as RegisterDialog asks for it. */
    private static String sms(String phone, String scene) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        JSONObject c = SyncService.registerCaptcha(app);
        return SyncService.registerSendSms(app, phone, scene, c.optLong("captcha_id"),
                Screens.solve(c.optString("question"))).optString("dev_code");
    }

    @Test public void gatedTabOpensAfterLoginTaskOnlyWithOrganisation() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        String phone = "13600000001";
        SyncService.registerPersonal(app, phone, "abc123", sms(phone, "personal"));
        db.kvSet("privacy_agreed", "1");
        MainActivity a = launch();
        ViewGroup strip = a.findViewById(R.id.tab_strip);
        assertEquals(View.GONE, strip.getVisibility());    // hidden on Shoot

        menu(a, R.string.tab_album);                       // logged out: back on Shoot with the login dialog
        assertEquals(MainActivity.TAB_SHOOT, tab(a));
        android.app.AlertDialog login = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_pwd)).setText("abc123");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 500 && tab(a) != MainActivity.TAB_ALBUM; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        assertEquals(MainActivity.TAB_ALBUM, tab(a));      // the requested tab opens after login
        assertFalse(login.isShowing());
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(View.GONE, strip.getChildAt(MainActivity.TAB_TASK).getVisibility());  // no organisation
        a.jumpTab(MainActivity.TAB_TASK);                  // from Album without organisation: back to Shoot
        assertEquals(MainActivity.TAB_SHOOT, tab(a));

        // 申请企业账号 as UpgradeEnterpriseDialog does it: the server now names the organisation.
        JSONObject r = SyncService.upgradeEnterprise(app, "星河测绘", "91330100MA2H0000XY", "王建国", sms(phone, "enterprise"));
        db.kvSet("api_token", r.optString("token"));
        SyncService.refreshAll(app);
        menu(a, R.string.tab_task);
        assertEquals(MainActivity.TAB_TASK, tab(a));
        assertEquals(View.VISIBLE, strip.getChildAt(MainActivity.TAB_TASK).getVisibility());
        strip.getChildAt(MainActivity.TAB_ME).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.TAB_ME, tab(a));
    }

    @Test public void backReturnsToShootThenAsksToExit() {
        db.kvSet("api_token", "t");
        db.kvSet("privacy_agreed", "1");
        MainActivity a = launch();
        menu(a, R.string.tab_me);
        assertEquals(MainActivity.TAB_ME, tab(a));
        a.onBackPressed();
        assertEquals(MainActivity.TAB_SHOOT, tab(a));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.exit_confirm), message(d));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }
}
