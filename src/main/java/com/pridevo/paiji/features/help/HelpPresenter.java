/*
 * Checks the feedback, then sends it on a new background thread, which ends with the send. If
 * sending throws, the content is kept in the local key-value store instead. In both cases the view
 * is told, on the main thread, that the feedback was sent, provided it is still attached.
 */
package com.pridevo.paiji.features.help;

import android.content.Context;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.mvp.BasePresenter;
import com.pridevo.paiji.service.SyncService;

/**
 * 帮助与反馈 Presenter。
 * 发送反馈走 SyncService，失败时存入本地。
 */
public class HelpPresenter extends BasePresenter<HelpContract.View>
        implements HelpContract.Presenter {

    @Override
    public void sendFeedback(String content, String contact) {
        // Blank or whitespace-only content stops here with a prompt, and nothing is sent or
        // stored.
        if (content == null || content.trim().isEmpty()) {
            toast("请描述你遇到的问题");
            return;
        }
        final String c = content.trim();
        final String ct = contact == null ? "" : contact.trim();
        final Context app = activity();
        new Thread(() -> {
            try {
                SyncService.sendFeedback(app, c, ct);
            } catch (Exception e) {
                // 发送失败 → 以时间戳为键存入本地，不阻塞用户
                String key = "feedback_" + System.currentTimeMillis();
                // The key includes the current time in milliseconds, so each failed send normally
                // gets its own entry.
                AppDatabase.get(app).kvSet(key, c);
            }
            runOnUi(() -> { if (isAttached()) view().onFeedbackSent(); });
        }).start();
    }
}
