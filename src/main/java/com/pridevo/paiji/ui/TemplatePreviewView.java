/*
 * Draws a static preview of a watermark template: a rounded diagonal gradient stands in for a
 * photo, and WatermarkRenderer paints the card on top using values from FieldResolver.sample and
 * an optional logo. Each setter stores its input and calls invalidate, so onDraw rebuilds the
 * whole picture from the fields. The logo bitmap and its path are kept between draws, so the file
 * is decoded again only when the template's logo path changes.
 */
package com.pridevo.paiji.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.util.UiUtil;
import com.pridevo.paiji.watermark.FieldResolver;
import com.pridevo.paiji.watermark.WatermarkRenderer;

import java.util.Map;

/**
 * 模板预览：一张渐变背景代表原始图片，上面绘制水印卡片。
 */
public class TemplatePreviewView extends View {

    private WatermarkTemplate template;
    private Map<String, String> values;
    private Bitmap logo;
    private String logoPath;
    /**
     * Multiplies screen density to give the renderer's dp, so the default draws the card at about
     * half its normal size.
     */
    private float cardScale = 0.52f;
    private int topColor = 0xFF3E4A57;
    private int bottomColor = 0xFF1B2229;
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TemplatePreviewView(Context c) { super(c); }
    public TemplatePreviewView(Context c, AttributeSet a) { super(c, a); }

    public void setTemplate(WatermarkTemplate t) {
        this.template = t;
        // Sample values are computed once per template here rather than on every draw; a null
        // template clears them.
        this.values = t == null ? null : FieldResolver.sample(t);
        invalidate();
    }

    public void setCardScale(float cardScale) {
        this.cardScale = cardScale;
        invalidate();
    }

    public void setBackdrop(int topColor, int bottomColor) {
        this.topColor = topColor;
        this.bottomColor = bottomColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float dp = getResources().getDisplayMetrics().density;
        float dpCorner = 14f * dp;
        // The gradient runs from the top-left corner to 30% across the bottom edge, giving a
        // slight diagonal. The shader is cleared after the fill so the paint holds no gradient
        // between frames.
        bgPaint.setShader(new LinearGradient(0, 0, w * 0.3f, h,
                topColor, bottomColor, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, w, h), dpCorner, dpCorner, bgPaint);
        bgPaint.setShader(null);
        // With no template only the backdrop is drawn.
        if (template == null) return;
        ensureLogo();
        WatermarkRenderer.Params p = new WatermarkRenderer.Params();
        p.dp = getResources().getDisplayMetrics().density * cardScale;
        p.template = template;
        p.values = values;
        p.logo = logo;
        // Leaves a 3% margin on each side for the card.
        p.maxWidth = w * 0.94f;
        WatermarkRenderer.draw(canvas, p, w, h);
    }

    private void ensureLogo() {
        String path = template.style == null ? null : template.style.logoPath;
        if (path == null || path.isEmpty()) {
            logo = null; logoPath = null; return;
        }
        // The cached logo is reused only while the path is unchanged and the bitmap is not
        // recycled. Otherwise the file is decoded again with a 256 px limit, and a failed decode
        // leaves logo null.
        if (path.equals(logoPath) && logo != null && !logo.isRecycled()) return;
        logo = UiUtil.decodeSampled(path, 256);
        logoPath = path;
    }
}
