/*
 * Album data access that passes each call straight to the app database: the team record, photos
 * filtered by keyword, category and today flag, and the total photo count.
 */
package com.pridevo.paiji.features.album;

import android.content.Context;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.Team;
import com.pridevo.paiji.mvp.BaseModel;

import java.util.List;

/** 相册数据（照片/团队）。 */
public class AlbumModel extends BaseModel {

    private final AppDatabase db;

    public AlbumModel(Context context) {
        super(context);
        // The database instance is fetched once here and reused for every query.
        this.db = AppDatabase.get(context);
    }

    public Team team() { return db.team(); }

    public List<PhotoRecord> photos(String keyword, int categoryId, boolean todayOnly) {
        return db.photos(keyword, categoryId, todayOnly);
    }

    public int count() { return db.countPhotos(); }
}
