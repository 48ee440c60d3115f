/*
 * Checks that Classifier.classify applies its rules in a fixed order (hidden, then cache, then
 * unindexed media) and gives null when none applies. It also checks isVideo, and that
 * MediaIndex.normalize gives a walked path and an indexed path the same key.
 */
package com.talrazo.ragaaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrazo.ragaaha.core.MediaIndex;
import com.talrazo.ragaaha.core.pure.Classifier;

import org.junit.Test;

public class ClassifierTest {

    @Test
    public void rulesApplyInOrderHiddenThenCacheThenUnindexedMedia() {
        // A ".." entry is never classified.
        assertNull(Classifier.classify("/DCIM", "..", null, false));
        // Hidden wins even when the fourth argument is true, which on its own gives null for a
        // plain image.
        assertEquals(Classifier.HIDDEN, Classifier.classify("/DCIM", ".nomedia", null, true));
        // A dot folder anywhere in the folder path is enough for hidden.
        assertEquals(Classifier.HIDDEN, Classifier.classify("/x/.thumbs/cache", "a.jpg", null, true));
        // "Android/Data" still counts as cache in mixed case, even though the image has a MIME
        // type.
        assertEquals(Classifier.CACHE, Classifier.classify("/Android/Data/app/files", "a.jpg", "image/jpeg", false));
        assertEquals(Classifier.CACHE, Classifier.classify("/sdcard/app/cache", "a.bin", null, true));
        // With no MIME type, the upper-case extension alone marks the file as media.
        assertEquals(Classifier.UNINDEXED, Classifier.classify("/DCIM", "IMG.JPG", null, false));
        // A name with no extension is treated as media when its MIME type is video.
        assertEquals(Classifier.UNINDEXED, Classifier.classify("/DCIM", "clip", "video/mp4", false));
        assertNull(Classifier.classify("/DCIM", "a.jpg", "image/jpeg", true));
        assertNull(Classifier.classify("/Documents", "notes.txt", "text/plain", false));
    }

    @Test
    public void videoIsTakenFromMimeOrName() {
        assertEquals(true, Classifier.isVideo(null, "a.WEBM"));
        assertEquals(false, Classifier.isVideo("image/png", "a.png"));
    }

    @Test
    public void normalizeGivesTheSameKeyForTheWalkAndTheIndex() {
        // A missing leading slash, a trailing slash and upper case all reduce to the same
        // lower-case key.
        assertEquals("/dcim/camera/a.jpg", MediaIndex.normalize("DCIM/Camera/", "A.jpg"));
        assertEquals("/dcim/camera/a.jpg", MediaIndex.normalize("/DCIM/Camera", "a.JPG"));
        // With a null folder the key is the name alone.
        assertEquals("a.jpg", MediaIndex.normalize(null, "a.jpg"));
    }
}
