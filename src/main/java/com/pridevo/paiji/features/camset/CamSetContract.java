/*
 * Defines both sides of the camera-settings screen. The presenter reads the stored switches,
 * default template and sync config and pushes them through the View bind methods. It writes switch
 * changes back and reports sync progress as status text.
 */
package com.pridevo.paiji.features.camset;

import com.pridevo.paiji.mvp.BaseView;

/** 相机设置的 MVP 契约。职责：回显/保存拍摄开关、同步配置、默认模板名。 */
public interface CamSetContract {

    interface View extends BaseView {
        void bindSwitches(boolean saveOriginal, boolean rememberWatermark, boolean autoUpload);
        void bindDefaultTemplate(String name);
        void bindSync(String serverUrl, String phone, String lastSynced);
        /** 同步结果状态文案 */
        void bindSyncStatus(String statusText);
    }

    interface Presenter {
        void saveAndSync(String serverUrl, String phone, String password);
        void setSaveOriginal(boolean on);
        void setRemember(boolean on);
        void setAutoUpload(boolean on);
        void openTemplatePanel();
        void load();
    }
}
