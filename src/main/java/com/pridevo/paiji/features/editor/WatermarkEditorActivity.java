/*
 * Shows a full-screen editor for one watermark template, in which the presenter owns the draft and
 * this activity only renders it and forwards user actions. The presenter calls back into
 * bindTemplate, bindFieldRows, bindAdvancedRows, refreshPreview and updateStyleControls, and each
 * of these rebuilds its views from the template passed in. Dialogs for logo, field values, rename,
 * custom lines, colors and save-as collect input and hand it to presenter methods. Opening the
 * style tool sets a flag, so that the following onResume reloads the draft instead of only
 * refreshing the preview.
 */
package com.pridevo.paiji.features.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.style.StyleEditorActivity;
import com.pridevo.paiji.model.FieldCatalog;
import com.pridevo.paiji.model.FieldDef;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.model.WmField;
import com.pridevo.paiji.model.WmStyle;
import com.pridevo.paiji.service.AuthGate;
import com.pridevo.paiji.ui.WatermarkOverlayView;
import com.pridevo.paiji.util.UiUtil;
import com.pridevo.paiji.watermark.FieldResolver;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 水印模板编辑器（全屏 Activity）。
 * 更多样式参数由 StyleEditorActivity 承载；
 * 本页只保留字段与模板本身（名称、位置、颜色快捷、保存）。
 */
public class WatermarkEditorActivity extends AppCompatActivity implements EditorContract.View {

    /**
     * Created only after the login check passes, so it stays null when onCreate finishes early;
     * onResume and onDestroy test for that.
     */
    private EditorPresenter presenter;

    private TextView title;
    private WatermarkOverlayView preview;
    private LinearLayout fieldContainer;
    private LinearLayout advancedContainer;
    private LinearLayout posContainer;
    private LinearLayout colorContainer;
    private TextView expandText;
    private TextView advancedHint;
    /**
     * Remembered across presenter rebinds, so advanced rows are rebuilt only while the section is
     * open.
     */
    private boolean advancedOpen = false;
    private boolean openedStyleEditor = false;   // 从"更多样式"返回时重载模板

    /**
     * Registered in onCreate before the activity starts, which the activity-result API requires;
     * launched from the logo dialog with an image MIME filter.
     */
    private ActivityResultLauncher<String> logoPicker;

    // 位置：0 左上 3 左下 2 右上 5 右下 1 顶部居中
    private final int[] POS_VALUES = {WmStyle.POS_LEFT_TOP, WmStyle.POS_LEFT_BOTTOM, WmStyle.POS_RIGHT_TOP,
            WmStyle.POS_RIGHT_BOTTOM, WmStyle.POS_TOP_CENTER};
    /**
     * Index-aligned with POS_VALUES: chip i shows label i and sets position POS_VALUES[i].
     */
    private final int[] POS_LABELS = {
            R.string.pos_left_top, R.string.pos_left_bottom, R.string.pos_right_top,
            R.string.pos_right_bottom, R.string.pos_top_center};

    /**
     * Index-aligned with COLOR_DRAWABLES; a dot is drawn as selected only when the style's text
     * color equals its entry exactly.
     */
    private final int[] COLOR_VALUES = {0xFFFFFFFF, 0xFF1A1A1A, 0xFFFFC300, 0xFF00C2D1, 0xFF22A06B};
    private final int[] COLOR_DRAWABLES = {
            R.drawable.bg_color_white, R.drawable.bg_color_black, R.drawable.bg_color_yellow,
            R.drawable.bg_color_cyan, R.drawable.bg_color_green};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaves before setContentView, so none of the views, the picker or the presenter exist
        // for a user who is not logged in.
        if (!AuthGate.loggedIn(this)) {
            AuthGate.showLogin(this, null);
            finish();
            return;
        }
        setContentView(R.layout.activity_tmpl_editor);
        initViews();

        logoPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) handleLogo(uri);
        });

        presenter = new EditorPresenter();
        presenter.attach(this, this);
        // The id defaults to 0L when the caller passes no "templateId" extra; the presenter
        // decides what that means.
        presenter.load(getIntent().getLongExtra("templateId", 0L));
    }

    private void initViews() {
        title = findViewById(R.id.title);
        preview = findViewById(R.id.preview);
        fieldContainer = findViewById(R.id.field_container);
        advancedContainer = findViewById(R.id.advanced_container);
        posContainer = findViewById(R.id.pos_container);
        colorContainer = findViewById(R.id.color_container);
        expandText = findViewById(R.id.expand_text);
        advancedHint = findViewById(R.id.advanced_hint);

        findViewById(R.id.close).setOnClickListener(v -> finish());
        findViewById(R.id.done).setOnClickListener(v -> presenter.done());
        findViewById(R.id.save_as).setOnClickListener(v -> showSaveAsDialog());
        findViewById(R.id.more_style).setOnClickListener(v -> openStyleEditor());
        findViewById(R.id.rename).setOnClickListener(v -> showRenameDialog());
        findViewById(R.id.search).setOnClickListener(v ->
                UiUtil.toast(this, getString(R.string.tpl_chip_search)));
        findViewById(R.id.contact).setOnClickListener(v ->
                UiUtil.toast(this, "已收到你的需求，客服将在 1 个工作日内联系你（400-000-0000）"));
        findViewById(R.id.add_custom).setOnClickListener(v -> showAddCustomDialog());
        findViewById(R.id.more_toggle).setOnClickListener(v -> toggleAdvanced());
        findViewById(R.id.custom_color).setOnClickListener(v -> showColorPicker());

        // 预览占位图
        Bitmap sample = UiUtil.placeholder(900, 560, 0xFF3E4A57, 0xFF1B2229);
        // The preview draws the template over a fixed 900x560 generated bitmap rather than a real
        // photo.
        preview.setSampleBitmap(sample);
        preview.setWidthRatio(0.94f);
    }

    // ---------------- 跳转独立样式工具页 ----------------
    private void openStyleEditor() {
        Intent it = new Intent(this, StyleEditorActivity.class);
        // Without a draft no id is passed, and StyleEditorActivity receives the intent with no
        // "templateId" extra.
        if (presenter.draft() != null) it.putExtra("templateId", presenter.draft().id);
        openedStyleEditor = true;
        startActivity(it);
    }

    // ---------------- Presenter 回调 ----------------
    @Override
    public void bindTemplate(WatermarkTemplate t) {
        title.setText(t.name);
    }

    @Override
    public void bindFieldRows(WatermarkTemplate t) {
        fieldContainer.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        // The loop index, not the field id, identifies a row to the presenter, so indices must
        // match t.rows at the time of the callback.
        for (int i = 0; i < t.rows.size(); i++) {
            WmField f = t.rows.get(i);
            View row = inf.inflate(R.layout.item_wmfield, fieldContainer, false);
            TextView label = row.findViewById(R.id.label);
            View vip = row.findViewById(R.id.vip_dot);
            Switch sw = row.findViewById(R.id.switch_field);

            String val = displayValue(f, t);
            // Uses a full-width colon and drops it together with the value when displayValue
            // returns an empty string.
            label.setText(f.label + (val.isEmpty() ? "" : "：" + val));
            label.setAlpha(f.locked ? 0.45f : 1f);
            vip.setVisibility(FieldCatalog.isVip(f.fieldId) ? View.VISIBLE : View.GONE);
            // Set before the listener is attached, so filling in the initial state does not call
            // presenter.toggleField.
            sw.setChecked(f.checked);
            sw.setEnabled(!f.locked);

            final int index = i;
            sw.setOnCheckedChangeListener((b, on) -> presenter.toggleField(index, on));
            row.setOnClickListener(v -> onFieldRowClick(index, f, t));
            fieldContainer.addView(row);
        }
    }

    /**
     * Every failure path, whether the stream is null, the copy fails or an exception is thrown,
     * shows the same logo_too_large message.
     */
    private void handleLogo(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                toast(getString(R.string.logo_too_large));
                return;
            }
            String path = UiUtil.copyToFiles(this, in, "logo_" + System.currentTimeMillis() + ".png");
            if (path == null) {
                toast(getString(R.string.logo_too_large));
                return;
            }
            // The size check runs on the copied file: for example, a 3 MB image is first copied
            // into app files and then deleted, and presenter.setLogo is never called.
            if (UiUtil.fileSize(path) > 2 * 1024 * 1024) {   // 体积上限 2MB
                new File(path).delete();
                toast(getString(R.string.logo_too_large));
                return;
            }
            presenter.setLogo(path);
            toast("品牌图已更新，拍摄页水印同步生效");
        } catch (Exception e) {
            toast(getString(R.string.logo_too_large));
        }
    }

    /** 已设置 → 可更换/删除；未设置 → 仅上传。*/
    private void showLogoDialog() {
        if (presenter.draft() == null) return;
        // logoPath 可能为 null
        String lp = presenter.draft().style.logoPath;
        boolean hasLogo = lp != null && !lp.isEmpty();
        // The second item exists only when a logo is set, so the else branch below can run only in
        // that case.
        String[] items = hasLogo ? new String[]{"上传 / 更换图片", "删除品牌图"}
                                 : new String[]{"上传 / 更换图片"};
        new AlertDialog.Builder(this)
                .setTitle(R.string.field_logo)
                .setItems(items, (d, w) -> {
                    if (w == 0) {
                        logoPicker.launch("image/*");
                    } else {
                        presenter.clearLogo();
                        toast("品牌图已删除");
                    }
                }).show();
    }

    /**
     * The checks run in priority order: the logo row shows its status, locked rows show the
     * resolver sample, empty fill-at-shoot fields show a placeholder, then the field's own value,
     * and finally the sample.
     */
    private String displayValue(WmField f, WatermarkTemplate t) {
        // 品牌图行：展示 设置/未设置 状态
        if ("logo".equals(f.fieldId)) {
            String lp = t.style == null ? null : t.style.logoPath;
            return (lp == null || lp.isEmpty()) ? "未设置（点击上传）" : "已设置（点击更换/删除）";
        }
        if (f.locked) {
            String s = FieldResolver.sample(t).get(f.fieldId);
            return s == null ? "" : s;
        }
        if (f.fillAtShoot && (f.value == null || f.value.isEmpty())) return "____（拍摄时填写）";
        if (f.value != null && !f.value.isEmpty()) return f.value;
        String s = FieldResolver.sample(t).get(f.fieldId);
        return s == null ? "" : s;
    }

    private void onFieldRowClick(int index, WmField f, WatermarkTemplate t) {
        // Tested before the locked check, so the logo row opens its dialog even when it is locked.
        if ("logo".equals(f.fieldId)) {
            showLogoDialog();
            return;
        }
        if (f.locked) {
            onReadOnly(getString(R.string.locked_field_tip));
            return;
        }
        // Non-editable rows that are not locked ignore the tap without any message.
        if (!f.editable) return;
        if (FieldCatalog.isVip(f.fieldId) && !presenter.isVipUser()) {
            toast(getString(R.string.vip_field_tip));
            return;
        }
        EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        // Caps input at 40 characters, and the cursor is moved to the end of the existing value.
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        et.setText(f.value);
        et.setSelection(et.getText().length());
        new AlertDialog.Builder(this)
                .setTitle(f.label)
                .setView(et)
                .setPositiveButton(R.string.ok, (d, w) -> presenter.setFieldValue(index, et.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void bindAdvancedRows(WatermarkTemplate t) {
        advancedContainer.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        List<FieldDef> defs = new ArrayList<>();
        // Only catalog entries flagged advanced are listed, in catalog order, whether or not the
        // template already contains them.
        for (FieldDef d : FieldCatalog.all()) if (d.advanced) defs.add(d);
        for (FieldDef d : defs) {
            WmField f = t.field(d.id);
            // A field absent from the template shows as off; toggling it lets the presenter add or
            // update it by id.
            boolean on = f != null && f.checked;
            View row = inf.inflate(R.layout.item_wmfield, advancedContainer, false);
            TextView label = row.findViewById(R.id.label);
            View vip = row.findViewById(R.id.vip_dot);
            Switch sw = row.findViewById(R.id.switch_field);
            label.setText(d.label);
            vip.setVisibility(d.vip ? View.VISIBLE : View.GONE);
            sw.setChecked(on);
            // 团队锁定：开关禁用；否则可切换
            sw.setEnabled(!t.teamLocked);
            // Attached after setChecked, as in bindFieldRows, so binding does not report changes
            // back to the presenter.
            sw.setOnCheckedChangeListener((b, checked) -> presenter.setAdvancedField(d.id, checked));
            advancedContainer.addView(row);
        }
    }

    private void toggleAdvanced() {
        advancedOpen = !advancedOpen;
        advancedContainer.setVisibility(advancedOpen ? View.VISIBLE : View.GONE);
        advancedHint.setVisibility(advancedOpen ? View.GONE : View.VISIBLE);
        expandText.setText(advancedOpen ? R.string.collapse : R.string.expand);
        // Rebinds only when opening, so the rows reflect the current draft rather than the state
        // when they were last built.
        if (advancedOpen && presenter.draft() != null) bindAdvancedRows(presenter.draft());
    }

    @Override
    public void refreshPreview(WatermarkTemplate t) {
        preview.setTemplate(t, FieldResolver.sample(t));
    }

    @Override
    public void updateStyleControls(WatermarkTemplate t) {
        // 位置选项
        posContainer.removeAllViews();
        for (int i = 0; i < POS_VALUES.length; i++) {
            final int pos = POS_VALUES[i];
            TextView chip = new TextView(this);
            chip.setText(getString(POS_LABELS[i]));
            chip.setTextSize(11f);
            chip.setGravity(Gravity.CENTER);
            int pad = UiUtil.dp(this, 9);
            int padV = UiUtil.dp(this, 5);
            chip.setPadding(pad, padV, pad, padV);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = UiUtil.dp(this, 5);
            chip.setLayoutParams(lp);
            // Selection is exact equality: a position missing from POS_VALUES, such as 4, leaves
            // every chip unselected.
            boolean sel = t.style.position == pos;
            chip.setBackgroundResource(sel ? R.drawable.bg_pos_selected : R.drawable.bg_pos_chip);
            chip.setTextColor(sel ? 0xFFFF7A00 : 0xFF8E8E93);
            chip.setOnClickListener(v -> presenter.setPosition(pos));
            posContainer.addView(chip);
        }
        // 颜色点
        colorContainer.removeAllViews();
        for (int i = 0; i < COLOR_VALUES.length; i++) {
            final int col = COLOR_VALUES[i];
            ImageView dot = new ImageView(this);
            int s = UiUtil.dp(this, 20);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
            lp.rightMargin = UiUtil.dp(this, 10);
            dot.setLayoutParams(lp);
            dot.setImageResource(COLOR_DRAWABLES[i]);
            // A color chosen in the custom picker that is not in COLOR_VALUES, for example the
            // sixth picker entry, leaves all five dots dimmed at 0.55 alpha.
            boolean sel = t.style.textColor == col;
            dot.setAlpha(sel ? 1f : 0.55f);
            dot.setScaleX(sel ? 1.15f : 1f);
            dot.setScaleY(sel ? 1.15f : 1f);
            dot.setOnClickListener(v -> presenter.setTextColor(col));
            colorContainer.addView(dot);
        }
    }

    // ---------------- 底部“另存为” / 重命名 / 自定义内容 / 颜色 ----------------
    private void showSaveAsDialog() {
        String[] items = new String[]{"保存为我的模板", "设为团队水印（管理员）", "设为默认模板"};
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.editor_save_as))
                .setItems(items, (d, w) -> {
                    if (w == 0) {
                        // Item indices 0, 1 and 2 map to the three labels in order.
                        presenter.saveAsMine();
                    } else if (w == 1) {
                        presenter.setAsTeamWatermark();   // 团队水印（管理员入口）
                    } else {
                        // 设为默认模板
                        if (presenter.draft() != null) {
                            // Unlike the other two options, this writes straight to the database
                            // with the draft id and does not go through the presenter.
                            AppDatabase.get(this).setDefaultTemplate(presenter.draft().id);
                            toast("已设为默认模板");
                        }
                    }
                }).show();
    }

    private void showRenameDialog() {
        if (presenter.draft() == null) return;
        EditText et = new EditText(this);
        et.setText(presenter.draft().name);
        // Limits the name to 20 characters; the entered text is trimmed before the presenter
        // receives it, and an empty result is passed on unchanged.
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        new AlertDialog.Builder(this)
                .setTitle("模板名称")
                .setView(et)
                .setPositiveButton(R.string.ok, (d, w) -> presenter.rename(et.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showAddCustomDialog() {
        if (presenter.draft() == null) return;
        // Checked before any dialog opens, so a locked team template never shows the input.
        if (presenter.isTeamLocked()) {   // 团队锁定：自定义新增禁用
            onReadOnly(getString(R.string.tpl_team_locked_tip));
            return;
        }
        EditText et = new EditText(this);
        et.setHint("请输入内容（最多 40 字）");
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        new AlertDialog.Builder(this)
                .setTitle(R.string.editor_custom_content)
                .setView(et)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    String s = et.getText().toString().trim();
                    // Whitespace-only input is rejected with the length tip; the positive button
                    // still closes the dialog, so the user must reopen it.
                    if (s.isEmpty()) { toast(getString(R.string.field_max_40)); return; }
                    presenter.addCustomLine(s);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showColorPicker() {
        String[] names = new String[]{"白", "黑", "黄", "青", "绿", "橙", "红", "蓝"};
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.editor_custom_color);
        // Index-aligned with names; the first five match COLOR_VALUES, and the last three have no
        // quick-pick dot.
        int[] values = new int[]{0xFFFFFFFF, 0xFF1A1A1A, 0xFFFFC300, 0xFF00C2D1, 0xFF22A06B,
                0xFFFF7A00, 0xFFE23B3B, 0xFF2F6BFF};
        b.setItems(names, (d, w) -> presenter.setTextColor(values[w]));
        b.show();
    }

    // ---------------- Done / 加载回调 ----------------
    @Override
    public void finishSaved(String msg) {
        if (msg != null) toast(msg);
        // Reports RESULT_OK to the caller before finishing, with or without a message.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onReadOnly(String message) {
        toast(message);
    }

    @Override
    public void toast(String msg) {
        UiUtil.toast(this, msg);
    }

    @Override
    public boolean isAlive() {
        // Lets the presenter skip view callbacks that arrive once the activity is finishing or
        // destroyed.
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public void onBackPressed() {
        // Only the default back behavior runs; nothing is passed to the presenter here, as with
        // the close button.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Detaches before the activity is torn down, so later presenter work no longer reaches
        // these views.
        if (presenter != null) presenter.detach();
        super.onDestroy();
    }

    // 从独立样式工具页返回：重载模板；否则仅刷新预览与样式控件
    @Override
    protected void onResume() {
        // Also runs right after onCreate, when the draft may not exist yet, which is why draft()
        // is checked before refreshing.
        super.onResume();
        if (presenter == null) return;
        if (openedStyleEditor) {
            // Cleared first, so only the resume right after returning from the style tool triggers
            // a reload.
            openedStyleEditor = false;
            // Reloads through presenter.load with 0L rather than the id from the launching intent.
            presenter.load(0L);
            // Keeps the advanced section's visibility in line with advancedOpen after the reload.
            advancedContainer.setVisibility(advancedOpen ? View.VISIBLE : View.GONE);
            return;
        }
        if (presenter.draft() != null) {
            refreshPreview(presenter.draft());
            updateStyleControls(presenter.draft());
        }
    }
}
