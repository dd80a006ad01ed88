/*
 * Defines the view callback and the single presenter action used to send feedback.
 */
package com.pridevo.paiji.features.help;

import com.pridevo.paiji.mvp.BaseView;

/** 帮助与反馈模块 MVP 契约：发送反馈。 */
public interface HelpContract {

    interface View extends BaseView {
        void onFeedbackSent();
    }

    interface Presenter {
        void sendFeedback(String content, String contact);
    }
}
