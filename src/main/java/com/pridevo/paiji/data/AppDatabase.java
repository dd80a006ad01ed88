/*
 * Keeps the app's local SQLite store: one lazily created instance builds six tables (kv settings,
 * watermark templates, photos, tasks, team, members) and seeds them on first creation. Callers
 * reach everything through get(), and each public method opens the readable or writable database
 * on demand and maps rows to model objects. Templates and photos are read back through shared
 * readTemplate/readPhoto mappers, so their column lists must stay in step with the insert and
 * update methods. The kv table doubles as the settings store and holds the default template id,
 * feature flags, counters and the user profile. Seeding order matters, because task rows and the
 * default template look up template ids that only exist after templates are seeded.
 */
package com.pridevo.paiji.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pridevo.paiji.model.CheckTask;
import com.pridevo.paiji.model.Member;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.Team;
import com.pridevo.paiji.model.UserProfile;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地 SQLite 数据库，
 * 承载模板 / 照片 / 任务 / 团队 / 成员 / 设置等全部业务数据。
 */
public class AppDatabase extends SQLiteOpenHelper {

    public static final String DB_NAME = "paiji.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade, which migrates in place only from
     * 3 to 4 and from 4 to 5; any other version pair rebuilds every table from scratch.
     */
    public static final int DB_VERSION = 5;

    /**
     * Shared by every caller; created once under the class lock in get() and never cleared.
     */
    private static AppDatabase instance;

    /**
     * Stores the application context, so the singleton keeps no reference to whatever Activity or
     * Service context the caller passed in.
     */
    public static synchronized AppDatabase get(Context ctx) {
        if (instance == null) instance = new AppDatabase(ctx.getApplicationContext());
        return instance;
    }

    private AppDatabase(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Generic string key/value table; the primary key on k lets kvSet overwrite a key with
        // CONFLICT_REPLACE instead of adding a duplicate row.
        db.execSQL("CREATE TABLE kv (k TEXT PRIMARY KEY, v TEXT)");
        // tpl_key is UNIQUE, so a second insert with the same key fails; seeding avoids clashes by
        // giving its copies "team_" and "mine_" prefixes.
        db.execSQL("CREATE TABLE templates (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "tpl_key TEXT UNIQUE,category_id INTEGER,name TEXT,source INTEGER,"
                + "rows_json TEXT,style_json TEXT,vip_fields TEXT,"
                + "sync_team INTEGER DEFAULT 0,favorite INTEGER DEFAULT 0,"
                + "team_locked INTEGER DEFAULT 0,last_used INTEGER DEFAULT 0,description TEXT)");
        // media_uri is already part of the create statement, so fresh installs never need the v4
        // ALTER; demo defaults to 0 for rows that do not set it.
        db.execSQL("CREATE TABLE photos (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "path TEXT,original_path TEXT,thumb_path TEXT,media_uri TEXT,shot_time INTEGER,net_time INTEGER,drift INTEGER,"
                + "time_corrected INTEGER,lat REAL,lng REAL,altitude REAL,accuracy REAL,"
                + "address TEXT,has_location INTEGER,template_id INTEGER,template_name TEXT,"
                + "category_id INTEGER,task_id INTEGER,task_name TEXT,author TEXT,"
                + "verify_passed INTEGER,verify_reason TEXT,verify_json TEXT,sync_state INTEGER,"
                + "wm_text TEXT,wm_rows_json TEXT,width INTEGER,height INTEGER,demo INTEGER DEFAULT 0)");
        // Supports the many queries ordered by shot_time DESC and the shot_time >= today-start
        // filters.
        db.execSQL("CREATE INDEX idx_photos_time ON photos(shot_time DESC)");
        db.execSQL("CREATE INDEX idx_photos_task ON photos(task_id)");
        // status is stored as a small integer; tasks() sorts by it ascending and taskProgress()
        // treats 2 as done.
        db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,"
                + "project TEXT,place_name TEXT,lat REAL,lng REAL,radius INTEGER,"
                + "require_count INTEGER,shot_count INTEGER,start_ts INTEGER,end_ts INTEGER,"
                + "assignee TEXT,status INTEGER,template_id INTEGER,template_name TEXT)");
        // Holds a single overview row: team() reads only the first row, and resetTeam() clears
        // only id 1, which is the id the seeded row gets in a freshly created table.
        db.execSQL("CREATE TABLE team (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,"
                + "member_count INTEGER,synced_count INTEGER,plan_title TEXT,"
                + "plan_expire TEXT,role TEXT,team_code TEXT)");
        db.execSQL("CREATE TABLE members (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "team_id INTEGER,name TEXT,role TEXT,emp_no TEXT,pending INTEGER)");
        // Templates must be seeded before the workspace, because seedWorkspace resolves template
        // ids by key for tasks and default_template_id; reversing the calls would store 0 for
        // them.
        seedTemplates(db);
        seedWorkspace(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in turn, so a v3 database going to v5 takes 3→4 and then 4→5; the try/catch
        // ignores the failure when the column already exists, so the ALTER can run twice without
        // aborting the upgrade.
        if (oldVersion == 3 && newVersion >= 4) {
            // 升级到 v4：为已有 photos 表补充 media_uri 字段（其余字段保留）
            try { db.execSQL("ALTER TABLE photos ADD COLUMN media_uri TEXT"); } catch (Exception ignore) {}
            if (newVersion == 4) return;
            oldVersion = 4;
        }
        // 86400000 ms is 24 × 3600 × 1000, one day; only rows whose path contains "DEMO_" and
        // whose shot_time is later than the current clock are moved back, and both timestamps
        // shift together.
        if (oldVersion == 4 && newVersion == 5) {
            // 升级到 v5：时间晚于当前的演示照片，拍摄时间与网络时间前移 1 天
            db.execSQL("UPDATE photos SET shot_time = shot_time - 86400000, net_time = net_time - 86400000"
                    + " WHERE path LIKE '%DEMO_%' AND shot_time > ?", new Object[]{System.currentTimeMillis()});
            return;
        }
        // Any version pair not matched above lands here: all six tables are dropped and rebuilt by
        // onCreate, so every photo, task, member and kv setting is replaced by seed data.
        db.execSQL("DROP TABLE IF EXISTS kv");
        db.execSQL("DROP TABLE IF EXISTS templates");
        db.execSQL("DROP TABLE IF EXISTS photos");
        db.execSQL("DROP TABLE IF EXISTS tasks");
        db.execSQL("DROP TABLE IF EXISTS team");
        db.execSQL("DROP TABLE IF EXISTS members");
        onCreate(db);
    }

