/*
 * Loads a template from AppDatabase as a detached copy for editing, and writes edits back while
 * making the saved template the default. saveApplied chooses by source: a draft with source 2 is
 * updated in place, and any other is stored as a new template.
 */
package com.pridevo.paiji.features.style;

import android.content.Context;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BaseModel;

/** Model：加载目标模板（默认/指定）的独立草稿副本；保存为我的模板。 */
public class StyleModel extends BaseModel {
    private final AppDatabase db;

    public StyleModel(Context ctx) { super(ctx); this.db = AppDatabase.get(ctx); }

    /** 按 templateId 取模板；templateId<=0 表示当前默认模板。返回独立草稿副本。 */
    public WatermarkTemplate load(long templateId) {
        WatermarkTemplate t = templateId > 0 ? db.template(templateId) : db.defaultTemplate();
        // Returns null when the database has no such template; the presenter then has nothing to
        // edit.
        return t == null ? null : t.copy();
    }

    public void save(WatermarkTemplate template) { db.saveTemplate(template); db.setDefaultTemplate(template.id); }

    /** 我的模板（source=2）原地保存；其他模板另存为我的模板（新 id，source=2）。
     *  均设为默认并返回目标 id。 */
    public long saveApplied(WatermarkTemplate draft) {
        if (draft.source == WatermarkTemplate.SRC_MINE) {
            db.saveTemplate(draft);
            db.setDefaultTemplate(draft.id);
            return draft.id;
        }
        // The copy gets id 0 and a fresh key, and the id returned by saveTemplate becomes the
        // default. The draft itself keeps its old id and source, so calling this again with it
        // makes another copy.
        WatermarkTemplate mine = draft.copy();
        mine.id = 0;
        mine.key = "mine_" + System.currentTimeMillis();
        mine.source = WatermarkTemplate.SRC_MINE;
        mine.teamLocked = false;
        mine.favorite = true;
        long newId = db.saveTemplate(mine);
        db.setDefaultTemplate(newId);
        return newId;
    }
}
