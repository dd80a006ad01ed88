/*
 * Camera screen hosted in MainActivity. onCreateView creates the presenter and CameraController,
 * binds the views and attaches the presenter. onResume reloads the template, starts the preview
 * when permitted, starts a one-second tick loop and refreshes the sync switch. onPause stops the
 * ticker and the camera. To capture, captureNow hands a raw file to the camera, the camera
 * callback passes its path to presenter.onRawCaptured, and onShotSaved then updates the thumbnail
 * and opens ConfirmActivity. onDestroyView releases the camera and detaches the presenter.
 */
package com.pridevo.paiji.features.shoot;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pridevo.paiji.PaijiApp;
import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.confirm.ConfirmActivity;
import com.pridevo.paiji.features.editor.WatermarkEditorActivity;
import com.pridevo.paiji.features.main.MainActivity;
import com.pridevo.paiji.features.photo.PhotoDetailActivity;
import com.pridevo.paiji.features.plaza.TemplatePlazaActivity;
import com.pridevo.paiji.features.style.StyleEditorActivity;
import com.pridevo.paiji.features.tplpanel.TemplatePanelActivity;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.service.CameraController;
import com.pridevo.paiji.service.SyncService;
import com.pridevo.paiji.ui.WatermarkOverlayView;
import com.pridevo.paiji.util.UiUtil;

import java.io.File;
import java.util.Map;

/** 拍摄页（MVP View）：相机预览 + 水印浮层 + 拍照/验证。 */
public class ShootFragment extends Fragment implements ShootContract.View {

    private ShootPresenter presenter;
    private CameraController camera;
    private WatermarkOverlayView overlay;
    private PreviewView cameraView;
    private ImageView fallback;
    private TextView verifyCapsule;
    private TextView storageBar;
    private TextView myTeam;
    private ImageView thumb;
    /**
     * -1 means no shot has been saved in this view. While it is not positive, the thumbnail opens
     * the latest photo instead.
     */
    private long thumbPhotoId = -1L;
    private View shutter;
    private View wmEntry;
    private ImageView flashBtn;
    private ImageView flipBtn;
    private Switch syncSwitch;
    private MainActivity host;

