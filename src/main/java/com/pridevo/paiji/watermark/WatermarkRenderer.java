/*
 * Turns a watermark template plus field values into a single overlay panel: an optional coloured
 * header with logo and title, a translucent body of "label：value" rows, and an optional bottom
 * strip for the first field still to be filled at shoot time. buildRows picks the visible rows,
 * and the private layout method turns them into sizes and a position on the canvas. measure runs
 * that layout with no canvas and only reads the size, while draw runs the same pass and paints, so
 * both always agree on geometry. burnIn sizes the scale factor from the photo width and draws onto
 * a mutable copy of the photo. plainText reuses buildRows for a one-line text form.
 */
package com.pridevo.paiji.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.model.WmField;
import com.pridevo.paiji.model.WmStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 水印渲染：测量、绘制与烧录共用同一套排版逻辑。绘制只用 Canvas。
 */
public final class WatermarkRenderer {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private WatermarkRenderer() {}

    /** 一行：标签 + 值 + 是否占位填充 */
    public static class Row {
        public String label;
        public String value;
        public boolean placeholder;   // 未填写，显示占位提示
        public boolean lockedBadge;   // 地点旁的"不可修改"小徽章
    }

    /** 绘制结果尺寸 */
    public static class Size {
        public float width;
        public float height;
    }

    /** 由模板与字段值得到面板要画的行列表 */
    public static List<Row> buildRows(WatermarkTemplate t, Map<String, String> values) {
        List<Row> out = new ArrayList<>();
        if (t == null) return out;
        for (WmField f : t.rows) {
            if (!f.checked) continue;
            // The logo field never becomes a row; layout reads its checked flag only to decide
            // whether the header logo is shown.
            if ("logo".equals(f.fieldId)) continue;
            // headerStyle≠0 时项目名显示在面板标题里，不再重复出现为一行
            if ("project".equals(f.fieldId) && t.style != null && t.style.headerStyle != WmStyle.HEADER_NONE) continue;
            // An empty string in the map counts as missing, so the field's default value still
            // applies.
            String v = (values != null) ? values.get(f.fieldId) : null;
            if (v == null || v.isEmpty()) v = f.value;
            Row r = new Row();
            r.label = f.label;
            if (v != null && !v.isEmpty()) {
                r.value = v;
            } else if (f.fillAtShoot) {
                r.value = "请输入内容…";
                r.placeholder = true;
            } else {
                r.value = "";
            }
            // The badge flag is set only for the "location" field, and only when it is locked and
            // the style enables badges.
            r.lockedBadge = f.locked && t.style.showLockBadge && "location".equals(f.fieldId);
            out.add(r);
        }
        return out;
    }

    /** 绘制选项 */
    public static class Params {
        public WatermarkTemplate template;
        public Map<String, String> values;
        public Bitmap logo;
        /** 一份 dp 换算系数：逻辑尺寸 * dp = 像素 */
        public float dp = 3f;
        /** 没有 logo 时用占位图代替 */
        public boolean showLogoPlaceholder = true;
        /** 面板最大宽度（像素）；≤0 不限制 */
        public float maxWidth = 0;
    }

    /** 计算面板尺寸（不画） */
    public static Size measure(Params p) {
        // Passes a null canvas with draw=false; layout returns before any canvas call, so measure
        // never paints.
        return layout(p, null, 0, 0, false).size;
    }

    /** 在宽 canvasW、高 canvasH 的 canvas 上画水印，返回面板占用矩形 */
    public static RectF draw(Canvas canvas, Params p, float canvasW, float canvasH) {
        // Returns the panel rectangle in canvas coordinates, computed by the same layout pass that
        // measure uses.
        return layout(p, canvas, canvasW, canvasH, true).rect;
    }

    // ————————————————— 内部 —————————————————

    private static class Layout {
        /**
         * Holds both results of one layout pass: the panel size, and the placed rectangle, which
         * stays at 0,0 when nothing is placed.
         */
        Size size = new Size();
        RectF rect = new RectF();
    }

