/*
 * Defines the editor's two roles: the view only renders a template and shows messages, while the
 * presenter owns the editable draft and handles every edit, save and status query. The view is
 * handed the whole template each time and rebinds from it.
 */
package com.pridevo.paiji.features.editor;

import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BaseView;

public interface EditorContract {

    /**
     * Each bind method rebuilds one area of the screen from the template it is given, so the
     * presenter picks which areas to refresh after each change.
     */
    interface View extends BaseView {
        void bindTemplate(WatermarkTemplate template);
        void bindFieldRows(WatermarkTemplate template);
        void bindAdvancedRows(WatermarkTemplate template);
        void updateStyleControls(WatermarkTemplate template);
        void refreshPreview(WatermarkTemplate template);
        void onReadOnly(String message);
        void finishSaved(String message);
    }

    /**
     * Every edit method works on the draft set by load, so load must be called first.
     */
    interface Presenter {
        void load(long templateId);
        WatermarkTemplate draft();

        void toggleField(int fdIndex, boolean checked);
        void setFieldValue(int fdIndex, String value);
        void addCustomLine(String title);
        void setPosition(int position);
        void setTextColor(int color);
        void setAdvancedField(String fieldId, boolean checked);
        void addAdvancedField(String fieldId);

        boolean isVipFieldVip(String fieldId);
        boolean isVipUser();

        void saveAsMine();
        void setAsTeamWatermark();
        void done();
        boolean isTeamLocked();
    }
}
