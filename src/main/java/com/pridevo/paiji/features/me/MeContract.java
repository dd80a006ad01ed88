/*
 * Defines the view and presenter contract for the Me tab: the presenter pushes profile, plan and
 * watermark text into the view, toggles the logged-out layout, and receives the tab's navigation,
 * logout and registration actions.
 */
package com.pridevo.paiji.features.me;

import com.pridevo.paiji.mvp.BaseView;

/** MVP：「我的」Tab 页。 */
public interface MeContract {

    interface View extends BaseView {
        void bindProfile(String avatar, String name, String roleLine);
        void bindPlan(String planName, String planDesc);
        void bindWatermarkName(String name);
        /** 未登录时隐藏个人信息、套餐、团队与报表等内容。 */
        void setLoggedOut(boolean loggedOut);
    }

    interface Presenter {
        void load();
        void openWatermarkSetting();
        void openCameraSetting();
        void openReport();
        void openProfile();
        void openTeam();
        void openPlan();
        void openHelp();
        void logout();
        void openRegister();
    }
}