    /** 排版，draw 为 true 时同时绘制 */
    private static Layout layout(Params p, Canvas canvas, float canvasW, float canvasH, boolean draw) {
        // Every size scales from dp. With dp=3 and fontSizeScale=1: fontSize=45, titleSize=51.75,
        // subSize=41.4, padX=36, radius=30, gap=18.
        Layout ret = new Layout();
        WatermarkTemplate t = p.template;
        if (t == null) return ret;
        WmStyle s = t.style;
        // A zero or negative dp falls back to 3 so that sizes never collapse to zero.
        final float dp = p.dp <= 0 ? 3f : p.dp;
        final float fontSize = 15f * dp * s.fontSizeScale;     // 基准字号
        final float titleSize = fontSize * 1.15f;
        final float subSize = fontSize * 0.92f;
        final float padX = 12f * dp;
        final float radius = 10f * dp;
        final float gap = 6f * dp;
        // textPaint 建一次复用；逐行绘制时用它的副本改颜色
        final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(fontSize);
        textPaint.setColor(s.textColor);
        final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextSize(titleSize);
        titlePaint.setColor(0xFFFFFFFF);
        titlePaint.setFakeBoldText(true);
        final TextPaint subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        subtitlePaint.setTextSize(subSize);
        subtitlePaint.setColor(0xE6FFFFFF);

        // —— 数据 —— //
        List<Row> rows = buildRows(t, p.values);
        String title = (s.title != null) ? s.title : "";
        String subtitle = (s.subtitle != null) ? s.subtitle : "";
        WmField project = t.field("project");
        // A "project" entry in the values map wins over the template field's value, even when it
        // is an empty string.
        String projName = (p.values != null && p.values.get("project") != null) ? p.values.get("project") : (project == null ? "" : project.value);
        // 标题为空时用项目名兜底（项目名为 null 时用模板名）；
        // 副标题为空且项目名含 " · " 时，拆为标题与副标题
        if (title.isEmpty()) title = (projName == null) ? t.name : projName;
        // Example: with projName "A · B" and an empty subtitle, the title becomes "A" and the
        // subtitle "B". This overrides a title already set in the style, and split's limit of 2
        // keeps any later " · " inside the subtitle.
        if (subtitle.isEmpty() && projName != null && projName.contains(" · ")) {
            String[] sp = projName.split(" · ", 2);
            title = sp[0];
            subtitle = sp[1];
        }

        // A header is drawn only for a non-zero headerStyle and when there is some title or
        // subtitle text to show.
        boolean hasHeader = s.headerStyle != WmStyle.HEADER_NONE && (!title.isEmpty() || !subtitle.isEmpty());

        // —— 首个未填写的拍摄时填写字段 → 单独画在底部色块，不混到普通行列表 —— //
        List<Row> regularRows = new ArrayList<>(rows);
        Row placeholderRow = null;
        WmField firstUnfilled = null;
        // Only the first checked fillAtShoot field with no value in the map is moved to the bottom
        // strip. This check ignores the field's default value, unlike buildRows.
        for (WmField f : t.rows) {
            if (!f.checked || !f.fillAtShoot) continue;
            String v = (p.values != null) ? p.values.get(f.fieldId) : null;
            if (v == null || v.isEmpty()) { firstUnfilled = f; break; }
        }
        if (firstUnfilled != null) {
            placeholderRow = new Row();
            placeholderRow.label = firstUnfilled.label;
            placeholderRow.value = "请输入内容…";
            placeholderRow.placeholder = true;
            // 按标签把它从普通行列表里移除
            for (int i = 0; i < regularRows.size(); i++) {
                if (regularRows.get(i).label.equals(firstUnfilled.label)) {
                    regularRows.remove(i);
                    break;
                }
            }
        }

        // —— 计算每列宽度 —— //
        float labelColW = 0;
        // Values start in a shared column whose x offset is the widest "label：" width, so all
        // values line up.
        for (Row r : regularRows) {
            float w = textPaint.measureText(r.label + "：");
            if (w > labelColW) labelColW = w;
        }

        // 内容区最大宽度
        float contentW = 0;
        if (hasHeader) {
            float headTitleW = titlePaint.measureText(title);
            float headSubW = subtitlePaint.measureText(subtitle);
            // The extra 34 dp in the header width leaves room for the logo and the gap beside it.
            contentW = Math.max(headTitleW, headSubW) + 34f * dp;   // logo+间距
        }
        for (Row r : regularRows) {
            float valW = textPaint.measureText(r.value != null ? r.value : "");
            float rowW = labelColW + valW;
            if (rowW > contentW) contentW = rowW;
        }
        if (placeholderRow != null) {
            // The extra 8 dp on the strip text adds slack beyond the measured text width.
            float phW = textPaint.measureText(placeholderRow.label + "：" + placeholderRow.value) + 8f * dp;
            if (phW > contentW) contentW = phW;
        }
        // 地点徽章
        if (s.showLockBadge) {
            // When badges are enabled the panel always fits the badge text plus 60 dp, even if no
            // row carries the badge.
            contentW = Math.max(contentW, textPaint.measureText("地点不可修改") + 60f * dp);
        }
        // Horizontal padding is added on both sides and the result is capped by maxWidth. Example:
        // contentW=500 with dp=3 gives 572, which becomes 400 only if maxWidth=400.
        float panelW = Math.min(contentW + padX * 2, p.maxWidth > 0 ? p.maxWidth : contentW + padX * 2);

        // —— 计算每片高度 —— //
        float headerH = 0;
        if (hasHeader) {
            // Example with dp=3: 33 + 62.1 = 95.1 for the title alone, plus 55.89 when there is a
            // subtitle, about 151 in total.
            headerH = radius * 1.1f
                    + titleSize * 1.2f
                    + (subtitle.isEmpty() ? 0 : subSize * 1.35f);
        }
        // Each row takes 1.55 × fontSize (69.75 at dp=3). Style 7 reserves 2.5 × fontSize for the
        // check-in tag, and the badge adds 0.85 of a row height.
        float bodyH = radius
                + (s.headerStyle == WmStyle.HEADER_ATTENDANCE ? fontSize * 2.5f : 0)   // 打卡块
                + regularRows.size() * (fontSize * 1.55f);
        if (s.showLockBadge) bodyH += (fontSize * 1.55f) * 0.85f;
        bodyH += radius * 0.6f;

        // The bottom strip is one line of text plus 1.8 × radius of padding, or zero when there is
        // no placeholder row.
        float paletteH = (placeholderRow == null) ? 0 : (fontSize * 1.3f + radius * 1.8f);
        float panelH = headerH + bodyH + paletteH;

        // —— 确定面板落点 —— //
        float marginX = 14f * p.dp;
        float marginY = 14f * p.dp;
        float left, top;
        // Positions 0, 1 and 2 pin the panel to the top edge and 4 and 5 to the bottom. Position 3
        // and any unknown value give bottom-left.
        switch (s.position) {
            case WmStyle.POS_LEFT_TOP: left = marginX; top = marginY; break;
            case WmStyle.POS_TOP_CENTER: left = (canvasW - panelW) / 2; top = marginY; break;
            case WmStyle.POS_RIGHT_TOP: left = canvasW - panelW - marginX; top = marginY; break;
            case WmStyle.POS_BOTTOM_CENTER: left = (canvasW - panelW) / 2; top = canvasH - panelH - marginY; break;
            case WmStyle.POS_RIGHT_BOTTOM: left = canvasW - panelW - marginX; top = canvasH - panelH - marginY; break;
            case WmStyle.POS_LEFT_BOTTOM: default: left = marginX; top = canvasH - panelH - marginY; break;
        }
        // Only the left edge is clamped at 0.
        if (left < 0) left = 0;

        ret.size.width = panelW;
        ret.size.height = panelH;
        ret.rect.set(left, top, left + panelW, top + panelH);

        // The measure path stops here, once size and rect are filled in.
        if (!draw) return ret;

        // —— 平铺底纹 —— //
        if (s.tileLogo && p.logo != null) {
            drawTiledLogo(canvas, 0, 0, canvasW, canvasH,
                    p.logo, s.logoOpacity, 120f * dp);
        }

        // —— Logo —— //
        WmField logoField = t.field("logo");
        // With no logo field in the template, the logo is shown by default.
        boolean showLogo = (logoField == null || logoField.checked);
        Bitmap logoBmp = showLogo ? p.logo : null;

        float cursorY = top;
        if (hasHeader) {
            Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG); headerPaint.setColor(headerColor(s));
            RectF headerRect = new RectF(left, cursorY, left + panelW, cursorY + headerH);
            canvas.drawRoundRect(headerRect, radius, radius, headerPaint);
            // 圆角只上两侧；其余用直角
            canvas.drawRect(left, cursorY + headerH - radius, left + panelW, cursorY + headerH, headerPaint);

            float logoSize = titleSize * 1.25f;
            float logoX = left + padX;
            // With a subtitle, the logo box moves up by half a subtitle size so it stays near the
            // title line.
            float logoY = cursorY + (headerH - logoSize) / 2f - (subtitle.isEmpty() ? 0 : subSize * 0.5f);
            // 横向 logo 不压成方块：宽高比（限制在 1~2.6）× 基准高度得到宽度，并封顶在面板宽的 42%
            float logoW = logoSize;
            if (logoBmp != null) {
                float ratio = logoBmp.getHeight() > 0
                        ? (logoBmp.getWidth() / (float) logoBmp.getHeight()) : 1f;
                logoW = Math.min(Math.max(1f, Math.min(ratio, 2.6f)) * logoSize, panelW * 0.42f);
            }
            if (logoBmp != null) {
                // logoX/logoY 是框的左上，框高=logoSize；位图在框内按比例居中
                Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                logoPaint.setAlpha((int) (s.logoOpacity * 255));
                drawAspectFit(canvas, logoBmp, logoX, logoY, logoW, logoSize, logoPaint);
            } else if (p.showLogoPlaceholder && showLogo) {
                // 占位 logo（半透明白底 + "记"字）
                Paint ph = new Paint(Paint.ANTI_ALIAS_FLAG); ph.setColor(0x33FFFFFF);
                RectF r2 = new RectF(logoX, logoY, logoX + logoSize, logoY + logoSize);
                canvas.drawRoundRect(r2, logoSize * 0.3f, logoSize * 0.3f, ph);
                Paint phT = new Paint(Paint.ANTI_ALIAS_FLAG);
                phT.setColor(0xFFFFFFFF);
                phT.setTextSize(logoSize * 0.62f);
                phT.setFakeBoldText(true);
                float tw = phT.measureText("记");
                // The 0.72 factor puts the glyph baseline low enough for the character to sit
                // roughly centred in the square.
                canvas.drawText("记", logoX + (logoSize - tw) / 2, logoY + logoSize * 0.72f, phT);
            }

            // 标题 + 副标题
            float tx = logoX + logoW + 8f * dp;
            float ty = cursorY + radius * 1.1f + titleSize;          // 基线
            // Title and subtitle share one width limit, from tx to the right padding; ellipsize
            // leaves text unshortened if this is not positive.
            float maxTitleW = panelW - (tx - left) - padX;
            canvas.drawText(ellipsize(titlePaint, title, maxTitleW), tx, ty, titlePaint);
            if (!subtitle.isEmpty()) {
                float sty = ty + subSize * 1.35f;
                canvas.drawText(ellipsize(subtitlePaint, subtitle, maxTitleW), tx, sty, subtitlePaint);
            }
            cursorY += headerH;
        }