    // ---------- 预置数据 ----------

    private void seedTemplates(SQLiteDatabase db) {
        // Presets are inserted first; the copies below are built from this same in-memory list,
        // not read back from the database.
        List<WatermarkTemplate> presets = TemplateSeeder.build();
        for (WatermarkTemplate t : presets) insertTemplate(db, t);
        // 团队下发：基于预置创建（来源=团队下发）
        String[] teamKeys = {"att_commute", "eng_patrol", "eng_material", "eng_safety", "duty_night"};
        // Each listed preset gets a copy with source 1 and teamLocked set; a key missing from the
        // presets is skipped silently, so a copy is seeded only for keys the preset list provides.
        for (String k : teamKeys) {
            WatermarkTemplate base = findByKey(presets, k);
            if (base == null) continue;
            WatermarkTemplate copy = base.copy();
            // The "team_" prefix keeps tpl_key unique next to the original preset; without it the
            // UNIQUE constraint would reject the insert.
            copy.id = 0; copy.key = "team_" + k; copy.source = WatermarkTemplate.SRC_TEAM;
            copy.teamLocked = true;
            insertTemplate(db, copy);
        }
        // 我的模板：基于预置创建（来源=我的）
        String[] myKeys = {"lunar_day", "brand_store", "cus_minimal", "fw_visit", "baby_birth", "coord_survey"};
        // Same pattern for source 2: copies get a "mine_" prefix and are marked favorite, which
        // moves them up in every favorite DESC ordering.
        for (String k : myKeys) {
            WatermarkTemplate base = findByKey(presets, k);
            if (base == null) continue;
            WatermarkTemplate copy = base.copy();
            copy.id = 0; copy.key = "mine_" + k; copy.source = WatermarkTemplate.SRC_MINE;
            copy.favorite = true;
            insertTemplate(db, copy);
        }
    }

    /**
     * Linear scan by key; returns the first match or null when no template has that key.
     */
    private WatermarkTemplate findByKey(List<WatermarkTemplate> list, String key) {
        for (WatermarkTemplate t : list) if (key.equals(t.key)) return t;
        return null;
    }

