/*
 * Collects every R.string and R.drawable name referenced in the main Java sources and checks each
 * one against the app's resources under Robolectric. A string must resolve to an entry of the same
 * name and yield non-empty text. Names listed in FORMATTED are formatted with their sample
 * arguments and must show each argument's text, while all other strings must contain no percent
 * sign. A drawable must resolve the same way and load with a positive intrinsic size. The theme
 * and launcher icon, which the scan does not cover, are checked by name directly.
 */
package com.pridevo.paiji;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Every string and drawable the code names resolves, under its own name, to a usable resource. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /** Strings the code formats, with sample args of the types their callers pass. */
    private static final Map<String, Object[]> FORMATTED = new TreeMap<>();
    static {
        // Each argument is checked only through its toString appearing in the result, so 12 must
        // print as 12. A string key missing from this map is read unformatted and fails if it
        // holds a percent sign.
        FORMATTED.put("album_subtitle", new Object[]{"一队", 12, "1,234"});
        FORMATTED.put("confirm_sync_to", new Object[]{"一队", "T-01"});
        FORMATTED.put("confirm_sync_to_free", new Object[]{"一队"});
        FORMATTED.put("me_plan_desc", new Object[]{"2027-11-15"});
        FORMATTED.put("me_role_line", new Object[]{"施工员", "一队", "X0007"});
        FORMATTED.put("report_export_done", new Object[]{"/sdcard/r.xlsx"});
        FORMATTED.put("shoot_camera_unavailable", new Object[]{"busy"});
        FORMATTED.put("shoot_capture_failed", new Object[]{"io"});
        FORMATTED.put("task_greeting", new Object[]{"上午", "王建国"});
        FORMATTED.put("task_meta_range", new Object[]{"北门", 500, 3, 7});
        FORMATTED.put("task_meta_range_todo", new Object[]{"北门", 500, 7});
        FORMATTED.put("task_streak_value", new Object[]{9});
        FORMATTED.put("team_invite_tip", new Object[]{"https://x/join/1"});
        FORMATTED.put("tpl_selected", new Object[]{"工程记录"});
    }

    /**
     * Reads the sources under src/main/java relative to the working directory and returns the
     * distinct names, sorted, that follow R.<type>. in them. Path.endsWith matches whole path
     * elements, so only files named exactly R.java are skipped.
     */
    private static TreeSet<String> used(String type) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        Pattern p = Pattern.compile("\\bR\\." + type + "\\.(\\w+)");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".java")
                    && !x.endsWith("R.java"))::iterator) {
                Matcher m = p.matcher(new String(Files.readAllBytes(f), "UTF-8"));
                while (m.find()) names.add(m.group(1));
            }
        }
        return names;
    }

    @Test public void codeUsedStringsAndDrawablesResolveToTheirPinnedIds() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Resources res = c.getResources();
        TreeSet<String> strings = used("string");
        // Every formatted key must still be referenced in code, so a stale entry here fails the
        // test.
        assertTrue(strings.containsAll(FORMATTED.keySet()));
        for (String n : strings) {
            // Reads the generated constant by reflection; a name used in code but absent from
            // R.string throws here.
            int id = R.string.class.getField(n).getInt(null);
            assertEquals(n, res.getResourceEntryName(id));
            Object[] args = FORMATTED.get(n);
            String s = args == null ? c.getString(id) : c.getString(id, args);
            assertFalse(n, s.isEmpty() || (args == null && s.contains("%")));
            if (args != null) for (Object a : args) assertTrue(n + ": " + s, s.contains(a.toString()));
        }
        TreeSet<String> drawables = used("drawable");
        // The floor of 33 keeps a scan that finds nothing from passing with nothing checked.
        assertTrue(drawables.size() >= 33);
        for (String n : drawables) {
            int id = R.drawable.class.getField(n).getInt(null);
            assertEquals(n, res.getResourceEntryName(id));
            Drawable d = ContextCompat.getDrawable(c, id);
            // Both dimensions must be positive, so a drawable that reports no intrinsic size fails
            // here even though it loaded.
            assertTrue(n, d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0);
        }
        assertEquals("Theme.Paiji", res.getResourceEntryName(R.style.Theme_Paiji));
        assertEquals("ic_launcher", res.getResourceEntryName(R.mipmap.ic_launcher));
    }
}
