/*
 * Shows a registration dialog that runs three network steps in a fixed order: fetch an arithmetic
 * captcha, send an SMS code using the captcha id and answer, then submit a personal or enterprise
 * registration. Each network call runs on a fresh background thread that ends with it, and its
 * result or error goes back to the UI thread and into the status line. Per-dialog state (captcha
 * id, cooldown timer, seconds left) lives in one-element arrays so the lambdas can change it. On
 * success the old session is dropped, the new phone and token are stored, the account is switched
 * and data is refreshed before the dialog closes.
 */
package com.pridevo.paiji.features.me;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.service.SyncService;

import org.json.JSONObject;

/** 注册账号弹框（个人 / 企业切换）。 */
public final class RegisterDialog {
    private RegisterDialog() {}

    /**
     * Completion callback; show() always passes the fixed success text, whichever account type was
     * registered.
     */
    interface Done { void onFinish(String message); }

    /** Presenter 入口。 */
    static void show(MePresenter presenter, Done done) {
        // Adapts Done to a Runnable; a null Done becomes a null Runnable, which the success path
        // checks before running.
        showRaw(presenter.activityForDialog(), done == null ? null : () -> done.onFinish("注册成功"));
    }

    /** 直接传 Activity + Runnable 的入口。 */
    public static void showRaw(Activity activity, Runnable done) {
        // Without an Activity there is nothing to inflate the layout or host the dialog, so the
        // call does nothing.
        if (activity == null) return;
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_register, null);
        EditText etPhone = view.findViewById(R.id.et_reg_phone);
        EditText etAnswer = view.findViewById(R.id.et_reg_answer);
        EditText etSms = view.findViewById(R.id.et_reg_sms);
        EditText etPassword = view.findViewById(R.id.et_reg_password);
        EditText etOrg = view.findViewById(R.id.et_reg_org);
        EditText etCredit = view.findViewById(R.id.et_reg_credit);
        EditText etLegal = view.findViewById(R.id.et_reg_legal);
        TextView tvCaptcha = view.findViewById(R.id.tv_captcha);
        TextView btnSendSms = view.findViewById(R.id.btn_send_sms);
        TextView tvStatus = view.findViewById(R.id.tv_reg_status);
        RadioGroup rgScene = view.findViewById(R.id.rg_scene);
        View box = view.findViewById(R.id.box_enterprise);
        // Zero means no captcha has been fetched yet, and sending an SMS is refused while it stays
        // zero.
        final long[] captchaId = {0};
        final CountDownTimer[] smsTimer = {null};
        // Seconds left in the resend cooldown; any value above zero blocks the send button's
        // handler.
        final int[] smsRemain = {0};
        // Held in an array so the send handler's posted callback can reach the cooldown routine.
        final Runnable[] startSmsCooldown = new Runnable[1];
        startSmsCooldown[0] = () -> {
            // Cancelling any running timer first keeps two timers from writing to the same button.
            if (smsTimer[0] != null) smsTimer[0].cancel();
            smsRemain[0] = 60;
            btnSendSms.setEnabled(false);
            btnSendSms.setTextColor(0xFF999999);
            btnSendSms.setText("60s 后重发");
            smsTimer[0] = new CountDownTimer(60000, 1000) {
                // Remaining seconds are truncated, e.g. ms = 59400 gives 59.
                @Override public void onTick(long ms) { smsRemain[0] = (int) (ms / 1000); btnSendSms.setText(smsRemain[0] + "s 后重发"); }
                // Clearing smsRemain here is what lets the send handler accept the next click.
                @Override public void onFinish() { smsRemain[0] = 0; btnSendSms.setEnabled(true); btnSendSms.setTextColor(0xFFF28C28); btnSendSms.setText("发送验证码"); }
            };
            smsTimer[0].start();
        };
        // The listener fires only on later changes, so the next line sets the enterprise box's
        // starting visibility.
        rgScene.setOnCheckedChangeListener((g, id) -> box.setVisibility(id == R.id.rb_enterprise ? View.VISIBLE : View.GONE));
        box.setVisibility(rgScene.getCheckedRadioButtonId() == R.id.rb_enterprise ? View.VISIBLE : View.GONE);
        // The positive button gets a null listener here and is rebound in the show listener.
        android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(activity)
                .setTitle("注册账号").setView(view)
                .setNegativeButton("取消", null).setPositiveButton("注册", null).create();
        tvCaptcha.setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            if (phone.isEmpty()) { tvStatus.setText("先填写手机号"); return; }
            tvStatus.setText("正在获取验证题…");
            new Thread(() -> {
                try {
                    JSONObject r = SyncService.registerCaptcha(activity);
                    // optLong yields 0 when captcha_id is missing, which keeps SMS sending
                    // blocked.
                    captchaId[0] = r.optLong("captcha_id");
                    String q = r.optString("question");
                    tvCaptcha.post(() -> { tvCaptcha.setText(q); tvStatus.setText("请计算上方算术题并填写结果"); });
                } catch (Exception e) { tvCaptcha.post(() -> tvStatus.setText("获取失败：" + e.getMessage())); }
            }).start();
        });
        btnSendSms.setOnClickListener(v -> {
            if (smsRemain[0] > 0) { tvStatus.setText(smsRemain[0] + "s 后可重发"); return; }
            if (captchaId[0] == 0) { tvStatus.setText("先获取验证题"); return; }
            String ans = etAnswer.getText().toString().trim();
            if (ans.isEmpty()) { tvStatus.setText("先填写算术结果"); return; }
            // The scene is read on the UI thread before the background task starts.
            final String scene = rgScene.getCheckedRadioButtonId() == R.id.rb_enterprise ? "enterprise" : "personal";
            tvStatus.setText("正在发送…");
            new Thread(() -> {
                try {
                    JSONObject r = SyncService.registerSendSms(activity, etPhone.getText().toString().trim(), scene, captchaId[0], ans);
                    // When the response carries dev_code, the status line shows that code in place
                    // of the normal sent message.
                    String dev = r.optString("dev_code", "");
                    btnSendSms.post(() -> { startSmsCooldown[0].run(); tvStatus.setText(dev.isEmpty() ? "验证码已发送，请查收短信" : "开发联调验证码：" + dev + "（未配置短信通道，自动回显）"); });
                } catch (Exception e) { btnSendSms.post(() -> tvStatus.setText("发送失败：" + e.getMessage())); }
            }).start();
        });
        // Rebinding the positive button after show stops the dialog from closing by itself, so
        // failed checks leave it open.
        dlg.setOnShowListener(d -> dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            String sms = etSms.getText().toString().trim();
            boolean ent = rgScene.getCheckedRadioButtonId() == R.id.rb_enterprise;
            // Only the length is checked: exactly 11 characters.
            if (phone.length() != 11) { tvStatus.setText("手机号格式不正确"); return; }
            if (sms.isEmpty()) { tvStatus.setText("请填写短信验证码"); return; }
            String pwd = etPassword.getText().toString().trim();
            // Requires at least 6 characters with at least one ASCII letter and one digit, e.g.
            // "abc123" passes and "abcdef" fails.
            if (pwd.length() < 6 || !pwd.matches(".*[a-zA-Z].*") || !pwd.matches(".*\\d.*")) { tvStatus.setText("密码需 6-32 位且同时包含字母和数字"); return; }
            String org = "", credit = "", legal = "";
            if (ent) {
                org = etOrg.getText().toString().trim();
                // Uppercasing with Locale.US keeps device locale rules from changing letters in
                // the code.
                credit = etCredit.getText().toString().trim().toUpperCase(java.util.Locale.US);
                legal = etLegal.getText().toString().trim();
                if (org.isEmpty()) { tvStatus.setText("请填写企业名称"); return; }
                if (credit.length() != 18) { tvStatus.setText("信用代码须 18 位"); return; }
                if (legal.isEmpty()) { tvStatus.setText("请填写法定代表人"); return; }
            }
            // Copied into final locals because org, credit and legal are reassigned above and a
            // lambda cannot capture them.
            final String o = org, c = credit, l = legal;
            tvStatus.setText("正在注册…");
            new Thread(() -> {
                try {
                    JSONObject r = ent ? SyncService.registerEnterprise(activity, phone, pwd, sms, o, c, l)
                                       : SyncService.registerPersonal(activity, phone, pwd, sms);
                    // 注册成功即登录：丢旧 token → 切到新账号 → 重拉数据
                    SyncService.logout(activity);
                    // After logout, the new phone and token are written before the account switch,
                    // which works from them.
                    AppDatabase db = AppDatabase.get(activity);
                    db.kvSet("member_phone", phone);
                    // A missing token is stored as an empty string.
                    db.kvSet("api_token", r.optString("token", ""));
                    SyncService.onAccountSwitched(activity, phone);
                    // A refresh failure is swallowed, so registration still counts as successful.
                    try { SyncService.refreshAll(activity); } catch (Exception ignored) {}
                    // Falls back to the entered company name if the response has no org_name.
                    String msg = ent ? "注册成功：" + r.optString("org_name", o) : "注册成功（个人账号）";
                    activity.runOnUiThread(() -> { dlg.dismiss(); if (done != null) done.run(); android.widget.Toast.makeText(activity, msg, android.widget.Toast.LENGTH_LONG).show(); });
                } catch (Exception e) {
                    // Any failure in registration or the account switch leaves the dialog open
                    // with the error text.
                    activity.runOnUiThread(() -> tvStatus.setText("注册失败：" + e.getMessage()));
                }
            }).start();
        }));
        // Stops the cooldown so no more ticks touch the dismissed dialog's views.
        dlg.setOnDismissListener(d -> { if (smsTimer[0] != null) smsTimer[0].cancel(); });
        dlg.show();
    }
}
