/*
 * Holds one draft template loaded through EditorModel, applies each UI edit to it, and tells the
 * attached view which areas to rebind. Structural edits pass through canEdit, which rejects
 * team-locked drafts. Value edits pass through canEditValue, which only needs a loaded draft.
 * Saving first checks the enterprise policies read via SyncService, then uses the draft's source
 * (1 team, 2 mine) and teamLocked to choose between overwriting it, setting it as the default, or
 * saving a new copy. Until load has run, the draft is null and every edit or save returns without
 * doing anything.
 */
package com.pridevo.paiji.features.editor;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.FieldCatalog;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.model.WmField;
import com.pridevo.paiji.mvp.BasePresenter;
import com.pridevo.paiji.service.SyncService;

public class EditorPresenter extends BasePresenter<EditorContract.View>
        implements EditorContract.Presenter {

    /**
     * Created in onCreateView; isVipUser checks for null because it can be called before that.
     */
    private EditorModel model;
    private WatermarkTemplate draft;

    @Override
    protected void onCreateView(EditorContract.View view) {
        model = new EditorModel(activity());
    }

    @Override
    public void load(long templateId) {
        // The draft is stored even when no view is attached, so later saves still have something
        // to work on.
        this.draft = model.load(templateId);
        if (!isAttached()) return;
        if (draft == null) {
            view().toast("模板不存在");
            return;
        }
        view().bindTemplate(draft);
        view().bindFieldRows(draft);
        view().updateStyleControls(draft);
        view().refreshPreview(draft);
        // A team-locked template is still shown in full, and the read-only tip is added after
        // binding.
        if (draft.teamLocked) {
            view().onReadOnly(activity().getString(R.string.tpl_team_locked_tip));
        }
    }

    @Override
    public WatermarkTemplate draft() {
        return draft;
    }

    @Override
    public void toggleField(int fdIndex, boolean checked) {
        // Uses canEditValue, so toggling still works on team-locked templates; an out-of-range
        // index is ignored without any message.
        if (!canEditValue() || fdIndex < 0 || fdIndex >= draft.rows.size()) return;
        WmField f = draft.rows.get(fdIndex);
        if (f.locked) {
            if (isAttached()) view().onReadOnly(activity().getString(R.string.locked_field_tip));
            // Rebinding the rows makes the checkbox the user just flipped go back to the stored
            // state.
            if (isAttached()) view().bindFieldRows(draft);
            return;
        }
        // Only switching a VIP field on needs a VIP user; switching one off is always allowed.
        if (checked && FieldCatalog.isVip(f.fieldId) && !model.isVipUser()) {
            if (isAttached()) view().toast(activity().getString(R.string.vip_field_tip));
            if (isAttached()) view().bindFieldRows(draft);
            return;
        }
        f.checked = checked;
        if (isAttached()) view().refreshPreview(draft);
    }

    @Override
    public void setFieldValue(int fdIndex, String value) {
        if (!canEditValue() || fdIndex < 0 || fdIndex >= draft.rows.size()) return;
        WmField f = draft.rows.get(fdIndex);
        if (f.locked) {
            if (isAttached()) view().onReadOnly(activity().getString(R.string.locked_field_tip));
            return;
        }
        // A null value is stored as an empty string.
        f.value = value == null ? "" : value;
        // 工程名称改值时同步到水印标题区
        if ("project".equals(f.fieldId)) {
            applyProjectToHeader(f.value);
        }
        if (isAttached()) {
            view().bindFieldRows(draft);
            view().refreshPreview(draft);
            // The header is rebound because applyProjectToHeader may have changed the title and
            // subtitle.
            view().bindTemplate(draft);   // 刷新模板头部显示
        }
    }

    @Override
    public void addCustomLine(String title) {
        if (!canEdit()) return;
        int count = 0;
        // Counts the existing custom rows. With two already present, the new row's label ends in
        // 3; a fourth is refused.
        for (WmField f : draft.rows) if ("custom".equals(f.fieldId)) count++;
        if (count >= 3) {
            if (isAttached()) view().toast("自定义行最多 3 行");
            return;
        }
        WmField custom = new WmField("custom", true);
        custom.label = "自定义" + (count + 1);
        custom.value = title;
        draft.rows.add(custom);
        if (isAttached()) {
            view().bindFieldRows(draft);
            view().refreshPreview(draft);
        }
    }

    /**
     * 设置 Logo 路径（style.logoPath）
     */
    public void setLogo(String logoPath) {
        // Not part of the contract interface, so callers must hold the concrete presenter. If the
        // draft has no logo row, only the path is stored.
        if (!canEdit() || draft == null) return;
        draft.style.logoPath = logoPath;
        // 同时确保 logo 字段勾选启用
        WmField f = draft.field("logo");
        if (f != null) f.checked = true;
        if (isAttached()) {
            view().bindFieldRows(draft);
            view().refreshPreview(draft);
        }
    }

    public void clearLogo() {
        if (!canEdit() || draft == null) return;
        // Leaves the logo row's checked state unchanged.
        draft.style.logoPath = "";
        if (isAttached()) {
            view().bindFieldRows(draft);
            view().refreshPreview(draft);
        }
    }

    @Override
    public void setPosition(int position) {
        if (!canEdit()) return;
        // Stored as given, with no range check.
        draft.style.position = position;
        if (isAttached()) {
            view().refreshPreview(draft);
            view().updateStyleControls(draft);
        }
    }

    @Override
    public void setTextColor(int color) {
        if (!canEdit()) return;
        draft.style.textColor = color;
        if (isAttached()) {
            view().refreshPreview(draft);
            view().updateStyleControls(draft);
        }
    }

    /**
     * 开关一个高级字段。
     * 注意：被锁定（locked=true）的字段不可改。
     */
    @Override
    public void setAdvancedField(String fieldId, boolean checked) {
        // Uses canEdit, not canEditValue, so advanced fields cannot be changed at all on a
        // team-locked draft.
        if (!canEdit()) return;
        if (checked && FieldCatalog.isVip(fieldId) && !model.isVipUser()) {
            if (isAttached()) view().toast(activity().getString(R.string.vip_field_tip));
            if (isAttached()) view().bindAdvancedRows(draft);
            return;
        }
        WmField f = draft.field(fieldId);
        if (f != null) {
            if (f.locked) {
                if (isAttached()) view().onReadOnly(activity().getString(R.string.locked_field_tip));
                return;
            }
            f.checked = checked;
        } else {
            // 当前 draft 里没这条字段，勾选时追加一行
            if (!checked) return;
            WmField added = new WmField(fieldId, true);
            // New advanced fields are appended after all existing rows.
            draft.rows.add(added);
        }
        if (isAttached()) {
            view().bindAdvancedRows(draft);
            view().bindFieldRows(draft);
            view().refreshPreview(draft);
        }
    }

    @Override
    public void addAdvancedField(String fieldId) {
        // Goes through the same lock, VIP and team-lock checks as setAdvancedField.
        setAdvancedField(fieldId, true);
    }

    /** 工程名称改值时同步到水印标题区：值里用 " · " 分隔 title 和 subtitle */
    private void applyProjectToHeader(String rawProject) {
        if (draft == null || draft.style == null) return;
        String s = rawProject == null ? "" : rawProject.trim();
        if (s.isEmpty()) return;

        // Only the first separator splits. For example, "Bridge · Phase 2 · East" gives the title
        // "Bridge" and the subtitle "Phase 2 · East"; sep + 3 skips the three-character separator.
        int sep = s.indexOf(" · ");
        if (sep > 0) {
            draft.style.title = s.substring(0, sep);
            draft.style.subtitle = s.substring(sep + 3);
        } else {
            // 没有中点：整行作为 title，副标题清空
            draft.style.title = s;
            draft.style.subtitle = "";
        }
    }

    /**
     * 重命名模板:同步到 draft.name 和 draft.style.title
     * 注意:若水印内容项 [工程名称] 已启用(显示在标题区),会提示用户工程名仍为原值
     */
    public void rename(String newName) {
        // Blank names are ignored. This method skips canEdit, so team-locked drafts can also be
        // renamed.
        if (draft == null || newName == null || newName.trim().isEmpty()) return;
        String oldName = draft.name;
        draft.name = newName.trim();
        if (draft.style != null) {
            // 标题区优先用工程名称字段值(若启用),否则用 name
            WmField proj = draft.field("project");
            // The title follows the name only when the project row is missing, unchecked or empty;
            // otherwise the project value keeps the header.
            if (proj == null || !proj.checked || proj.value == null || proj.value.isEmpty()) {
                draft.style.title = draft.name;
                if (isAttached()) toast("模板名称已更新，水印头部同步生效");
            } else {
                if (isAttached()) toast("模板名称已更新；水印头部当前显示「" + proj.value + "」，如需修改请编辑内容项「工程名称」");
            }
            if (isAttached()) {
                view().bindTemplate(draft);
                view().refreshPreview(draft);
            }
        }
    }

    // ===================== 保存 =====================

    /** 另存为我的模板：保存到数据库 + 设为默认，立即在拍摄页可用 */
    @Override
    public void saveAsMine() {
        if (draft == null) return;
        // The policy checks run before any write, and each one shows its own toast when it blocks
        // the save.
        if (forbidCustom()) return;   // 企业策略：禁止自定义
        if (forcedTeam()) return;     // 企业策略：强制使用团队模板（不能自存）
        String name = draft.name;
        long id = model.saveAsMine(draft, name);
        // Only a positive returned id is made the default.
        if (id > 0) model.setDefault(id);
        if (isAttached()) view().finishSaved("已保存为我的模板「" + name + "」并已应用");
    }

    /** 设团队水印：标记为团队锁定并同步到团队 */
    @Override
    public void setAsTeamWatermark() {
        if (draft == null) return;
        if (forbidCustom()) return;
        if (forcedTeam()) return;
        // forcedTeam looks at the draft's source, not at the source of the team copy being
        // created.
        long id = model.saveAsTeam(draft);
        if (id > 0) model.setDefault(id);
        if (isAttached()) view().finishSaved("已设为团队水印并应用，成员端将统一下发");
    }

    /** 完成编辑：根据 draft.source 决定保存方式 */
    @Override
    public void done() {
        if (draft == null) return;
        if (forbidCustom()) return;
        // Team templates are overwritten in place and are not made the default.
        if (draft.teamLocked || draft.source == WatermarkTemplate.SRC_TEAM) {
            // 团队模板：仅保存取值
            model.save(draft);
            if (isAttached()) view().finishSaved("已保存取值（团队模板结构不可改，下发后会被覆盖）");
            return;
        }
        // 我的模板：保存并设为默认；其他模板另存为我的模板
        if (draft.source == WatermarkTemplate.SRC_MINE) {
            model.save(draft);
            model.setDefault(draft.id);
            if (isAttached()) view().finishSaved("已保存并应用到拍摄页");
        } else {
            // Any other source is saved as a new copy of the user's own. Its default is set
            // straight through AppDatabase, so unlike model.setDefault, touchTemplate is not
            // called.
            long id = model.saveAsMine(draft, draft.name);
            if (id > 0) AppDatabase.get(activity()).setDefaultTemplate(id);
            if (isAttached()) view().finishSaved("已保存为我的模板并设为默认");
        }
    }

    @Override
    public boolean isTeamLocked() {
        return draft != null && draft.teamLocked;
    }

    /** 企业策略 forbid_custom 开启时 → 拦截保存 */
    private boolean forbidCustom() {
        // Without an activity the policy cannot be read, so saving is allowed to go ahead.
        if (activity() == null) return false;
        if (SyncService.policy(activity(), "forbid_custom", false)) {
            if (isAttached()) view().toast("企业已关闭自定义水印，请联系管理员");
            return true;
        }
        return false;
    }

    /** 强制使用团队模板时：不允许把团队模板另存为我的模板 */
    private boolean forcedTeam() {
        // Applies only to drafts with source 1; done() never calls it.
        if (draft == null || draft.source != WatermarkTemplate.SRC_TEAM) return false;
        if (activity() == null) return false;
        if (SyncService.policy(activity(), "force_template", false)) {
            if (isAttached()) view().toast("企业强制使用该模板，不能另存为我的模板");
            return true;
        }
        return false;
    }

    @Override
    public boolean isVipFieldVip(String fieldId) {
        return FieldCatalog.isVip(fieldId);
    }

    @Override
    public boolean isVipUser() {
        return model != null && model.isVipUser();
    }

    /** 团队锁定时任何结构修改都拒绝（只允许本地值/样式取值影响显示） */
    private boolean canEdit() {
        if (draft == null) return false;
        if (draft.teamLocked) {
            // The read-only tip is shown again on every structural edit that is rejected.
            if (isAttached()) view().onReadOnly(activity().getString(R.string.tpl_team_locked_tip));
            return false;
        }
        return true;
    }

    /** 团队锁定时也允许改值（内容项取值影响本次拍摄水印），只拦截结构性修改 */
    private boolean canEditValue() {
        // The only requirement is a loaded draft; a locked row is still checked separately by each
        // caller.
        return draft != null;
    }
}
