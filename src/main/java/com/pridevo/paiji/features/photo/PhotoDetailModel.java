/*
 * Database work for the photo detail screen over AppDatabase: look up a record, re-run watermark
 * verification against the file on disk, and delete a photo's files and row.
 */
package com.pridevo.paiji.features.photo;

import android.content.Context;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BaseModel;
import com.pridevo.paiji.service.DeviceFingerprint;
import com.pridevo.paiji.service.PhotoVerifier;

import java.io.File;

/** 照片详情数据层：读记录、重算校验、删除文件与记录。 */
public class PhotoDetailModel extends BaseModel {

    private final AppDatabase db;

    public PhotoDetailModel(Context context) {
        super(context);
        db = AppDatabase.get(context);
    }

    public PhotoRecord photo(long id) {
        return db.photo(id);
    }

    /** 按图片文件重新计算哈希后校验。 */
    public PhotoVerifier.Result verify(PhotoRecord p) {
        WatermarkTemplate tpl = db.template(p.templateId);
        // If the template row is gone, an empty key is passed instead of failing.
        String tplKey = tpl != null ? tpl.key : "";
        // The hash is recomputed from the current file and passed along with the device
        // fingerprint and the record's stored verifyJson.
        return PhotoVerifier.verify(p, PhotoVerifier.fileHash(p.path),
                DeviceFingerprint.get(appContext), tplKey, p.verifyJson);
    }

    /** 删除成片、缩略图、原图文件及记录。 */
    public void delete(long id) {
        PhotoRecord p = db.photo(id);
        if (p != null) {
            try {
                new File(p.path).delete();
                if (!p.thumbPath.isEmpty()) new File(p.thumbPath).delete();
                if (!p.originalPath.isEmpty()) new File(p.originalPath).delete();
            } catch (Exception ignore) {
            }
        }
        // The row is deleted even when the record lookup returned null or a file delete threw,
        // because that exception is swallowed above.
        db.deletePhoto(id);
    }
}
