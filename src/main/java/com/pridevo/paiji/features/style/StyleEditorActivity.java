/*
 * Builds a style editor screen where the user picks watermark position, header color, text color,
 * font size, background opacity and a logo, and sees the result on a live preview. Every control
 * forwards its choice to StylePresenter, which edits a draft copy and calls back into bindStyle,
 * refreshPreview or bindLogo to redraw. bindStyle rebuilds the whole control panel from the draft,
 * also after a position or colour tap; the other single edits only redraw the preview. Saving hands
 * the draft to the model and closes the screen with RESULT_OK.
 */
package com.pridevo.paiji.features.style;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.pridevo.paiji.R;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.model.WmStyle;
import com.pridevo.paiji.service.AuthGate;
import com.pridevo.paiji.ui.WatermarkOverlayView;
import com.pridevo.paiji.util.UiUtil;
import com.pridevo.paiji.watermark.FieldResolver;

import java.io.InputStream;

public class StyleEditorActivity extends AppCompatActivity implements StyleContract.View {
    private StylePresenter presenter;
    private WatermarkOverlayView preview;
    private LinearLayout posContainer, colorContainer, headerColorContainer;
    private TextView sizeValue, opacityValue, headerColorValue, customColor;
    private SeekBar sizeSeek, opacitySeek;
    private ImageView logoPreview;
    private Switch tileSwitch;
    private ActivityResultLauncher<String> pickImage;

    /**
     * Position codes are paired by index with POS_LABEL, in the order left-top, top-center,
     * right-top, left-bottom, bottom-center, right-bottom; a tapped chip sends POS[i] to the
     * presenter.
     */
    private final int[] POS = {WmStyle.POS_LEFT_TOP, WmStyle.POS_TOP_CENTER, WmStyle.POS_RIGHT_TOP,
            WmStyle.POS_LEFT_BOTTOM, WmStyle.POS_BOTTOM_CENTER, WmStyle.POS_RIGHT_BOTTOM};
    private final int[] POS_LABEL = {R.string.pos_left_top, R.string.pos_top_center, R.string.pos_right_top,
            R.string.pos_left_bottom, R.string.pos_bottom_center, R.string.pos_right_bottom};
    // 头部配色：橙/蓝/青/粉/红/黑
    private final int[] HEAD_STYLES = {WmStyle.HEADER_ORANGE, WmStyle.HEADER_BLUE, WmStyle.HEADER_TEAL,
            WmStyle.HEADER_PINK, WmStyle.HEADER_RED, WmStyle.HEADER_DARK};
    /**
     * HEAD_STYLES, HEAD_COLORS and HEAD_LABELS are parallel arrays, where index i gives one chip's
     * header style, fill color and label, so all three must keep the same length and order.
     */
    private final int[] HEAD_COLORS = {0xFFFF7A00, 0xFF2457C4, 0xFF00A6A6, 0xFFF06292, 0xFFCC2222, 0xFF14161A};
    private final int[] HEAD_LABELS = {R.string.style_header_orange, R.string.style_header_blue, R.string.style_header_teal,
            R.string.style_header_pink, R.string.style_header_red, R.string.style_header_dark};
    /**
     * Text colors offered as dots, paired by index with the drawables in COLOR_BG; a dot is
     * highlighted only when the style's textColor equals its value exactly.
     */
    private final int[] COLORS = {0xFFFFFFFF, 0xFF1A1A1A, 0xFFFFC300, 0xFF00C2D1, 0xFF22A06B};
    private final int[] COLOR_BG = {R.drawable.bg_color_white, R.drawable.bg_color_black, R.drawable.bg_color_yellow,
            R.drawable.bg_color_cyan, R.drawable.bg_color_green};

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When not logged in, shows the login prompt and closes before any layout or presenter is
        // set up, which is why onDestroy checks presenter for null.
        if (!AuthGate.loggedIn(this)) { AuthGate.showLogin(this, null); finish(); return; }
        setContentView(R.layout.activity_style_editor);
        preview = findViewById(R.id.preview);
        posContainer = findViewById(R.id.pos_container);
        colorContainer = findViewById(R.id.color_container);
        sizeSeek = findViewById(R.id.size_seek); opacitySeek = findViewById(R.id.opacity_seek);
        sizeValue = findViewById(R.id.size_value); opacityValue = findViewById(R.id.opacity_value);
        customColor = findViewById(R.id.custom_color);
        headerColorContainer = findViewById(R.id.header_color_container);
        headerColorValue = findViewById(R.id.header_color_value);
        logoPreview = findViewById(R.id.logo_preview);
        tileSwitch = findViewById(R.id.tile_switch);

