/*
 * Album screen contract: the presenter loads photos filtered by keyword, category and a today
 * flag, then pushes header text, the photo list and the empty state to the view.
 */
package com.pridevo.paiji.features.album;

import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.mvp.BaseView;

import java.util.List;

/** 「相册」领域契约。 */
public interface AlbumContract {

    interface View extends BaseView {
        void bindHeader(String title, String subtitle);
        void bindPhotos(List<PhotoRecord> photos);
        void showEmpty(boolean empty);
    }

    interface Presenter {
        void load(String keyword, int categoryId, boolean todayOnly);
        void refresh();
        void openPhoto(PhotoRecord p);
    }
}
