/*
 * Contract for the confirmation screen. The presenter loads a photo record and binds it along with
 * its sync destination and asynchronously computed verification tags, then finishes with an upload
 * result or a close.
 */
package com.pridevo.paiji.features.confirm;

import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.mvp.BaseView;

/**
 * 拍完确认页契约。
 * 职责：展示已盖章照片 + 元数据 + 同步去向；确认上传 / 丢弃重拍。
 */
public interface ConfirmContract {

    interface View extends BaseView {
        void bindPhoto(PhotoRecord record);
        /** 校验标签：时间/位置/校验结果，reason 为校验失败原因 */
        void bindVerifyTags(boolean time, boolean location, boolean verify, String reason);
        /** 同步去向行：未填团队→本地归档，文案不同 */
        void bindSyncLine(String text);
        void closeToAlbum(); // 关闭确认页
        void showUploadResult(boolean success, String message);
    }

    interface Presenter {
        void load(long photoId);
        void upload();
        void reverify(); // 重新校验
        void retake();
    }
}
