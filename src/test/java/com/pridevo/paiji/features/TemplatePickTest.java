/*
 * Robolectric tests that drive the template panel, the template plaza and the camera settings
 * screen over freshDb's seeded templates. count reads the grid adapter's size, so tab, chip and
 * search filters are checked without any layout, while item forces a measure and layout so a view
 * holder exists to click or long-click. A click on a template makes it the default, stamps
 * lastUsedAt and finishes with RESULT_OK; a long click toggles the favourite flag. The settings
 * test starts the panel from the intent the settings screen sent and checks that, after pause and
 * resume, the settings screen shows the default chosen there.
 */
package com.pridevo.paiji.features;

import static com.pridevo.paiji.features.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.camset.CameraSettingsActivity;
import com.pridevo.paiji.features.plaza.TemplatePlazaActivity;
import com.pridevo.paiji.features.tplpanel.TemplatePanelActivity;
import com.pridevo.paiji.model.WatermarkTemplate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/** §17 template panel, §18 plaza and §12 camera settings, driven through their screens. */
@RunWith(RobolectricTestRunner.class)
public class TemplatePickTest {
    private AppDatabase db;

    @Before public void setUp() throws Exception { db = freshDb(); }

    /**
     * Counts adapter items, not laid-out children, so filtering is seen right after a tap or a
     * text change.
     */
    private static int count(View root) { return ((RecyclerView) root.findViewById(R.id.grid)).getAdapter().getItemCount(); }

    /**
     * A RecyclerView creates view holders only after measure and layout, so it is forced to an
     * exact 1080 by 4000 pixel size; a position that does not fit in that area has no holder, and
     * itemView then throws a NullPointerException.
     */
    private static View item(View root, int id, int pos) {
        RecyclerView rv = root.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    @Test public void panelBrowsesByTabChipAndSearchPicksAndFavourites() {
        TemplatePanelActivity a = Robolectric.buildActivity(TemplatePanelActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        assertEquals(5, count(root));                                      // 团队资源: the 5 team templates
        click(root, R.id.tab_mine);
        assertEquals(6, count(root));                                      // 我的模板
        child(root, R.id.chip_flow, 7).performClick(); idle();             // 宝宝记录 (category 8)
        assertEquals(1, count(root));
        child(root, R.id.chip_flow, 7).performClick(); idle();             // tapped again: all
        assertEquals(View.GONE, root.findViewById(R.id.empty_ask).getVisibility());
        ((EditText) root.findViewById(R.id.search)).setText("  不存在的模板 ");
        assertEquals(0, count(root));
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_ask).getVisibility());   // 没有想要的模板？联系我们
        ((EditText) root.findViewById(R.id.search)).setText("实拍");
        // 实拍 matches one item, the mine_brand_store template, as the asserts below show.
        assertEquals(1, count(root));
        assertEquals(View.GONE, root.findViewById(R.id.empty_ask).getVisibility());
        // mine_brand_store starts as a favourite, so the long click removes it and toasts 已取消收藏.
        item(root, R.id.grid, 0).performLongClick(); idle();
        assertEquals("已取消收藏", toast());
        assertFalse(db.templateByKey("mine_brand_store").favorite);
        // Picking makes the template the default, stamps lastUsedAt, toasts its name and finishes
        // with RESULT_OK.
        item(root, R.id.grid, 0).performClick(); idle();
        WatermarkTemplate store = db.templateByKey("mine_brand_store");
        assertEquals(store.id, db.defaultTemplateId());
        assertTrue(store.lastUsedAt > 0);
        assertEquals(a.getString(R.string.tpl_selected, store.name), toast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test public void plazaFeaturedSearchUseFavouriteAndCategory() {
        TemplatePlazaActivity a = Robolectric.buildActivity(TemplatePlazaActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        RecyclerView rv = root.findViewById(R.id.featured);
        // Six featured templates before any search.
        assertEquals(6, rv.getAdapter().getItemCount());
        // Category cell at index 7 opens the panel with categoryId 8, matching chip 7 in the panel
        // test, which also filters to category 8.
        child(root, R.id.cat_grid, 7).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TemplatePanelActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(8, next.getIntExtra("categoryId", 0));
        ((EditText) root.findViewById(R.id.search)).setText("夜巡");
        assertEquals(1, rv.getAdapter().getItemCount());
        // duty_night starts unfavoured, so the long click adds it and toasts 已收藏; the click after
        // makes it the default.
        item(root, R.id.featured, 0).performLongClick(); idle();
        assertEquals("已收藏", toast());
        assertTrue(db.templateByKey("duty_night").favorite);
        item(root, R.id.featured, 0).performClick(); idle();
        assertEquals(db.templateByKey("duty_night").id, db.defaultTemplateId());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test public void cameraSettingsStoreSwitchesAndShowTheDefaultFromThePanel() {
        ActivityController<CameraSettingsActivity> c = Robolectric.buildActivity(CameraSettingsActivity.class).setup();
        View root = c.get().getWindow().getDecorView();
        ((Switch) root.findViewById(R.id.sw_original)).setChecked(true);
        ((Switch) root.findViewById(R.id.sw_remember)).setChecked(false);
        ((Switch) root.findViewById(R.id.sw_auto_upload)).setChecked(true);
        assertEquals("1", db.kvGet("save_original", ""));
        assertEquals("0", db.kvGet("remember_watermark", ""));
        assertEquals("1", db.kvGet("auto_upload", ""));
        TextView tpl = root.findViewById(R.id.default_tpl);
        // 项目巡检 is the seeded default template's name.
        assertEquals("项目巡检", tpl.getText().toString());
        tpl.performClick();
        Intent panel = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(TemplatePanelActivity.class.getName(), panel.getComponent().getClassName());
        // The panel is built from the very intent the settings screen sent, so it gets whatever
        // extras that screen put in.
        TemplatePanelActivity p = Robolectric.buildActivity(TemplatePanelActivity.class, panel).setup().get();
        item(p.getWindow().getDecorView(), R.id.grid, 2).performClick(); idle();   // team 材料验收
        // Pausing and resuming the settings screen, as when coming back from the panel, lets its
        // label show the newly chosen default.
        c.pause().resume();
        assertEquals("材料验收", tpl.getText().toString());
    }
}
