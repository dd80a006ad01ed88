/*
 * Drives the Me tab: load binds local data at once, then, when sync is configured, syncs and binds
 * again on completion. bind shows placeholders when no token is stored, otherwise user, team and
 * template data from MeModel. The open methods start activities or show dialogs built from stored
 * data, and logout and registration end by rebinding or reloading.
 */
package com.pridevo.paiji.features.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.camset.CameraSettingsActivity;
import com.pridevo.paiji.features.editor.WatermarkEditorActivity;
import com.pridevo.paiji.features.help.HelpActivity;
import com.pridevo.paiji.features.report.ReportActivity;
import com.pridevo.paiji.features.team.TeamManageActivity;
import com.pridevo.paiji.model.Team;
import com.pridevo.paiji.model.UserProfile;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BasePresenter;
import com.pridevo.paiji.service.SyncService;

import org.json.JSONArray;
import org.json.JSONObject;

/** MVP：「我的」Tab 页的业务逻辑。 */
public class MePresenter extends BasePresenter<MeContract.View> implements MeContract.Presenter {

    /**
     * Created in the onCreateView hook; bind, openProfile and openPlan all read through it.
     */
    private MeModel model;

    @Override protected void onCreateView(MeContract.View view) {
        model = new MeModel(activity());
    }

    @Override public void load() {
        if (!isAttached()) return;
        bind();
        // The sync result is ignored: bind runs again whether or not sync succeeded, and only if
        // the view is still attached when the callback arrives.
        if (activity() != null && SyncService.configured(activity())) {
            SyncService.syncNow(activity(), (ok, msg) -> {
                if (isAttached()) bind();
            });
        }
    }

    private void bind() {
        if (!isAttached()) return;
        // An empty token means logged out. The placeholder name here is the string
        // MeFragment.bindProfile compares against, so change both together.
        if (SyncService.token(activity()).isEmpty()) {
            // 未登录：显示占位内容并隐藏团队相关项。
            view().bindProfile("拍", "未登录", "登录后同步团队信息 · 拍照留痕");
            view().bindPlan("", "登录并加入企业后可用团队功能");
            view().bindWatermarkName("");
            view().setLoggedOut(true);
            return;
        }
        UserProfile u = model.user();
        String org = model.orgName();
        // The organisation name wins over the profile's team name: org "" with teamName "Site A"
        // shows "Site A"; org "X" shows "X".
        String teamDisp = org == null || org.isEmpty() ? u.teamName : org;
        view().bindProfile(u.avatarChar(), u.name,
                activity().getString(R.string.me_role_line,
                        u.role, teamDisp, u.empNo));
        Team t = model.team();
        view().bindPlan(t.planTitle, activity().getString(
                R.string.me_plan_desc, t.planExpire));
        WatermarkTemplate tpl = model.defaultTemplate();
        // A missing default template leaves the watermark row's value empty.
        view().bindWatermarkName(tpl != null ? tpl.name : "");
        view().setLoggedOut(false);
    }

    @Override public void openWatermarkSetting() {
        // The policy defaults to false when unset; when set, the editor is not opened.
        if (activity() != null && SyncService.policy(activity(), "forbid_custom", false)) {
            toast("企业已关闭自定义水印，仅可使用团队模板");
            return;
        }
        start(WatermarkEditorActivity.class);
    }

    @Override public void openCameraSetting() { start(CameraSettingsActivity.class); }

    @Override public void openReport() { start(ReportActivity.class); }