    /**
     * Writes the initial settings, one team row with its members, three tasks for today and the
     * default template id, all on the db handed in by onCreate.
     */
    private void seedWorkspace(SQLiteDatabase db) {
        kvSet(db, "user_name", "张明远");
        kvSet(db, "user_role", "施工员");
        kvSet(db, "user_emp", "X0007");
        kvSet(db, "team_name", "星悦城项目部");
        kvSet(db, "streak_days", "238");
        kvSet(db, "plan_title", "团队版 · 专业套餐");
        kvSet(db, "plan_expire", "2027-11-15");
        kvSet(db, "sync_default", "1");
        kvSet(db, "verify_on", "1");
        kvSet(db, "save_original", "0");
        kvSet(db, "remember_watermark", "1");
        kvSet(db, "auto_upload", "0");
        kvSet(db, "mirror_front", "0");
        kvSet(db, "upload_endpoint", "");
        kvSet(db, "sync_count_base", "1286");

        // The team row duplicates several kv values (team name, plan fields, synced count), so
        // changing one side does not update the other.
        ContentValues cv = new ContentValues();
        cv.put("name", "星悦城项目部"); cv.put("member_count", 28); cv.put("synced_count", 1286);
        cv.put("plan_title", "团队版 · 专业套餐"); cv.put("plan_expire", "2027-11-15");
        cv.put("role", "管理员"); cv.put("team_code", "PJ-XYC-2026");
        // The new row id is passed as team_id to every seeded member, tying them to this team.
        long teamId = db.insert("team", null, cv);
        insertMember(db, teamId, "张明远", "管理员", "X0007", 0);
        insertMember(db, teamId, "刘晓东", "成员", "X0011", 0);
        insertMember(db, teamId, "何文杰", "成员", "X0021", 0);
        insertMember(db, teamId, "郑雅琴", "成员", "X0032", 0);
        // The last argument 1 seeds this member as pending, which members() sorts after confirmed
        // ones.
        insertMember(db, teamId, "许志诚", "成员", "X0045", 1);

        // 任务（日期 = 今天，从 8 点到当天结束）
        long today8 = DateUtil.todayStart() + 8L * 3600L * 1000L;
        long todayEnd = DateUtil.todayEnd();
        // Each task spans today from today8 (todayStart plus 8 × 3600 × 1000 = 28,800,000 ms) to
        // todayEnd; status runs 2, 1, 0 with shot/require counts 10/10, 6/8 and 0/4, so
        // taskProgress() starts at [1, 3].
        insertTask(db, "3号楼主体施工巡检", "星悦城项目部", "星悦城 3 号楼", 30.2741, 120.1551, 500, 10, 10, today8, todayEnd, "张明远", CheckTask.STATUS_DONE, templateIdByKey(db, "eng_patrol"), "项目巡检");
        insertTask(db, "材料进场验收拍照", "星悦城项目部", "工地南门堆场", 30.2752, 120.1566, 300, 8, 6, today8, todayEnd, "张明远", CheckTask.STATUS_DOING, templateIdByKey(db, "eng_material"), "材料验收");
        insertTask(db, "安全帽佩戴抽查", "星悦城项目部", "全场地", 30.2745, 120.1558, 1000, 4, 0, today8, todayEnd, "张明远", CheckTask.STATUS_TODO, templateIdByKey(db, "eng_safety"), "安全巡查");

        // Points the default at the eng_patrol preset; if that key were missing, templateIdByKey
        // returns 0 and defaultTemplate() falls back to other templates.
        kvSet(db, "default_template_id", String.valueOf(templateIdByKey(db, "eng_patrol")));
    }

    /**
     * Uses the db passed in rather than getReadableDatabase(), because it runs inside onCreate;
     * returns 0 when no template has the key.
     */
    private long templateIdByKey(SQLiteDatabase db, String key) {
        try (Cursor c = db.rawQuery("SELECT id FROM templates WHERE tpl_key=?", new String[]{key})) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        return 0;
    }

    // ---------- kv ----------