    /**
     * Bound to the main looper, so every presenter.tick runs on the UI thread.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (presenter != null) {
                presenter.tick();
            }
            // Reschedules itself every 1000 ms until onPause or onDestroyView removes it.
            ticker.postDelayed(this, 1000);
        }
    };

    /**
     * Camera events: ready shows the live preview, an error shows the placeholder, and a captured
     * file goes to the presenter as an absolute path.
     */
    private final CameraController.Callback cameraCallback = new CameraController.Callback() {
        @Override
        public void onReady() {
            fallback.setVisibility(View.GONE);
            cameraView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(String message) {
            showCameraFallback(message);
        }

        @Override
        public void onCaptured(File rawFile) {
            if (presenter != null) {
                presenter.onRawCaptured(rawFile.getAbsolutePath());
            }
        }

        @Override
        public void onCaptureFailed(String message) {
            // Re-enables the shutter so the user can retry after a failed capture.
            setBusy(false);
            onShootError(getString(R.string.shoot_capture_failed, message));
        }
    };

    /**
     * Follows only the toggles the camera accepted. It starts off, matching the camera's initial
     * state.
     */
    private boolean flashOn = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shoot, container, false);
        // Assumes the fragment always lives in MainActivity. Any other host fails this cast.
        host = (MainActivity) requireActivity();
        presenter = new ShootPresenter();
        camera = new CameraController();
        bindViews(view);
        presenter.attach(this, requireActivity());
        // Defaults to on when nothing is stored. The listener set in bindViews already exists, so
        // if this call changes the switch it writes the same value back.
        syncSwitch.setChecked(PaijiApp.get().db().kvGetBool("sync_default", true));
        return view;
    }

    /** 仅当绑定了企业时显示"同步打卡"开关。 */
    private void applySyncVisibility() {
        // A non-empty org name means an organisation is bound. The switch's parent container is
        // shown or hidden as a whole.
        boolean hasOrg = !PaijiApp.get().db().kvGet("org_name", "").isEmpty();
        View wrap = syncSwitch == null ? null : (View) syncSwitch.getParent();
        if (wrap != null) {
            wrap.setVisibility(hasOrg ? View.VISIBLE : View.GONE);
        }
    }

    private void bindViews(View view) {
        overlay = view.findViewById(R.id.watermark_overlay);
        cameraView = view.findViewById(R.id.camera_view);
        fallback = view.findViewById(R.id.camera_fallback);
        verifyCapsule = view.findViewById(R.id.verify_capsule);
        storageBar = view.findViewById(R.id.storage_bar);
        myTeam = view.findViewById(R.id.my_team);
        thumb = view.findViewById(R.id.thumb);
        shutter = view.findViewById(R.id.shutter);
        wmEntry = view.findViewById(R.id.wm_entry);
        flashBtn = view.findViewById(R.id.flash_btn);
        flipBtn = view.findViewById(R.id.flip_btn);
        syncSwitch = view.findViewById(R.id.sync_switch);

        view.findViewById(R.id.menu_btn).setOnClickListener(v -> showNavMenu());
        // 登录后才可编辑水印/自定义样式
        wmEntry.setOnClickListener(v -> ((MainActivity) requireActivity()).requireLogin(this::openWatermarkEditor));
        // Returning true consumes the long press, so the click listener does not also fire.
        wmEntry.setOnLongClickListener(v -> {
            ((MainActivity) requireActivity()).requireLogin(this::openStyleEditor);
            return true;
        });
        verifyCapsule.setOnClickListener(v -> presenter.toggleVerify());
        myTeam.setOnClickListener(v -> host.jumpTab(MainActivity.TAB_ME));
        flipBtn.setOnClickListener(v -> switchCamera());
        flashBtn.setOnClickListener(v -> toggleFlash());
        // Taking a photo is also gated behind login.
        shutter.setOnClickListener(v -> ((MainActivity) requireActivity()).requireLogin(() -> presenter.onShutterPressed()));
        thumb.setOnClickListener(v -> requireLogin(this::openLatestPhoto));
        syncSwitch.setOnCheckedChangeListener((b, checked) ->
                PaijiApp.get().db().kvSet("sync_default", checked ? "1" : "0"));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.loadTemplate();
        }
        startCameraIfPermitted();
        // Pairs with removeCallbacks in onPause, so only one tick loop runs at a time.
        ticker.post(tickTask);
        applySyncVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        ticker.removeCallbacks(tickTask);
        camera.stop();
    }

    /**
     * Lets the host retry the camera after a permission result without waiting for onResume.
     */
    public void onPermissionsChanged() {
        startCameraIfPermitted();
    }

    private void startCameraIfPermitted() {
        if (!hasCameraPermission()) {
            showCameraFallback(getString(R.string.camera_permission_denied));
            return;
        }
        startPreview();
        // The posted call makes the preview visible on a later main-thread pass, after start has
        // been issued.
        cameraView.post(() -> cameraView.setVisibility(View.VISIBLE));
    }

    private void startPreview() {
        camera.start(requireContext(), this, cameraView, false, cameraCallback);
    }

    private void showCameraFallback(String reason) {
        // 相机不可用：显示占位底图并提示原因
        fallback.setVisibility(View.VISIBLE);
        // A 720×1280 bitmap built from the two given colors fills the place of the missing
        // preview.
        fallback.setImageBitmap(UiUtil.placeholder(720, 1280, 0xFF37424D, 0xFF15191D));
        cameraView.setVisibility(View.GONE);
        toast(getString(R.string.shoot_camera_unavailable, reason));
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void switchCamera() {
        // Shows the preview before switching. If the switch fails, onError brings the placeholder
        // back.
        fallback.setVisibility(View.GONE);
        cameraView.setVisibility(View.VISIBLE);
        camera.switchCamera(this, cameraView, cameraCallback);
    }

    private void toggleFlash() {
        // toggleFlash returns false when the device has no flash or the camera is not ready.
        // flashOn then stays unchanged so the button's alpha stays correct.
        if (!camera.toggleFlash()) {
            toast("当前设备不支持闪光灯或相机未就绪");
            return;
        }
        flashOn = !flashOn;
        // Full opacity means the flash is on, and 0.55 means it is off.
        flashBtn.setAlpha(flashOn ? 1f : 0.55f);
    }

    private void showNavMenu() {
        PopupMenu menu = new PopupMenu(requireContext(), getView().findViewById(R.id.menu_btn));
        // The task entry appears only when an organisation is bound, matching applySyncVisibility.
        if (!PaijiApp.get().db().kvGet("org_name", "").isEmpty()) {
            menu.getMenu().add(0, 1, 0, getString(R.string.tab_task));
        }
        menu.getMenu().add(0, 2, 0, getString(R.string.tab_album));
        menu.getMenu().add(0, 3, 0, getString(R.string.tab_me));
        menu.getMenu().add(0, 4, 0, "水印模板");
        menu.getMenu().add(0, 5, 0, "模板广场");
        menu.setOnMenuItemClickListener(item -> {
            // Ids 1–3 switch host tabs directly. Ids 4 and 5 open template screens only after
            // login.
            switch (item.getItemId()) {
                case 1: host.jumpTab(MainActivity.TAB_TASK); return true;
                case 2: host.jumpTab(MainActivity.TAB_ALBUM); return true;
                case 3: host.jumpTab(MainActivity.TAB_ME); return true;
                case 4: host.requireLogin(this::openTemplatePanel); return true;
                case 5:
                    host.requireLogin(() -> startActivity(new Intent(requireContext(), TemplatePlazaActivity.class)));
                    return true;
                default: return false;
            }
        });
        menu.show();
    }

    private void openTemplatePanel() {
        startActivity(new Intent(requireContext(), TemplatePanelActivity.class));
    }

    private void requireLogin(Runnable run) {
        ((MainActivity) requireActivity()).requireLogin(run);
    }

    private void openStyleEditor() {
        startActivity(new Intent(requireContext(), StyleEditorActivity.class));
    }

    private void openWatermarkEditor() {
        // The policy defaults to false. When it is set, the custom editor is blocked and a toast
        // explains why.
        if (SyncService.policy(requireContext(), "forbid_custom", false)) {
            UiUtil.toast(requireContext(), "企业已关闭自定义水印，仅可使用团队模板");
            return;
        }
        startActivity(new Intent(requireContext(), WatermarkEditorActivity.class));
    }

    private void openLatestPhoto() {
        AppDatabase db = PaijiApp.get().db();
        // Prefers the record just saved in this view. A null result means the album is empty.
        PhotoRecord p = thumbPhotoId > 0 ? db.photo(thumbPhotoId) : db.latestPhoto();
        if (p == null) {
            toast(getString(R.string.album_empty));
            return;
        }
        Intent i = new Intent(requireContext(), PhotoDetailActivity.class);
        i.putExtra("photoId", p.id);
        startActivity(i);
    }

    /** 进入签到模式。 */
    public void enterCheckinMode(long taskId, long templateId) {
        if (presenter != null) {
            presenter.enterCheckin(taskId, templateId);
        }
    }

    // ---- View 接口实现 ----

    @Override
    public void bindTemplate(WatermarkTemplate template, Map<String, String> values) {
        if (overlay != null) {
            overlay.setTemplate(template, values);
        }
    }

    @Override
    public void showStorageWarning(boolean show, String text) {
        storageBar.setVisibility(show ? View.VISIBLE : View.GONE);
        storageBar.setText(text);
    }

    @Override
    public void bindLatestThumb(String path) {
        // Decodes a reduced bitmap sized by 240. If decoding fails, the previous thumbnail is
        // kept.
        Bitmap b = UiUtil.decodeSampled(path, 240);
        if (b != null) {
            thumb.setImageBitmap(b);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    @Override
    public void showOutOfRangeDialog(String message) {
        new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(R.string.task_still_shoot, (d, w) -> presenter.forceCapture())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onShotSaved(PhotoRecord record) {
        // The save callback can arrive after the fragment is detached, when requireContext would
        // throw.
        if (!isAdded()) {
            return;
        }
        // Records the id so a later thumbnail tap opens this exact record.
        thumbPhotoId = record.id;
        bindLatestThumb(record.path);
        Intent i = new Intent(requireContext(), ConfirmActivity.class);
        i.putExtra("photoId", record.id);
        startActivity(i);
    }

    @Override
    public void onShootError(String message) {
        toast(message);
    }

    @Override
    public void setBusy(boolean busy) {
        shutter.setEnabled(!busy);
        // Dims the disabled shutter to half opacity while a shot is in progress.
        shutter.setAlpha(busy ? 0.5f : 1f);
    }

    @Override
    public void updateVerifyState(boolean on) {
        verifyCapsule.setBackgroundResource(on ? R.drawable.bg_chip_verify : R.drawable.bg_chip_light);
        verifyCapsule.setTextColor(on ? 0xFFFFFFFF : 0xFF8E8E93);
        verifyCapsule.setText(on ? R.string.shoot_verify : R.string.shoot_verify_off);
        verifyCapsule.setCompoundDrawablesWithIntrinsicBounds(
                on ? R.drawable.ic_check_white : R.drawable.ic_shield_gray,
                0, 0, 0);
    }

    @Override
    public void captureNow() {
        File dir = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The millisecond timestamp keeps each raw file name distinct between captures.
        File raw = new File(dir, "RAW_" + System.currentTimeMillis() + ".jpg");
        File parent = raw.getParentFile();
        // Creates the pictures folder if it is missing, before the camera writes into it.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        camera.capture(raw, cameraCallback);
    }

    @Override
    public void toast(String msg) {
        if (isAdded()) {
            UiUtil.toast(requireContext(), msg);
        }
    }

    @Override
    public boolean isAlive() {
        // False once the view is destroyed, so presenter callbacks that arrive late can be
        // dropped.
        return isAdded() && getView() != null;
    }

    @Override
    public void onDestroyView() {
        // Stops the ticker and frees the camera before detaching the presenter, so no tick or
        // capture callback reaches a detached presenter.
        ticker.removeCallbacks(tickTask);
        if (camera != null) {
            camera.release();
        }
        if (presenter != null) {
            presenter.detach();
        }
        super.onDestroyView();
    }
}
