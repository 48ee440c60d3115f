/*
 * Builds the smallest sample of each type that Carver finds, plus filler of one repeated byte to
 * hide them in. bytes concatenates mixed parts, and the other builders use it to spell out each
 * format's header and ending.
 */
package com.talrazo.ragaaha;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The smallest files of each carved type, and filler to hide them in. */
final class Samples {
    /**
     * The filler byte; every sample helper pads with it too.
     */
    static final byte FILL = 0x55;

    private Samples() {}

    /**
     * Strings are written as ISO-8859-1, one byte per character; an Integer writes its low 8 bits;
     * anything else must be a byte array or the cast throws.
     */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof String) out.writeBytes(((String) p).getBytes(StandardCharsets.ISO_8859_1));
            else if (p instanceof Integer) out.write((Integer) p);
            else out.writeBytes((byte[]) p);
        }
        return out.toByteArray();
    }

    static byte[] fill(int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, FILL);
        return b;
    }

    static byte[] jpeg() {
        // 514 bytes: start and APP0 markers, 508 filler bytes, end marker.
        return bytes(0xFF, 0xD8, 0xFF, 0xE0, fill(508), 0xFF, 0xD9);
    }

    static byte[] png() {
        // 148 bytes: the 8-byte signature, an IHDR chunk header, 120 filler bytes and 4 zero
        // bytes, then IEND and 4 more bytes.
        return bytes(0x89, "PNG\r\n", 0x1A, "\n", new byte[]{0, 0, 0, 13}, "IHDR", fill(120),
                new byte[4], "IEND", fill(4));
    }

    static byte[] gif() {
        // Header, screen descriptor without a colour table, one image of a 120-byte sub-block.
        return bytes("GIF89a", new byte[7], 0x2C, new byte[9], 2, 120, fill(120), 0, 0x3B);
    }

    static byte[] pdf() {
        // 214 bytes, ending on "%%EOF"; the unended PDF in CarverTest lacks this ending.
        return bytes("%PDF-1.4\n", fill(200), "%%EOF");
    }

    /**
     * One entry holding 100 filler bytes; only the entry name differs, and it is what tells DOCX,
     * XLSX, PPTX, APK and plain ZIP apart in CarverTest.
     */
    static byte[] zip(String entry) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(fill(100));
        }
        return out.toByteArray();
    }

    static byte[] sqlite() {
        // A header for two pages of 512 bytes.
        byte[] b = new byte[1024];
        // Copies 18 bytes: the 15-character text, a 0, then the page size 0x0200 = 512 big-endian
        // at offsets 16 and 17.
        System.arraycopy(bytes("SQLite format 3", 0, 0x02, 0x00), 0, b, 0, 18);
        // The page count at offsets 28 to 31 is 2, matching the 1024-byte array.
        b[31] = 2;
        return b;
    }

    static byte[] mp4() {
        // A 24-byte ftyp box, then an mdat box of size 0x400 = 1024 (an 8-byte header plus 1016
        // zero bytes), for 1048 bytes in all.
        return bytes(new byte[]{0, 0, 0, 24}, "ftypisom", new byte[]{0, 0, 2, 0}, "isommp41",
                new byte[]{0, 0, 4, 0}, "mdat", new byte[1016]);
    }
}
