/*
 * Declares the calls between the shoot screen and its presenter. The presenter pushes the
 * watermark template and values, storage warning, latest thumbnail, out-of-range prompt, busy
 * state and verify state. The view reports shutter presses, and the file path of a raw capture
 * comes back through onRawCaptured. A save ends in onShotSaved or onShootError.
 */
package com.pridevo.paiji.features.shoot;

import com.pridevo.paiji.model.CheckTask;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BaseView;

import java.util.Map;

/** 拍摄页 MVP 契约：定义 View / Presenter 行为。 */
public interface ShootContract {

    interface View extends BaseView {
        void bindTemplate(WatermarkTemplate template, Map<String, String> values);
        void showStorageWarning(boolean show, String text);
        void bindLatestThumb(String path);
        void showOutOfRangeDialog(String message);
        void onShotSaved(PhotoRecord record);
        void onShootError(String message);
        void setBusy(boolean busy);
        void updateVerifyState(boolean on);
        /** 立即触发拍照。 */
        void captureNow();
    }

    interface Presenter {
        void loadTemplate();
        /** Uses the template for this session; asDefault also saves it as the default. */
        void applyTemplate(long templateId, boolean asDefault);
        boolean isVerifyOn();
        void toggleVerify();
        /** 进入签到模式。 */
        void enterCheckin(long taskId, long templateId);
        long currentTaskId();
        CheckTask currentTask();
        void onShutterPressed();
        void onRawCaptured(String rawPath);
    }
}
