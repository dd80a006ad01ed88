/*
 * Exercises registration, login, upgrade, logout, photo upload, feedback and admin policies
 * against a StubServer started once for the whole class, calling SyncService, AuthGate,
 * UploadQueue and the presenters directly. Each test starts from a fresh database, logged out,
 * with sync pointed at the server. The Screens helpers register accounts, solve arithmetic
 * captchas and poll until a condition holds. Server replies end up in the local store, so many
 * checks read kv keys and the user, team, member and task rows back from AppDatabase.
 */
package com.pridevo.paiji.service;

import static com.pridevo.paiji.features.Screens.await;
import static com.pridevo.paiji.features.Screens.register;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.Screens;
import com.pridevo.paiji.features.help.HelpContract;
import com.pridevo.paiji.features.help.HelpPresenter;
import com.pridevo.paiji.features.tplpanel.TplPanelContract;
import com.pridevo.paiji.features.tplpanel.TplPanelPresenter;
import com.pridevo.paiji.model.CheckTask;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.stub.StubServer;
import com.pridevo.paiji.util.DateUtil;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Accounts and team sync against the team server stand-in, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Shared by every test in the class; freshDb points each test's sync config at its baseUrl.
     */
    private static StubServer server;
    private Context app;
    private AppDatabase db;

    @BeforeClass public static void startServer() throws Exception { server = StubServer.start(0); }
    @AfterClass public static void stopServer() { server.stop(); }

    @Before public void freshDb() throws Exception {
        db = Screens.freshDb();
        // Clearing the token before saving the config makes every test begin logged out, whatever
        // an earlier test stored.
        db.kvSet("api_token", "");
        app = RuntimeEnvironment.getApplication();
        SyncService.saveConfig(app, server.baseUrl() + "/", "");
    }

    /**
     * Answer to the latest captcha; the server accepts it only together with the id that captcha()
     * returned last.
     */
    private String answer;
    /**
     * Fetches a new captcha and stores its solved question in answer for the next call. Returns
     * the captcha id, which that call must send along with the answer.
     */
    private long captcha() throws Exception {
        JSONObject c = SyncService.registerCaptcha(app);
        answer = Screens.solve(c.optString("question"));
        return c.optLong("captcha_id");
    }

    interface Call { void run() throws Exception; }
    /**
     * Returns null when the call succeeds, or the exception message when it throws, so that server
     * refusals can be compared as text.
     */
    private static String error(Call r) {
        try { r.run(); return null; } catch (Exception e) { return e.getMessage(); }
    }

    /**
     * When on, a connected wifi network becomes the active network; when off, there is no active
     * network at all.
     */
    private void setOnline(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The organisation's admin web back end: sets the team template and policies. */
    private void adminSets(String body) throws Exception {
        // Sends the current user's bearer token, so a test must register before calling this; any
        // status other than 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/team/template").openConnection();
        c.setRequestMethod("PUT"); c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + SyncService.token(app));
        c.getOutputStream().write(body.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }

    @Test public void loginDialogRefusesThenLogsInAndRunsPendingAction() throws Exception {
        // register leaves a personal account logged in and returns its phone; logging out means
        // AuthGate must ask for a login.
        String phone = register(false, null);
        SyncService.logout(app);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean ran = new AtomicBoolean();
        AuthGate.require(act, () -> ran.set(true));
        // Idling shows the login dialog; clicking its negative button cancels it, and that must
        // discard the pending action.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ran.get());   // cancelled: the pending action does not run
        AuthGate.require(act, () -> ran.set(true));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText etPhone = dlg.findViewById(R.id.et_login_phone), etPwd = dlg.findViewById(R.id.et_login_pwd);
        TextView status = dlg.findViewById(R.id.tv_login_status);
        assertEquals(phone, etPhone.getText().toString());   // the last owner is offered
        etPwd.setText("abc124");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server answers the wrong password asynchronously, so the test waits for the failure
        // text before comparing the whole message.
        await(() -> status.getText().toString().startsWith("登录失败"));
        assertEquals("登录失败：密码错误", status.getText().toString());
        etPhone.setText("138");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A malformed phone is checked at click time: the message appears with no wait, and the
        // dialog stays open.
        assertEquals("手机号格式不正确", status.getText().toString());
        assertTrue(dlg.isShowing());
        assertFalse(ran.get() || AuthGate.loggedIn(act));
        etPhone.setText(phone); etPwd.setText("abc123");
        // Correct credentials close the dialog, log in as a personal user, and run the action
        // still held from the second require.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(ran::get);
        assertFalse(dlg.isShowing());
        assertTrue(AuthGate.loggedIn(act));
        assertEquals("个人用户", db.user().role);
        AtomicBoolean again = new AtomicBoolean();
        AuthGate.require(act, () -> again.set(true));   // logged in: runs at once
        assertTrue(again.get());
    }

    @Test public void registerPersonalAndEnterpriseWithServerChecks() throws Exception {
        String phone = "13900000001";
        // An answer one digit too long is refused before any SMS is sent, and the server's message
        // becomes the exception text.
        assertEquals("算术结果不正确", error(() -> SyncService.registerSendSms(app, phone, "personal", captcha(), answer + "1")));
        SyncService.registerSendSms(app, phone, "personal", captcha(), answer);
        // A code the server never issued is refused. register then completes a personal signup in
        // the normal way.
        assertEquals("短信验证码错误或已过期", error(() -> SyncService.registerPersonal(app, phone, "abc123", "000000x")));
        register(false, null);
        assertFalse(SyncService.token(app).isEmpty());
        // A personal account has no organisation and no plan, so both keys are set to empty
        // instead of staying at the default "x".
        assertEquals("", db.kvGet("org_name", "x"));
        assertEquals("", db.kvGet("srv_plan_json", "x"));

        // Takes the next phone number that Screens hands out, so this failing enterprise attempt
        // does not collide with the personal account.
        String bad = String.valueOf(Screens.nextPhone);
        JSONObject sms = SyncService.registerSendSms(app, bad, "enterprise", captcha(), answer);
        // The enterprise signup is refused for its short credit code; the only check is that the
        // message mentions 18.
        assertTrue(error(() -> SyncService.registerEnterprise(app, bad, "abc123", sms.optString("dev_code"), "星悦建设", "123", "王建国")).contains("18"));
        // Moving every task back one day makes the seeded tasks stale, so the loop at the end
        // passes only if enterprise registration replaced or refreshed them to start today.
        db.getWritableDatabase().execSQL("UPDATE tasks SET start_ts=start_ts-86400000, end_ts=end_ts-86400000");  // seeded yesterday
        register(true, "星悦建设");
        assertEquals("星悦建设", db.kvGet("org_name", ""));
        JSONObject plan = new JSONObject(db.kvGet("srv_plan_json", ""));
        // A new enterprise counts its administrator as the one seat in use, and it starts unpaid
        // and without VIP.
        assertEquals(1, plan.optInt("seats_used"));
        assertFalse(plan.optBoolean("paid"));
        assertFalse(db.kvGetBool("is_vip", false));
        // Policies are stored in kv as strings; force_template starts as "0" until an admin
        // changes it.
        assertEquals("0", db.kvGet("policy_force_template", ""));
        assertEquals("星悦建设", db.team().name);
        assertEquals("管理员", db.team().role);
        assertEquals("王建国", db.members().get(0).name);
        assertEquals("王建国", db.user().name);
        // The server supplies the upload endpoint, and it sits under the configured base URL.
        assertEquals(server.baseUrl() + "/api/photos", db.kvGet("upload_endpoint", ""));
        List<CheckTask> tasks = db.tasks();
        assertFalse(tasks.isEmpty());
        for (CheckTask t : tasks) assertTrue(t.startTs >= DateUtil.todayStart() && t.status == 0);
    }

    @Test public void upgradeToEnterprise() throws Exception {
        register(false, null);
        String old = SyncService.token(app);
        // The first SMS is sent but its code is never used, so an upgrade with code "1" is
        // refused.
        SyncService.registerSendSms(app, SyncService.phone(app), "enterprise", captcha(), answer);
        assertEquals("短信验证码错误或已过期", error(() -> SyncService.upgradeEnterprise(app, "星河测绘", "91330100MA2H0000XY", "王建国", "1")));
        JSONObject sms = SyncService.registerSendSms(app, SyncService.phone(app), "enterprise", captcha(), answer);
        JSONObject r = SyncService.upgradeEnterprise(app, "星河测绘", "91330100MA2H0000XY", "王建国", sms.optString("dev_code"));
        // The upgrade returns a new token; storing it and running refreshAll brings the
        // organisation name and the admin role into the local database.
        db.kvSet("api_token", r.optString("token", ""));
        SyncService.refreshAll(app);
        assertNotEquals(old, SyncService.token(app));
        assertEquals("星河测绘", db.kvGet("org_name", ""));
        assertEquals("管理员", db.user().role);
    }

    @Test public void logoutClearsAccountKeepsPhotos() throws Exception {
        register(true, "星悦建设");
        db.insertPhoto(new PhotoRecord());
        // Photos belong to the device rather than to the account, so their count has to survive
        // logout.
        int photos = db.countPhotos();
        SyncService.logout(app);
        // Logout ends the session and also clears the sync config.
        assertFalse(AuthGate.loggedIn(app) || SyncService.configured(app));
        assertEquals("", db.kvGet("org_name", "x"));
        assertEquals("", db.kvGet("srv_plan_json", "x"));
        assertTrue(db.members().isEmpty());
        assertEquals(photos, db.countPhotos());
        // With no config left, the last-sync text falls back to the label for never synced.
        assertEquals("尚未同步", SyncService.lastSyncText(app));
    }

    @Test public void photoUploadsOnlineQueuesOfflineAndPumpsWhenNetworkComes() throws Exception {
        register(true, "星悦建设");
        PhotoRecord p = new PhotoRecord();
        File f = new File(app.getFilesDir(), "p.jpg");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2}); }
        p.path = f.getPath();
        // Two rows share one file, so one can be uploaded while online and the other queued while
        // offline.
        long a = db.insertPhoto(p), b = db.insertPhoto(p);
        setOnline(true);
        UploadQueue.enqueue(app, a);
        // syncState 2 marks an uploaded photo, and the team's synced count goes up by one.
        await(() -> db.photo(a).syncState == 2);
        assertEquals(1, db.team().syncedCount);
        setOnline(false);
        UploadQueue.enqueue(app, b);
        // While offline, enqueue leaves the photo queued in state 1 and does not send it.
        assertEquals(1, db.photo(b).syncState);
        setOnline(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calling onAvailable on every registered callback imitates the network returning, and
        // that is what sends the queued photo.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(null);
        await(() -> db.photo(b).syncState == 2);
        assertEquals(2, db.team().syncedCount);
        assertTrue(SyncService.uploadPhoto(app, db.photo(b)));   // the same photo again is not counted twice
        assertEquals(2, db.team().syncedCount);
    }

    @Test public void feedbackSentOrKeptLocallyWhenServerDown() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean sent = new AtomicBoolean();
        HelpContract.View v = new HelpContract.View() {
            @Override public void onFeedbackSent() { sent.set(true); }
            @Override public void toast(String msg) {}
            @Override public boolean isAlive() { return true; }
        };
        HelpPresenter p = new HelpPresenter();
        p.attach(v, act);
        p.sendFeedback("相机打不开", "13800000000");
        await(sent::get);
        assertTrue(kept().isEmpty());
        // After the first send reached the server and nothing was kept, an unreachable address
        // makes the second send fail; the text is kept locally and onFeedbackSent still fires.
        SyncService.saveConfig(app, "http://127.0.0.1:1", "");
        sent.set(false);
        p.sendFeedback("相机打不开", "");
        await(sent::get);
        assertEquals(List.of("相机打不开"), kept());
    }

    /**
     * Reads the feedback texts kept locally from the kv rows whose key starts with feedback_.
     */
    private List<String> kept() {
        List<String> out = new ArrayList<>();
        try (android.database.Cursor c = db.getReadableDatabase().rawQuery("SELECT v FROM kv WHERE k LIKE ?", new String[]{"feedback_%"})) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    @Test public void adminPoliciesForceTeamTemplateAndForbidCustom() throws Exception {
        register(true, "星悦建设");
        // The admin forces a one-row team template and forbids custom templates; category_id 2 is
        // the category the panel lists further down.
        adminSets("{\"policies\":{\"force_template\":true,\"forbid_custom\":true},\"template\":{\"name\":\"星悦统一水印\","
                + "\"category_id\":2,\"rows\":[{\"fieldId\":\"time\",\"label\":\"时间\",\"checked\":true}],\"style\":{}}}");
        // The device has not synced yet, so the policy still reads as the default.
        assertFalse(SyncService.policy(app, "forbid_custom", false));
        AtomicBoolean synced = new AtomicBoolean();
        SyncService.syncNow(app, (ok, msg) -> synced.set(ok));
        await(synced::get);
        assertTrue(SyncService.policy(app, "forbid_custom", false));
        // After syncing, the effective template is the pushed team template with the key
        // team_push.
        assertEquals("team_push", db.effectiveTemplate().key);

        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> toasts = new ArrayList<>();
        AtomicBoolean closed = new AtomicBoolean();
        TplPanelContract.View v = new TplPanelContract.View() {
            @Override public void bindTemplates(List<WatermarkTemplate> list) {}
            @Override public void showEmpty(boolean show) {}
            @Override public void switchTabStyle(int source) {}
            @Override public void closeWithResult() { closed.set(true); }
            @Override public void toast(String msg) { toasts.add(msg); }
            @Override public boolean isAlive() { return true; }
        };
        TplPanelPresenter p = new TplPanelPresenter();
        p.attach(v, act);
        // Picking the first category-2 template has to be refused. The second toast names the
        // forced template, the panel stays open, and team_push remains in effect.
        p.select(db.templates(2, 0, null).get(0));
        await(() -> toasts.size() == 2);
        assertEquals("企业已强制使用「星悦统一水印」，无法更换", toasts.get(1));
        assertFalse(closed.get());
        assertEquals("team_push", db.effectiveTemplate().key);
    }
}
