/*
 * Declares the two sides of the template panel's MVP split. The view renders lists, the tab
 * highlight and the empty hint, then closes itself with a result. The presenter receives the
 * view's full tab, category and keyword state on every load.
 */
package com.pridevo.paiji.features.tplpanel;

import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BaseView;

import java.util.List;

/** 水印模板面板 MVP 契约（搜索框、分类标签筛选、预览网格、两个 Tab、悬浮精选入口）。 */
public interface TplPanelContract {

    interface View extends BaseView {
        /** 渲染当前 Tab + 分类 + 关键词下的模板。 */
        void bindTemplates(List<WatermarkTemplate> list);

        /** 列表为空时的求助客服提示。 */
        void showEmpty(boolean show);

        /** 切换 Tab 时高亮对应 Tab。 */
        void switchTabStyle(int source);

        /** 用户已选中模板 → 关闭面板并返回调用页。 */
        void closeWithResult();
    }

    /**
     * source follows the activity's 1 and 2 tab values, and categoryId 0 means all categories.
     */
    interface Presenter {
        /** 加载 Tab/分类/搜索词下的模板。 */
        void load(int source, int categoryId, String keyword);

        /** 选中模板：先校验企业强制模板策略，通过后应用。 */
        void select(WatermarkTemplate tpl);

        /** 长按收藏/取消收藏。 */
        void toggleFavorite(WatermarkTemplate tpl);

        /** 打开模板广场。 */
        void openFeatured();

        /** 联系客服（目前仅提示）。 */
        void contactUs();
    }
}
