/*
 * STAND-IN for the Paiji team server (BuildConfig.SERVER_URL), which cannot be had here. A small
 * working replacement with in-memory state and the JSON API SyncService calls: arithmetic captcha
 * checked on the SMS request, SMS codes handed back as dev_code (there is no SMS channel) and checked
 * on registration, personal and enterprise registration with the password rules, login, bearer
 * tokens, upgrade to enterprise, profile / organisation / team / members, the plan (always unpaid:
 * no VIP), the team template with the forbid_custom / force_template policies (set by the
 * organisation's admin through PUT /api/team/template), photo upload kept and counted once per
 * (account, device, client_id), and feedback kept. Errors are {"error": "..."} with a 4xx status. The JDK
 * HttpServer puts a Date header on every response.
 */
package com.pridevo.paiji.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class TeamApi {
    private TeamApi() {}

    static final class User { String phone, password, name, empNo; Org org; int photos; }
    static final class Org {
        String name, credit, legal, code; User admin; final List<User> users = new ArrayList<>();
        boolean forbidCustom, forceTemplate; JSONObject template; long storedBytes; int photos;
    }
    /** A thrown Fail becomes a 4xx answer with its message. */
    static final class Fail extends Exception { final int status; Fail(int s, String m) { super(m); status = s; } }

    private static final Random RND = new Random();
    private static final Map<Long, Integer> CAPTCHAS = new HashMap<>();
    private static final Map<String, String> SMS = new HashMap<>();          // phone|scene → code
    private static final Map<String, User> USERS = new HashMap<>();
    private static final Map<String, User> TOKENS = new HashMap<>();
    private static final Map<String, byte[]> PHOTOS = new LinkedHashMap<>();  // phone|device|client_id → jpeg
    static final List<JSONObject> FEEDBACK = new ArrayList<>();
    private static long nextCaptcha = 1;
    private static int nextOrg = 1, nextEmp = 1;

    interface Handler { JSONObject handle(JSONObject body, User me) throws Exception; }

    static void register(HttpServer http) {
        route(http, "/api/register/captcha", false, (b, me) -> {
            int x = 1 + RND.nextInt(20), y = 1 + RND.nextInt(20);
            long id = nextCaptcha++;
            CAPTCHAS.put(id, x + y);
            return new JSONObject().put("captcha_id", id).put("question", x + " + " + y + " = ?");
        });
        route(http, "/api/register/sms", false, (b, me) -> {
            Integer sum = CAPTCHAS.remove(b.optLong("captcha_id"));
            if (sum == null) throw new Fail(400, "验证题已失效，请重新获取");
            if (!String.valueOf(sum).equals(b.optString("answer").trim())) throw new Fail(400, "算术结果不正确");
            String phone = b.optString("phone");
            if (!phone.matches("1\\d{10}")) throw new Fail(400, "手机号格式不正确");
            String code = String.format("%06d", RND.nextInt(1000000));
            SMS.put(phone + "|" + b.optString("scene"), code);
            return new JSONObject().put("dev_code", code);
        });
        route(http, "/api/register/personal", false, (b, me) -> registered(newUser(b, "personal"), null));
        route(http, "/api/register/enterprise", false, (b, me) -> {
            checkOrg(b);
            User u = newUser(b, "enterprise");
            return registered(u, newOrg(b, u));
        });
        route(http, "/api/enterprise/upgrade", true, (b, me) -> {
            if (me.org != null) throw new Fail(409, "当前账号已属于企业：" + me.org.name);
            checkOrg(b);
            checkSms(me.phone, "enterprise", b);
            TOKENS.values().removeIf(u -> u == me);
            return registered(me, newOrg(b, me));
        });
        route(http, "/api/auth/login", false, (b, me) -> {
            User u = USERS.get(b.optString("phone"));
            if (u == null) throw new Fail(404, "账号不存在，请先注册");
            if (!u.password.equals(b.optString("password"))) throw new Fail(401, "密码错误");
            return new JSONObject().put("token", token(u));
        });
        route(http, "/api/me", true, (b, me) -> {
            Org o = me.org;
            JSONObject user = new JSONObject().put("name", me.name).put("role", o == null ? "个人用户" : role(me))
                    .put("emp_no", me.empNo).put("streak_days", 0);
            JSONObject team = new JSONObject().put("name", o == null ? "" : o.name)
                    .put("team_code", o == null ? "" : o.code).put("member_count", o == null ? 1 : o.users.size())
                    .put("synced_count", o == null ? me.photos : o.photos).put("role", o == null ? "" : role(me))
                    .put("plan_title", o == null ? "个人版" : "企业版 · 未订购").put("plan_expire", "");
            Object plan = o == null ? JSONObject.NULL : new JSONObject().put("plan", "企业版（未订购）").put("expire_at", "")
                    .put("seats_used", o.users.size()).put("seats_total", o.users.size()).put("price_per_seat", 0)
                    .put("storage_used", o.storedBytes / 1e12).put("storage_quota", 0).put("features", new JSONArray())
                    .put("paid", false);
            return new JSONObject().put("user", user).put("org_name", o == null ? "" : o.name).put("team", team)
                    .put("plan", plan).put("is_vip", false).put("policies", policies(o));
        });
        route(http, "/api/team/members", true, (b, me) -> {
            JSONArray arr = new JSONArray();
            for (User u : me.org == null ? List.of(me) : me.org.users)
                arr.put(new JSONObject().put("name", u.name).put("role", role(u)).put("emp_no", u.empNo).put("pending", false));
            return new JSONObject().put("members", arr);
        });
        route(http, "/api/team/template", true, (b, me) -> {
            if (b != null) {   // PUT by the organisation's admin: policies and/or the template
                if (me.org == null || me.org.admin != me) throw new Fail(403, "仅企业管理员可设置");
                JSONObject p = b.optJSONObject("policies");
                if (p != null) { me.org.forbidCustom = p.optBoolean("forbid_custom"); me.org.forceTemplate = p.optBoolean("force_template"); }
                if (b.has("template")) me.org.template = b.optJSONObject("template");
            }
            return new JSONObject().put("policies", policies(me.org))
                    .put("template", me.org == null || me.org.template == null ? JSONObject.NULL : me.org.template);
        });
        route(http, "/api/photos", true, (b, me) -> {
            byte[] jpeg = Base64.getDecoder().decode(b.optString("file"));
            if (jpeg.length < 3 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) throw new Fail(400, "不是 JPEG 图片");
            if (PHOTOS.put(me.phone + "|" + b.optString("device") + "|" + b.optLong("client_id"), jpeg) == null) {
                me.photos++;
                if (me.org != null) { me.org.photos++; me.org.storedBytes += jpeg.length; }
            }
            return new JSONObject().put("synced_count", me.org == null ? me.photos : me.org.photos);
        });
        route(http, "/api/feedback", false, (b, me) -> {
            if (b.optString("content").trim().isEmpty()) throw new Fail(400, "反馈内容为空");
            FEEDBACK.add(b);
            return new JSONObject().put("ok", true);
        });
    }

    static int photoCount() { return PHOTOS.size(); }

    private static User newUser(JSONObject b, String scene) throws Fail {
        String phone = b.optString("phone"), pwd = b.optString("password");
        if (!phone.matches("1\\d{10}")) throw new Fail(400, "手机号格式不正确");
        if (USERS.containsKey(phone)) throw new Fail(409, "该手机号已注册，请直接登录");
        if (!pwd.matches("(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,32}")) throw new Fail(400, "密码需 6-32 位且同时包含字母和数字");
        checkSms(phone, scene, b);
        User u = new User();
        u.phone = phone; u.password = pwd; u.empNo = String.format("E%04d", nextEmp++);
        u.name = b.optString("legal_person", "").isEmpty() ? "用户" + phone.substring(7) : b.optString("legal_person");
        USERS.put(phone, u);
        return u;
    }

    private static void checkSms(String phone, String scene, JSONObject b) throws Fail {
        String code = SMS.get(phone + "|" + scene);
        if (code == null || !code.equals(b.optString("sms_code"))) throw new Fail(400, "短信验证码错误或已过期");
        SMS.remove(phone + "|" + scene);
    }

    private static void checkOrg(JSONObject b) throws Fail {
        if (b.optString("org_name").trim().isEmpty()) throw new Fail(400, "请填写企业名称");
        if (!b.optString("credit_code").matches("[0-9A-Z]{18}")) throw new Fail(400, "统一社会信用代码须为 18 位数字或大写字母");
        if (b.optString("legal_person").trim().isEmpty()) throw new Fail(400, "请填写法定代表人");
    }

    private static Org newOrg(JSONObject b, User admin) {
        Org o = new Org();
        o.name = b.optString("org_name").trim(); o.credit = b.optString("credit_code"); o.legal = b.optString("legal_person");
        o.code = String.format("PJ-%04d", nextOrg++); o.admin = admin; o.users.add(admin);
        admin.org = o;
        return o;
    }

    private static JSONObject registered(User u, Org o) throws Exception {
        JSONObject r = new JSONObject().put("token", token(u));
        return o == null ? r : r.put("org_name", o.name);
    }

    private static String token(User u) { String t = UUID.randomUUID().toString(); TOKENS.put(t, u); return t; }

    private static String role(User u) { return u.org != null && u.org.admin == u ? "管理员" : "成员"; }

    private static JSONObject policies(Org o) throws Exception {
        return new JSONObject().put("forbid_custom", o != null && o.forbidCustom).put("force_template", o != null && o.forceTemplate);
    }

    private static void route(HttpServer http, String path, boolean auth, Handler h) {
        http.createContext(path, ex -> {
            int status = 200; JSONObject out;
            try {
                synchronized (TeamApi.class) {
                    User me = null;
                    if (auth) {
                        String a = ex.getRequestHeaders().getFirst("Authorization");
                        me = a == null ? null : TOKENS.get(a.replaceFirst("^Bearer ", ""));
                        if (me == null) throw new Fail(401, "登录已失效，请重新登录");
                    }
                    out = h.handle("GET".equals(ex.getRequestMethod()) ? null : new JSONObject(read(ex.getRequestBody())), me);
                }
            } catch (Fail f) { status = f.status; out = error(f.getMessage()); }
            catch (Exception e) { status = 400; out = error("请求无效：" + e.getMessage()); }
            send(ex, status, out);
        });
    }

    private static JSONObject error(String msg) { try { return new JSONObject().put("error", msg); } catch (Exception e) { return new JSONObject(); } }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        in.transferTo(bo);
        String s = bo.toString(StandardCharsets.UTF_8);
        return s.isEmpty() ? "{}" : s;
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws java.io.IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(bytes); }
    }
}
