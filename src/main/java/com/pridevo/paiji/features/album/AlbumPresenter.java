/*
 * Album screen logic. load reads the team and the filtered photos from the model, then pushes the
 * header, list and empty state to the view. refresh reloads without filters and shows a toast;
 * openPhoto starts the detail screen. The model is created in onCreateView, so load needs an
 * attached presenter.
 */
package com.pridevo.paiji.features.album;

import android.content.Intent;

import com.pridevo.paiji.R;
import com.pridevo.paiji.features.photo.PhotoDetailActivity;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.Team;
import com.pridevo.paiji.mvp.BasePresenter;
import com.pridevo.paiji.service.SyncService;

import java.text.DecimalFormat;
import java.util.List;

/** 相册页逻辑（Model↔View）。 */
public class AlbumPresenter extends BasePresenter<AlbumContract.View> implements AlbumContract.Presenter {

    private AlbumModel model;

    @Override
    protected void onCreateView(AlbumContract.View view) {
        model = new AlbumModel(activity());
    }

    @Override
    public void load(String keyword, int categoryId, boolean todayOnly) {
        // Does nothing when detached, so loads triggered before attach or after detach are
        // ignored.
        if (!isAttached()) return;
        Team t = model.team();
        // 头部数字：团队同步开启 → 已同步数(syncedCount)，未开启 → 本地数(db)
        int recv = SyncService.configured(activity()) ? t.syncedCount : model.count();
        view().bindHeader(activity().getString(R.string.album_title),
                activity().getString(R.string.album_subtitle, t.name, t.memberCount, new DecimalFormat("#,###").format(recv)));
        List<PhotoRecord> photos = model.photos(keyword, categoryId, todayOnly);
        view().bindPhotos(photos);
        view().showEmpty(photos.isEmpty());
    }

    /**
     * Clears the filters only in this query; the fragment's selected chip and search text stay as
     * they were.
     */
    @Override public void refresh() { load("", 0, false); toast(activity().getString(R.string.album_refresh)); }

    @Override public void openPhoto(PhotoRecord p) {
        if (activity() == null || p == null) return;
        Intent i = new Intent(activity(), PhotoDetailActivity.class);
        // The detail screen receives only the record id, under the "photoId" extra.
        i.putExtra("photoId", p.id);
        activity().startActivity(i);
    }
}
