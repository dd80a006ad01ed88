/*
 * Camera-settings screen that forwards toggles and taps to a CamSetPresenter and shows what the
 * presenter binds back. The sync methods of the contract are accepted but do nothing here. The
 * presenter is attached in onCreate and detached in onDestroy. It reloads on every onResume, so
 * coming back from the template panel shows the current default template name.
 */
package com.pridevo.paiji.features.camset;

import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pridevo.paiji.R;
import com.pridevo.paiji.util.UiUtil;

/**
 * 相机设置（只管拍摄）：拍摄开关、默认水印。
 * 模板编辑统一交给「模板面板」。
 */
public class CameraSettingsActivity extends AppCompatActivity implements CamSetContract.View {

    private CamSetPresenter presenter;
    private Switch swOriginal, swRemember, swAutoUpload;
    private TextView defaultTpl;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_camset);
        swOriginal = findViewById(R.id.sw_original);
        swRemember = findViewById(R.id.sw_remember);
        swAutoUpload = findViewById(R.id.sw_auto_upload);
        defaultTpl = findViewById(R.id.default_tpl);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        defaultTpl.setOnClickListener(v -> presenter.openTemplatePanel());

        presenter = new CamSetPresenter();
        presenter.attach(this, this);

        // load runs in onResume, after these listeners exist. When bindSwitches changes a switch's
        // state through setChecked, the listener fires and writes the value it just read back to
        // the store.
        swOriginal.setOnCheckedChangeListener((button, checked) -> presenter.setSaveOriginal(checked));
        swRemember.setOnCheckedChangeListener((button, checked) -> presenter.setRemember(checked));
        swAutoUpload.setOnCheckedChangeListener((button, checked) -> presenter.setAutoUpload(checked));
    }

    @Override protected void onResume() { super.onResume(); if (presenter != null) presenter.load(); }

    @Override public void bindSwitches(boolean saveOriginal, boolean rememberWatermark, boolean autoUpload) {
        swOriginal.setChecked(saveOriginal); swRemember.setChecked(rememberWatermark); swAutoUpload.setChecked(autoUpload);
    }
    @Override public void bindDefaultTemplate(String name) { defaultTpl.setText(name); }
    @Override public void bindSync(String url, String phone, String last) { /* 本页不显示同步信息 */ }
    @Override public void bindSyncStatus(String s) { /* 本页不显示同步状态 */ }

    @Override public void toast(String msg) { UiUtil.toast(this, msg); }
    /**
     * Counts the screen as usable only while it is neither finishing nor destroyed.
     */
    @Override public boolean isAlive() { return !isFinishing() && !isDestroyed(); }
    @Override protected void onDestroy() { if (presenter != null) presenter.detach(); super.onDestroy(); }
}
