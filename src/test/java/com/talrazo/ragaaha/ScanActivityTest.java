/*
 * Runs ScanActivity over temporary folders that DocumentsStub hands back as picked trees, with
 * MediaStoreStub standing as the media index. The main test builds one file of each report kind
 * beside an indexed image and a plain note. It checks the counts, chips and kinds, restores a
 * selection into a picked folder, restores again without a second pick, and checks the toast for
 * an empty selection. It also checks that long press previews only media. Other tests check that a
 * new pick replaces a scan still running, and that a folder with nothing to report shows the empty
 * text.
 */
package com.talrazo.ragaaha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrazo.ragaaha.core.Hit;
import com.talrazo.ragaaha.stubs.DocumentsStub;
import com.talrazo.ragaaha.stubs.MediaStoreStub;
import com.talrazo.ragaaha.ui.HitAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MediaStoreStub store;

    @Before
    public void setUp() {
        // Fresh stubs for each test, so no index rows carry over.
        store = MediaStoreStub.register();
        DocumentsStub.register();
    }

    private File put(File root, String path, String content) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    private static String text(ScanActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks pick, answers the picker with the tree, and waits until the progress text is hidden,
     * which marks the scan's end.
     */
    private ScanActivity scan(File tree) throws Exception {
        ScanActivity a = Robolectric.setupActivity(ScanActivity.class);
        a.findViewById(R.id.btn_pick).performClick();
        DocumentsStub.pick(a, tree);
        Screens.waitFor(() -> a.findViewById(R.id.progress_text).getVisibility() == View.GONE);
        return a;
    }

    @Test
    public void listsWhatTheGalleryMissesAndRestoresIt() throws Exception {
        File tree = tmp.newFolder("tree");
        // a.jpg is indexed and so not reported; b.jpg is unindexed, c.txt is hidden, d.png is
        // cache, and notes.txt matches no rule, giving 3 hits.
        store.add(put(tree, "DCIM/a.jpg", "a"), "DCIM/", "image/jpeg", false, 0);
        put(tree, "DCIM/b.jpg", "bee");
        put(tree, ".hidden/c.txt", "sea");
        put(tree, "Android/data/x/cache/d.png", "dee");
        put(tree, "notes.txt", "notes");
        ScanActivity a = scan(tree);

        ListView list = a.findViewById(R.id.list);
        HitAdapter hits = (HitAdapter) list.getAdapter();
        assertEquals(3, hits.getCount());
        assertEquals(a.getString(R.string.scan_done, 3), text(a, R.id.summary));
        // Each chip's text ends with its count.
        assertTrue(text(a, R.id.chip_hidden).endsWith(" 1"));
        assertTrue(text(a, R.id.chip_cache).endsWith(" 1"));
        assertTrue(text(a, R.id.chip_unindexed).endsWith(" 1"));
        // The hit order is not fixed, so positions are found by name.
        int b = -1, c = -1;
        for (int i = 0; i < hits.getCount(); i++) {
            if (hits.getItem(i).name.equals("b.jpg")) b = i;
            if (hits.getItem(i).name.equals("c.txt")) c = i;
        }
        assertEquals("unindexed", hits.getItem(b).kind);
        assertEquals("hidden", hits.getItem(c).kind);

        // Taps select; the restore button then counts 2.
        shadowOf(list).performItemClick(b);
        shadowOf(list).performItemClick(c);
        assertEquals(a.getString(R.string.trash_restore_n, 2), text(a, R.id.btn_restore));
        File dest = tmp.newFolder("dest");
        String copied = Screens.restoreInto(a, dest, 2);
        assertArrayEquals("bee".getBytes("UTF-8"), Files.readAllBytes(new File(dest, "b.jpg").toPath()));
        assertArrayEquals("sea".getBytes("UTF-8"), Files.readAllBytes(new File(dest, "c.txt").toPath()));

        // Toasts are reset so the wait sees the new one. No picker is started this time, so the
        // folder chosen before is reused, and dest ends with 4 entries: the second copies get
        // names that differ from the first.
        ShadowToast.reset();
        a.findViewById(R.id.btn_restore).performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        Screens.waitFor(() -> copied.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, dest.list().length);
        // Tapping b and c again deselects them, so restore finds nothing selected.
        shadowOf(list).performItemClick(b);
        shadowOf(list).performItemClick(c);
        a.findViewById(R.id.btn_restore).performClick();
        assertEquals(a.getString(R.string.trash_none_selected), ShadowToast.getTextOfLatestToast());

        // A long press on the unindexed image returns true and opens a preview with its uri and a
        // meta starting with its name; on the text file it returns false and starts nothing.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, b, b));
        Intent preview = shadowOf(a).getNextStartedActivity();
        Hit hb = hits.getItem(b);
        assertEquals(hb.uri.toString(), preview.getStringExtra("uri"));
        assertTrue(preview.getStringExtra("meta").startsWith("b.jpg • "));
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, c, c));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aNewPickReplacesTheScanStillRunning() throws Exception {
        File big = tmp.newFolder("big");
        // 200 folders, each holding one ".h" file, keep the first scan running when the second
        // pick arrives. The test waits until no thread named saf-scan is left, then expects only
        // the small tree's b.jpg.
        for (int i = 0; i < 200; i++) put(big, "d" + i + "/.h", "x");
        File small = tmp.newFolder("small");
        put(small, "DCIM/b.jpg", "bee");
        ScanActivity a = Robolectric.setupActivity(ScanActivity.class);
        a.findViewById(R.id.btn_pick).performClick();
        DocumentsStub.pick(a, big);
        a.findViewById(R.id.btn_again).performClick();
        DocumentsStub.pick(a, small);
        Screens.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("saf-scan")));
        HitAdapter hits = (HitAdapter) ((ListView) a.findViewById(R.id.list)).getAdapter();
        assertEquals(1, hits.getCount());
        assertEquals("b.jpg", hits.getItem(0).name);
    }

    @Test
    public void aFolderWithNothingToReportSaysSo() throws Exception {
        File tree = tmp.newFolder("clean");
        // A lone note matches no rule, so the empty view shows scan_none.
        put(tree, "notes.txt", "notes");
        ScanActivity a = scan(tree);
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
        assertEquals(a.getString(R.string.scan_none), text(a, R.id.empty));
    }
}