        // A fixed placeholder image gives the watermark preview a backdrop to draw on.
        preview.setSampleBitmap(UiUtil.placeholder(900, 560, 0xFF3E4A57, 0xFF1B2229));
        preview.setWidthRatio(0.94f);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        // Done and Apply both save and apply the draft.
        findViewById(R.id.done).setOnClickListener(v -> presenter.saveAndApply());
        findViewById(R.id.apply).setOnClickListener(v -> presenter.saveAndApply());
        findViewById(R.id.reset).setOnClickListener(v -> presenter.resetDefault());
        findViewById(R.id.delete_logo).setOnClickListener(v -> presenter.clearLogo());
        // These lambdas read pickImage and presenter only when clicked, so both can be assigned
        // further down in onCreate.
        findViewById(R.id.upload_logo).setOnClickListener(v -> pickImage.launch("image/*"));
        customColor.setOnClickListener(v -> showColorPicker());
        tileSwitch.setOnCheckedChangeListener((b, on) -> presenter.setTileLogo(on));

        sizeSeek.setOnSeekBarChangeListener(new SimpleSeekListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Ignores programmatic changes, such as setProgress in bindStyle, so redrawing the
                // panel does not push the value back into the presenter or overwrite the label.
                if (!user) return;
                // Progress maps linearly to scale: p=0 gives 0.80, p=50 gives 1.00 and p=100 gives
                // 1.20. The label is small below 0.92 (p under 30), large above 1.12 (p over 80)
                // and middle otherwise.
                float scale = 0.8f + p * 0.004f;  // 0.80 ~ 1.20
                sizeValue.setText(scale < 0.92f ? R.string.style_size_small
                        : scale > 1.12f ? R.string.style_size_large : R.string.style_size_middle);
                presenter.setFontScale(scale);
            }
        });
        opacitySeek.setOnSeekBarChangeListener(new SimpleSeekListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                if (!user) return;
                opacityValue.setText(p + "%");
                // Progress is a percentage, so 40 becomes opacity 0.4.
                presenter.setBgOpacity(p / 100f);
            }
        });

        // Registered during onCreate, because the activity result API requires registration before
        // the activity starts.
        pickImage = registerForActivityResult(new ActivityResultContracts.GetContent(), this::handleLogo);
        presenter = new StylePresenter();
        presenter.attach(this, this);
        // A missing templateId extra yields 0, which the model treats as the current default
        // template.
        presenter.load(getIntent().getLongExtra("templateId", 0));
    }

    /**
     * Copies the picked image into app files under a timestamped name, rejects anything over 2 MiB
     * (2 * 1024 * 1024 = 2,097,152 bytes) and passes the copied path to the presenter. A null uri
     * means nothing was chosen. Every failure, including a null stream or a copy error, shows the
     * same too-large message.
     */
    private void handleLogo(Uri uri) {
        if (uri == null) return;
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            if (is == null) { toast(getString(R.string.logo_too_large)); return; }
            String path = UiUtil.copyToFiles(this, is, "logo_" + System.currentTimeMillis() + ".png");
            if (path == null || UiUtil.fileSize(path) > 2 * 1024 * 1024) {
                toast(getString(R.string.logo_too_large)); return;
            }
            presenter.setLogo(path);
        } catch (Exception e) { toast(getString(R.string.logo_too_large)); }
    }

    /**
     * Offers eight named colors, and the chosen row index picks the color at the same index in cs,
     * so names and cs must stay aligned. The first five equal COLORS, so picking one of them
     * highlights its dot on the next bindStyle; the last three match no dot.
     */
    private void showColorPicker() {
        String[] names = {"白", "黑", "黄", "青", "绿", "橙", "红", "蓝"};
        new AlertDialog.Builder(this).setTitle(R.string.style_custom)
                .setItems(names, (d, which) -> {
                    int[] cs = {0xFFFFFFFF, 0xFF1A1A1A, 0xFFFFC300, 0xFF00C2D1, 0xFF22A06B, 0xFFFF7A00, 0xFFE23B3B, 0xFF2F6BFF};
                    presenter.setTextColor(cs[which]);
                }).show();
    }

    /**
     * Rebuilds every chip and dot from the template's style, clearing each container first so
     * repeated calls do not add duplicates.
     */
    @Override public void bindStyle(WatermarkTemplate t) {
        WmStyle s = t.style;
        // 位置：6 宫格（当前位置高亮）
        posContainer.removeAllViews();
        for (int i = 0; i < POS.length; i++) {
            // Copies pos into a final local so each chip's click handler sends its own position.
            final int pos = POS[i]; boolean sel = s.position == pos;
            TextView tv = new TextView(this);
            tv.setText(getString(POS_LABEL[i]) + (sel ? " ✓" : ""));
            tv.setTextSize(10); tv.setGravity(Gravity.CENTER);
            tv.setPadding(UiUtil.dp(this, 8), UiUtil.dp(this, 5), UiUtil.dp(this, 8), UiUtil.dp(this, 5));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = UiUtil.dp(this, 4); tv.setLayoutParams(lp);
            tv.setBackgroundResource(sel ? R.drawable.bg_pos_selected : R.drawable.bg_pos_chip);
            tv.setTextColor(sel ? 0xFFFF7A00 : 0xFF8E8E93);
            tv.setOnClickListener(v -> presenter.setPosition(pos));
            posContainer.addView(tv);
        }
        // 头纹色：圆形色点胶囊（当前配色高亮外环）
        headerColorContainer.removeAllViews();
        for (int i = 0; i < HEAD_STYLES.length; i++) {
            int hs = HEAD_STYLES[i], col = HEAD_COLORS[i];
            // A chip is selected when the header style equals its style, or when the header style
            // is 8 and the accent color equals the chip's color.
            boolean sel = (s.headerStyle == hs) || (s.headerStyle == WmStyle.HEADER_CUSTOM && s.accentColor == col);
            TextView tv = new TextView(this);
            tv.setText(getString(HEAD_LABELS[i])); tv.setTextSize(11); tv.setGravity(Gravity.CENTER);
            tv.setTextColor(sel ? 0xFFFFFFFF : 0xFF5A5A5F);
            tv.setPadding(UiUtil.dp(this, 14), UiUtil.dp(this, 6), UiUtil.dp(this, 14), UiUtil.dp(this, 6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = UiUtil.dp(this, 8); tv.setLayoutParams(lp);
            GradientDrawable gd = new GradientDrawable(); gd.setCornerRadius(UiUtil.dp(this, 15));
            if (sel) { gd.setColor(col); gd.setStroke(UiUtil.dp(this, 2), 0xFFFF7A00); }
            else { gd.setColor(0xFFF4F4F6); gd.setStroke(UiUtil.dp(this, 1), 0xFFE6E6EA); }
            tv.setBackground(gd);
            tv.setOnClickListener(v -> presenter.setHeaderColor(hs, col));
            headerColorContainer.addView(tv);
        }
        // The label defaults to the literal orange name when nothing matches; otherwise the last
        // matching entry wins, e.g. header style 8 with accent 0xFF2457C4 shows the blue label.
        String headLbl = "橙";
        for (int i = 0; i < HEAD_STYLES.length; i++)
            if (s.headerStyle == HEAD_STYLES[i] || (s.headerStyle == WmStyle.HEADER_CUSTOM && s.accentColor == HEAD_COLORS[i]))
                headLbl = getString(HEAD_LABELS[i]);
        headerColorValue.setText(headLbl);

        // 文字颜色圆点
        colorContainer.removeAllViews();
        for (int i = 0; i < COLORS.length; i++) {
            final int c = COLORS[i];
            ImageView dot = new ImageView(this);
            int sz = UiUtil.dp(this, 26);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz); lp.rightMargin = UiUtil.dp(this, 14);
            dot.setLayoutParams(lp); dot.setImageResource(COLOR_BG[i]);
            boolean sel = s.textColor == c;
            dot.setAlpha(sel ? 1f : 0.55f);
            // The selected dot gets the ring background plus 4dp padding so the ring shows around
            // the image.
            if (sel) { dot.setBackgroundResource(R.drawable.bg_color_ring); dot.setPadding(UiUtil.dp(this, 4), UiUtil.dp(this, 4), UiUtil.dp(this, 4), UiUtil.dp(this, 4)); }
            else { dot.setBackground(null); dot.setPadding(0, 0, 0, 0); }
            dot.setOnClickListener(v -> presenter.setTextColor(c));
            colorContainer.addView(dot);
        }
        // Inverts the seek mapping: scale 1.00 gives (1.00 - 0.8) * 250 = 50. The presenter allows
        // scales up to 1.35, which gives 138, so progress is clamped to 0..100.
        int p = Math.round((s.fontSizeScale - 0.8f) * 250f);
        sizeSeek.setProgress(Math.max(0, Math.min(100, p)));
        // The label comes from the style here, not from the thresholds used while dragging.
        sizeValue.setText(s.sizeLabel());
        opacitySeek.setProgress(Math.round(s.bgOpacity * 100f));
        opacityValue.setText(Math.round(s.bgOpacity * 100f) + "%");
        // If this changes the switch state, its listener sends the value back to the presenter,
        // which refreshes the preview.
        tileSwitch.setChecked(s.tileLogo);
    }

    @Override public void refreshPreview(WatermarkTemplate t) {
        // Draws the preview with sample field values that FieldResolver builds from the template.
        preview.setTemplate(t, FieldResolver.sample(t));
    }

    /**
     * An empty or null path shows the default building icon with 8dp padding; otherwise the logo
     * is decoded through decodeSampled with 256. If decoding returns null, the previous image
     * stays.
     */
    @Override public void bindLogo(String path) {
        if (path == null || path.isEmpty()) {
            logoPreview.setImageResource(R.drawable.ic_building_filled_white);
            logoPreview.setPadding(UiUtil.dp(this, 8), UiUtil.dp(this, 8), UiUtil.dp(this, 8), UiUtil.dp(this, 8));
        } else {
            Bitmap b = UiUtil.decodeSampled(path, 256);
            if (b != null) { logoPreview.setPadding(0, 0, 0, 0); logoPreview.setImageBitmap(b); }
        }
    }

    /**
     * Returns RESULT_OK with an empty Intent so the caller knows the style was saved, then closes.
     */
    @Override public void applied() { setResult(RESULT_OK, new Intent()); finish(); }
    @Override public void toast(String msg) { UiUtil.toast(this, msg); }
    /**
     * False once the activity is finishing or destroyed.
     */
    @Override public boolean isAlive() { return !isFinishing() && !isDestroyed(); }
    /**
     * presenter is null when onCreate left early at the login check.
     */
    @Override protected void onDestroy() { if (presenter != null) presenter.detach(); super.onDestroy(); }

    /**
     * Supplies no-op touch callbacks so the seek listeners above only override onProgressChanged.
     */
    private abstract static class SimpleSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override public void onStartTrackingTouch(SeekBar s) {}
        @Override public void onStopTrackingTouch(SeekBar s) {}
    }
}
