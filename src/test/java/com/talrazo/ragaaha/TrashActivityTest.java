/*
 * Robolectric tests of the trash screen and of the loading behind it. Each test adds media rows to
 * MediaStoreStub, some trashed with an expiry given in seconds from now. It then either opens
 * TrashActivity or drives TrashRepo.load and TrashAdapter directly. Restoring goes through the
 * stub's confirmation request, so a click on restore must come before MediaStoreStub.answer plays
 * the user's reply.
 */
package com.talrazo.ragaaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrazo.ragaaha.core.TrashItem;
import com.talrazo.ragaaha.core.TrashRepo;
import com.talrazo.ragaaha.stubs.MediaStoreStub;
import com.talrazo.ragaaha.ui.TrashAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TrashActivityTest {
    /**
     * One day in seconds, because MediaStoreStub.add takes its expiry in seconds.
     */
    private static final long DAY = 24 * 60 * 60;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MediaStoreStub store;

    @Before
    public void setUp() {
        // Registering in every setUp gives each test its own provider and its own in-memory table,
        // so rows never carry over from one test to the next.
        store = MediaStoreStub.register();
    }

    private File file(String name) throws Exception {
        return tmp.newFile(name);
    }

    private static String text(TrashActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * When granted is true, the images permission is granted before launch and the method waits
     * until the summary leaves its scanning text, so the scan has finished before any assertion.
     * When it is false, there is no wait, because the test answers the permission request itself.
     */
    private TrashActivity open(boolean granted) throws Exception {
        if (granted) shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        TrashActivity a = Robolectric.setupActivity(TrashActivity.class);
        if (granted) Screens.waitFor(() -> !text(a, R.id.summary)
                .equals(a.getString(R.string.trash_scanning)));
        return a;
    }

    @Test
    public void listsSelectsAndRestoresTheTrash() throws Exception {
        store.add(file("kept.jpg"), "DCIM/", "image/jpeg", false, 0);
        // The extra half day keeps the count clear of a day boundary while the test runs: 10.5
        // days less a few seconds still gives 10 days left, as asserted below.
        store.add(file("b.jpg"), "DCIM/", "image/jpeg", true, 3 * DAY + DAY / 2);
        Uri clip = store.add(file("c.mp4"), "Movies/", "video/mp4", true, 10 * DAY + DAY / 2);
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), clip, 0,
                Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888));
        store.add(file("d.png"), "Pictures/", "image/png", true, 20 * DAY + DAY / 2);
        TrashActivity a = open(true);
        GridView grid = a.findViewById(R.id.grid);
        TrashAdapter adapter = (TrashAdapter) grid.getAdapter();
        // Only the three trashed rows are listed; kept.jpg has is_trashed 0.
        assertEquals(3, adapter.getCount());
        assertEquals(a.getString(R.string.trash_summary, 3, 3), text(a, R.id.summary));
        assertEquals(10, adapter.getItem(1).daysLeft);
        assertEquals(20, adapter.getItem(2).daysLeft);
        ImageView icon = adapter.getView(1, null, grid).findViewById(R.id.type_icon);
        assertEquals(R.drawable.ic_video, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Screens.waitFor(() -> adapter.getItem(1).thumb != null);
        // The 2000 by 1000 frame registered for the clip comes back as a thumbnail 500 pixels
        // wide.
        assertEquals(500, adapter.getItem(1).thumb.getWidth());

        View restore = a.findViewById(R.id.btn_restore);
        restore.performClick();
        // With nothing selected, restore only shows a toast and sends no request.
        assertEquals(a.getString(R.string.trash_none_selected), ShadowToast.getTextOfLatestToast());

        shadowOf(grid).performItemClick(0);
        shadowOf(grid).performItemClick(2);
        assertEquals(a.getString(R.string.trash_restore_n, 2), text(a, R.id.btn_restore));
        restore.performClick();
        // Refusing on the confirmation screen leaves the rows trashed and the selection in place,
        // so the next click still asks to restore two items.
        MediaStoreStub.answer(a, false);
        assertEquals(a.getString(R.string.trash_cancelled), ShadowToast.getTextOfLatestToast());
        restore.performClick();
        MediaStoreStub.answer(a, true);
        assertEquals(a.getString(R.string.trash_restored, 2), ShadowToast.getTextOfLatestToast());
        // Items 0 and 2 were restored, so only the clip at index 1 is left.
        Screens.waitFor(() -> adapter.getCount() == 1);
        assertTrue(adapter.getItem(0).video);

        // The all button toggles: the first click selects every item and the second clears the
        // selection.
        a.findViewById(R.id.btn_all).performClick();
        assertEquals(1, adapter.selectedCount());
        a.findViewById(R.id.btn_all).performClick();
        assertEquals(0, adapter.selectedCount());

        // A long press opens PreviewActivity for that item, passing its uri and video flag as
        // extras.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(adapter.getItem(0).uri.toString(), preview.getStringExtra("uri"));
        assertTrue(preview.getBooleanExtra("video", false));
    }

    @Test
    public void aRecycledCellKeepsItsOwnThumbnail() throws Exception {
        File photo = file("p.png");
        // Only p.png holds a decodable image, so only item 0 has a thumbnail to load in the
        // background.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        store.add(photo, "Pictures/", "image/png", true, DAY);
        store.add(file("q.png"), "Pictures/", "image/png", true, 2 * DAY);
        TrashAdapter adapter = new TrashAdapter(RuntimeEnvironment.getApplication());
        adapter.setItems(TrashRepo.load(RuntimeEnvironment.getApplication()).items);
        Bitmap stored = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        adapter.getItem(1).thumb = stored;

        // The cell starts item 0's load and is then reused for item 1, which already holds its
        // stored bitmap. The late load for item 0 must not overwrite the reused cell's thumbnail.
        View cell = adapter.getView(0, null, null);
        ImageView thumb = adapter.getView(1, cell, null).findViewById(R.id.thumb);
        // The first load has landed once a new cell for the same item gets its thumbnail at once.
        Screens.waitFor(() -> ((ImageView) adapter.getView(0, null, null).findViewById(R.id.thumb))
                .getDrawable() != null);
        assertSame(stored, ((BitmapDrawable) thumb.getDrawable()).getBitmap());
    }

    @Test
    public void asksForThePermissionAndSaysSoWhenRefused() throws Exception {
        TrashActivity a = open(false);
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked[0]);
        // Answering the request as refused must switch the screen to the empty box with the
        // permission text.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                        PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.trash_perm), text(a, R.id.empty_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_box).getVisibility());
    }

    @Test
    public void anEmptyTrashSaysSo() throws Exception {
        store.add(file("kept.jpg"), "DCIM/", "image/jpeg", false, 0);
        TrashActivity a = open(true);
        // Only an untrashed row exists, so the grid is hidden and the empty text is shown.
        assertEquals(a.getString(R.string.trash_empty), text(a, R.id.empty_text));
        assertEquals(View.GONE, a.findViewById(R.id.grid).getVisibility());
    }

    @Test
    public void daysLeftStopAtZeroAndVideoIsTakenFromTypeOrMime() throws Exception {
        // An expiry one day in the past gives 0 days left, not a negative count. A half day also
        // rounds down to 0. clip.bin counts as video only through its video MIME type, since its
        // name does not point to a video.
        store.add(file("late.jpg"), "DCIM/", "image/jpeg", true, -DAY);
        store.add(file("clip.bin"), "DCIM/", "video/3gpp", true, DAY / 2);
        List<TrashItem> items = TrashRepo.load(RuntimeEnvironment.getApplication()).items;
        assertEquals(2, items.size());
        assertEquals(0, items.get(0).daysLeft);
        assertFalse(items.get(0).video);
        assertEquals(0, items.get(1).daysLeft);
        assertTrue(items.get(1).video);
    }
}
