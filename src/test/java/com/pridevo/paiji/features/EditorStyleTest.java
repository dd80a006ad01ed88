/*
 * Drives the watermark editor and the style editor through their controls on a fresh database. The
 * Screens helpers answer and pick in their dialogs, and the results are read back through
 * db.defaultTemplate and db.template. The first test walks field switches, text limits, custom
 * rows, position, colour, renaming and logo picking, then checks the new personal template that
 * done stores. The second covers save-as choices under a team lock and under the force-template
 * policy. The third changes a style draft, applies it, then resets it in place.
 */
package com.pridevo.paiji.features;

import static com.pridevo.paiji.features.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.editor.WatermarkEditorActivity;
import com.pridevo.paiji.features.style.StyleEditorActivity;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.watermark.FieldResolver;
import com.pridevo.paiji.watermark.WatermarkRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** §15 watermark editor and §16 style editor, driven through their screens. */
@RunWith(RobolectricTestRunner.class)
public class EditorStyleTest {
    private AppDatabase db;

    @Before public void setUp() throws Exception { db = freshDb(); }

    /**
     * The extra is only added for a positive id, so passing 0 opens the editor without one; in the
     * first test that shows the 项目巡检 preset.
     */
    private static <T extends Activity> T open(Class<T> c, long templateId) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), c);
        if (templateId > 0) i.putExtra("templateId", templateId);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static Switch fieldSwitch(Activity a, int container, int row) {
        return child(a.getWindow().getDecorView(), container, row).findViewById(R.id.switch_field);
    }

    @Test public void editorEditsThePresetAndDoneSavesANewDefault() {
        WatermarkEditorActivity a = open(WatermarkEditorActivity.class, 0);
        View root = a.getWindow().getDecorView();
        assertEquals("项目巡检", ((TextView) root.findViewById(R.id.title)).getText().toString());
        // row 8 is the VIP coordinate field: refused for a user without is_vip
        fieldSwitch(a, R.id.field_container, 8).performClick();
        assertEquals(a.getString(R.string.vip_field_tip), toast());
        assertFalse(fieldSwitch(a, R.id.field_container, 8).isChecked());
        fieldSwitch(a, R.id.field_container, 2).performClick();            // hide 施工区域
        // Fifty characters are typed here, but the saved content value is expected to be 40
        // characters long.
        child(root, R.id.field_container, 3).performClick();               // edit 施工内容, 50 chars typed
        answer("长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长长");
        // Blank text is refused with the same toast as over-long text.
        click(root, R.id.add_custom); answer("  ");
        assertEquals(a.getString(R.string.field_max_40), toast());
        // Four additions are tried; the fourth is refused, which leaves three custom rows.
        for (int i = 1; i <= 4; i++) { click(root, R.id.add_custom); answer("自定义内容" + i); }
        assertEquals("自定义行最多 3 行", toast());
        click(root, R.id.more_toggle);
        fieldSwitch(a, R.id.advanced_container, 0).performClick();         // 设计单位 (advanced) added
        fieldSwitch(a, R.id.advanced_container, 1).performClick();         // 海拔 is VIP
        assertEquals(a.getString(R.string.vip_field_tip), toast());
        assertFalse(fieldSwitch(a, R.id.advanced_container, 1).isChecked());
        // Container index 4 is stored as position 1, so a chip's index is not the value that gets
        // saved.
        child(root, R.id.pos_container, 4).performClick();                 // 顶部居中
        child(root, R.id.color_container, 1).performClick();               // black
        // Spaces around the new name are trimmed before it becomes the title.
        click(root, R.id.rename); answer(" 我的巡检 ");
        assertEquals("我的巡检", ((TextView) root.findViewById(R.id.title)).getText().toString());
        // brand logo through the picker: 3 MiB refused, a small image taken
        ShadowActivity sa = shadowOf(a);
        // This flag is set by the failing stream's close, so the final check shows that the stream
        // was closed even though its read threw.
        boolean[] closed = {false};
        InputStream broken = new InputStream() {   // a read that fails part way
            @Override public int read() throws IOException { throw new IOException("读取中断"); }
            @Override public void close() { closed[0] = true; }
        };
        // Three picks run in turn. -1 feeds the stream that throws on its first read and expects
        // the logo_too_large toast. 3 << 20 is 3 MiB of zeros. 100 is a small image whose stored
        // copy is later expected to be exactly 100 bytes long.
        for (int size : new int[]{-1, 3 << 20, 100}) {
            // Row 0 is the brand logo field; choosing the first option in its menu starts a picker
            // activity for a result.
            child(root, R.id.field_container, 0).performClick(); pick(0);
            Uri u = Uri.parse("content://media/picked/" + size);
            shadowOf(a.getContentResolver()).registerInputStream(u, size < 0 ? broken : new ByteArrayInputStream(new byte[size]));
            // Hands the registered content URI back as the result of the pending picker request.
            sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(u));
            idle();
            if (size < 0) assertEquals(a.getString(R.string.logo_too_large), toast());
        }
        assertTrue(closed[0]);
        click(root, R.id.done);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        WatermarkTemplate t = db.defaultTemplate();
        assertTrue(t.key.startsWith("mine_"));
        assertEquals(2, t.source);
        assertEquals("我的巡检", t.name);
        assertFalse(t.field("area").checked);
        assertFalse(t.field("coord").checked);
        assertEquals(40, t.field("content").value.length());
        assertEquals(3, t.rows.stream().filter(f -> "custom".equals(f.fieldId)).count());
        // Each custom row renders as its label, a full-width colon, its text and a trailing space;
        // for example, 自定义1：自定义内容1 followed by a space.
        String card = WatermarkRenderer.plainText(t, FieldResolver.sample(t));   // as preview, live card and photo show it
        for (int i = 1; i <= 3; i++) assertTrue(card, card.contains("自定义" + i + "：自定义内容" + i + " "));
        assertNotNull(t.field("designer"));
        // The altitude field was refused as VIP, so it is absent from the saved rows, while the
        // accepted designer field is present.
        assertNull(t.field("altitude"));
        assertEquals(1, t.style.position);
        assertEquals(0xFF1A1A1A, t.style.textColor);
        assertTrue(new java.io.File(t.style.logoPath).length() == 100);
        assertEquals("项目巡检", db.templateByKey("eng_patrol").name);   // the preset itself is untouched
    }

    @Test public void editorSaveAsMineTeamAndDefaultWithTeamLockAndPolicy() {
        // Opening a team-locked template shows the lock tip at once. Edits such as adding a custom
        // row are refused with the same tip.
        WatermarkTemplate team = db.templateByKey("team_eng_patrol");
        WatermarkEditorActivity a = open(WatermarkEditorActivity.class, team.id);
        View root = a.getWindow().getDecorView();
        assertEquals(a.getString(R.string.tpl_team_locked_tip), toast());
        click(root, R.id.add_custom);
        assertEquals(a.getString(R.string.tpl_team_locked_tip), toast());
        // With the force-template policy on, saving as a personal template is refused and the
        // editor stays open.
        db.kvSet("policy_force_template", "1");
        // In the save-as menu, option 0 makes a personal copy, option 1 makes a team copy, and
        // option 2 makes the opened template the default.
        click(root, R.id.save_as); pick(0);
        assertEquals("企业强制使用该模板，不能另存为我的模板", toast());
        assertFalse(a.isFinishing());
        db.kvSet("policy_force_template", "0");
        click(root, R.id.save_as); pick(0);
        WatermarkTemplate mine = db.defaultTemplate();
        assertTrue(a.isFinishing());
        assertTrue(mine.key.startsWith("mine_") && mine.source == 2 && mine.favorite && !mine.teamLocked);

        a = open(WatermarkEditorActivity.class, 0);                        // opens the new default
        click(a.getWindow().getDecorView(), R.id.save_as); pick(1);
        WatermarkTemplate pushed = db.defaultTemplate();
        assertTrue(pushed.key.startsWith("team_") && pushed.source == 1 && pushed.teamLocked && pushed.syncToTeam);

        // On a preset, option 2 sets the preset itself as the default, so its own id becomes the
        // default id.
        long preset = db.templateByKey("duty_night").id;
        a = open(WatermarkEditorActivity.class, preset);
        click(a.getWindow().getDecorView(), R.id.save_as); pick(2);
        assertEquals(preset, db.defaultTemplateId());
    }

    @Test public void styleEditorChangesDraftResetsAndApplies() {
        StyleEditorActivity a = open(StyleEditorActivity.class, 0);
        View root = a.getWindow().getDecorView();
        // Position index 5 is stored as position 5, header colour index 1 as headerStyle 2, and
        // text colour index 2 as 0xFFFFC300.
        child(root, R.id.pos_container, 5).performClick();                 // right-bottom
        child(root, R.id.header_color_container, 1).performClick();        // blue header
        child(root, R.id.color_container, 2).performClick();               // yellow text
        // The chosen position chip gains a trailing check mark and the others have none. The
        // chosen header chip's text turns white, and the chosen colour chip is fully opaque.
        assertTrue(((TextView) child(root, R.id.pos_container, 5)).getText().toString().endsWith(" ✓"));
        assertFalse(((TextView) child(root, R.id.pos_container, 3)).getText().toString().endsWith(" ✓"));
        assertEquals(0xFFFFFFFF, ((TextView) child(root, R.id.header_color_container, 1)).getCurrentTextColor());
        assertEquals(1f, child(root, R.id.color_container, 2).getAlpha(), 0f);
        SeekBar size = root.findViewById(R.id.size_seek), op = root.findViewById(R.id.opacity_seek);
        // Calls the listeners directly, as a user drag would; a size progress of 100 becomes a
        // font scale of 1.2.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 100, true);
        shadowOf(op).getOnSeekBarChangeListener().onProgressChanged(op, 150, true);   // clamped to 100 %
        ((Switch) root.findViewById(R.id.tile_switch)).setChecked(true);
        // Applying from the default preset stores a new personal template and makes it the
        // default.
        click(root, R.id.apply);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        WatermarkTemplate t = db.defaultTemplate();
        assertTrue(t.key.startsWith("mine_") && t.source == 2);
        assertEquals(5, t.style.position);
        assertEquals(2, t.style.headerStyle);
        assertEquals(0xFFFFC300, t.style.textColor);
        assertEquals(1.2f, t.style.fontSizeScale, 0.001f);
        assertEquals(1f, t.style.bgOpacity, 0.001f);
        assertTrue(t.style.tileLogo);

        a = open(StyleEditorActivity.class, t.id);                         // mine template: reset, saved in place
        root = a.getWindow().getDecorView();
        // Reset restores position 3, opacity 0.45 and no tiled logo, while headerStyle stays 2.
        // Done then saves over the same template, which remains the default.
        click(root, R.id.reset);
        assertEquals("已恢复默认样式", toast());
        click(root, R.id.done);
        WatermarkTemplate r = db.template(t.id);
        assertEquals(t.id, db.defaultTemplateId());
        assertEquals(3, r.style.position);
        assertEquals(2, r.style.headerStyle);
        assertEquals(0.45f, r.style.bgOpacity, 0.001f);
        assertFalse(r.style.tileLogo);
    }
}
