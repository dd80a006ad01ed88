/*
 * Database side of the template plaza: builds the featured list, makes a template the default,
 * toggles favourites and searches local templates.
 */
package com.pridevo.paiji.features.plaza;

import android.content.Context;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.data.TemplateSeeder;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BaseModel;

import java.util.ArrayList;
import java.util.List;

/** 模板广场数据层：精选读种子库 + 设为当前 / 收藏。 */
public class PlazaModel extends BaseModel {

    private final AppDatabase db;

    public PlazaModel(Context context) {
        super(context);
        db = AppDatabase.get(context);
    }

    /** 精选 6 个：优先种子精选 key，不够按模板库补齐。 */
    public List<WatermarkTemplate> featured() {
        List<WatermarkTemplate> out = new ArrayList<>();
        // Seed keys come first, in their listed order; keys with no matching template are skipped.
        for (String k : TemplateSeeder.FEATURED_KEYS) {
            WatermarkTemplate t = db.templateByKey(k);
            if (t != null) out.add(t);
        }
        // The list is filled from the full template list up to six; for example, four seed hits
        // take the first two templates not already in the list.
        if (out.size() < 6) {
            for (WatermarkTemplate t : db.templates(WatermarkTemplate.SRC_OFFICIAL, 0, null)) {
                if (out.size() >= 6) break;
                if (!out.contains(t)) out.add(t);
            }
        }
        return out;
    }

    public void use(WatermarkTemplate t) {
        db.setDefaultTemplate(t.id);
        db.touchTemplate(t.id);
    }

    public boolean toggleFavorite(WatermarkTemplate t) {
        // Flips the flag on the passed object itself, so the caller's copy matches what was
        // stored, and returns the new value.
        t.favorite = !t.favorite;
        db.setFavorite(t.id, t.favorite);
        return t.favorite;
    }

    /** 本地模板全量搜索。 */
    public List<WatermarkTemplate> search(String kw) {
        return db.templates(WatermarkTemplate.SRC_OFFICIAL, 0, kw);
    }
}
