/*
 * Tests RootActivity and RootAccess against a folder, named by the SU_STUB_BLOCK_DIR environment
 * variable, that plays /dev/block. Before each test, sda5 gets a JPEG, a PNG and a PDF between
 * runs of filler, sda6 gets only filler, and by-name links call them userdata and cache. The tests
 * run the listing, the consent dialog, the carve, the preview, the selection and the restore into
 * a picked folder. They also cover recycled grid cells, a filler-only result, RootAccess.image
 * failures, deviceSize, and the screens for no partitions and no root.
 */
package com.talrazo.ragaaha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrazo.ragaaha.core.pure.Fmt;
import com.talrazo.ragaaha.core.pure.RootAccess;
import com.talrazo.ragaaha.stubs.DocumentsStub;
import com.talrazo.ragaaha.ui.CarvedAdapter;
import com.talrazo.ragaaha.ui.DeviceAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The folder that plays /dev/block for the su stand-in, as surefire's setting names it. */
    private final File block = new File(System.getenv("SU_STUB_BLOCK_DIR"));
    /**
     * The samples are kept so that restored files can be compared with exactly the bytes written
     * into the partition.
     */
    private final byte[] jpeg = Samples.jpeg(), png = Samples.png(), pdf = Samples.pdf();

    @Before
    public void setUp() throws Exception {
        // Registered for each test so that the folder pick asked for by restore can be answered.
        DocumentsStub.register();
        File byName = new File(block, "by-name");
        // The folder is cleared first because createSymbolicLink throws if a link from an earlier
        // test is still there.
        deleteAll(block);
        byName.mkdirs();
        // Laid out as: JPEG (514 bytes) at 1000, PNG (148 bytes) at 1000 + 514 + 3000 = 4514, PDF
        // (214 bytes) at 4514 + 148 + 500 = 5162, for 7376 bytes in all.
        Files.write(new File(block, "sda5").toPath(), Samples.bytes(Samples.fill(1000), jpeg,
                Samples.fill(3000), png, Samples.fill(500), pdf, Samples.fill(2000)));
        Files.write(new File(block, "sda6").toPath(), Samples.fill(4096));
        // The links point at /dev/block paths rather than into the folder, so rows carry device
        // paths; a test maps them back by stripping "/dev/block/".
        Files.createSymbolicLink(new File(byName, "userdata").toPath(), Paths.get("/dev/block/sda5"));
        Files.createSymbolicLink(new File(byName, "cache").toPath(), Paths.get("/dev/block/sda6"));
    }

    /**
     * Deletes depth-first, because File.delete fails on a folder that still has entries; on a
     * missing folder listFiles gives null and nothing happens.
     */
    private static void deleteAll(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) deleteAll(c);
        f.delete();
    }

    private static String text(RootActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the state text has left its checking value, then requires exactly the given
     * number of partition rows.
     */
    private RootActivity openListing(int partitions) throws Exception {
        RootActivity a = Robolectric.setupActivity(RootActivity.class);
        Screens.waitFor(() -> !text(a, R.id.root_state).equals(a.getString(R.string.root_checking)));
        assertEquals(partitions, ((ListView) a.findViewById(R.id.devices)).getAdapter().getCount());
        return a;
    }

    /** Taps the named partition, accepts the consent dialog and waits for the results. */
    private void deepScan(RootActivity a, String name) throws Exception {
        ListView devices = a.findViewById(R.id.devices);
        DeviceAdapter rows = (DeviceAdapter) devices.getAdapter();
        // Only two partitions exist, so if the first row is not the named one, the second is.
        int pos = rows.getItem(0).name.equals(name) ? 0 : 1;
        shadowOf(devices).performItemClick(pos);
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String body = ((TextView) consent.findViewById(R.id.body)).getText().toString();
        // The consent text must name the partition and its size formatted by Fmt.bytes.
        assertTrue(body.contains(name) && body.contains(Fmt.bytes(rows.getItem(pos).size)));
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> a.findViewById(R.id.results_box).getVisibility() == View.VISIBLE);
    }

    @Test
    public void imagesAPartitionCarvesItAndRestoresTheSelection() throws Exception {
        RootActivity a = openListing(2);
        assertEquals(a.getString(R.string.root_found), text(a, R.id.root_state));
        DeviceAdapter rows = (DeviceAdapter) ((ListView) a.findViewById(R.id.devices)).getAdapter();
        for (int k = 0; k < 2; k++) {
            DeviceAdapter.Row r = rows.getItem(k);
            // Each row's size must equal the length of the file behind its device: 7376 for sda5
            // and 4096 for sda6.
            assertEquals(new File(block, r.path.substring("/dev/block/".length())).length(), r.size);
        }
        // Tapping the JPEG cell opens a preview, long presses on the JPEG and the PDF select both,
        // and restoring writes them into a freshly picked folder.
        deepScan(a, "userdata");

        GridView grid = a.findViewById(R.id.grid);
        CarvedAdapter carved = (CarvedAdapter) grid.getAdapter();
        // Three finds; the second format argument is passed exactly as written.
        assertEquals(a.getString(R.string.root_found_n, 3, "أول 8 جيجا"), text(a, R.id.results_title));
        assertEquals("jpg", carved.getItem(0).found.ext);
        assertEquals(1000, carved.getItem(0).found.offset);
        assertEquals("png", carved.getItem(1).found.ext);
        assertEquals("pdf", carved.getItem(2).found.ext);
        // The offset field shows Fmt.hex of the find's offset.
        assertEquals(Fmt.hex(1000), ((TextView) carved.getView(0, null, grid)
                .findViewById(R.id.offset)).getText().toString());

        shadowOf(grid).performItemClick(0);
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(carved.getItem(0).file.getAbsolutePath(), preview.getStringExtra("path"));
        assertTrue(preview.getStringExtra("meta").startsWith("JPEG • "));

        // Long presses on items 0 and 2, the JPEG and the PDF, select both, and the restore button
        // shows the count.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
        assertEquals(a.getString(R.string.trash_restore_n, 2), text(a, R.id.btn_restore));
        File dest = tmp.newFolder("dest");
        String copied = Screens.restoreInto(a, dest, 2);
        long pdfAt = carved.getItem(2).found.offset;
        // Restored names are "recovered_", the decimal offset, then the extension:
        // recovered_1000.jpg here, and recovered_5162.pdf for the PDF, whose offset is read back
        // from the carve.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(dest, "recovered_1000.jpg").toPath()));
        assertArrayEquals(pdf, Files.readAllBytes(new File(dest, "recovered_" + pdfAt + ".pdf").toPath()));
    }

    @Test
    public void aRecycledCellShowsItsOwnItem() throws Exception {
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // sda6 is rewritten before the screen opens, with a real 40 by 30 JPEG that can be decoded
        // into a thumbnail, then filler, then the PDF.
        Files.write(new File(block, "sda6").toPath(), Samples.bytes(photo.toByteArray(),
                Samples.fill(500), pdf));
        RootActivity a = openListing(2);
        // The test binds the cells itself, as scrolling would, so the grid is given none to bind.
        GridView grid = a.findViewById(R.id.grid);
        CarvedAdapter carved = (CarvedAdapter) grid.getAdapter();
        // The adapter reference is kept while the grid is detached from it.
        grid.setAdapter(null);
        deepScan(a, "cache");
        assertEquals("pdf", carved.getItem(1).found.ext);

        // One cell is bound to item 0, then rebound to the PDF while item 0's thumbnail is still
        // loading; once it loads, it must not appear in that recycled cell.
        View cell = carved.getView(0, null, grid);
        ImageView thumb = carved.getView(1, cell, grid).findViewById(R.id.thumb);
        Screens.waitFor(() -> carved.getItem(0).thumb != null);
        assertNotSame(carved.getItem(0).thumb, ((BitmapDrawable) thumb.getDrawable()).getBitmap());
        // Binding the cell back to item 0 must leave no padding or colour filter from the PDF
        // binding.
        carved.getView(0, cell, grid);
        assertEquals(0, thumb.getPaddingLeft());
        assertNull(thumb.getColorFilter());
    }

    @Test
    public void aPartitionOfFillerGivesTheEmptyResult() throws Exception {
        // sda6 holds only 4096 filler bytes, so the empty view is shown and the grid is hidden.
        RootActivity a = openListing(2);
        deepScan(a, "cache");
        assertEquals(View.VISIBLE, a.findViewById(R.id.results_empty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.grid).getVisibility());
    }

    @Test
    public void imagingFailsWhenCancelledOrUnreadableAndAnUnknownDeviceHasNoSize() throws Exception {
        File image = tmp.newFile("scan.img");
        // A Progress whose cancelled() is already true must make image throw IOException and leave
        // the output file empty.
        try {
            RootAccess.image("/dev/block/sda5", 0, image, new RootAccess.Progress() {
                public void onProgress(long done, long total) { }
                public boolean cancelled() { return true; }
            });
            fail("imaging went on after cancel");
        } catch (IOException expected) {
            assertEquals(0, image.length());
        }
        try {
            // sda9 has no backing file, so imaging it must fail rather than give an empty image.
            RootAccess.image("/dev/block/sda9", 0, image, null);
            fail("a device that dd could not read gave an empty image");
        } catch (IOException expected) {
        }
        // deviceSize gives the backing file's length, and -1 for a device that does not exist.
        assertEquals(4096, RootAccess.deviceSize("/dev/block/sda6"));
        assertEquals(-1, RootAccess.deviceSize("/dev/block/sda9"));
    }

    @Test
    public void saysWhenThereIsNoRootOrNoReadablePartition() throws Exception {
        // Without the by-name folder there are no partitions, so the list is hidden and the state
        // text is set exactly as shown.
        deleteAll(new File(block, "by-name"));
        RootActivity a = openListing(0);
        assertEquals(View.GONE, a.findViewById(R.id.devices).getVisibility());
        assertEquals("الروت موجود بس مفيش أقسام مقروءة", text(a, R.id.root_state));

        // Called directly with no root: the no-root text is shown and the work area is hidden.
        a.applyRootState(false, Collections.<DeviceAdapter.Row>emptyList());
        assertEquals(a.getString(R.string.root_no_root), text(a, R.id.root_state));
        assertEquals(View.GONE, a.findViewById(R.id.work_box).getVisibility());
    }
}
