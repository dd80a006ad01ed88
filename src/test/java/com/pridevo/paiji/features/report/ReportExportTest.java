/*
 * Exports a report through the presenter and checks the xlsx it writes. The first export runs
 * before load, while no rows are held, and only toasts. After load binds rows, a second export
 * writes a zip whose sheet stores each cell as an inline string, with XML special characters
 * escaped. The presenter answers only through the recording view V, so the test polls V's fields
 * between sleeps and main-looper idles.
 */
package com.pridevo.paiji.features.report;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.Member;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ReportExportTest {
    /**
     * Keeps the last toast, bound rows and export path for the assertions; isAlive returns true so
     * the view always counts as live.
     */
    static class V implements ReportContract.View {
        String toast, path;
        List<ReportContract.Row> rows;
        @Override public void toast(String msg) { toast = msg; }
        @Override public boolean isAlive() { return true; }
        @Override public void bindRows(List<ReportContract.Row> r) { rows = r; }
        @Override public void bindSummary(String s) {}
        @Override public void onExported(String p) { path = p; }
    }

    @Test public void exportWritesXlsxWithEscapedTextCells() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        Member m = new Member();
        // The name holds <, > and & and double quotes, so the sheet check below can find each one
        // written as its escaped entity.
        m.name = "李<工>&\"组\"";
        AppDatabase.get(a).addMember(m);
        ReportPresenter p = new ReportPresenter();
        V v = new V();
        p.attach(v, a);
        // No load has run yet, so this export is expected to stop at a toast saying there is no
        // attendance data to export.
        p.export();
        assertEquals("暂无可导出的考勤数据", v.toast);
        p.load();
        // Waits at most 500 rounds of 10 ms, about 5 s, for bindRows; each round runs whatever has
        // been posted to the main looper.
        for (int i = 0; i < 500 && v.rows == null; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        p.export();
        for (int i = 0; i < 500 && v.path == null; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }

        try (ZipFile zip = new ZipFile(v.path)) {
            // The zip must contain the package parts that every xlsx reader needs, not only the
            // workbook and the sheet.
            for (String e : new String[]{"[Content_Types].xml", "_rels/.rels", "xl/_rels/workbook.xml.rels"}) assertNotNull(e, zip.getEntry(e));
            assertTrue(read(zip, "xl/workbook.xml").contains("<sheet name=\"考勤报表\""));
            String sheet = read(zip, "xl/worksheets/sheet1.xml");
            // Row 1 is the header: its first cell, the member column, is an inline string with
            // preserved whitespace rather than a shared-string index.
            assertTrue(sheet.contains("<c r=\"A1\" t=\"inlineStr\"><is><t xml:space=\"preserve\">成员</t>"));
            assertTrue(sheet.contains(">李&lt;工&gt;&amp;&quot;组&quot;</t>"));
            // The member has no check-in, so its row is expected to show the missed-check-in
            // status text.
            assertTrue(sheet.contains(">缺卡</t>"));
        }
    }

    private static String read(ZipFile zip, String name) throws Exception {
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }
}
