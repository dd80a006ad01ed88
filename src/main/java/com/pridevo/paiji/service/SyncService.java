/*
 * The account and team-sync client. It keeps the session in the kv store (api_token, member_phone,
 * server_url, last_sync_at, account_owner) and talks JSON to the team server at serverUrl (the
 * saved setting, else BuildConfig.SERVER_URL) over HttpURLConnection: registration (captcha, SMS,
 * personal / enterprise), login, upgrade to enterprise, photo upload and feedback. refreshAll pulls
 * the profile, organisation, plan, team, members, policies and the team template and stores them
 * where the screens read them (org_name, srv_plan_json, policy_*, template team_push, user kv, team
 * row, members, upload_endpoint). A server error arrives as {"error": "..."} and is thrown with
 * that text, which the dialogs show. loginAndSync and syncNow work on one background thread and
 * answer once, on the main thread. A sync writes nothing once the token it began with is gone
 * (logout). is_vip is never written: VIP comes from no server answer here.
 */
package com.pridevo.paiji.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.pridevo.paiji.BuildConfig;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.Member;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.Team;
import com.pridevo.paiji.model.UserProfile;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SyncService {
    private SyncService() {}
    public interface Callback { void onResult(boolean ok, String msg); }

    /** One worker for login and sync, so overlapping syncs run one after another. */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static boolean configured(Context ctx) { return !serverUrl(ctx).isEmpty() && !phone(ctx).isEmpty(); }
    public static String token(Context ctx) { return ctx == null ? "" : AppDatabase.get(ctx).kvGet("api_token", ""); }

    public static String serverUrl(Context ctx) {
        String u = ctx == null ? "" : AppDatabase.get(ctx).kvGet("server_url", "");
        return u.isEmpty() ? BuildConfig.SERVER_URL : u;
    }

    public static String phone(Context ctx) { return ctx == null ? "" : AppDatabase.get(ctx).kvGet("member_phone", ""); }

    public static String lastSyncText(Context ctx) {
        long t = 0;
        try { t = Long.parseLong(AppDatabase.get(ctx).kvGet("last_sync_at", "0")); } catch (Exception ignored) {}
        return t <= 0 ? "尚未同步" : "上次同步 " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(t));
    }

    public static boolean policy(Context ctx, String name, boolean def) { return ctx == null ? def : AppDatabase.get(ctx).kvGetBool("policy_" + name, def); }

    /** Local writes only: the server address ("" = the built-in one) and the account phone. */
    public static void saveConfig(Context ctx, String serverUrl, String phone) {
        AppDatabase db = AppDatabase.get(ctx);
        String u = serverUrl == null ? "" : serverUrl.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        db.kvSet("server_url", u);
        db.kvSet("member_phone", phone == null ? "" : phone.trim());
    }

    public static void loginAndSync(Context ctx, String password, Callback cb) {
        final Context app = ctx.getApplicationContext();
        BG.execute(() -> {
            try {
                String phone = phone(app);
                JSONObject r = call(app, "POST", "/api/auth/login", new JSONObject().put("phone", phone).put("password", password), false);
                logout(app);
                AppDatabase db = AppDatabase.get(app);
                db.kvSet("member_phone", phone);
                db.kvSet("api_token", r.optString("token", ""));
                onAccountSwitched(app, phone);
                String msg = "登录成功 · 已同步";
                try { refreshAll(app); UploadQueue.pump(app); } catch (Exception e) { msg = "登录成功，同步失败：" + e.getMessage(); }
                answer(cb, true, msg);
            } catch (Exception e) { answer(cb, false, e.getMessage()); }
        });
    }

    public static void syncNow(Context ctx, Callback cb) {
        final Context app = ctx.getApplicationContext();
        if (!configured(app) || token(app).isEmpty()) { answer(cb, false, "未登录/未配置"); return; }
        BG.execute(() -> {
            try {
                UploadQueue.pump(app);
                refreshAll(app);
                answer(cb, true, "已同步");
            } catch (Exception e) { answer(cb, false, e.getMessage()); }
        });
    }

    /** Team template and policies; both policies are written every time so a revoked one clears. */
    public static void pullTemplate(Context ctx) throws Exception {
        String tok = token(ctx);
        storeTemplate(ctx, tok, call(ctx, "GET", "/api/team/template", null, true));
    }

    private static synchronized void storeTemplate(Context ctx, String tok, JSONObject r) throws Exception {
        checkSession(ctx, tok);
        AppDatabase db = AppDatabase.get(ctx);
        JSONObject pol = r.optJSONObject("policies");
        db.kvSet("policy_forbid_custom", pol != null && pol.optBoolean("forbid_custom") ? "1" : "0");
        db.kvSet("policy_force_template", pol != null && pol.optBoolean("force_template") ? "1" : "0");
        JSONObject tj = r.optJSONObject("template");
        WatermarkTemplate t = db.templateByKey("team_push");
        if (tj == null) { if (t != null) db.deleteTemplate(t.id); return; }
        if (t == null) { t = new WatermarkTemplate(); t.key = "team_push"; }
        t.name = tj.optString("name", "团队模板");
        t.categoryId = tj.optInt("category_id", t.categoryId);
        t.description = tj.optString("description", "");
        t.rows = WatermarkTemplate.parseRows(String.valueOf(tj.optJSONArray("rows")));
        t.style = WatermarkTemplate.parseStyle(String.valueOf(tj.optJSONObject("style")));
        t.source = WatermarkTemplate.SRC_TEAM; t.teamLocked = true; t.syncToTeam = true;
        db.saveTemplate(t);
    }

    /** Pulls everything the screens show and writes every key, "" when absent. */
    public static void refreshAll(Context ctx) throws Exception {
        String tok = token(ctx);
        if (tok.isEmpty()) throw new IOException("未登录");
        JSONObject me = call(ctx, "GET", "/api/me", null, true);
        JSONArray ms = call(ctx, "GET", "/api/team/members", null, true).optJSONArray("members");
        store(ctx, tok, me, ms, call(ctx, "GET", "/api/team/template", null, true));
    }

    /** Writes a sync's answers, unless the account it began with has logged out meanwhile. */
    private static synchronized void store(Context ctx, String tok, JSONObject me, JSONArray ms, JSONObject tpl) throws Exception {
        checkSession(ctx, tok);
        AppDatabase db = AppDatabase.get(ctx);
        String org = me.optString("org_name", "");
        JSONObject plan = me.optJSONObject("plan");
        db.kvSet("org_name", org);
        db.kvSet("srv_plan_json", plan == null ? "" : plan.toString());
        JSONObject uj = me.optJSONObject("user"), tj = me.optJSONObject("team");
        if (uj == null) uj = new JSONObject();
        if (tj == null) tj = new JSONObject();
        UserProfile u = new UserProfile();
        u.name = uj.optString("name", ""); u.role = uj.optString("role", ""); u.empNo = uj.optString("emp_no", "");
        u.teamName = org.isEmpty() ? tj.optString("name", "") : org; u.streakDays = uj.optInt("streak_days", 0);
        db.saveUser(u);
        Team t = db.team();
        t.name = tj.optString("name", ""); t.teamCode = tj.optString("team_code", ""); t.role = tj.optString("role", "");
        t.memberCount = tj.optInt("member_count", 0); t.syncedCount = tj.optInt("synced_count", 0);
        t.planTitle = tj.optString("plan_title", ""); t.planExpire = tj.optString("plan_expire", "");
        db.updateTeam(t);
        List<Member> list = new ArrayList<>();
        for (int i = 0; ms != null && i < ms.length(); i++) {
            JSONObject o = ms.getJSONObject(i);
            Member m = new Member();
            m.teamId = t.id; m.name = o.optString("name", ""); m.role = o.optString("role", "成员");
            m.empNo = o.optString("emp_no", ""); m.pending = o.optBoolean("pending");
            list.add(m);
        }
        db.replaceMembers(list);
        storeTemplate(ctx, tok, tpl);
        db.kvSet("upload_endpoint", serverUrl(ctx) + "/api/photos");
        db.kvSet("last_sync_at", String.valueOf(System.currentTimeMillis()));
    }

    /** Sends the photo file and its record; true only when the server took it. Never throws. */
    public static boolean uploadPhoto(Context ctx, PhotoRecord p) {
        try {
            if (p.demo) return false;
            File f = new File(p.path);
            if (!f.isFile()) { AppDatabase.get(ctx).updateSyncState(p.id, PhotoRecord.SYNC_LOCAL_ONLY); return false; }
            JSONObject meta = new JSONObject().put("client_id", p.id).put("device", DeviceFingerprint.get(ctx))
                    .put("shot_time", p.shotTime).put("net_time", p.netTime).put("drift_ms", p.driftMs)
                    .put("time_corrected", p.timeCorrected).put("has_location", p.hasLocation)
                    .put("lat", p.lat).put("lng", p.lng).put("altitude", p.altitude).put("accuracy", p.accuracy)
                    .put("address", p.address).put("template_id", p.templateId).put("template_name", p.templateName)
                    .put("category_id", p.categoryId).put("task_id", p.taskId).put("task_name", p.taskName)
                    .put("author", p.author).put("verify_passed", p.verifyPassed).put("verify_reason", p.verifyReason)
                    .put("verify_json", p.verifyJson).put("wm_text", p.wmText).put("wm_rows_json", p.wmRowsJson)
                    .put("width", p.width).put("height", p.height)
                    .put("file", Base64.encodeToString(Files.readAllBytes(f.toPath()), Base64.NO_WRAP));
            JSONObject r = call(ctx, "POST", "/api/photos", meta, true);
            AppDatabase db = AppDatabase.get(ctx);
            Team t = db.team();
            t.syncedCount = r.optInt("synced_count", t.syncedCount + 1);
            db.updateTeam(t);
            return true;
        } catch (Throwable e) { return false; }
    }

    /** Drops the session and the organisation's data on this device; local photos stay. */
    public static synchronized void logout(Context ctx) {
        AppDatabase db = AppDatabase.get(ctx);
        for (String k : new String[]{"api_token", "member_phone", "org_name", "srv_plan_json", "policy_forbid_custom",
                "policy_force_template", "upload_endpoint", "last_sync_at"}) db.kvSet(k, "");
        WatermarkTemplate t = db.templateByKey("team_push");
        if (t != null) db.deleteTemplate(t.id);
        db.resetTeam();
        db.replaceMembers(new ArrayList<>());
    }

    /**
     * Another owner's profile is not shown to the new account (refreshAll fills it again). Photos and
     * tasks stay on the device; tasks whose window has passed start again today (8:00 to the end of
     * the day), so the Task tab has the day's tasks to check in.
     */
    public static void onAccountSwitched(Context ctx, String phone) {
        AppDatabase db = AppDatabase.get(ctx);
        long today = DateUtil.todayStart();
        db.getWritableDatabase().execSQL("UPDATE tasks SET start_ts=?, end_ts=?, status=0, shot_count=0 WHERE end_ts<?",
                new Object[]{today + 8L * 3600L * 1000L, DateUtil.todayEnd(), today});
        String prev = db.kvGet("account_owner", "");
        if (!prev.isEmpty() && !prev.equals(phone)) {
            UserProfile u = new UserProfile();
            u.name = ""; u.role = ""; u.teamName = ""; u.empNo = ""; u.streakDays = 0;
            db.saveUser(u);
        }
        db.kvSet("account_owner", phone);
    }

    public static JSONObject registerCaptcha(Context ctx) throws Exception {
        return call(ctx, "GET", "/api/register/captcha", null, false);
    }

    public static JSONObject registerSendSms(Context ctx, String phone, String scene, long captchaId, String answer) throws Exception {
        return call(ctx, "POST", "/api/register/sms", new JSONObject().put("phone", phone).put("scene", scene)
                .put("captcha_id", captchaId).put("answer", answer), false);
    }

    public static JSONObject registerPersonal(Context ctx, String phone, String password, String smsCode) throws Exception {
        return call(ctx, "POST", "/api/register/personal", new JSONObject().put("phone", phone)
                .put("password", password).put("sms_code", smsCode), false);
    }

    public static JSONObject registerEnterprise(Context ctx, String phone, String password, String smsCode,
                                                String orgName, String creditCode, String legalPerson) throws Exception {
        return call(ctx, "POST", "/api/register/enterprise", new JSONObject().put("phone", phone).put("password", password)
                .put("sms_code", smsCode).put("org_name", orgName).put("credit_code", creditCode).put("legal_person", legalPerson), false);
    }

    public static JSONObject upgradeEnterprise(Context ctx, String orgName, String creditCode,
                                               String legalPerson, String smsCode) throws Exception {
        return call(ctx, "POST", "/api/enterprise/upgrade", new JSONObject().put("org_name", orgName)
                .put("credit_code", creditCode).put("legal_person", legalPerson).put("sms_code", smsCode), true);
    }

    public static void sendFeedback(Context ctx, String content, String contact) throws Exception {
        call(ctx, "POST", "/api/feedback", new JSONObject().put("content", content).put("contact", contact)
                .put("phone", phone(ctx)).put("app_version", BuildConfig.VERSION_NAME), !token(ctx).isEmpty());
    }

    private static void checkSession(Context ctx, String tok) throws IOException {
        if (!token(ctx).equals(tok)) throw new IOException("已退出登录");
    }

    private static void answer(Callback cb, boolean ok, String msg) {
        if (cb != null) MAIN.post(() -> cb.onResult(ok, msg));
    }

    /** One JSON request; a non-2xx answer throws its "error" text. */
    private static JSONObject call(Context ctx, String method, String path, JSONObject body, boolean auth) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serverUrl(ctx) + path).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod(method);
            if (auth) conn.setRequestProperty("Authorization", "Bearer " + token(ctx));
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream o = conn.getOutputStream()) { o.write(body.toString().getBytes("UTF-8")); }
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (in != null) try (InputStream i = in) { byte[] buf = new byte[8192]; int n; while ((n = i.read(buf)) > 0) bo.write(buf, 0, n); }
            String text = bo.toString("UTF-8");
            JSONObject r = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (code / 100 != 2) throw new IOException(r.optString("error", "服务器错误 " + code));
            return r;
        } catch (java.net.ConnectException | java.net.UnknownHostException | java.net.SocketTimeoutException e) {
            throw new IOException("无法连接服务器", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
