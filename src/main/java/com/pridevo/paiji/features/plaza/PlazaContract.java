/*
 * Contract for the template plaza: the presenter loads, applies, favourites and searches templates
 * and opens categories, while the view shows lists and reacts once a template is chosen.
 */
package com.pridevo.paiji.features.plaza;

import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BaseView;

import java.util.List;

/** 模板广场 MVP 契约：推荐模板，按分类 / 搜索跳转模板库。 */
public interface PlazaContract {

    interface View extends BaseView {
        void bindFeatured(List<WatermarkTemplate> featured);

        void selected(String templateName);
    }

    interface Presenter {
        void loadFeatured();

        void useTemplate(WatermarkTemplate t);

        void favorite(WatermarkTemplate t);

        void openCategory(int categoryId);

        void search(String keyword);
    }
}
