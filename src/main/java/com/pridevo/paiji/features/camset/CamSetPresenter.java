/*
 * Loads camera settings from the AppDatabase key-value store and from SyncService, pushes them to
 * the view, and stores each switch as "1" or "0" under a fixed key. The database handle is set in
 * onCreateView, so load and the setters depend on the presenter being attached first. saveAndSync
 * stores the URL and phone before checking that they are configured, then reports login-and-sync
 * progress and the result through bindSyncStatus.
 */
package com.pridevo.paiji.features.camset;

import android.content.Intent;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.tplpanel.TemplatePanelActivity;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BasePresenter;
import com.pridevo.paiji.service.SyncService;

public class CamSetPresenter extends BasePresenter<CamSetContract.View>
        implements CamSetContract.Presenter {

    private AppDatabase db;

    @Override protected void onCreateView(CamSetContract.View v) {
        db = AppDatabase.get(activity());
    }

    @Override public void load() {
        if (!isAttached()) return;
        // Defaults apply when a key was never written: save-original and auto-upload start off,
        // and remember-watermark starts on.
        view().bindSwitches(db.kvGetBool("save_original", false),
                db.kvGetBool("remember_watermark", true),
                db.kvGetBool("auto_upload", false));
        WatermarkTemplate def = db.defaultTemplate();
        // Shows fixed placeholder text when no default template exists.
        view().bindDefaultTemplate(def == null ? "未选择" : def.name);
        view().bindSync(SyncService.serverUrl(activity()),
                SyncService.phone(activity()), SyncService.lastSyncText(activity()));
    }

    @Override public void saveAndSync(String url, String phone, String password) {
        if (activity() == null) return;
        SyncService.saveConfig(activity(), url, phone);
        if (!SyncService.configured(activity())) {
            view().bindSyncStatus("请填写服务端地址与手机号");
            return;
        }
        view().bindSyncStatus("正在登录…");
        // The callback can arrive after the screen is gone, so attachment is checked again; a
        // failed result gets a warning prefix before the message.
        SyncService.loginAndSync(activity(), password, (ok, msg) -> {
            if (!isAttached()) return;
            view().bindSyncStatus((ok ? "" : "⚠ ") + msg);
        });
    }

    @Override public void setSaveOriginal(boolean on) { db.kvSet("save_original", on ? "1" : "0"); }
    @Override public void setRemember(boolean on)     { db.kvSet("remember_watermark", on ? "1" : "0"); }
    @Override public void setAutoUpload(boolean on)   { db.kvSet("auto_upload", on ? "1" : "0"); }

    @Override public void openTemplatePanel() {
        if (activity() == null) return;
        activity().startActivity(new Intent(activity(), TemplatePanelActivity.class));
    }
}
