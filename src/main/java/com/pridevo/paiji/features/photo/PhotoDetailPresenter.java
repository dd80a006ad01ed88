/*
 * Drives the photo detail screen. load reads the record on the calling thread and binds the
 * decoded image and a multi-line watermark summary. It then verifies on a single background thread
 * and posts the result back through runOnUi. The record is kept in a field so that delete acts on
 * the photo last loaded.
 */
package com.pridevo.paiji.features.photo;

import android.graphics.Bitmap;

import com.pridevo.paiji.R;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.mvp.BasePresenter;
import com.pridevo.paiji.service.LocationService;
import com.pridevo.paiji.service.PhotoVerifier;
import com.pridevo.paiji.util.DateUtil;
import com.pridevo.paiji.util.UiUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 照片详情控制器：加载成片与水印信息、校验、删除。 */
public class PhotoDetailPresenter extends BasePresenter<PhotoDetailContract.View>
        implements PhotoDetailContract.Presenter {

    /**
     * One worker thread, stopped with shutdownNow when the view is destroyed.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private PhotoDetailModel model;
    private PhotoRecord record;

    @Override
    protected void onCreateView(PhotoDetailContract.View v) {
        model = new PhotoDetailModel(activity());
    }

    @Override
    protected void onDestroyView() {
        io.shutdownNow();
    }

    @Override
    public void load(long id) {
        if (!isAttached()) return;
        record = model.photo(id);
        if (record == null) {
            view().toast(activity().getString(R.string.photo_not_found));
            view().closed();
            return;
        }
        Bitmap bmp = UiUtil.decodeSampled(record.path, 1600);
        view().bindPhoto(record, bmp);

        StringBuilder info = new StringBuilder();
        info.append("模板：").append(record.templateName).append('\n');
        info.append("拍摄时间：").append(DateUtil.wmTime(record.shotTime)).append('\n');
        // The correction note appears only for records flagged timeCorrected.
        if (record.timeCorrected) info.append(getString(R.string.verify_time_corrected)).append("（已按网络授时校正）\n");
        info.append("网络授时：").append(DateUtil.confirmTime(record.netTime)).append('\n');
        info.append("地点：").append(record.hasLocation ? record.address : getString(R.string.verify_no_location)).append('\n');
        // Coordinates and altitude are added only when the record has a location; altitude is
        // rounded, so 12.6 becomes "13m".
        if (record.hasLocation) {
            info.append("经纬度：").append(LocationService.coordText(record.lat, record.lng)).append('\n');
            info.append("海拔：").append(Math.round(record.altitude)).append("m\n");
        }
        info.append("拍摄人：").append(record.author).append('\n');
        // The upload state is the last line and has no trailing newline.
        info.append(getString(R.string.photo_upload_state)).append("：").append(record.syncStateText());
        view().bindWatermarkInfo(info.toString());

        io.execute(() -> {
            // Verification rehashes the image file, so it runs off the main thread.
            PhotoVerifier.Result res = model.verify(record);
            runOnUi(() -> {
                // The view may have detached while verifying, so attachment is checked again
                // before binding.
                if (isAttached()) view().bindVerify(res.passed, res.reason, res.items);
            });
        });
    }

    private String getString(int id) {
        // Falls back to an empty string when no activity is available.
        return activity() == null ? "" : activity().getString(id);
    }

    @Override
    public void delete() {
        // Does nothing before a record has been loaded, or when the lookup found none.
        if (record == null) return;
        model.delete(record.id);
        if (isAttached()) {
            view().toast(activity().getString(R.string.delete) + "成功");
            view().closed();
        }
    }
}
