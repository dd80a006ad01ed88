/*
 * Drives the template panel: each load queries the model, then pushes the list, empty flag and tab
 * style to the view in that order. Selecting a template applies it at once, or, when a
 * forced-template policy is in effect, syncs first and re-checks before applying.
 */
package com.pridevo.paiji.features.tplpanel;

import android.content.Intent;

import com.pridevo.paiji.R;
import com.pridevo.paiji.features.plaza.TemplatePlazaActivity;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BasePresenter;
import com.pridevo.paiji.service.SyncService;

import java.util.List;

/** 模板面板 P 层：模板载入、企业策略同步校验后应用、选用/收藏、模板广场入口。 */
public class TplPanelPresenter extends BasePresenter<TplPanelContract.View> implements TplPanelContract.Presenter {

    private TplPanelModel model;

    @Override
    protected void onCreateView(TplPanelContract.View view) {
        model = new TplPanelModel(activity());
    }

    @Override
    public void load(int source, int categoryId, String keyword) {
        // Loads arriving before attach or after detach are dropped.
        if (!isAttached()) return;
        List<WatermarkTemplate> list = model.templates(source, categoryId, keyword);
        view().bindTemplates(list);
        view().showEmpty(list.isEmpty());
        view().switchTabStyle(source);
    }

    @Override
    public void select(WatermarkTemplate tpl) {
        if (tpl == null) return;
        // 有企业强制模板时先同步策略，同步后仍被强制则拒绝更换。
        if (model.forcedTemplateName() == null) { applySelection(tpl); return; }
        toast("正在校验企业策略…");
        SyncService.syncNow(activity(), (ok, msg) -> {
            // The sync may finish after the panel has closed; a detached presenter then does
            // nothing.
            if (!isAttached()) return;
            String forced = model.forcedTemplateName();
            if (forced != null) {
                toast("企业已强制使用「" + forced + "」，无法更换");
                return;
            }
            applySelection(tpl);
        });
    }

    /**
     * Persists the choice as default and records its use before closing, so the template is stored
     * by the time the panel returns RESULT_OK.
     */
    private void applySelection(WatermarkTemplate tpl) {
        model.useTemplate(tpl);
        toast(activity().getString(R.string.tpl_selected, tpl.name));
        view().closeWithResult();
    }

    @Override
    public void toggleFavorite(WatermarkTemplate tpl) {
        boolean fav = model.toggleFavorite(tpl);
        toast(fav ? "已收藏「" + tpl.name + "」" : "已取消收藏");
    }

    @Override
    public void openFeatured() {
        // Returns without navigating when no activity is available.
        if (activity() == null) return;
        activity().startActivity(new Intent(activity(), TemplatePlazaActivity.class));
    }

    @Override
    public void contactUs() {
        toast("已收到你的需求，客服将在 1 个工作日内联系你（400-555-0100）");
    }
}
