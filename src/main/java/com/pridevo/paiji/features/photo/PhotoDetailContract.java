/*
 * Contract between the photo detail screen and its presenter: the presenter drives loading and
 * deletion, and the view receives the bitmap, the watermark text, the verification items and a
 * close request.
 */
package com.pridevo.paiji.features.photo;

import android.graphics.Bitmap;

import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.mvp.BaseView;
import com.pridevo.paiji.service.PhotoVerifier;

import java.util.List;

/** 照片详情 MVP 契约。 */
public interface PhotoDetailContract {

    interface View extends BaseView {
        void bindPhoto(PhotoRecord photo, Bitmap bitmap);

        void bindVerify(boolean passed, String reason, List<PhotoVerifier.Item> items);

        void bindWatermarkInfo(String text);

        void closed();
    }

    interface Presenter {
        void load(long photoId);

        void delete();
    }
}
