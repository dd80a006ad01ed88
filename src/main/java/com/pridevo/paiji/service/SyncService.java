package com.pridevo.paiji.service;

import android.content.Context;

import com.pridevo.paiji.data.AppDatabase;

import com.pridevo.paiji.model.PhotoRecord;

import org.json.JSONObject;

// SKELETON (issue 4): signatures only, bodies to be written.
public final class SyncService {
    private SyncService() {}
    public interface Callback { void onResult(boolean ok, String msg); }

    public static boolean configured(Context ctx) { throw new UnsupportedOperationException("issue 4"); }
    public static String token(Context ctx) { return ctx == null ? "" : AppDatabase.get(ctx).kvGet("api_token", ""); }
    public static String serverUrl(Context ctx) { throw new UnsupportedOperationException("issue 4"); }
    public static String phone(Context ctx) { throw new UnsupportedOperationException("issue 4"); }
    public static String lastSyncText(Context ctx) { throw new UnsupportedOperationException("issue 4"); }
    public static boolean policy(Context ctx, String name, boolean def) { return ctx == null ? def : AppDatabase.get(ctx).kvGetBool("policy_" + name, def); }
    public static void saveConfig(Context ctx, String serverUrl, String phone) { throw new UnsupportedOperationException("issue 4"); }
    public static void loginAndSync(Context ctx, String password, Callback cb) { throw new UnsupportedOperationException("issue 4"); }
    public static void syncNow(Context ctx, Callback cb) { throw new UnsupportedOperationException("issue 4"); }
    public static void pullTemplate(Context ctx) throws Exception { throw new UnsupportedOperationException("issue 4"); }
    public static void refreshAll(Context ctx) throws Exception { throw new UnsupportedOperationException("issue 4"); }
    public static boolean uploadPhoto(Context ctx, PhotoRecord p) { throw new UnsupportedOperationException("issue 4"); }
    public static void logout(Context ctx) { throw new UnsupportedOperationException("issue 4"); }
    public static void onAccountSwitched(Context ctx, String phone) throws Exception { throw new UnsupportedOperationException("issue 4"); }
    public static JSONObject registerCaptcha(Context ctx) throws Exception { throw new UnsupportedOperationException("issue 4"); }
    public static JSONObject registerSendSms(Context ctx, String phone, String scene, long captchaId, String answer) throws Exception { throw new UnsupportedOperationException("issue 4"); }
    public static JSONObject registerPersonal(Context ctx, String phone, String password, String smsCode) throws Exception { throw new UnsupportedOperationException("issue 4"); }
    public static JSONObject registerEnterprise(Context ctx, String phone, String password, String smsCode,
                                                String orgName, String creditCode, String legalPerson) throws Exception { throw new UnsupportedOperationException("issue 4"); }
    public static JSONObject upgradeEnterprise(Context ctx, String orgName, String creditCode,
                                               String legalPerson, String smsCode) throws Exception { throw new UnsupportedOperationException("issue 4"); }
    public static void sendFeedback(Context ctx, String content, String contact) throws Exception { throw new UnsupportedOperationException("issue 4"); }
}