    public String kvGet(String k, String def) {
        // Both a missing key and a stored NULL value yield def, so callers cannot tell them apart.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT v FROM kv WHERE k=?", new String[]{k})) {
            if (c.moveToFirst()) { String v = c.getString(0); return v == null ? def : v; }
        }
        return def;
    }

    /**
     * The default is fed through as a string, so a missing key parses back to def; a stored value
     * that is not an integer also returns def via the catch.
     */
    public int kvGetInt(String k, int def) {
        try { return Integer.parseInt(kvGet(k, String.valueOf(def))); } catch (Exception e) { return def; }
    }

    /**
     * Only the exact string "1" reads as true; "true", "yes" or "0" all read as false, and a
     * missing key uses def.
     */
    public boolean kvGetBool(String k, boolean def) {
        return "1".equals(kvGet(k, def ? "1" : "0"));
    }

    /**
     * Public form opens the writable database; the private overload exists so onCreate can write
     * through its own db handle.
     */
    public void kvSet(String k, String v) { kvSet(getWritableDatabase(), k, v); }

    private void kvSet(SQLiteDatabase db, String k, String v) {
        ContentValues cv = new ContentValues();
        cv.put("k", k); cv.put("v", v);
        // CONFLICT_REPLACE turns the insert into an upsert keyed on k.
        db.insertWithOnConflict("kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** 计数自增并返回新值 */
    public int nextCount(String key) {
        // Counters live in kv under "counter_" + key, starting from 0 when absent: the first call
        // returns 1, the next 2, and the value is stored as a decimal string.
        int v = kvGetInt("counter_" + key, 0) + 1;
        kvSet("counter_" + key, String.valueOf(v));
        return v;
    }

    // ---------- 模板 ----------

    private long insertTemplate(SQLiteDatabase db, WatermarkTemplate t) {
        // Writes every column except id, which SQLite assigns; the model's own id is ignored here.
        ContentValues cv = new ContentValues();
        cv.put("tpl_key", t.key);
        cv.put("category_id", t.categoryId);
        cv.put("name", t.name);
        cv.put("source", t.source);
        cv.put("rows_json", t.rowsJson());
        cv.put("style_json", t.styleJson());
        // vipFields is stored comma-joined; readTemplate splits on commas and drops empty pieces,
        // so an empty list round-trips as an empty string and back to an empty list.
        cv.put("vip_fields", TextUtils.join(",", t.vipFields));
        cv.put("sync_team", t.syncToTeam ? 1 : 0);
        cv.put("favorite", t.favorite ? 1 : 0);
        cv.put("team_locked", t.teamLocked ? 1 : 0);
        cv.put("last_used", t.lastUsedAt);
        cv.put("description", t.description);
        return db.insert("templates", null, cv);
    }

    /**
     * Positive id means update, otherwise insert; SQLiteDatabase.insert returns -1 on failure, and
     * that value would then be stored in t.id.
     */
    public long saveTemplate(WatermarkTemplate t) {
        SQLiteDatabase db = getWritableDatabase();
        // The update path leaves tpl_key, vip_fields and last_used untouched, so those columns
        // keep whatever the row already held.
        if (t.id > 0) {
            ContentValues cv = new ContentValues();
            cv.put("category_id", t.categoryId); cv.put("name", t.name); cv.put("source", t.source);
            cv.put("rows_json", t.rowsJson()); cv.put("style_json", t.styleJson());
            cv.put("favorite", t.favorite ? 1 : 0); cv.put("sync_team", t.syncToTeam ? 1 : 0);
            cv.put("team_locked", t.teamLocked ? 1 : 0); cv.put("description", t.description);
            db.update("templates", cv, "id=?", new String[]{String.valueOf(t.id)});
            return t.id;
        } else {
            // Assigning the new id back lets a later save of the same object take the update
            // branch.
            long id = insertTemplate(db, t);
            t.id = id;
            return id;
        }
    }

    public void deleteTemplate(long id) {
        getWritableDatabase().delete("templates", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * "1=1" gives queryTemplates a WHERE clause that matches every row; favorites come first, then
     * the most recently used, with id breaking ties.
     */
    public List<WatermarkTemplate> allTemplates() {
        return queryTemplates("1=1", null, "favorite DESC, last_used DESC, id ASC");
    }

    /**
     * source is concatenated as an int, while category and keyword go through bound arguments;
     * categoryId 0 or less and a blank keyword add no filter.
     */
    public List<WatermarkTemplate> templates(int source, int categoryId, String keyword) {
        StringBuilder where = new StringBuilder("source=" + source);
        List<String> args = new ArrayList<>();
        if (categoryId > 0) { where.append(" AND category_id=?"); args.add(String.valueOf(categoryId)); }
        if (keyword != null && !keyword.trim().isEmpty()) {
            where.append(" AND (name LIKE ? OR description LIKE ? OR rows_json LIKE ?)");
            // The trimmed keyword is wrapped in % and matched against name, description and the
            // raw rows JSON, so text inside row definitions also matches.
            String kw = "%" + keyword.trim() + "%";
            args.add(kw); args.add(kw); args.add(kw);
        }
        return queryTemplates(where.toString(), args.toArray(new String[0]), "favorite DESC, last_used DESC, id ASC");
    }

    /**
     * No source filter here, so presets, team-issued and personal templates of one category are
     * returned together in insertion order.
     */
    public List<WatermarkTemplate> templatesOfCategory(int categoryId) {
        return queryTemplates("category_id=?", new String[]{String.valueOf(categoryId)}, "id ASC");
    }

    public List<WatermarkTemplate> favoriteTemplates() {
        return queryTemplates("favorite=1", null, "last_used DESC, id ASC");
    }

    /**
     * Returns null when no row has this id.
     */
    public WatermarkTemplate template(long id) {
        List<WatermarkTemplate> r = queryTemplates("id=?", new String[]{String.valueOf(id)}, null);
        return r.isEmpty() ? null : r.get(0);
    }

    public WatermarkTemplate templateByKey(String key) {
        List<WatermarkTemplate> r = queryTemplates("tpl_key=?", new String[]{key}, null);
        return r.isEmpty() ? null : r.get(0);
    }

    /**
     * Stamps the current time so allTemplates() and favoriteTemplates() list this template ahead
     * of less recently used ones.
     */
    public void touchTemplate(long id) {
        ContentValues cv = new ContentValues();
        cv.put("last_used", System.currentTimeMillis());
        getWritableDatabase().update("templates", cv, "id=?", new String[]{String.valueOf(id)});
    }

    public void setFavorite(long id, boolean fav) {
        ContentValues cv = new ContentValues();
        cv.put("favorite", fav ? 1 : 0);
        getWritableDatabase().update("templates", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Stored in kv as a string and read through kvGetInt, so the id is limited to int range; a
     * missing or unparsable value gives 0.
     */
    public long defaultTemplateId() {
        return kvGetInt("default_template_id", 0);
    }

    public void setDefaultTemplate(long id) { kvSet("default_template_id", String.valueOf(id)); }

    /** 生效模板：团队强制策略下锁定团队下发模板 */
    public WatermarkTemplate effectiveTemplate() {
        // When the kv flag policy_force_template is "1" and a template with key team_push exists,
        // it overrides the user's default; otherwise the normal default chain is used.
        if (kvGetBool("policy_force_template", false)) {
            WatermarkTemplate t = templateByKey("team_push");
            if (t != null) return t;
        }
        return defaultTemplate();
    }

    public WatermarkTemplate defaultTemplate() {
        // Fallback chain: the stored default id if that row still exists, then the first
        // team-issued template (source 1) in favorite/last-used order, then the first template of
        // any source, and null only when the table is empty.
        long id = defaultTemplateId();
        WatermarkTemplate t = id > 0 ? template(id) : null;
        if (t != null) return t;
        List<WatermarkTemplate> team = templates(WatermarkTemplate.SRC_TEAM, 0, null);
        if (!team.isEmpty()) return team.get(0);
        List<WatermarkTemplate> all = allTemplates();
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * where is spliced into the SQL text as given, so callers must pass their values through args;
     * a null order omits ORDER BY and leaves row order to SQLite.
     */
    private List<WatermarkTemplate> queryTemplates(String where, String[] args, String order) {
        List<WatermarkTemplate> list = new ArrayList<>();
        String sql = "SELECT * FROM templates WHERE " + where + (order == null ? "" : " ORDER BY " + order);
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) list.add(readTemplate(c));
        }
        return list;
    }

    /**
     * Columns are looked up by name, so a column renamed or removed in the schema makes
     * getColumnIndexOrThrow throw when templates are read.
     */
    private WatermarkTemplate readTemplate(Cursor c) {
        WatermarkTemplate t = new WatermarkTemplate();
        t.id = c.getLong(c.getColumnIndexOrThrow("id"));
        t.key = c.getString(c.getColumnIndexOrThrow("tpl_key"));
        t.categoryId = c.getInt(c.getColumnIndexOrThrow("category_id"));
        t.name = c.getString(c.getColumnIndexOrThrow("name"));
        t.source = c.getInt(c.getColumnIndexOrThrow("source"));
        t.rows = WatermarkTemplate.parseRows(c.getString(c.getColumnIndexOrThrow("rows_json")));
        t.style = WatermarkTemplate.parseStyle(c.getString(c.getColumnIndexOrThrow("style_json")));
        String vip = c.getString(c.getColumnIndexOrThrow("vip_fields"));
        t.vipFields = new ArrayList<>();
        // For example "a,,b" becomes [a, b]; a null or empty column gives an empty list, never
        // null.
        if (vip != null && !vip.isEmpty()) for (String v : vip.split(",")) if (!v.isEmpty()) t.vipFields.add(v);
        t.syncToTeam = c.getInt(c.getColumnIndexOrThrow("sync_team")) == 1;
        t.favorite = c.getInt(c.getColumnIndexOrThrow("favorite")) == 1;
        t.teamLocked = c.getInt(c.getColumnIndexOrThrow("team_locked")) == 1;
        t.lastUsedAt = c.getLong(c.getColumnIndexOrThrow("last_used"));
        t.description = c.getString(c.getColumnIndexOrThrow("description"));
        return t;
    }

    // ---------- 照片 ----------

    public long insertPhoto(PhotoRecord p) {
        // Every photo column except id is written from the record; booleans become 1 or 0.
        ContentValues cv = new ContentValues();
        cv.put("path", p.path); cv.put("original_path", p.originalPath); cv.put("thumb_path", p.thumbPath);
        cv.put("media_uri", p.mediaUri);
        cv.put("shot_time", p.shotTime); cv.put("net_time", p.netTime); cv.put("drift", p.driftMs);
        cv.put("time_corrected", p.timeCorrected ? 1 : 0);
        cv.put("lat", p.lat); cv.put("lng", p.lng); cv.put("altitude", p.altitude);
        cv.put("accuracy", p.accuracy); cv.put("address", p.address); cv.put("has_location", p.hasLocation ? 1 : 0);
        cv.put("template_id", p.templateId); cv.put("template_name", p.templateName); cv.put("category_id", p.categoryId);
        cv.put("task_id", p.taskId); cv.put("task_name", p.taskName); cv.put("author", p.author);
        cv.put("verify_passed", p.verifyPassed ? 1 : 0); cv.put("verify_reason", p.verifyReason);
        cv.put("verify_json", p.verifyJson); cv.put("sync_state", p.syncState);
        cv.put("wm_text", p.wmText); cv.put("wm_rows_json", p.wmRowsJson);
        cv.put("width", p.width); cv.put("height", p.height); cv.put("demo", p.demo ? 1 : 0);
        // The generated row id, or -1 if the insert fails, is written back to the record and also
        // returned.
        p.id = getWritableDatabase().insert("photos", null, cv);
        return p.id;
    }

    /**
     * Returns null when the id has no row.
     */
    public PhotoRecord photo(long id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM photos WHERE id=?", new String[]{String.valueOf(id)})) {
            if (c.moveToFirst()) return readPhoto(c);
        }
        return null;
    }

    /**
     * Picks the photo with the greatest shot_time; null when there are no photos.
     */
    public PhotoRecord latestPhoto() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM photos ORDER BY shot_time DESC LIMIT 1", null)) {
            if (c.moveToFirst()) return readPhoto(c);
        }
        return null;
    }

    public int countPhotos() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM photos", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Counts photos with shot_time at or after DateUtil.todayStart(); photos stamped later than
     * now are included too.
     */
    public int countTodayPhotos() {
        long t0 = DateUtil.todayStart();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM photos WHERE shot_time>=?", new String[]{String.valueOf(t0)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Filters combine with AND onto "1=1"; with todayOnly false, categoryId 0 and a blank keyword,
     * every photo is returned, newest first.
     */
    public List<PhotoRecord> photos(String keyword, int categoryId, boolean todayOnly) {
        StringBuilder where = new StringBuilder("1=1");
        List<String> args = new ArrayList<>();
        // Arguments are appended in the same order as their ? placeholders, which the bound array
        // relies on.
        if (todayOnly) { where.append(" AND shot_time>=?"); args.add(String.valueOf(DateUtil.todayStart())); }
        if (categoryId > 0) { where.append(" AND category_id=?"); args.add(String.valueOf(categoryId)); }
        if (keyword != null && !keyword.trim().isEmpty()) {
            where.append(" AND (wm_text LIKE ? OR address LIKE ? OR template_name LIKE ?)");
            String kw = "%" + keyword.trim() + "%";
            args.add(kw); args.add(kw); args.add(kw);
        }
        List<PhotoRecord> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM photos WHERE " + where + " ORDER BY shot_time DESC", args.toArray(new String[0]))) {
            while (c.moveToNext()) list.add(readPhoto(c));
        }
        return list;
    }

    /**
     * Newest first; a task id with no photos yields an empty list.
     */
    public List<PhotoRecord> photosOfTask(long taskId) {
        List<PhotoRecord> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM photos WHERE task_id=? ORDER BY shot_time DESC", new String[]{String.valueOf(taskId)})) {
            while (c.moveToNext()) list.add(readPhoto(c));
        }
        return list;
    }

    /** 写入照片的媒体库 Uri */
    public void updateMediaUri(long photoId, String uri) {
        // Writes only media_uri, leaving the rest of the photo row unchanged.
        ContentValues cv = new ContentValues();
        cv.put("media_uri", uri);
        getWritableDatabase().update("photos", cv, "id=?", new String[]{String.valueOf(photoId)});
    }

    /** 取尚无媒体库 Uri 的非演示照片 */
    public List<PhotoRecord> photosWithoutMediaUri() {
        List<PhotoRecord> list = new ArrayList<>();
        // Treats both NULL and the empty string as missing, and skips demo rows.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM photos WHERE (media_uri IS NULL OR media_uri='') AND demo=0 ORDER BY shot_time DESC", null)) {
            while (c.moveToNext()) list.add(readPhoto(c));
        }
        return list;
    }

    /**
     * sync_state is stored as given; pendingPhotos() selects the rows whose state is 1.
     */
    public void updateSyncState(long id, int state) {
        ContentValues cv = new ContentValues();
        cv.put("sync_state", state);
        getWritableDatabase().update("photos", cv, "id=?", new String[]{String.valueOf(id)});
    }

    public List<PhotoRecord> pendingPhotos() {
        List<PhotoRecord> list = new ArrayList<>();
        // Oldest shots first, so photos that have waited longest are listed at the front.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM photos WHERE sync_state=1 ORDER BY shot_time ASC", null)) {
            while (c.moveToNext()) list.add(readPhoto(c));
        }
        return list;
    }

    /**
     * Removes only the database row; the paths it referenced are not touched here.
     */
    public void deletePhoto(long id) {
        getWritableDatabase().delete("photos", "id=?", new String[]{String.valueOf(id)});
    }

    /** 清空本地业务数据（个人记录、任务、本地成员与团队概览），保留登录身份与模板配置 */
    public void clearLocalRecords() {
        // Templates and kv entries, including the user profile and settings, are left intact.
        getWritableDatabase().delete("photos", null, null);
        getWritableDatabase().delete("tasks", null, null);
        // An empty list makes replaceMembers delete every member inside one transaction and insert
        // nothing.
        replaceMembers(new ArrayList<>());
        // Blanks the overview fields of team row 1 instead of deleting it, so team() still finds a
        // row afterwards.
        resetTeam();
    }

    /**
     * Text columns go through str(), so a NULL string comes back as "" rather than null.
     */
    private PhotoRecord readPhoto(Cursor c) {
        PhotoRecord p = new PhotoRecord();
        p.id = c.getLong(c.getColumnIndexOrThrow("id"));
        p.path = str(c, "path"); p.originalPath = str(c, "original_path"); p.thumbPath = str(c, "thumb_path");
        p.mediaUri = str(c, "media_uri");
        p.shotTime = c.getLong(c.getColumnIndexOrThrow("shot_time"));
        p.netTime = c.getLong(c.getColumnIndexOrThrow("net_time"));
        p.driftMs = c.getLong(c.getColumnIndexOrThrow("drift"));
        p.timeCorrected = c.getInt(c.getColumnIndexOrThrow("time_corrected")) == 1;
        p.lat = c.getDouble(c.getColumnIndexOrThrow("lat")); p.lng = c.getDouble(c.getColumnIndexOrThrow("lng"));
        p.altitude = c.getDouble(c.getColumnIndexOrThrow("altitude"));
        p.accuracy = c.getDouble(c.getColumnIndexOrThrow("accuracy"));
        p.address = str(c, "address"); p.hasLocation = c.getInt(c.getColumnIndexOrThrow("has_location")) == 1;
        p.templateId = c.getLong(c.getColumnIndexOrThrow("template_id"));
        p.templateName = str(c, "template_name"); p.categoryId = c.getInt(c.getColumnIndexOrThrow("category_id"));
        p.taskId = c.getLong(c.getColumnIndexOrThrow("task_id"));
        p.taskName = str(c, "task_name"); p.author = str(c, "author");
        p.verifyPassed = c.getInt(c.getColumnIndexOrThrow("verify_passed")) == 1;
        p.verifyReason = str(c, "verify_reason"); p.verifyJson = str(c, "verify_json");
        p.syncState = c.getInt(c.getColumnIndexOrThrow("sync_state"));
        p.wmText = str(c, "wm_text"); p.wmRowsJson = str(c, "wm_rows_json");
        p.width = c.getInt(c.getColumnIndexOrThrow("width")); p.height = c.getInt(c.getColumnIndexOrThrow("height"));
        p.demo = c.getInt(c.getColumnIndexOrThrow("demo")) == 1;
        return p;
    }

    /**
     * Maps SQL NULL to "", letting models hold empty strings instead of nulls.
     */
    private String str(Cursor c, String col) {
        String v = c.getString(c.getColumnIndexOrThrow(col));
        return v == null ? "" : v;
    }

    // ---------- 任务 ----------

    private long insertTask(SQLiteDatabase db, String name, String project, String place,
                            double lat, double lng, int radius, int require, int shot,
                            long start, long end, String assignee, int status, long tplId, String tplName) {
        // Called only from seeding with onCreate's db; at runtime tasks change only through
        // updateTask.
        ContentValues cv = new ContentValues();
        cv.put("name", name); cv.put("project", project); cv.put("place_name", place);
        cv.put("lat", lat); cv.put("lng", lng); cv.put("radius", radius);
        cv.put("require_count", require); cv.put("shot_count", shot);
        cv.put("start_ts", start); cv.put("end_ts", end); cv.put("assignee", assignee);
        cv.put("status", status); cv.put("template_id", tplId); cv.put("template_name", tplName);
        return db.insert("tasks", null, cv);
    }

    public List<CheckTask> tasks() {
        List<CheckTask> list = new ArrayList<>();
        // Status ascending puts status 0 first and status 2 last, with id breaking ties.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM tasks ORDER BY status ASC, id ASC", null)) {
            while (c.moveToNext()) list.add(readTask(c));
        }
        return list;
    }

    /**
     * Returns null when the id has no row.
     */
    public CheckTask task(long id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM tasks WHERE id=?", new String[]{String.valueOf(id)})) {
            if (c.moveToFirst()) return readTask(c);
        }
        return null;
    }

    /**
     * Only shot_count and status are written back; other edits to the task object are not saved.
     */
    public void updateTask(CheckTask t) {
        ContentValues cv = new ContentValues();
        cv.put("shot_count", t.shotCount);
        cv.put("status", t.status);
        getWritableDatabase().update("tasks", cv, "id=?", new String[]{String.valueOf(t.id)});
    }

    /** 任务完成进度 => [已完成任务数, 任务总数] */
    public int[] taskProgress() {
        int total = 0; int done = 0;
        // One row per status value: total sums every group, done only the status 2 group; with no
        // tasks the result is [0, 0].
        try (Cursor c = getReadableDatabase().rawQuery("SELECT status, COUNT(*) FROM tasks GROUP BY status", null)) {
            while (c.moveToNext()) { total += c.getInt(1); if (c.getInt(0) == CheckTask.STATUS_DONE) done += c.getInt(1); }
        }
        return new int[]{done, total};
    }

    /**
     * Same column-by-name mapping as the other readers; text columns become "" when NULL.
     */
    private CheckTask readTask(Cursor c) {
        CheckTask t = new CheckTask();
        t.id = c.getLong(c.getColumnIndexOrThrow("id"));
        t.name = str(c, "name"); t.project = str(c, "project"); t.placeName = str(c, "place_name");
        t.lat = c.getDouble(c.getColumnIndexOrThrow("lat")); t.lng = c.getDouble(c.getColumnIndexOrThrow("lng"));
        t.radius = c.getInt(c.getColumnIndexOrThrow("radius"));
        t.requireCount = c.getInt(c.getColumnIndexOrThrow("require_count"));
        t.shotCount = c.getInt(c.getColumnIndexOrThrow("shot_count"));
        t.startTs = c.getLong(c.getColumnIndexOrThrow("start_ts")); t.endTs = c.getLong(c.getColumnIndexOrThrow("end_ts"));
        t.assignee = str(c, "assignee"); t.status = c.getInt(c.getColumnIndexOrThrow("status"));
        t.templateId = c.getLong(c.getColumnIndexOrThrow("template_id")); t.templateName = str(c, "template_name");
        return t;
    }

    // ---------- 团队 ----------

    public Team team() {
        // Always returns a Team; when the table is empty its fields keep the model's defaults.
        Team t = new Team();
        // Reads the first row only, matching the single team row created by seeding.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM team LIMIT 1", null)) {
            if (c.moveToFirst()) {
                t.id = c.getLong(c.getColumnIndexOrThrow("id"));
                t.name = str(c, "name"); t.memberCount = c.getInt(c.getColumnIndexOrThrow("member_count"));
                t.syncedCount = c.getInt(c.getColumnIndexOrThrow("synced_count"));
                t.planTitle = str(c, "plan_title"); t.planExpire = str(c, "plan_expire");
                t.role = str(c, "role"); t.teamCode = str(c, "team_code");
            }
        }
        return t;
    }

    /**
     * Updates the row whose id equals t.id; an id with no row changes nothing.
     */
    public void updateTeam(Team t) {
        ContentValues cv = new ContentValues();
        cv.put("name", t.name); cv.put("member_count", t.memberCount);
        cv.put("synced_count", t.syncedCount); cv.put("plan_title", t.planTitle);
        cv.put("plan_expire", t.planExpire); cv.put("role", t.role); cv.put("team_code", t.teamCode);
        getWritableDatabase().update("team", cv, "id=?", new String[]{String.valueOf(t.id)});
    }

    /** 清空团队概览 */
    public void resetTeam() {
        // Fixed to id 1, the row seeding creates; memberCount and syncedCount become 0 and the
        // text fields become empty strings.
        getWritableDatabase().execSQL("UPDATE team SET name='', member_count=0, synced_count=0,"
                + " plan_title='', plan_expire='', role='', team_code='' WHERE id=1");
    }

    /**
     * Shared by seeding and replaceMembers; takes the db handle so it can run inside onCreate or
     * inside a transaction.
     */
    private void insertMember(SQLiteDatabase db, long teamId, String name, String role, String empNo, int pending) {
        ContentValues cv = new ContentValues();
        cv.put("team_id", teamId); cv.put("name", name); cv.put("role", role);
        cv.put("emp_no", empNo); cv.put("pending", pending);
        db.insert("members", null, cv);
    }

    /** 用给定成员列表整体替换本地成员 */
    public void replaceMembers(List<Member> members) {
        // The delete and all inserts share one transaction, so a failure part-way leaves the
        // previous members in place rather than a partial list.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("members", null, null);
            for (Member m : members) insertMember(db, m.teamId, m.name, m.role, m.empNo, m.pending ? 1 : 0);
            // Without this mark, endTransaction rolls back the delete together with the inserts.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** 成员管理：添加成员并返回新行 ID */
    public long addMember(Member m) {
        // Writes the same columns as insertMember but through the writable database; returns the
        // new row id, or -1 on failure.
        ContentValues cv = new ContentValues();
        cv.put("team_id", m.teamId); cv.put("name", m.name); cv.put("role", m.role);
        cv.put("emp_no", m.empNo); cv.put("pending", m.pending ? 1 : 0);
        return getWritableDatabase().insert("members", null, cv);
    }

    /** 成员管理：移除成员 */
    public void removeMember(long memberId) {
        // Deletes by row id; an unknown id deletes nothing.
        getWritableDatabase().delete("members", "id=?", new String[]{String.valueOf(memberId)});
    }

    public List<Member> members() {
        List<Member> list = new ArrayList<>();
        // Confirmed members (pending 0) come before pending ones, each group in insertion order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM members ORDER BY pending ASC, id ASC", null)) {
            while (c.moveToNext()) {
                Member m = new Member();
                m.id = c.getLong(c.getColumnIndexOrThrow("id"));
                m.teamId = c.getLong(c.getColumnIndexOrThrow("team_id"));
                m.name = str(c, "name"); m.role = str(c, "role"); m.empNo = str(c, "emp_no");
                m.pending = c.getInt(c.getColumnIndexOrThrow("pending")) == 1;
                list.add(m);
            }
        }
        return list;
    }

    // ---------- 用户资料（kv）----------

    public UserProfile user() {
        // Built entirely from kv entries, so it reflects whatever saveUser or seeding last stored.
        UserProfile u = new UserProfile();
        u.name = kvGet("user_name", "");
        u.role = kvGet("user_role", "");
        u.teamName = kvGet("team_name", "");
        u.empNo = kvGet("user_emp", "");
        // A missing or unparsable value keeps the model's own initial streakDays.
        u.streakDays = kvGetInt("streak_days", u.streakDays);
        return u;
    }

    /** 持久化用户资料到本地 */
    public void saveUser(UserProfile u) {
        // Writes one kv row per field with no shared transaction; streakDays is stored as a
        // decimal string for kvGetInt.
        kvSet("user_name", u.name);
        kvSet("user_role", u.role);
        kvSet("team_name", u.teamName);
        kvSet("user_emp", u.empNo);
        kvSet("streak_days", String.valueOf(u.streakDays));
    }
}
