/*
 * Drives the confirmation screen. load fetches the photo record, binds it and the sync line, then
 * starts verification on a single-thread executor whose result is posted back to the UI. The
 * record is kept in p and shared by reverify and upload, so both do nothing until load has found a
 * photo. An empty org_name key means no team is configured; it switches both the sync text and
 * upload to local-only behaviour.
 */
package com.pridevo.paiji.features.confirm;

import android.app.Activity;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.Team;
import com.pridevo.paiji.mvp.BasePresenter;
import com.pridevo.paiji.service.PhotoVerifier;
import com.pridevo.paiji.service.UploadQueue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConfirmPresenter extends BasePresenter<ConfirmContract.View>
        implements ConfirmContract.Presenter {

    /**
     * A single thread runs repeated reverify calls one after another; it is shut down when the
     * view is destroyed.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private ConfirmModel model;
    private PhotoRecord p;

    @Override protected void onCreateView(ConfirmContract.View v) {
        model = new ConfirmModel(activity());
    }

    // 停掉校验线程，避免回调发到已销毁View
    @Override protected void onDestroyView() { io.shutdownNow(); }

    @Override public void load(long photoId) {
        if (!isAttached()) return;
        p = model.photo(photoId);
        if (p == null) { view().toast(activity().getString(R.string.photo_not_found)); return; }
        view().bindPhoto(p);
        applySyncLine();
        reverify();
    }

    private void applySyncLine()
    {
        // 未设团队：只显示本地保存
        if (AppDatabase.get(activity()).kvGet("org_name","").isEmpty()) {
            view().bindSyncLine(activity().getString(R.string.confirm_local_only));
            return;
        }
        Team t = model.team();
        String line;
        // Names the task only when the photo has a positive taskId and a non-empty task name;
        // otherwise the text names only the team.
        if (p.taskId > 0 && !p.taskName.isEmpty()) {
            line = activity().getString(R.string.confirm_sync_to, t.name, p.taskName);
        } else {
            line = activity().getString(R.string.confirm_sync_to_free, t.name);
        }
        view().bindSyncLine(line);
    }

    // 校验在 io 线程串行执行，结果回到 UI 线程
    @Override public void reverify() {
        if (p == null || !isAttached()) return;
        io.execute(() -> {
            PhotoVerifier.Result r = model.verify(p);
            runOnUi(() -> {
                if (!isAttached()) return;
                // The time tag is always shown as passed, and the location tag follows whether the
                // record has a location.
                view().bindVerifyTags(true, p.hasLocation, r.passed, r.reason);
            });
        });
    }

    @Override public void upload() {
        if (p == null || !isAttached()) return;
        // 未设团队：照片只落本地相册，不排队上传
        if (AppDatabase.get(activity()).kvGet("org_name","").isEmpty()) {
            // Records sync state 0 for the photo and reports success with the local-only text,
            // without enqueueing anything.
            AppDatabase.get(activity()).updateSyncState(p.id, PhotoRecord.SYNC_LOCAL_ONLY);
            view().showUploadResult(true, activity().getString(R.string.confirm_local_only));
            return;
        }
        // The photo is enqueued first, and the message reflects only config and connectivity: no
        // upload_endpoint gives the local-save text, otherwise online or queued. Every branch
        // reports success, which closes the screen.
        model.upload(p.id);
        boolean online = UploadQueue.networkAvailable(activity());
        // 未配置上传地址：按本地保存提示
        String ep = AppDatabase.get(activity()).kvGet("upload_endpoint","");
        if (ep.isEmpty()) {
            view().showUploadResult(true, activity().getString(R.string.photo_upload_local));
        } else if (online) {
            view().showUploadResult(true, activity().getString(R.string.confirm_uploaded));
        } else {
            view().showUploadResult(true, activity().getString(R.string.confirm_queued));
        }
    }

    @Override public void retake() {
        Activity a = activity();
        if (a != null) a.finish();
    }
}
