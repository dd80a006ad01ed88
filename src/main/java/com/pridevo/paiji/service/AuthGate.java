/*
 * The login gate in front of the tabs and screens that need an account. Logged in means a non-empty
 * api_token. showLogin opens the phone + password dialog (dialog_login); its checks and a refused
 * login keep it open with the reason in the status line, a successful login (SyncService
 * loginAndSync) closes it and then runs the pending action, and its neutral button leads a new user
 * to RegisterDialog with the same pending action. Cancelling runs nothing, so a gated tab cannot
 * loop. Only one login dialog is shown at a time.
 */
package com.pridevo.paiji.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.me.RegisterDialog;

import java.lang.ref.WeakReference;

public final class AuthGate {
    private AuthGate() {}

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static WeakReference<AlertDialog> showing = new WeakReference<>(null);

    public static boolean loggedIn(Context ctx) { return !SyncService.token(ctx).isEmpty(); }

    /** Runs action now when logged in, otherwise after a successful login. */
    public static void require(Activity activity, Runnable action) {
        if (loggedIn(activity)) { if (action != null) action.run(); }
        else showLogin(activity, action);
    }

    /** Posted, so a screen that calls this and then finish() gets a toast instead of a dialog. */
    public static void showLogin(Activity activity, Runnable after) {
        if (activity == null) return;
        MAIN.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                Toast.makeText(activity.getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
                return;
            }
            AlertDialog old = showing.get();
            if (old != null && old.isShowing()) return;
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_login, null);
            EditText etPhone = view.findViewById(R.id.et_login_phone);
            EditText etPwd = view.findViewById(R.id.et_login_pwd);
            TextView tvStatus = view.findViewById(R.id.tv_login_status);
            AppDatabase db = AppDatabase.get(activity);
            String last = SyncService.phone(activity);
            etPhone.setText(last.isEmpty() ? db.kvGet("account_owner", "") : last);
            AlertDialog dlg = new AlertDialog.Builder(activity).setTitle("登录").setView(view)
                    .setNegativeButton("取消", null).setPositiveButton("登录", null)
                    .setNeutralButton("注册账号", (d, w) -> RegisterDialog.showRaw(activity, after)).create();
            // Rebound after show, so failed checks leave the dialog open.
            dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String phone = etPhone.getText().toString().trim();
                String pwd = etPwd.getText().toString();
                if (phone.length() != 11) { tvStatus.setText("手机号格式不正确"); return; }
                if (pwd.isEmpty()) { tvStatus.setText("请输入密码"); return; }
                tvStatus.setText("正在登录…");
                SyncService.saveConfig(activity, db.kvGet("server_url", ""), phone);
                SyncService.loginAndSync(activity, pwd, (ok, msg) -> {
                    if (!ok) { tvStatus.setText("登录失败：" + msg); return; }
                    dlg.dismiss();
                    if (after != null) after.run();
                });
            }));
            showing = new WeakReference<>(dlg);
            dlg.show();
        });
    }
}
