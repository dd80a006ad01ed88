/*
 * Drives the Me tab of MainActivity and its register, login and upgrade dialogs against a
 * StubServer started once for the class on a free port. Each test gets a fresh database and a
 * SyncService config pointing at that server. The account helper creates accounts directly through
 * SyncService's captcha, SMS and register calls, while the dialogs go through the same steps by
 * their controls. Asynchronous results are awaited with await and settle, and two tests compare
 * worker threads before and after a dialog. One test runs its own HTTP server, which holds the
 * profile request open to race a logout against a sync already in progress.
 */
package com.pridevo.paiji.features;

import static com.pridevo.paiji.features.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.camset.CameraSettingsActivity;
import com.pridevo.paiji.features.editor.WatermarkEditorActivity;
import com.pridevo.paiji.features.help.HelpActivity;
import com.pridevo.paiji.features.main.MainActivity;
import com.pridevo.paiji.features.me.MeFragment;
import com.pridevo.paiji.features.report.ReportActivity;
import com.pridevo.paiji.features.team.TeamManageActivity;
import com.pridevo.paiji.model.PhotoRecord;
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
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** §8 Me tab, §9 RegisterDialog and §10 UpgradeEnterpriseDialog through their controls, against the team server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    /**
     * Shared by all tests in the class; port 0 lets the system choose a free port.
     */
    private static StubServer server;
    private Context app;
    private AppDatabase db;
    private MainActivity main;

    @BeforeClass public static void startServer() throws Exception { server = StubServer.start(0); }
    @AfterClass public static void stopServer() { server.stop(); }

    @Before public void setUp() throws Exception {
        db = freshDb();
        db.kvSet("privacy_agreed", "1");
        app = RuntimeEnvironment.getApplication();
        SyncService.saveConfig(app, server.baseUrl(), "");
    }

    /** An account on the stand-in, made and (when login) stored as RegisterDialog does. */
    private void account(String phone, String org, boolean login) throws Exception {
        // Solves the captcha question and asks for an SMS code, of the personal kind when org is
        // null and the enterprise kind otherwise. It then reads back the dev_code the server
        // returns.
        JSONObject c = SyncService.registerCaptcha(app);
        String code = SyncService.registerSendSms(app, phone, org == null ? "personal" : "enterprise",
                c.optLong("captcha_id"), solve(c.optString("question"))).optString("dev_code");
        JSONObject r = org == null ? SyncService.registerPersonal(app, phone, "abc123", code)
                : SyncService.registerEnterprise(app, phone, "abc123", code, org, "91330100MA2H0000XY", "王建国");
        // Without login the token is left empty, so the Me tab opens logged out and asks for a
        // login.
        db.kvSet("api_token", login ? r.optString("token") : "");
        if (!login) return;
        db.kvSet("member_phone", phone);
        // Pulls the new account's profile and organisation data into the database.
        SyncService.refreshAll(app);
    }

    /**
     * Builds a new MainActivity on each call and keeps it in main for the pager and intent checks.
     */
    private View meTab() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = tab(main, MainActivity.TAB_ME, MeFragment.class).getView();
        settle();
        return v;
    }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }
    private static void type(AlertDialog d, int id, String s) { ((EditText) d.findViewById(id)).setText(s); }
    private static String message() { return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString(); }

    /** Captcha tap shows the question, its answer + send shows the dev code; returns that code. */
    private static String smsCode(AlertDialog d, int captcha, int answer, int send, int status) throws Exception {
        TextView q = d.findViewById(captcha), st = d.findViewById(status);
        q.performClick();
        await(() -> q.getText().toString().endsWith("= ?"));
        type(d, answer, solve(q.getText()));
        d.findViewById(send).performClick();
        await(() -> st.getText().toString().startsWith("开发联调验证码："));
        return st.getText().toString().substring(8, 14);
    }

    @Test public void logoutKeepsPhotosThenRegisterEnterpriseThroughDialog() throws Exception {
        db.insertPhoto(new PhotoRecord());
        int photos = db.countPhotos();
        View me = meTab();
        // The empty answer confirms the logout dialog.
        click(me, R.id.btn_logout); answer("");
        assertEquals("已退出登录", toast());
        assertEquals("未登录", text(me, R.id.name));
        for (int id : new int[]{R.id.plan_card, R.id.entry_team, R.id.entry_report, R.id.btn_logout})
            assertEquals(View.GONE, me.findViewById(id).getVisibility());
        // Logging out must leave the local photos in place.
        assertEquals(photos, db.countPhotos());
        assertEquals(app.getString(R.string.me_register), text(me, R.id.btn_register));

        // A snapshot of live threads, to be compared with those left after the dialog closes.
        java.util.Set<Thread> before = threads();
        click(me, R.id.btn_register);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rb_enterprise).performClick();
        type(d, R.id.et_reg_phone, "13700000001");
        type(d, R.id.et_reg_sms, smsCode(d, R.id.tv_captcha, R.id.et_reg_answer, R.id.btn_send_sms, R.id.tv_reg_status));
        type(d, R.id.et_reg_password, "abcdef");
        type(d, R.id.et_reg_org, "星悦建设");
        // The credit code is typed in lower case, and registration still succeeds with it.
        type(d, R.id.et_reg_credit, "91330100ma2h0000xy");
        type(d, R.id.et_reg_legal, "王建国");
        // The first submit uses abcdef, which has no digit, so it fails the password rule and the
        // dialog stays open with the message in its status line.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("密码需 6-32 位且同时包含字母和数字", text(d.getWindow().getDecorView(), R.id.tv_reg_status));
        assertTrue(d.isShowing());
        type(d, R.id.et_reg_password, "abc123");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Registration finishes off the main thread, so the test waits for the dialog to close.
        await(() -> !d.isShowing());
        assertEquals("注册成功：星悦建设", toast());
        settle();
        assertEquals("王建国", text(me, R.id.name));
        assertTrue(text(me, R.id.role_line).startsWith("管理员 · 星悦建设 · 工号 E"));
        assertEquals(View.GONE, me.findViewById(R.id.btn_register).getVisibility());
        // After the enterprise registration, the task tab is visible in the tab strip.
        assertEquals(View.VISIBLE, ((android.view.ViewGroup) main.findViewById(R.id.tab_strip)).getChildAt(MainActivity.TAB_TASK).getVisibility());
        assertEquals(java.util.List.of(), poolThreadsSince(before));   // captcha, SMS and register leave no worker behind
    }

    @Test public void logoutWhileTheTabSyncsLeavesTheAccountsDataOff() throws Exception {
        // asked opens when /api/me is requested. out holds that response back until the logout,
        // for up to 20 seconds.
        CountDownLatch asked = new CountDownLatch(1), out = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);   // holds /api/me until the logout
        slow.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean login = path.equals("/api/auth/login");
            if (path.equals("/api/me")) { asked.countDown(); try { out.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) {} }
            // Login is answered 401 with an error. Every other path gets 200 with an organisation
            // name, an empty plan and a team template.
            byte[] b = (login ? "{\"error\":\"密码错误\"}"
                    : "{\"org_name\":\"星悦建设\",\"plan\":{},\"template\":{\"name\":\"团队模板\",\"rows\":[],\"style\":{}}}").getBytes("UTF-8");
            ex.sendResponseHeaders(login ? 401 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        slow.start();
        try {
            SyncService.saveConfig(app, "http://127.0.0.1:" + slow.getAddress().getPort(), "13700000004");
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View me = tab(main, MainActivity.TAB_ME, MeFragment.class).getView();
            await(() -> asked.getCount() == 0);   // the tab's sync is under way
            click(me, R.id.btn_logout); answer("");
            // Releases the held /api/me response only after the logout, so it arrives for an
            // account that is already signed out.
            out.countDown();
            AtomicBoolean done = new AtomicBoolean();
            SyncService.loginAndSync(app, "x", (ok, m) -> done.set(true));   // refused, and queued behind that sync
            await(done::get);
            // None of the held response's organisation name, plan or team template may be written
            // after the logout.
            assertEquals("", db.kvGet("org_name", ""));
            assertEquals("", db.kvGet("srv_plan_json", ""));
            assertNull(db.templateByKey("team_push"));
        } finally { slow.stop(0); }
    }

    @Test public void loginLandsOnMeWithProfilePlanAndEntries() throws Exception {
        account("13700000002", "星河测绘", false);
        // The account exists but no token is stored, so the latest dialog is the login dialog.
        View me = meTab();   // logged out: the tab asks for login first
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        type(login, R.id.et_login_phone, "13700000002");
        type(login, R.id.et_login_pwd, "abc123");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.pager);
        // Login completes off the main thread, and the pager landing on the Me tab marks it done.
        await(() -> pager.getCurrentItem() == MainActivity.TAB_ME);
        settle();
        assertEquals("王建国", text(me, R.id.name));
        assertTrue(text(me, R.id.role_line).startsWith("管理员 · 星河测绘 · 工号 E"));
        assertEquals("企业版 · 未订购", text(me, R.id.plan_title));
        // The plan description is the formatted string with an empty date argument.
        assertEquals(app.getString(R.string.me_plan_desc, ""), text(me, R.id.plan_desc));
        assertEquals(db.defaultTemplate().name, text(me.findViewById(R.id.entry_watermark), R.id.value));
        for (int id : new int[]{R.id.plan_card, R.id.entry_team, R.id.entry_report, R.id.btn_logout})
            assertEquals(View.VISIBLE, me.findViewById(id).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.btn_register).getVisibility());

        click(me, R.id.avatar);
        assertTrue(message().startsWith("手机号：13700000002\n姓名：王建国\n身份：管理员"));
        click(me, R.id.plan_action);
        assertTrue(message().contains("套餐：企业版（未订购）") && message().contains("席位：1 / 1"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("请在企业管理的 Web 后台「计费与订单」中办理", toast());

        // The camera entry and the setting button both open CameraSettingsActivity. Each click
        // must start exactly the screen paired with it, and the next started activity is read
        // after each click.
        int[] ids = {R.id.entry_watermark, R.id.entry_camera, R.id.setting, R.id.entry_report, R.id.entry_team, R.id.entry_help};
        Class<?>[] screens = {WatermarkEditorActivity.class, CameraSettingsActivity.class, CameraSettingsActivity.class,
                ReportActivity.class, TeamManageActivity.class, HelpActivity.class};
        for (int i = 0; i < ids.length; i++) {
            click(me, ids[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        settle();
        shadowOf(main).clearNextStartedActivities();   // the permission request at start
        // With the forbid-custom policy on, the watermark entry shows a toast and starts nothing.
        db.kvSet("policy_forbid_custom", "1");
        click(me, R.id.entry_watermark);
        assertEquals("企业已关闭自定义水印，仅可使用团队模板", toast());
        assertNull(shadowOf(main).getNextStartedActivity());
        settle();
    }

    @Test public void upgradePersonalAccountThroughDialog() throws Exception {
        // A personal account, logged in, so the Me tab offers an upgrade instead of registration.
        account("13700000003", null, true);
        View me = meTab();
        click(me, R.id.plan_action);
        assertEquals("未连接企业管理后台，套餐信息暂不可用", toast());
        assertEquals(app.getString(R.string.me_upgrade_enterprise), text(me, R.id.btn_register));
        java.util.Set<Thread> before = threads();
        click(me, R.id.btn_register);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("升级账号：13700000003", text(d.getWindow().getDecorView(), R.id.tv_up_phone));
        // The legal name is prefilled from the last four digits of the phone: 13700000003 gives
        // 用户0003.
        assertEquals("用户0003", text(d.getWindow().getDecorView(), R.id.et_up_legal));
        type(d, R.id.et_up_sms, smsCode(d, R.id.tv_up_captcha, R.id.et_up_answer, R.id.btn_up_send_sms, R.id.tv_up_status));
        type(d, R.id.et_up_org, "星海物业");
        // A 16-character credit code is rejected in the status line; the 18-character code then
        // passes.
        type(d, R.id.et_up_credit, "9133010012345678");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("信用代码须 18 位", text(d.getWindow().getDecorView(), R.id.tv_up_status));
        type(d, R.id.et_up_credit, "91330100MA2H0000XY");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !d.isShowing());
        assertEquals("升级成功：星海物业（企业管理员）", toast());
        // The new organisation name is stored locally.
        assertEquals("星海物业", db.kvGet("org_name", ""));
        // Switching to another tab and back makes the Me tab show again, and the register button
        // is then hidden.
        tab(main, MainActivity.TAB_ALBUM, com.pridevo.paiji.features.album.AlbumFragment.class);
        tab(main, MainActivity.TAB_ME, MeFragment.class);   // shown again: the button is gone with the org
        assertEquals(View.GONE, me.findViewById(R.id.btn_register).getVisibility());
        settle();
        assertEquals(java.util.List.of(), poolThreadsSince(before));
    }
}