    @Override public void openProfile() {
        if (activity() == null) return;
        UserProfile u = model.user();
        String phone = AppDatabase.get(activity()).kvGet("member_phone", "");
        // Empty fields show a dash through nz, an unbound phone says so, and an empty name falls
        // back to the logged-out label.
        String msg = "手机号：" + (phone.isEmpty() ? "未绑定" : phone)
                + "\n姓名：" + (u.name != null && !u.name.isEmpty() ? u.name : "未登录")
                + "\n身份：" + nz(u.role)
                + "\n工号：" + nz(u.empNo)
                + "\n团队/项目：" + nz(u.teamName)
                + "\n本机照片：" + model.countPhotos() + " 张"
                + "\n连续打卡：" + u.streakDays + " 天";
        new AlertDialog.Builder(activity())
                .setTitle("个人信息")
                .setMessage(msg)
                .setPositiveButton("知道了", null)
                .show();
    }

    private static String nz(String s) {
        return s == null || s.isEmpty() ? "—" : s;
    }

    @Override public void openTeam() { start(TeamManageActivity.class); }

    @Override public void openHelp() { start(HelpActivity.class); }

    @Override public void openPlan() {
        if (activity() == null) return;
        // Plan details come only from server JSON cached in the key-value store; nothing is
        // fetched here.
        String json = model.planJson();
        if (json == null || json.isEmpty()) {
            toast("未连接企业管理后台，套餐信息暂不可用");
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            JSONArray feats = o.optJSONArray("features");
            StringBuilder sb = new StringBuilder();
            sb.append("套餐：").append(o.optString("plan", "—")).append('\n');
            sb.append("到期：").append(o.optString("expire_at", "—")).append('\n');
            // optInt and optDouble give 0 for missing keys, so {"seats_used":3,"seats_total":10}
            // prints 3 / 10 and an absent storage quota prints 0.0.
            sb.append("席位：").append(o.optInt("seats_used"))
                    .append(" / ").append(o.optInt("seats_total")).append('\n');
            sb.append("单价：¥").append(o.optDouble("price_per_seat", 0))
                    .append(" / 人 / 月\n");
            sb.append("存储：").append(o.optDouble("storage_used", 0))
                    .append(" TB / ").append(o.optDouble("storage_quota", 0))
                    .append(" TB\n");
            // Added only for a non-empty array; a missing or non-array "features" value yields
            // null and is skipped.
            if (feats != null && feats.length() > 0) {
                sb.append("权益：\n");
                for (int i = 0; i < feats.length(); i++) {
                    sb.append("· ").append(feats.optString(i)).append('\n');
                }
            }
            new AlertDialog.Builder(activity())
                    .setTitle("套餐详情")
                    .setMessage(sb.toString().trim())
                    .setPositiveButton("知道了", null)
                    .setNeutralButton("订购与发票", (d, w) ->
                            toast("请在企业管理的 Web 后台「计费与订单」中办理"))
                    .show();
        } catch (Exception e) {
            // Reached when the cached string is not a valid JSON object.
            toast("套餐信息解析失败");
        }
    }

    private void start(Class<?> cls) {
        if (activity() == null) return;
        activity().startActivity(new Intent(activity(), cls));
    }

    @Override public void logout() {
        if (activity() == null) return;
        // Without a token there is nothing to clear, so no confirmation dialog is shown.
        if (SyncService.token(activity()).isEmpty()) {
            toast("当前未登录团队账号");
            return;
        }
        new AlertDialog.Builder(activity())
                .setTitle("退出登录")
                .setMessage("退出后将清除本机的团队同步信息，本地照片保留。")
                .setPositiveButton("退出", (d, w) -> {
                    SyncService.logout(activity());
                    toast("已退出登录");
                    // Rebinding after SyncService.logout lets bind's token check switch the view
                    // to its logged-out content.
                    if (isAttached()) bind();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override public void openRegister() {
        // The callback toasts the result and reloads, which also syncs when configured, but only
        // while an activity is still present.
        RegisterDialog.show(this, msg -> {
            // 提示结果后重载资料页。
            if (activity() != null) {
                toast(msg);
                if (isAttached()) load();
            }
        });
    }

    /** 获取当前 Activity，用于弹出对话框。 */
    public Activity activityForDialog() { return activity(); }
}
