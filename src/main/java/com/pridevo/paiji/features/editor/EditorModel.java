/*
 * Loads templates from the app database and writes edited drafts back. A load returns a copy, so
 * the presenter's edits reach storage only through save, saveAsMine or saveAsTeam. Both saveAs
 * methods copy the source, clear its id, give it a time-based key and set the source code the
 * presenter later reads (2 for mine, 1 for team). A new template is made the default in a separate
 * step, through setDefault.
 */
package com.pridevo.paiji.features.editor;

import android.content.Context;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BaseModel;

public class EditorModel extends BaseModel {
    private final AppDatabase db;

    public EditorModel(Context context) {
        super(context);
        db = AppDatabase.get(context);
    }

    public WatermarkTemplate load(long templateId) {
        // A positive id loads that exact template; zero or a negative id falls back to whatever
        // db.effectiveTemplate() returns.
        WatermarkTemplate t = templateId > 0
                ? db.template(templateId)
                : db.effectiveTemplate();
        if (t == null) return null;
        return t.copy();
    }

    public long save(WatermarkTemplate t) {
        return db.saveTemplate(t);
    }

    public long saveAsMine(WatermarkTemplate source, String name) {
        WatermarkTemplate copy = source.copy();
        copy.id = 0;
        copy.key = "mine_" + System.currentTimeMillis();
        // Source 2 is the code that EditorPresenter.done() treats as the user's own template.
        copy.source = WatermarkTemplate.SRC_MINE;
        copy.teamLocked = false;
        copy.name = name;
        copy.favorite = true;
        return db.saveTemplate(copy);
    }

    public long saveAsTeam(WatermarkTemplate source) {
        WatermarkTemplate copy = source.copy();
        copy.id = 0;
        copy.key = "team_" + System.currentTimeMillis();
        // Source 1 together with teamLocked makes the presenter refuse structural edits when this
        // copy is later opened.
        copy.source = WatermarkTemplate.SRC_TEAM;
        copy.teamLocked = true;
        copy.syncToTeam = true;
        return db.saveTemplate(copy);
    }

    public void setDefault(long templateId) {
        db.setDefaultTemplate(templateId);
        // Besides marking the default, this also calls touchTemplate on the same id.
        db.touchTemplate(templateId);
    }

    public boolean isVipUser() {
        // Reads the VIP flag from the key-value store, and returns false when it was never set.
        return db.kvGetBool("is_vip", false);
    }
}
