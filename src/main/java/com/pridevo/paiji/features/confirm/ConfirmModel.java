/*
 * Data access for the confirmation screen, built on AppDatabase plus the verification and upload
 * services. verify reads the photo file to hash it, then passes the hash, device fingerprint,
 * template key and stored verify JSON to PhotoVerifier. Because this does file I/O, the presenter
 * calls it off the UI thread.
 */
package com.pridevo.paiji.features.confirm;

import android.content.Context;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.Team;
import com.pridevo.paiji.model.UserProfile;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BaseModel;
import com.pridevo.paiji.service.DeviceFingerprint;
import com.pridevo.paiji.service.PhotoVerifier;
import com.pridevo.paiji.service.UploadQueue;

public class ConfirmModel extends BaseModel {

    private final AppDatabase db;

    public ConfirmModel(Context context) {
        super(context);
        this.db = AppDatabase.get(context);
    }

    public PhotoRecord photo(long photoId) {
        return db.photo(photoId);
    }

    public Team team() {
        return db.team();
    }

    public UserProfile user() {
        return db.user();
    }

    public String templateKey(long templateId) {
        WatermarkTemplate template = db.template(templateId);
        // A missing template gives an empty key rather than null, so verify always passes a
        // non-null string.
        return template == null ? "" : template.key;
    }

    public PhotoVerifier.Result verify(PhotoRecord photo) {
        String hash = PhotoVerifier.fileHash(photo.path);
        return PhotoVerifier.verify(
                photo,
                hash,
                DeviceFingerprint.get(appContext),
                templateKey(photo.templateId),
                photo.verifyJson
        );
    }

    public void updateVerifyResult(PhotoRecord photo, PhotoVerifier.Result result) {
        // Only the in-memory record changes; nothing here writes it back to the database.
        photo.verifyPassed = result.passed;
        photo.verifyReason = result.reason;
    }

    public void upload(long photoId) {
        // Hands only the id to the queue, which takes care of the actual sending.
        UploadQueue.enqueue(appContext, photoId);
    }
}
