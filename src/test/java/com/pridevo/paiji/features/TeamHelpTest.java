/*
 * Two Robolectric screen tests, each starting from freshDb's seeded, logged-in database. The team
 * test reads the seeded team card and member rows, checks that invite copies the join link to the
 * clipboard and toasts it, that renaming through the dialog rejects a blank name and trims spaces,
 * and that removing a member updates both the list and the database. The help test checks the FAQ
 * rows, that blank feedback is refused, and that sent feedback ends with its toast and no leftover
 * thread-pool worker.
 */
package com.pridevo.paiji.features;

import static com.pridevo.paiji.features.Screens.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.features.help.HelpActivity;
import com.pridevo.paiji.features.team.TeamManageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** §13 team management and §14 help, driven through their screens. */
@RunWith(RobolectricTestRunner.class)
public class TeamHelpTest {
    private AppDatabase db;

    @Before public void setUp() throws Exception { db = freshDb(); }

    @Test public void teamOverviewInviteRenameAndRemove() {
        TeamManageActivity a = Robolectric.buildActivity(TeamManageActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        String card = ((TextView) root.findViewById(R.id.team_info)).getText().toString();
        // The card is built from the seeded team: name first, then its code and a count of 28.
        assertTrue(card.startsWith("星悦城项目部") && card.contains("PJ-XYC-2026") && card.contains("28"));
        ViewGroup members = root.findViewById(R.id.members);
        // Five seeded member rows; the fifth row's first child is expected to show the pending
        // label.
        assertEquals(5, members.getChildCount());
        assertTrue(((TextView) ((ViewGroup) members.getChildAt(4)).getChildAt(0)).getText().toString()
                .contains(a.getString(R.string.team_pending)));
        click(root, R.id.invite);
        String link = "https://paiji.example/join/PJ-XYC-2026";
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.team_invite_tip, link), toast());
        // Three spaces count as blank: the dialog refuses them with a toast and the stored team
        // name stays unchanged.
        click(root, R.id.team_info); answer("   ");
        assertEquals("请输入团队名称", toast());
        assertEquals("星悦城项目部", db.team().name);
        // Surrounding spaces are trimmed before saving, so both the database and the card show
        // 东区项目部.
        click(root, R.id.team_info); answer(" 东区项目部 ");
        assertEquals("团队已创建：东区项目部", toast());
        assertEquals("东区项目部", db.team().name);
        assertTrue(((TextView) root.findViewById(R.id.team_info)).getText().toString().startsWith("东区项目部"));
        ((ViewGroup) members.getChildAt(1)).getChildAt(2).performClick(); idle();   // 移除 刘晓东
        // Tapping the third child of row 1 removes that member at once, leaving four rows, with no
        // confirmation dialog in between.
        assertEquals("已移除成员", toast());
        assertEquals(4, members.getChildCount());
        assertTrue(db.members().stream().noneMatch(m -> m.name.equals("刘晓东")));
    }

    @Test public void helpShowsFaqRefusesBlankFeedbackThenSendsIt() throws Exception {
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        ViewGroup faq = root.findViewById(R.id.faq_container);
        assertEquals(7, faq.getChildCount());
        assertEquals(a.getString(R.string.help_q1), ((TextView) faq.getChildAt(0)).getText().toString());
        click(root, R.id.feedback); answer("  ");
        assertEquals("请描述你遇到的问题", toast());
        // Snapshots the live threads so poolThreadsSince can later report any pool- worker the
        // feedback send started and left alive.
        java.util.Set<Thread> before = threads();
        click(root, R.id.feedback); answer("定位偏差较大");   // no server here: kept locally
        // The send finishes off the main thread, so the test polls until the toast shows the sent
        // text.
        await(() -> a.getString(R.string.help_feedback_sent).equals(toast()));
        assertEquals(java.util.List.of(), poolThreadsSince(before));
    }
}
