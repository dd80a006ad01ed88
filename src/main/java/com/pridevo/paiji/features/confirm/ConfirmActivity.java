/*
 * Post-capture confirmation screen showing the watermarked photo, its metadata, verification tags
 * and sync destination, with upload and retake actions. Users who are not logged in are sent to
 * login, and the screen closes before any layout is set. The photo id comes from the "photoId"
 * extra (default -1) and goes to ConfirmPresenter.load. load calls back bindPhoto and
 * bindSyncLine, and later bindVerifyTags from background verification. Any upload result is shown
 * as a toast and then closes the screen.
 */
package com.pridevo.paiji.features.confirm;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.UserProfile;
import com.pridevo.paiji.service.AuthGate;
import com.pridevo.paiji.util.DateUtil;
import com.pridevo.paiji.util.UiUtil;

/**
 * 拍完确认页：水印成品大图 + 元数据 + 同步去向 + 上传/重拍。
 * 契约见 {@link ConfirmContract}。
 */
public class ConfirmActivity extends AppCompatActivity implements ConfirmContract.View {

    private ConfirmPresenter presenter;
    private ImageView photoView;
    private TextView titleLine, timeLine, addressLine, tagTime, tagLocation, tagVerify, syncLine;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Returning right after finish stops the rest of onCreate, so no presenter exists in that
        // case; this is why onDestroy checks for null.
        if (!AuthGate.loggedIn(this)) { AuthGate.showLogin(this, null); finish(); return; }
        setContentView(R.layout.activity_confirm);
        photoView = findViewById(R.id.photo);
        titleLine = findViewById(R.id.title_line);
        timeLine = findViewById(R.id.time_line);
        addressLine = findViewById(R.id.address_line);
        tagTime = findViewById(R.id.tag_time);
        tagLocation = findViewById(R.id.tag_location);
        tagVerify = findViewById(R.id.tag_verify);
        syncLine = findViewById(R.id.sync_line);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        // Retake closes the screen exactly like back.
        findViewById(R.id.retake).setOnClickListener(v -> finish());
        // 上传按钮：未设团队时显示"完成"而非"上传"
        boolean isSync = !AppDatabase.get(this)
                .kvGet("org_name", "").isEmpty();
        ((TextView) findViewById(R.id.upload)).setText(
                isSync ? R.string.confirm_upload : R.string.confirm_done);
        // The label above treats an empty org_name as no team set; the presenter makes the same
        // check to choose between saving locally and enqueueing.
        findViewById(R.id.upload).setOnClickListener(v -> presenter.upload());
        findViewById(R.id.more).setOnClickListener(v ->
                UiUtil.toast(this, getString(R.string.photo_upload_local)));

        presenter = new ConfirmPresenter();
        presenter.attach(this, this);
        long id = getIntent().getLongExtra("photoId", -1L);
        presenter.load(id);
    }

    @Override public void bindPhoto(PhotoRecord p) {
        // Decodes a downsampled bitmap with 1600 as the sampling limit; if decoding returns null,
        // the image view is left unchanged.
        Bitmap bmp = UiUtil.decodeSampled(p.path, 1600);
        if (bmp != null) photoView.setImageBitmap(bmp);
        UserProfile u = AppDatabase.get(this).user();
        // An empty author falls back to the current user's name, so template "A" with a blank
        // author reads "A · " followed by the user name.
        titleLine.setText(p.templateName + " · " + (p.author.isEmpty() ? u.name : p.author));
        // The corrected-time note is appended only when the record's time was corrected.
        timeLine.setText(DateUtil.confirmTime(p.shotTime)
                + (p.timeCorrected ? "  ·  " + getString(R.string.verify_time_corrected) : ""));
        // The address appears only when the record has a location; otherwise a no-location string
        // is shown.
        addressLine.setText(p.hasLocation ? p.address : getString(R.string.verify_no_location));
    }

    @Override public void bindVerifyTags(boolean time, boolean location, boolean verify, String reason) {
        style(tagTime, time, getString(R.string.confirm_time_fixed));
        style(tagLocation, location, getString(location ? R.string.confirm_loc_checked : R.string.confirm_loc_unchecked));
        style(tagVerify, verify, getString(verify ? R.string.confirm_verify_ok : R.string.confirm_verify_fail));
        // A tap toast with the reason is attached only when verification failed and a non-empty
        // reason exists.
        if (!verify && reason != null && !reason.isEmpty()) tagVerify.setOnClickListener(v -> UiUtil.toast(this, reason));
    }

    /**
     * Shared styling for the three tags: ok selects the verify background, the check icon and one
     * text colour; otherwise a grey background, the warning icon and a second colour.
     */
    private void style(TextView v, boolean ok, String text) {
        v.setText(text);
        v.setBackgroundResource(ok ? R.drawable.bg_tag_verify : R.drawable.bg_tag_verify_gray);
        v.setTextColor(ok ? 0xFF7BF0A8 : 0xFFB0B0B6);
        v.setCompoundDrawablesWithIntrinsicBounds(ok ? R.drawable.ic_check_green : R.drawable.ic_warn, 0, 0, 0);
    }

    @Override public void bindSyncLine(String text) { syncLine.setText(text); }
    @Override public void closeToAlbum() { finish(); }
    @Override public void showUploadResult(boolean success, String msg) {
        UiUtil.toast(this, msg); finish();
    }
    @Override public void toast(String msg) { UiUtil.toast(this, msg); }
    @Override public boolean isAlive() { return !isFinishing() && !isDestroyed(); }
    @Override protected void onDestroy() { if (presenter != null) presenter.detach(); super.onDestroy(); }
}
