/*
 * Tests Carver end to end over a byte image that is written to a temporary file and read back
 * through FileSource. The first test hides one sample of each carved type between runs of filler.
 * It checks that each sample is found once, in image order, with its type name, extension, offset
 * and exact bytes, and that the listener sees the same list the call returns. The second test
 * checks three things: too-short or unterminated samples give nothing, a PNG after 5 MiB of filler
 * is still found with no listener, and a listener that answers false to progress ends the carve
 * with no results.
 */
package com.talrazo.ragaaha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrazo.ragaaha.core.pure.Carver;
import com.talrazo.ragaaha.core.pure.FileSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CarverTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call writes to a fresh temporary file, and the source is closed by try-with-resources
     * once the carve returns; the listener is passed through unchanged and may be null.
     */
    private List<Carver.Found> carve(byte[] image, Carver.Listener l) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), image);
        try (FileSource src = new FileSource(f)) {
            return new Carver(src).carve(l);
        }
    }

    @Test
    public void carvesEachTypeWithItsNameOffsetAndBytes() throws Exception {
        Object[][] files = {
                {"JPEG", "jpg", Samples.jpeg()}, {"PNG", "png", Samples.png()},
                {"GIF", "gif", Samples.gif()}, {"PDF", "pdf", Samples.pdf()},
                {"DOCX", "docx", Samples.zip("word/document.xml")},
                {"XLSX", "xlsx", Samples.zip("xl/workbook.xml")},
                {"PPTX", "pptx", Samples.zip("ppt/presentation.xml")},
                {"APK", "apk", Samples.zip("AndroidManifest.xml")},
                {"ZIP", "zip", Samples.zip("notes.txt")},
                {"SQLite", "sqlite", Samples.sqlite()}, {"MP4", "mp4", Samples.mp4()}};
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        long[] offsets = new long[files.length];
        for (int k = 0; k < files.length; k++) {
            // Filler lengths grow by 37 per sample (1000, 1037, 1074, ...), so the samples never
            // sit at a regular stride; e.g. the JPEG is 514 bytes, so the PNG starts at 1000 + 514
            // + 1037 = 2551.
            image.writeBytes(Samples.fill(1000 + 37 * k));
            offsets[k] = image.size();
            image.writeBytes((byte[]) files[k][2]);
        }
        // Trailing filler keeps the last sample from ending exactly at the end of the image.
        image.writeBytes(Samples.fill(1000));
        byte[] all = image.toByteArray();

        List<Carver.Found> seen = new ArrayList<>();
        List<Carver.Found> found = carve(all, new Carver.Listener() {
            public boolean onProgress(long done, long total) { return true; }
            public void onFound(Carver.Found f) { seen.add(f); }
        });
        // The onFound calls must match the returned list, element for element and in the same
        // order.
        assertEquals(found, seen);
        assertEquals(files.length, found.size());
        for (int k = 0; k < files.length; k++) {
            Carver.Found f = found.get(k);
            byte[] want = (byte[]) files[k][2];
            assertEquals(files[k][0], f.type);
            assertEquals(files[k][1], f.ext);
            assertEquals(offsets[k], f.offset);
            assertEquals(want.length, f.length);
            // The int casts hold because the whole image is only a few tens of kilobytes.
            assertArrayEquals(want, Arrays.copyOfRange(all, (int) f.offset, (int) (f.offset + f.length)));
        }
    }

    @Test
    public void skipsShortOrUnendedFilesAndStopsWhenCancelled() throws Exception {
        // This JPEG keeps its start and end markers but has only 100 body bytes, 106 in all
        // against the sample's 514, and the PDF never reaches an end marker; the test expects
        // neither to be carved.
        byte[] shortJpeg = Samples.bytes(0xFF, 0xD8, 0xFF, 0xE0, Samples.fill(100), 0xFF, 0xD9);
        byte[] unendedPdf = Samples.bytes("%PDF-1.4\n", Samples.fill(400));
        assertTrue(carve(Samples.bytes(Samples.fill(64), shortJpeg, Samples.fill(64), unendedPdf), null)
                .isEmpty());

        // 5 << 20 is 5,242,880 filler bytes placed ahead of the PNG.
        byte[] late = Samples.bytes(Samples.fill(5 << 20), Samples.png(), Samples.fill(64));
        assertEquals(1, carve(late, null).size());
        // An onProgress that answers false must leave the result empty even though the PNG is
        // present, so progress has to be asked before the carve reaches that offset.
        assertTrue(carve(late, new Carver.Listener() {
            public boolean onProgress(long done, long total) { return false; }
            public void onFound(Carver.Found f) { }
        }).isEmpty());
    }
}
