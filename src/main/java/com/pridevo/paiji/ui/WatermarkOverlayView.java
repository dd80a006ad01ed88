/*
 * Shows a watermark card over a sample image. If a sample bitmap is present it is stretched to
 * fill the view, and then WatermarkRenderer draws the card from the current template, field values
 * and logo. Callers can set the template and values together or swap only the values; each setter
 * just stores its input and invalidates. The logo is decoded from the template's style path on the
 * first draw, cached by path, and recycled when the view leaves the window.
 */
package com.pridevo.paiji.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.util.UiUtil;
import com.pridevo.paiji.watermark.WatermarkRenderer;

import java.util.Map;

/**
 * 以样图作为底，在其上绘制水印卡片。
 */
public class WatermarkOverlayView extends View {

    private WatermarkTemplate template;
    private Map<String, String> values;
    private Bitmap logo;
    private String logoPath;
    private Bitmap sample;
    private boolean showCard = true;
    private float widthRatio = 0.86f;
    /**
     * Renderer dp multiplier; nothing in this view changes it, so the card uses plain screen
     * density.
     */
    private float cardDpScale = 1f;

    public WatermarkOverlayView(Context c) { super(c); }
    public WatermarkOverlayView(Context c, AttributeSet a) { super(c, a); }
    public WatermarkOverlayView(Context c, AttributeSet a, int d) { super(c, a, d); }

    public void setTemplate(WatermarkTemplate t, Map<String, String> v) {
        this.template = t; this.values = v; invalidate();
    }

    public void setValues(Map<String, String> v) { this.values = v; invalidate(); }

    public WatermarkTemplate getTemplate() { return template; }

    /**
     * This view never recycles the sample bitmap; the caller keeps ownership of it.
     */
    public void setSampleBitmap(Bitmap bmp) { this.sample = bmp; invalidate(); }

    public void setShowCard(boolean showCard) { this.showCard = showCard; invalidate(); }

    public void setWidthRatio(float widthRatio) { this.widthRatio = widthRatio; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 底：样图，铺满整个视图
        if (sample != null && !sample.isRecycled()) {
            // A null source rect takes the whole bitmap, which is then scaled to the view bounds
            // without keeping its aspect ratio.
            canvas.drawBitmap(sample, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        // 卡片：按模板绘制水印
        if (showCard && template != null) {
            ensureLogo();
            WatermarkRenderer.Params p = new WatermarkRenderer.Params();
            p.dp = getResources().getDisplayMetrics().density * cardDpScale;
            p.template = template;
            p.values = values;
            p.logo = logo;
            // With the default ratio of 0.86, the card is capped at 86% of the view width.
            p.maxWidth = getWidth() * widthRatio;
            WatermarkRenderer.draw(canvas, p, getWidth(), getHeight());
        }
    }

    private void ensureLogo() {
        String path = template.style == null ? null : template.style.logoPath;
        if (path == null || path.isEmpty()) {
            logoPath = null; logo = null; return;
        }
        // A cached logo is reused only while the path matches and the bitmap is not recycled.
        // Otherwise the file is decoded with a 512 px limit, and a failed decode leaves logo null.
        if (path.equals(logoPath) && logo != null && !logo.isRecycled()) return;
        logo = UiUtil.decodeSampled(path, 512);
        logoPath = path;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Recycling the logo and clearing logoPath together forces a fresh decode if the view is
        // attached and drawn again, so a recycled bitmap is never drawn.
        if (logo != null && !logo.isRecycled()) logo.recycle();
        logo = null; logoPath = null;
        super.onDetachedFromWindow();
    }
}
