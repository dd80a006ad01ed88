/*
 * Checks FlowLayout's wrapping: children are placed left to right with a gap, a child moves to a
 * new line when it would pass the right padding, GONE children take no space, and the measured
 * height covers every line plus the padding.
 */
package com.pridevo.paiji.ui;

import static org.junit.Assert.*;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {
    private static View box(FlowLayout f, int w, int h) {
        View v = new View(f.getContext());
        f.addView(v, new ViewGroup.LayoutParams(w, h));
        return v;
    }

    @Test public void wrapsToNextLineAndCoversBothLines() {
        FlowLayout f = new FlowLayout(RuntimeEnvironment.getApplication());
        f.setGap(8, 8); // dp; density 1 in the default test config, so 8px
        f.setPadding(5, 5, 5, 5);
        // The GONE box is 500×500; if it were counted it would need a line of its own and raise
        // the measured height far above the asserted 58.
        View a = box(f, 60, 20), gone = box(f, 500, 500), b = box(f, 60, 30), c = box(f, 60, 10);
        gone.setVisibility(View.GONE);
        f.measure(MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        f.layout(0, 0, 150, f.getMeasuredHeight());
        // a and b fit on the first line (5 + 60 + 8 + 60 = 133 <= 145); c wraps below the taller b
        assertEquals(5, a.getLeft());
        // 5 (left padding) + 60 (a) + 8 (gap) = 73.
        assertEquals(73, b.getLeft());
        // c would end at 133 + 8 + 60 = 201, past the 145 limit, so it starts a new line at the
        // left padding.
        assertEquals(5, c.getLeft());
        // The first line is as tall as its tallest child, b at 30, so c starts at 5 + 30 + 8 = 43.
        assertEquals(5 + 30 + 8, c.getTop());
        // 43 + c's height 10 + bottom padding 5 = 58.
        assertEquals(5 + 30 + 8 + 10 + 5, f.getMeasuredHeight());
    }
}