        // —— Body —— //
        Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // bgOpacity in 0..1 becomes the alpha of a black fill, for example 0.5 gives alpha 127.
        int bodyColor = Color.argb((int) (s.bgOpacity * 255), 0, 0, 0);
        bodyPaint.setColor(bodyColor);
        RectF bodyRect = new RectF(left, cursorY, left + panelW, top + panelH - paletteH);
        // 一次填充（半透明不叠色）：顶部圆角只在无 header 时由 body 自己画，
        // 底部圆角在下方无调色板时画
        float topR = hasHeader ? 0 : radius, bottomR = paletteH > 0 ? 0 : radius;
        Path bodyPath = new Path();
        bodyPath.addRoundRect(bodyRect, new float[]{topR, topR, topR, topR, bottomR, bottomR, bottomR, bottomR}, Path.Direction.CW);
        canvas.drawPath(bodyPath, bodyPaint);
        // bodyY is the running top of the next body item; each row advances it by 1.55 × fontSize.
        float bodyY = cursorY + radius;

        // 打卡块（headerStyle == 7 专用）
        if (s.headerStyle == WmStyle.HEADER_ATTENDANCE) {
            String timeStr = (p.values != null) ? p.values.get("time") : null;
            // Takes characters 11–15 of a time value at least 16 characters long, the HH:mm part
            // of a "yyyy-MM-dd HH:mm" layout. Shorter or missing values show the fixed fallback
            // text.
            String hhmm = (timeStr != null && timeStr.length() >= 16) ? timeStr.substring(11, 16) : "08:30";
            Paint tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG); tagPaint.setColor(0xFFFFC300);
            float tagW = textPaint.measureText("打卡 " + hhmm) + 24f * dp;
            float tagH = fontSize * 1.75f;
            RectF tagRect = new RectF(left + padX, bodyY,
                    left + padX + tagW, bodyY + tagH);
            canvas.drawRoundRect(tagRect, gap, gap, tagPaint);
            TextPaint tp2 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            tp2.setTextSize(fontSize * 1.05f);
            tp2.setColor(0xFF1A1A1A);
            tp2.setFakeBoldText(true);
            // The text baseline sits 28% of the tag height above its bottom edge.
            canvas.drawText("打卡 " + hhmm, tagRect.left + padX, tagRect.bottom - tagH * 0.28f, tp2);
            // 锁定徽章
            if (s.showLockBadge) {
                String lockTxt = "地点不可修改";
                float lw = textPaint.measureText(lockTxt) + 20f * dp;
                RectF lockRect = new RectF(tagRect.right + 8f * dp, bodyY + tagH * 0.18f,
                        tagRect.right + 8f * dp + lw, bodyY + tagH * 0.82f);
                Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG); lp.setColor(0xCC2C2C2E);
                canvas.drawRoundRect(lockRect, 5f * dp, 5f * dp, lp);
                TextPaint tlp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                tlp.setTextSize(fontSize * 0.85f);
                tlp.setColor(0xFFFFFFFF);
                canvas.drawText(lockTxt, lockRect.left + radius, lockRect.bottom - (lockRect.height() - fontSize * 0.8f) / 2f, tlp);
            }
            bodyY += tagH + gap;
        }

        // 逐行
        for (Row r : regularRows) {
            // The baseline sits one fontSize below the row top, inside the 1.55 × fontSize row
            // band.
            float rowY = bodyY + fontSize;
            if (r.label != null && !r.label.isEmpty()) {
                canvas.drawText(r.label + "：", left + padX, rowY, textPaint);
            }
            // 值超出可用宽度时末尾省略
            String valStr = r.value != null ? r.value : "";
            // Width left for the value once both paddings and the shared label column are taken
            // out.
            float maxValW = panelW - padX * 2 - labelColW;
            // A copy is used so that the placeholder colour never leaks into textPaint for later
            // rows.
            TextPaint vp = new TextPaint(textPaint);
            if (r.placeholder) vp.setColor(0x99FFFFFF);
            String shown = TextUtils.ellipsize(valStr, vp, maxValW, TextUtils.TruncateAt.END).toString();
            canvas.drawText(shown, left + padX + labelColW, rowY, vp);
            bodyY += fontSize * 1.55f;
        }

        // 底部锁定徽章（地点不可修改）—— headerStyle==7 的话已画在打卡块旁，跳过
        if (s.showLockBadge && s.headerStyle != WmStyle.HEADER_ATTENDANCE) {
            String lockTxt = "地点不可修改";
            float lw = textPaint.measureText(lockTxt) + 20f * dp;
            // The badge sits just under the last row, in the 0.85-row height reserved for it in
            // bodyH.
            RectF badge = new RectF(left + padX, bodyY + 2f * dp, left + padX + lw, bodyY + fontSize * 1.5f);
            Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG); bp.setColor(0xCC2C2C2E);
            canvas.drawRoundRect(badge, 5f * dp, 5f * dp, bp);
            TextPaint tlp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            tlp.setTextSize(fontSize * 0.85f);
            tlp.setColor(0xFFFFFFFF);
            canvas.drawText(lockTxt, badge.left + radius, badge.bottom - fontSize * 0.3f, tlp);
        }

        // —— 占位调色板（底部独立一片） —— //
        if (placeholderRow != null) {
            Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG); pp.setColor(headerColor(s));
            // The strip occupies the last paletteH pixels of the panel, which the body rectangle
            // deliberately stops short of.
            RectF palette = new RectF(left, top + panelH - paletteH, left + panelW, top + panelH);
            canvas.drawRoundRect(palette, radius, radius, pp);
            // Squares off the strip's top corners so that only its bottom corners stay rounded.
            canvas.drawRect(left, top + panelH - paletteH, left + panelW, top + panelH - paletteH + radius, pp);
            TextPaint pt = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            pt.setTextSize(fontSize);
            pt.setColor(0xFFFFFFFF);
            String txt = placeholderRow.label + "：" + placeholderRow.value;
            String shownP = ellipsize(pt, txt, panelW - padX * 2);
            canvas.drawText(shownP, left + padX, palette.centerY() + fontSize * 0.35f, pt);
        }

        return ret;
    }

    /** 头色：preset map */
    public static int headerColor(WmStyle s) {
        // Styles 2–7 map to fixed colours. Style 1 uses accentColor unless it is 0, and styles 0,
        // 8 and unknown values always return accentColor.
        switch (s.headerStyle) {
            case WmStyle.HEADER_BLUE: return 0xFF2457C4;
            case WmStyle.HEADER_PINK: return 0xFFF06292;
            case WmStyle.HEADER_RED: return 0xFFCC2222;
            case WmStyle.HEADER_TEAL: return 0xFF00A6A6;
            case WmStyle.HEADER_DARK: return 0xFF14161A;
            case WmStyle.HEADER_ATTENDANCE: return 0xFF2C3A4B;
            case WmStyle.HEADER_ORANGE: return (s.accentColor != 0) ? s.accentColor : 0xFFFF7A00;
            case WmStyle.HEADER_CUSTOM: return s.accentColor;
            case WmStyle.HEADER_NONE: default: return s.accentColor;
        }
    }

    private static String ellipsize(TextPaint p, String s, float max) {
        if (s == null) return "";
        // A non-positive width returns the text unshortened rather than reducing it to just an
        // ellipsis.
        if (max <= 0) return s;
        return TextUtils.ellipsize(s, p, max, TextUtils.TruncateAt.END).toString();
    }

    /** 按比例(aspect-fit)绘制位图进 (x,y,w,h)：不拉伸、不裁切、居中，等比缩放到恰好装进框内。 */
    private static void drawAspectFit(Canvas canvas, Bitmap b, float x, float y, float w, float h, Paint p) {
        if (b == null || b.isRecycled()) return;
        float bw = b.getWidth(), bh = b.getHeight();
        if (bw <= 0 || bh <= 0) return;
        // Example: a 200×100 bitmap in a 60×60 box gives s=0.3, drawn as 60×30 with dy=15.
        float s = Math.min(w / bw, h / bh);     // 等比缩放系数，可放大也可缩小
        float dw = bw * s, dh = bh * s;
        float dx = x + (w - dw) / 2f;
        float dy = y + (h - dh) / 2f;
        canvas.drawBitmap(b, null, new RectF(dx, dy, dx + dw, dy + dh), p);
    }

    /** 平铺淡化 logo，奇数行错开半格 */
    private static void drawTiledLogo(Canvas canvas, float ox, float oy, float ox2, float oy2,
                                      Bitmap bmp, float opacity, float size) {
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Opacity in 0..1 scales a maximum alpha of 120, so even full opacity draws the tiles
        // about half transparent.
        p.setAlpha((int) (opacity * 120));
        float step = size;
        float half = size * 0.5f;
        boolean rowOdd = false;
        for (float y = oy; y < oy2; y += step) {
            float xOffset = rowOdd ? half : 0;
            // Each tile is drawn at half the step, leaving gaps between tiles. x starts one step
            // left of the edge so that rows shifted by half a step still cover the left side.
            for (float x = ox - step; x < ox2; x += step) {
                drawAspectFit(canvas, bmp, x + xOffset, y, half, half, p);
            }
            rowOdd = !rowOdd;
        }
    }

    // ===== 拍摄烧录 =====

    /**
     * 把水印画到原始照片的可变副本上，返回新 Bitmap；照片或模板为 null 时原样返回。
     */
    public static Bitmap burnIn(Bitmap photo, WatermarkTemplate template,
                                Map<String, String> values, Bitmap logo) {
        if (photo == null || template == null) return photo;
        // The photo is copied as mutable ARGB_8888, so the caller's bitmap is never drawn on.
        Bitmap out = photo.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        // dp 按原图宽 / 390 换算，面板最宽占原图宽的 92%
        Params pp = new Params();
        // Example: a 3900-pixel-wide photo gives dp=10 and a panel capped at 3588 pixels.
        pp.dp = out.getWidth() / 390f;
        pp.template = template;
        pp.values = values;
        pp.logo = logo;
        pp.maxWidth = out.getWidth() * 0.92f;
        draw(canvas, pp, out.getWidth(), out.getHeight());
        return out;
    }

    /** 生成一段简短纯文本：模板名、标题与各行"标签：值" */
    public static String plainText(WatermarkTemplate t, Map<String, String> values) {
        // The result is space-separated with a trailing space. It takes the style title only as
        // stored, without the project-name fallback used in layout.
        StringBuilder sb = new StringBuilder();
        if (t == null) return "";
        sb.append(t.name).append(' ');
        if (t.style != null && t.style.title != null) sb.append(t.style.title).append(' ');
        List<Row> rows = buildRows(t, values);
        for (Row r : rows) sb.append(r.label).append('：').append(r.value).append(' ');
        return sb.toString();
    }
}
