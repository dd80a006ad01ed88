/*
 * Reads the Me tab's data straight from the AppDatabase instance on every call, holding no copies,
 * so each presenter bind sees current values. The two key-value reads default to an empty string,
 * which callers treat as not set.
 */
package com.pridevo.paiji.features.me;

import android.content.Context;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.Team;
import com.pridevo.paiji.model.UserProfile;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BaseModel;

/** MVP：「我的」Tab 页的数据源。 */
public class MeModel extends BaseModel {

    private final AppDatabase db;

    public MeModel(Context ctx) {
        super(ctx);
        this.db = AppDatabase.get(ctx);
    }

    public UserProfile user() { return db.user(); }

    public Team team() { return db.team(); }

    public WatermarkTemplate defaultTemplate() { return db.defaultTemplate(); }

    /** 企业名称（kvGet("org_name")）。 */
    public String orgName() { return db.kvGet("org_name", ""); }

    /** 服务端套餐信息（JSON）。 */
    public String planJson() { return db.kvGet("srv_plan_json", ""); }

    public int countPhotos() { return db.countPhotos(); }
}
