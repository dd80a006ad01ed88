/*
 * Sits between the plaza screen and PlazaModel. Featured loading and search both refill the same
 * list through bindFeatured. Choosing a template saves it as the default and closes the screen via
 * selected. Categories open TemplatePanelActivity.
 */
package com.pridevo.paiji.features.plaza;

import android.content.Intent;

import com.pridevo.paiji.R;
import com.pridevo.paiji.features.tplpanel.TemplatePanelActivity;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BasePresenter;

/** 模板广场控制器：加载精选、收藏、点用、连接模板库（分类 / 搜索跳转）。 */
public class PlazaPresenter extends BasePresenter<PlazaContract.View> implements PlazaContract.Presenter {

    private PlazaModel model;

    @Override
    protected void onCreateView(PlazaContract.View v) {
        model = new PlazaModel(activity());
    }

    @Override
    public void loadFeatured() {
        if (isAttached()) view().bindFeatured(model.featured());
    }

    @Override
    public void useTemplate(WatermarkTemplate t) {
        // A null template is ignored rather than saved.
        if (t == null) return;
        model.use(t);
        toast(activity().getString(R.string.tpl_selected, t.name));
        if (isAttached()) view().selected(t.name);
    }

    @Override
    public void favorite(WatermarkTemplate t) {
        if (t == null) return;
        // The toast text follows the state returned after toggling.
        toast(model.toggleFavorite(t) ? "已收藏" : "已取消收藏");
    }

    @Override
    public void openCategory(int categoryId) {
        if (activity() == null) return;
        Intent it = new Intent(activity(), TemplatePanelActivity.class);
        // The category id travels as the "categoryId" extra; the plaza passes 0 from its
        // all-category entries.
        it.putExtra("categoryId", categoryId);
        activity().startActivity(it);
    }

    @Override
    public void search(String keyword) {
        if (isAttached()) view().bindFeatured(model.search(keyword));
    }
}
