/*
 * Wraps AppDatabase calls for the template panel; the presenter calls it synchronously to load
 * lists, apply a selection, toggle favourites and check the forced-template policy.
 */
package com.pridevo.paiji.features.tplpanel;

import android.content.Context;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BaseModel;

import java.util.List;

/** 模板面板 M 层：模板载入、选用、收藏、企业强制策略读取。 */
public class TplPanelModel extends BaseModel {

    private final AppDatabase db;

    public TplPanelModel(Context ctx) {
        super(ctx);
        db = AppDatabase.get(ctx);
    }

    /** 按 Tab（1=团队/2=我的）/ 分类 / 关键词载入模板。 */
    public List<WatermarkTemplate> templates(int source, int categoryId, String keyword) {
        return db.templates(source, categoryId, keyword);
    }

    /** 选用模板：设为默认并记录使用。 */
    public void useTemplate(WatermarkTemplate tpl) {
        db.setDefaultTemplate(tpl.id);
        db.touchTemplate(tpl.id);
    }

    /** 切换收藏，返回新状态。 */
    public boolean toggleFavorite(WatermarkTemplate tpl) {
        // Flips the flag on the passed object itself, so the item held by the grid adapter
        // reflects the new state without a reload.
        tpl.favorite = !tpl.favorite;
        db.setFavorite(tpl.id, tpl.favorite);
        return tpl.favorite;
    }

    /** 企业策略下被强制使用的模板名；无强制返回 null。 */
    public String forcedTemplateName() {
        // An absent policy flag means nothing is forced; if the flag is set but no team_push
        // template exists, it also returns null, letting selection proceed.
        if (!db.kvGetBool("policy_force_template", false)) return null;
        WatermarkTemplate forced = db.templateByKey("team_push");
        return forced == null ? null : forced.name;
    }
}
