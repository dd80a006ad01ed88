/*
 * A ViewGroup that places its children left to right and starts a new line when the next child
 * would pass the right padding edge. setGap sets the horizontal space between children and the
 * vertical space between lines, in dp. Children added without layout params get WRAP_CONTENT,
 * GONE children take no space, and a wrap_content height covers all lines plus the padding.
 * TemplatePanelActivity fills it with the category and search chips.
 */
package com.pridevo.paiji.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
    private int hGap, vGap;

    public FlowLayout(Context c) { super(c); }
    public FlowLayout(Context c, AttributeSet a) { super(c, a); }

    /** Gaps in dp: horizontalGap between children on a line, verticalGap between lines. */
    public void setGap(int horizontalGap, int verticalGap) {
        float d = getResources().getDisplayMetrics().density;
        hGap = Math.round(horizontalGap * d);
        vGap = Math.round(verticalGap * d);
        requestLayout();
    }

    @Override protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int widthMode = MeasureSpec.getMode(widthSpec);
        // Lines wrap at the given width; an unspecified width never wraps.
        int maxLine = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, lineH = 0, height = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            measureChild(c, widthSpec, heightSpec);
            int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
            if (x > 0 && x + hGap + w > maxLine) {
                height += lineH + vGap;
                x = 0;
                lineH = 0;
            }
            x += (x > 0 ? hGap : 0) + w;
            lineH = Math.max(lineH, h);
            widest = Math.max(widest, x);
        }
        height += lineH;
        setMeasuredDimension(
                resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxLine = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = getPaddingTop(), lineH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
            if (x > 0 && x + hGap + w > maxLine) {
                y += lineH + vGap;
                x = 0;
                lineH = 0;
            }
            if (x > 0) x += hGap;
            int left = getPaddingLeft() + x;
            c.layout(left, y, left + w, y + h);
            x += w;
            lineH = Math.max(lineH, h);
        }
    }
}
