/*
 * Shows a dialog that turns the locally stored personal account into an enterprise account. The
 * phone is read from the local key-value store and the legal-representative field is pre-filled
 * from the stored user name. The same order holds as in registration: fetch captcha, send an SMS
 * for the enterprise scene, then submit, each call on its own background thread with results posted
 * to the UI. On success the returned token replaces the stored one and data is refreshed before a
 * toast confirms the upgrade.
 */
package com.pridevo.paiji.features.me;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.service.SyncService;

import org.json.JSONObject;

/** 个人账号升级为企业账号。 */
public final class UpgradeEnterpriseDialog {
    private UpgradeEnterpriseDialog() {}

    public static void show(Activity activity) {
        // Without an Activity there is no host for the dialog, so nothing happens.
        if (activity == null) return;
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_upgrade_enterprise, null);
        TextView tvPhone = view.findViewById(R.id.tv_up_phone);
        EditText etOrg = view.findViewById(R.id.et_up_org);
        EditText etCredit = view.findViewById(R.id.et_up_credit);
        EditText etLegal = view.findViewById(R.id.et_up_legal);
        EditText etSms = view.findViewById(R.id.et_up_sms);
        TextView btnSendSms = view.findViewById(R.id.btn_up_send_sms);
        TextView tvCaptcha = view.findViewById(R.id.tv_up_captcha);
        EditText etAnswer = view.findViewById(R.id.et_up_answer);
        TextView tvStatus = view.findViewById(R.id.tv_up_status);
        AppDatabase db = AppDatabase.get(activity);
        // Defaults to an empty string when no phone is stored; that value is still sent with the
        // SMS request.
        final String phone = db.kvGet("member_phone", "");
        final String personalName = db.kvGet("user_name", "");
        tvPhone.setText("升级账号：" + phone);
        // Pre-filled only when a name is stored; the user can still edit it.
        if (!personalName.isEmpty()) etLegal.setText(personalName);
        final long[] captchaId = {0};
        final CountDownTimer[] smsTimer = {null};
        final int[] smsRemain = {0};
        // Starts a 60-second resend cooldown, cancelling any earlier timer first.
        final Runnable startSmsCooldown = () -> {
            if (smsTimer[0] != null) smsTimer[0].cancel();
            smsRemain[0] = 60;
            btnSendSms.setEnabled(false); btnSendSms.setTextColor(0xFF999999);
            smsTimer[0] = new CountDownTimer(60000, 1000) {
                // The label shows whole seconds, e.g. ms = 45000 gives "45s 后重发".
                @Override public void onTick(long ms) { smsRemain[0] = (int) (ms / 1000); btnSendSms.setText(smsRemain[0] + "s 后重发"); }
                @Override public void onFinish() { smsRemain[0] = 0; btnSendSms.setEnabled(true); btnSendSms.setTextColor(0xFFF28C28); btnSendSms.setText("发送验证码"); }
            };
            smsTimer[0].start();
        };
        android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(activity)
                .setTitle("申请企业账号").setView(view)
                .setNegativeButton("取消", null).setPositiveButton("提交升级", null).create();
        // No phone check is needed here because the phone comes from storage.
        tvCaptcha.setOnClickListener(v -> {
            tvStatus.setText("正在获取验证题…");
            new Thread(() -> {
                try {
                    JSONObject r = SyncService.registerCaptcha(activity);
                    captchaId[0] = r.optLong("captcha_id");
                    String q = r.optString("question");
                    tvCaptcha.post(() -> { tvCaptcha.setText(q); tvStatus.setText("请计算并填写结果，再发送验证码"); });
                } catch (Exception e) { tvCaptcha.post(() -> tvStatus.setText("获取失败：" + e.getMessage())); }
            }).start();
        });
        btnSendSms.setOnClickListener(v -> {
            if (smsRemain[0] > 0) { tvStatus.setText(smsRemain[0] + "s 后可重发"); return; }
            // Zero means no captcha has been fetched, since optLong returns 0 when the id is
            // absent.
            if (captchaId[0] == 0) { tvStatus.setText("先点击获取算术验证题"); return; }
            String ans = etAnswer.getText().toString().trim();
            if (ans.isEmpty()) { tvStatus.setText("先填写算术结果"); return; }
            tvStatus.setText("正在发送…");
            new Thread(() -> {
                try {
                    // As in RegisterDialog, a dev_code in the reply (no SMS channel) is shown in the status line.
                    String dev = SyncService.registerSendSms(activity, phone, "enterprise", captchaId[0], ans).optString("dev_code", "");
                    btnSendSms.post(() -> { startSmsCooldown.run(); tvStatus.setText(dev.isEmpty() ? "验证码已发送，请查收短信" : "开发联调验证码：" + dev + "（未配置短信通道，自动回显）"); });
                } catch (Exception e) { btnSendSms.post(() -> tvStatus.setText("发送失败：" + e.getMessage())); }
            }).start();
        });
        // Rebinding after show keeps the dialog open when a check fails.
        dlg.setOnShowListener(d -> dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String org = etOrg.getText().toString().trim();
            String credit = etCredit.getText().toString().trim().toUpperCase(java.util.Locale.US);
            String legal = etLegal.getText().toString().trim();
            String sms = etSms.getText().toString().trim();
            if (org.isEmpty()) { tvStatus.setText("请填写企业名称"); return; }
            // Checked after uppercasing; only the length of 18 is enforced.
            if (credit.length() != 18) { tvStatus.setText("信用代码须 18 位"); return; }
            if (legal.isEmpty()) { tvStatus.setText("请填写法定代表人（本人姓名）"); return; }
            if (sms.isEmpty()) { tvStatus.setText("请填写短信验证码"); return; }
            tvStatus.setText("正在提交…");
            new Thread(() -> {
                try {
                    // The phone is not passed; only company fields and the SMS code go with the
                    // request.
                    JSONObject r = SyncService.upgradeEnterprise(activity, org, credit, legal, sms);
                    // Only the token is replaced, with an empty string if none is returned; the
                    // stored phone stays the same.
                    db.kvSet("api_token", r.optString("token", ""));
                    // Refresh errors are ignored so a completed upgrade is still reported.
                    try { SyncService.refreshAll(activity); } catch (Exception ignored) {}
                    activity.runOnUiThread(() -> { dlg.dismiss(); android.widget.Toast.makeText(activity, "升级成功：" + r.optString("org_name", org) + "（企业管理员）", android.widget.Toast.LENGTH_LONG).show(); });
                } catch (Exception e) {
                    // On failure the dialog stays open and shows the error message.
                    activity.runOnUiThread(() -> tvStatus.setText("升级失败：" + e.getMessage()));
                }
            }).start();
        }));
        // Cancels the cooldown so ticks stop once the dialog is gone.
        dlg.setOnDismissListener(d -> { if (smsTimer[0] != null) smsTimer[0].cancel(); });
        dlg.show();
    }
}
