/*
 * Holds the editable draft template, applies each edit from the view to draft.style, then asks the
 * view to redraw the preview. load must run first: until it finds a template, draft stays null and
 * every setter, reset and save does nothing. load, resetDefault and the position and colour setters
 * rebuild the full control panel through bindStyle; the other setters only refresh the preview,
 * plus the logo thumbnail for logo changes. Every view call is guarded by isAttached, so callbacks
 * after detach are dropped.
 */
package com.pridevo.paiji.features.style;

import com.pridevo.paiji.R;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.model.WmStyle;
import com.pridevo.paiji.mvp.BasePresenter;

/** 加载目标模板草稿（独立副本，不直接改公共模板）→ 实时预览更新 → 保存后默认即刻生效。 */
public class StylePresenter extends BasePresenter<StyleContract.View> implements StyleContract.Presenter {
    private StyleModel model;
    private WatermarkTemplate draft;

    /**
     * The model is created when the view attaches, so attach must come before load.
     */
    @Override protected void onCreateView(StyleContract.View v) { model = new StyleModel(activity()); }

    @Override public void load(long templateId) {
        draft = model.load(templateId);
        if (draft == null) return;
        if (isAttached()) { view().bindStyle(draft); view().refreshPreview(draft); view().bindLogo(draft.style.logoPath); }
    }

    @Override public WatermarkTemplate draft() { return draft; }

    @Override public void setPosition(int pos) { if (draft == null) return; draft.style.position = pos; rebind(); }
    @Override public void setTextColor(int color) { if (draft == null) return; draft.style.textColor = color; rebind(); }
    @Override public void setHeaderColor(int headerStyle, int accentColor) { if (draft == null) return; draft.style.headerStyle = headerStyle; draft.style.accentColor = accentColor; rebind(); }
    /**
     * Clamped to 0.8..1.35, e.g. 1.5 becomes 1.35; the editor's slider produces at most 1.20.
     */
    @Override public void setFontScale(float scale) { if (draft == null) return; draft.style.fontSizeScale = Math.max(0.8f, Math.min(1.35f, scale)); refresh(); }
    @Override public void setBgOpacity(float opacity) { if (draft == null) return; draft.style.bgOpacity = Math.max(0f, Math.min(1f, opacity)); refresh(); }

    @Override public void setLogo(String path) { if (draft == null) return; draft.style.logoPath = path; if (isAttached()) view().bindLogo(path); refresh(); }
    /**
     * An empty path means no logo, and bindLogo shows the placeholder icon for it.
     */
    @Override public void clearLogo() { if (draft == null) return; draft.style.logoPath = ""; if (isAttached()) view().bindLogo(""); refresh(); }

    @Override public void setTileLogo(boolean tile) { if (draft == null) return; draft.style.tileLogo = tile; refresh(); }

    /**
     * Replaces the style with a fresh WmStyle and copies back only the fields below. Everything
     * else takes WmStyle's defaults, and the logo thumbnail is reset to the placeholder.
     */
    @Override public void resetDefault() {
        if (draft == null) return;
        WmStyle d = new WmStyle();
        // 保留头部样式/配色、标题/副标题与锁标，其余恢复默认。
        d.headerStyle = draft.style.headerStyle; d.accentColor = draft.style.accentColor;
        d.title = draft.style.title; d.subtitle = draft.style.subtitle; d.showLockBadge = draft.style.showLockBadge;
        draft.style = d;
        if (isAttached()) { view().bindStyle(draft); view().refreshPreview(draft); view().bindLogo(""); }
        toast("已恢复默认样式");
    }

    @Override public void saveAndApply() {
        if (draft == null) return;
        // The returned template id is not used, since the view closes right after.
        model.saveApplied(draft);
        toast(activity().getString(R.string.style_applied));
        if (isAttached()) view().applied();
    }

    private void refresh() { if (isAttached()) view().refreshPreview(draft); }
    /** Re-marks the chosen chip or dot, then redraws the preview. */
    private void rebind() { if (isAttached()) view().bindStyle(draft); refresh(); }
}
