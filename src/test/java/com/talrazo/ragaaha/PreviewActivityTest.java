/*
 * Opens PreviewActivity in three ways: with a file path and a meta text, with a content uri from
 * MediaStoreStub plus the video extra, and with no extras at all. A known 40 by 30 PNG lets the
 * drawable's intrinsic size show which image was loaded. The test also checks the meta text, that
 * back finishes the screen, and that without extras there is no drawable and the preview_none text
 * is shown.
 */
package com.talrazo.ragaaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrazo.ragaaha.stubs.MediaStoreStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsAFileWithItsMetaOrSaysThereIsNoPreview() throws Exception {
        File png = tmp.newFile("shot.png");
        // A blank 40 by 30 image, so a width of 40 and a height of 30 identify it.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("path", png.getAbsolutePath()).putExtra("meta", "PNG • 1 KB");
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class, i).setup().get();
        ImageView image = a.findViewById(R.id.image);
        assertNotNull(image.getDrawable());
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        assertEquals("PNG • 1 KB", ((TextView) a.findViewById(R.id.meta)).getText().toString());
        a.findViewById(R.id.btn_back).performClick();
        assertTrue(a.isFinishing());

        // The same PNG is registered as a MediaStore row, and the returned uri is what the second
        // launch passes.
        Uri row = MediaStoreStub.register().add(png, "Pictures/", "image/png", true, 1000);
        // Even with the video extra set, a drawable 30 pixels high is expected, so the PNG's own
        // pixels are shown.
        PreviewActivity fromUri = Robolectric.buildActivity(PreviewActivity.class, new Intent()
                .putExtra("uri", row.toString()).putExtra("video", true)).setup().get();
        assertEquals(30, ((ImageView) fromUri.findViewById(R.id.image)).getDrawable()
                .getIntrinsicHeight());

        // No intent extras at all.
        PreviewActivity none = Robolectric.setupActivity(PreviewActivity.class);
        assertNull(((ImageView) none.findViewById(R.id.image)).getDrawable());
        assertEquals(none.getString(R.string.preview_none),
                ((TextView) none.findViewById(R.id.meta)).getText().toString());
    }
}
