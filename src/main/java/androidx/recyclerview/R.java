package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    public static int fastScrollEnabled = 2130903235;

    public static int fastScrollHorizontalThumbDrawable = 2130903236;

    public static int fastScrollHorizontalTrackDrawable = 2130903237;

    public static int fastScrollVerticalThumbDrawable = 2130903238;

    public static int fastScrollVerticalTrackDrawable = 2130903239;

    public static int layoutManager = 2130903302;

    public static int recyclerViewStyle = 2130903466;

    public static int reverseLayout = 2130903471;

    public static int spanCount = 2130903493;

    public static int stackFromEnd = 2130903504;

    private attr() {}
  }

  public static final class dimen {
    public static int fastscroll_default_thickness = 2131099742;

    public static int fastscroll_margin = 2131099743;

    public static int fastscroll_minimum_range = 2131099744;

    public static int item_touch_helper_max_drag_scroll_per_frame = 2131099752;

    public static int item_touch_helper_swipe_escape_max_velocity = 2131099753;

    public static int item_touch_helper_swipe_escape_velocity = 2131099754;

    private dimen() {}
  }

  public static final class id {
    public static int item_touch_helper_previous_elevation = 2131230967;

    private id() {}
  }

  public static final class styleable {
    public static int RecyclerView_android_clipToPadding = 1;

    public static int RecyclerView_android_descendantFocusability = 2;

    public static int RecyclerView_android_orientation;

    public static int RecyclerView_fastScrollEnabled = 3;

    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;

    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;

    public static int RecyclerView_layoutManager = 8;

    public static int RecyclerView_reverseLayout = 9;

    public static int RecyclerView_spanCount = 10;

    public static int RecyclerView_stackFromEnd = 11;

    /**
     * Attributes that can be used with a RecyclerView.
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #RecyclerView_android_clipToPadding androidx.recyclerview.widget.RecyclerView#clipToPadding}</code></td><td></td></tr>
     * <tr><td><code>{@link #RecyclerView_android_descendantFocusability androidx.recyclerview.widget.RecyclerView#descendantFocusability}</code></td><td></td></tr>
     * <tr><td><code>{@link #RecyclerView_android_orientation androidx.recyclerview.widget.RecyclerView#orientation}</code></td><td></td></tr>
     * <tr><td><code>{@link #RecyclerView_fastScrollEnabled androidx.recyclerview.widget.RecyclerView#fastScrollEnabled}</code></td><td></td></tr>
     * <tr><td><code>{@link #RecyclerView_fastScrollHorizontalThumbDrawable androidx.recyclerview.widget.RecyclerView#fastScrollHorizontalThumbDrawable}</code></td><td></td></tr>
     * <tr><td><code>{@link #RecyclerView_fastScrollHorizontalTrackDrawable androidx.recyclerview.widget.RecyclerView#fastScrollHorizontalTrackDrawable}</code></td><td></td></tr>
     * <tr><td><code>{@link #RecyclerView_fastScrollVerticalThumbDrawable androidx.recyclerview.widget.RecyclerView#fastScrollVerticalThumbDrawable}</code></td><td></td></tr>
     * <tr><td><code>{@link #RecyclerView_fastScrollVerticalTrackDrawable androidx.recyclerview.widget.RecyclerView#fastScrollVerticalTrackDrawable}</code></td><td></td></tr>
     * <tr><td><code>{@link #RecyclerView_layoutManager androidx.recyclerview.widget.RecyclerView#layoutManager}</code></td><td></td></tr>
     * <tr><td><code>{@link #RecyclerView_reverseLayout androidx.recyclerview.widget.RecyclerView#reverseLayout}</code></td><td></td></tr>
     * <tr><td><code>{@link #RecyclerView_spanCount androidx.recyclerview.widget.RecyclerView#spanCount}</code></td><td></td></tr>
     * <tr><td><code>{@link #RecyclerView_stackFromEnd androidx.recyclerview.widget.RecyclerView#stackFromEnd}</code></td><td></td></tr>
     * </table>
     * @see #RecyclerView_android_clipToPadding
     * @see #RecyclerView_android_descendantFocusability
     * @see #RecyclerView_android_orientation
     * @see #RecyclerView_fastScrollEnabled
     * @see #RecyclerView_fastScrollHorizontalThumbDrawable
     * @see #RecyclerView_fastScrollHorizontalTrackDrawable
     * @see #RecyclerView_fastScrollVerticalThumbDrawable
     * @see #RecyclerView_fastScrollVerticalTrackDrawable
     * @see #RecyclerView_layoutManager
     * @see #RecyclerView_reverseLayout
     * @see #RecyclerView_spanCount
     * @see #RecyclerView_stackFromEnd
     */
    public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130903235, 2130903236, 2130903237,
        2130903238, 2130903239, 2130903302, 2130903471, 2130903493, 2130903504};

    private styleable() {}
  }
}
