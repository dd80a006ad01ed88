/*
 * Shows one saved photo full size with its watermark details and a per-item verification list, and
 * lets the user delete it. onCreate finds the views and passes the photoId extra to a
 * PhotoDetailPresenter. The presenter calls back into bindPhoto and bindWatermarkInfo right away,
 * and into bindVerify later, from its background check. closed ends the screen after a missing
 * record or a finished delete.
 */
package com.pridevo.paiji.features.photo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pridevo.paiji.R;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.service.PhotoVerifier;
import com.pridevo.paiji.util.UiUtil;

import java.util.List;

/** 照片详情：成片大图 + 5 项水印校验结果 + 操作。 */
public class PhotoDetailActivity extends AppCompatActivity implements PhotoDetailContract.View {

    private ImageView photo;
    private TextView verifyTitle;
    private TextView verifyReason;
    private TextView wmInfo;
    private LinearLayout checkContainer;
    private PhotoDetailPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);

        photo = findViewById(R.id.photo);
        verifyTitle = findViewById(R.id.verify_title);
        verifyReason = findViewById(R.id.verify_reason);
        wmInfo = findViewById(R.id.wm_info);
        checkContainer = findViewById(R.id.check_container);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.close).setOnClickListener(v -> finish());
        findViewById(R.id.btn_delete).setOnClickListener(v -> confirmDelete());

        presenter = new PhotoDetailPresenter();
        presenter.attach(this, this);
        // A missing extra passes -1 and leaves the lookup to decide; when no record comes back,
        // the presenter toasts and calls closed.
        presenter.load(getIntent().getLongExtra("photoId", -1));
    }

    /**
     * Only the positive button reaches presenter.delete, which removes the files and the record
     * before closing the screen.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(this).setMessage("确认删除这张照片？")
                .setPositiveButton(R.string.delete, (d, w) -> presenter.delete())
                .setNegativeButton(R.string.cancel, null).show();
    }

    /* ===== View ===== */

    @Override
    public void bindPhoto(PhotoRecord r, Bitmap bmp) {
        // A null bitmap, as when decoding fails, leaves the image view unchanged.
        if (bmp != null) photo.setImageBitmap(bmp);
    }

    @Override
    public void bindVerify(boolean passed, String reason, List<PhotoVerifier.Item> items) {
        verifyTitle.setText(passed ? R.string.verify_passed : R.string.verify_failed);
        verifyTitle.setTextColor(passed ? 0xFF22C55E : 0xFFFF3B30);
        // A null or empty reason falls back to a fixed text instead of showing a blank line.
        verifyReason.setText(reason == null || reason.isEmpty() ? "5 项校验全部通过" : reason);
        // Rows are rebuilt from scratch, so a repeated bind does not stack duplicates.
        checkContainer.removeAllViews();
        for (PhotoVerifier.Item it : items) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, UiUtil.dp(this, 5), 0, UiUtil.dp(this, 5));

            TextView name = new TextView(this);
            name.setText(it.name);
            name.setTextSize(12);
            name.setTextColor(0xFF1A1A1A);
            // Zero width with weight 1 gives the name the leftover width, so the status text sits
            // at the right end.
            name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(name);

            TextView st = new TextView(this);
            // skipped is checked before passed: an item with skipped true and passed false reads
            // 未校验 and takes the skipped colour.
            String lab = it.skipped ? "未校验" : it.passed ? "通过" : "未通过";
            st.setText(lab + " · " + it.detail);
            st.setTextSize(11);
            st.setTextColor(it.skipped ? 0xFF8E8E93 : it.passed ? 0xFF22C55E : 0xFFFF3B30);
            row.addView(st);
            checkContainer.addView(row);
        }
    }

    @Override
    public void bindWatermarkInfo(String text) {
        wmInfo.setText(text);
    }

    @Override
    public void closed() {
        finish();
    }

    @Override public void toast(String msg) { UiUtil.toast(this, msg); }
    /**
     * Reports false once the activity is finishing or destroyed, so callers can avoid touching a
     * dead screen.
     */
    @Override public boolean isAlive() { return !isFinishing() && !isDestroyed(); }

    @Override
    protected void onDestroy() {
        // The presenter is detached before super.onDestroy; its verify callback checks isAttached
        // before binding.
        if (presenter != null) presenter.detach();
        super.onDestroy();
    }

}
