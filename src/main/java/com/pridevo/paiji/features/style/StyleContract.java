/*
 * Declares both sides of the style editor. The view rebinds its controls, the preview and the logo
 * from a draft template, and closes when applied is called. The presenter owns that draft, takes
 * single style edits, and handles reset and save.
 */
package com.pridevo.paiji.features.style;

import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BaseView;

/** 样式编辑按 MVP。编辑结果保存为我的模板。 */
public interface StyleContract {
    interface View extends BaseView {
        void bindStyle(WatermarkTemplate draft);
        void refreshPreview(WatermarkTemplate draft);
        void bindLogo(String logoPath);
        void applied();
    }

    interface Presenter {
        void load(long templateId);
        /**
         * Returns the current draft, or null when load found no template.
         */
        WatermarkTemplate draft();
        void setPosition(int pos);
        void setTextColor(int color);
        void setHeaderColor(int headerStyle, int accentColor);
        void setFontScale(float scale);
        void setBgOpacity(float opacity);
        void setLogo(String path);
        void clearLogo();
        void setTileLogo(boolean tile);
        void resetDefault();
        void saveAndApply();
    }
}
