package com.pridevo.paiji.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

// SKELETON (issue 6): signatures only, bodies to be written.
public class FlowLayout extends ViewGroup {
    public FlowLayout(Context c) { super(c); }
    public FlowLayout(Context c, AttributeSet a) { super(c, a); }
    public void setGap(int horizontalGap, int verticalGap) { throw new UnsupportedOperationException("issue 6"); }
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) { throw new UnsupportedOperationException("issue 6"); }
}
