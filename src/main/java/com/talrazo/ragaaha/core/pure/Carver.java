/*
 * Finds files of known formats inside a raw byte image by testing every offset for a format
 * signature and, on a hit, measuring the file's extent from its structure or an end marker. carve
 * drives the scan through a Window that caches one megabyte of the ByteSource, and it jumps past
 * any file it accepts; otherwise it moves on one byte. Results come in offset order and never
 * overlap, and each is also passed to the Listener, which can cancel the scan at progress reports.
 */
package com.talrazo.ragaaha.core.pure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Header/footer signature carver. Scans the image and reconstructs files of known types.
 */
public final class Carver {

    public static final class Found {
        public final String type;     // type name: "JPEG","PNG","PDF",...
        public final String ext;
        public final long offset;     // byte offset of the magic/signature start
        /**
         * Length in bytes from offset, so the file occupies [offset, offset + length).
         */
        public final long length;
        Found(String type, String ext, long offset, long length) {
            this.type = type; this.ext = ext; this.offset = offset; this.length = length;
        }
        @Override public String toString() { return type + " @" + offset + " len=" + length; }
    }

    public interface Listener {
        /** Called periodically during the scan. Return false to cancel. */
        boolean onProgress(long scannedBytes, long totalBytes);
        void onFound(Found f);
    }

    /**
     * Size of the Window's cache; a read outside it refills the buffer starting at the requested
     * position.
     */
    private static final int WINDOW = 1024 * 1024;
    /**
     * Progress is reported about every 4 MiB of scanned offset; a jump past a large file that
     * crosses several steps still produces one report.
     */
    private static final long PROGRESS_STEP = 4 * 1024 * 1024;
    /**
     * Minimum length for PNG, GIF, ZIP and SQLite; JPEG, PDF and MP4 use their own floors of 512,
     * 200 and 1024 bytes.
     */
    private static final int MIN_ITEM = 128;

    private static final byte[] PNG_SIG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};
    private static final byte[] PDF_SIG = {'%', 'P', 'D', 'F', '-'};
    private static final byte[] SQLITE_SIG = {'S', 'Q', 'L', 'i', 't', 'e', ' ', 'f', 'o', 'r', 'm', 'a', 't', ' ', '3', 0};
    private static final byte[] GIF87 = {'G', 'I', 'F', '8', '7', 'a'};
    private static final byte[] GIF89 = {'G', 'I', 'F', '8', '9', 'a'};
    private static final byte[] IEND = {'I', 'E', 'N', 'D'};
    private static final byte[] EOF_PDF = {'%', '%', 'E', 'O', 'F'};
    private static final byte[] EOCD = {'P', 'K', 0x05, 0x06};
    private static final byte[] FTYP = {'f', 't', 'y', 'p'};

    private final ByteSource src;
    private final long total;

    public Carver(ByteSource src) throws IOException {
        this.src = src;
        this.total = src.length();
    }

    /** Carves the whole image; emits found items through the listener. */
    public List<Found> carve(Listener l) throws IOException {
        List<Found> out = new ArrayList<>();
        Window w = new Window(src, total);
        long i = 0;
        long nextProgress = PROGRESS_STEP;

        // Stops 16 bytes before the end, the length of the SQLite signature; an image of 16 bytes
        // or less is not scanned at all.
        while (i < total - 16) {
            if (i >= nextProgress) {
                nextProgress = i + PROGRESS_STEP;
                if (l != null && !l.onProgress(i, total)) return out;
            }
            Found f = null;
            // Each branch tests only cheap leading bytes before calling a recognizer; the first
            // branch that matches decides, even if its recognizer then returns null.
            int b0 = w.get(i) & 0xFF;

            if (b0 == 0xFF && (w.get(i + 1) & 0xFF) == 0xD8 && (w.get(i + 2) & 0xFF) == 0xFF) {
                f = jpeg(i, w);
            } else if (b0 == 0x89 && w.matches(i, PNG_SIG)) {
                f = png(i, w);
            } else if (b0 == 'G' && (w.matches(i, GIF87) || w.matches(i, GIF89))) {
                f = gif(i, w);
            } else if (b0 == '%' && w.matches(i, PDF_SIG)) {
                f = pdf(i, w);
            } else if (b0 == 'P' && (w.get(i + 1) & 0xFF) == 0x4B
                    && (w.get(i + 2) & 0xFF) == 0x03 && (w.get(i + 3) & 0xFF) == 0x04) {
                f = zip(i, w);
            } else if (b0 == 'S' && w.matches(i, SQLITE_SIG)) {
                f = sqlite(i, w);
            } else if (b0 == 0x00 || b0 == 0x01) {
                // MP4 box size region: try the MP4 walker which needs a box-type check instead.
                f = mp4(i, w);
            }

            if (f != null) {
                out.add(f);
                if (l != null) l.onFound(f);
                // Skipping by length means bytes inside an accepted file are never tested as
                // signatures.
                i += Math.max(f.length, 1);
                continue;
            }
            i++;
        }
        return out;
    }

    // --- type recognizers (each returns a Found or null; may peek ahead past the window) ---

    private Found jpeg(long i, Window w) throws IOException {
        int m = w.get(i + 3) & 0xFF;
        boolean ok = (m >= 0xC0 && m <= 0xCF) || (m >= 0xD0 && m <= 0xEF)
                || m == 0xDB || m == 0xFE;
        if (!ok) return null;
        // The end is the first end-marker pair after the header, and the length counts through its
        // two bytes; e.g. a header at 1000 and a marker at 5000 give length 4002.
        long end = w.find(i + 4, new byte[]{(byte) 0xFF, (byte) 0xD9}, total);
        if (end < 0) return null;
        long len = end + 2 - i;
        if (len < 512) return null;
        return new Found("JPEG", "jpg", i, len);
    }

    private Found png(long i, Window w) throws IOException {
        // Requires the IHDR chunk type at offset 12, right after the 8-byte signature and the
        // 4-byte chunk length.
        if (!w.matches(i + 12, new byte[]{'I', 'H', 'D', 'R'})) return null;
        long end = w.find(i + 16, IEND, total);
        if (end < 0) return null;
        // Adds 8 to cover the IEND type and the 4 bytes after it; e.g. IEND at 900 for a file at
        // 100 gives length 808.
        long len = end + 8 - i;
        if (len < MIN_ITEM) return null;
        return new Found("PNG", "png", i, len);
    }

    private Found gif(long i, Window w) throws IOException {
        // Walk the block structure: header(6) LSD(7) [gct] then extensions/images until the trailer 0x3B.
        if (i + 13 > total) return null;
        // Byte 10 is the packed field of the logical screen descriptor; when its top bit is set, a
        // global colour table of 3 × 2^(k+1) bytes follows, e.g. k=7 gives 768.
        int packed = w.get(i + 10) & 0xFF;
        long gctSize = 0;
        if ((packed & 0x80) != 0) {
            int n = 1 << ((packed & 0x07) + 1);
            gctSize = 3L * n;
        }
        long q = i + 13 + gctSize;
        // Caps the walk at 100000 blocks so corrupt data cannot keep it looping.
        int guard = 0;
        while (q < total) {
            if (guard++ >= 100000) return null;
            int bt = w.get(q) & 0xFF;
            if (bt == 0x3B) { // trailer
                long len = q + 1 - i;
                return len >= MIN_ITEM ? new Found("GIF", "gif", i, len) : null;
            } else if (bt == 0x21) { // extension: label byte, then sub-blocks
                q += 2;
                q = skipSubBlocks(q, w);
            } else if (bt == 0x2C) { // image descriptor
                if (q + 10 > total) return null;
                int ip = w.get(q + 9) & 0xFF;
                long lct = 0;
                if ((ip & 0x80) != 0) lct = 3L * (1 << ((ip & 0x07) + 1));
                // Skips the 10-byte descriptor, any local colour table and one more byte before
                // the image sub-blocks.
                q = skipSubBlocks(q + 10 + lct + 1, w);
            } else {
                return null;
            }
            if (q < 0) return null;
        }
        return null;
    }

    /**
     * Follows length-prefixed sub-blocks to a zero-length terminator and returns the offset just
     * past it, e.g. blocks 3,a,b,c,0 starting at q give q+5; -1 means the data ran out or the
     * guard tripped.
     */
    private long skipSubBlocks(long q, Window w) throws IOException {
        int guard = 0;
        while (q < total) {
            if (guard++ >= 200000) return -1;
            int n = w.get(q) & 0xFF;
            if (n == 0) return q + 1;
            q += 1 + n;
        }
        return -1;
    }

    private Found pdf(long i, Window w) throws IOException {
        long end = w.find(i + 5, EOF_PDF, total);
        if (end < 0) return null;
        long len = end + 5 - i;
        if (len < 200) return null;
        return new Found("PDF", "pdf", i, len);
    }

    private Found zip(long i, Window w) throws IOException {
        // Find the end-of-central-directory record.
        long eocd = w.find(i + 4, EOCD, total);
        if (eocd < 0) return null;
        // Reads the little-endian comment length at offset 20 of the 22-byte record, so the file
        // ends after the record plus its comment.
        int commentLen = w.le16(eocd + 20);
        long end = eocd + 22 + commentLen;
        long len = end - i;
        if (len < MIN_ITEM) return null;

        // Peek inside for Office OOXML markers to assign a better catalog type.
        String markers = w.asAscii(Math.max(i, eocd - 256 * 1024), (int) Math.min(eocd - Math.max(i, eocd - 256 * 1024), 256 * 1024));
        String type, ext;
        if (markers.contains("word/document.xml") || markers.contains("word/")) {
            type = "DOCX"; ext = "docx";
        } else if (markers.contains("xl/workbook.xml") || markers.contains("xl/")) {
            type = "XLSX"; ext = "xlsx";
        } else if (markers.contains("ppt/presentation.xml") || markers.contains("ppt/")) {
            type = "PPTX"; ext = "pptx";
        } else if (markers.contains("AndroidManifest.xml")) {
            type = "APK"; ext = "apk";
        } else {
            type = "ZIP"; ext = "zip";
        }
        return new Found(type, ext, i, len);
    }

    private Found sqlite(long i, Window w) throws IOException {
        // A stored 1 is treated as 65536; any other value outside 512..65536 rejects the match.
        int pageSize = w.be16(i + 16);
        if (pageSize == 1) pageSize = 65536;
        if (pageSize < 512 || pageSize > 65536) return null;
        // Length is page size times the page count at offset 28, e.g. 4096 × 10 gives 40960; a
        // file reaching past the image end is rejected.
        long pages = w.be32(i + 28);
        if (pages <= 0) return null;
        long len = (long) pageSize * pages;
        if (len < MIN_ITEM || i + len > total) return null;
        return new Found("SQLite", "sqlite", i, len);
    }

    /**
     * Walks consecutive boxes and ends the file where the chain stops: at an unknown type after
     * the first box, a size below its header, or a box past the image end. A size of 0 rejects the
     * match, and the walk gives up after 4096 boxes.
     */
    private Found mp4(long i, Window w) throws IOException {
        // Need the FTYP signature at offset 4 to trust this as an MP4 region.
        if (!w.matches(i + 4, FTYP)) return null;
        // Walk boxes from i: "size(4) type(4)".
        long p = i;
        int boxes = 0;
        while (boxes++ < 4096) {
            if (p + 8 > total) return null;
            long size = w.be32(p);
            String type = w.asAscii(p + 4, 4);
            if (!isMp4Box(type) && boxes > 1) break;
            if (size == 0) return null;
            if (size == 1 && p + 16 > total) return null;
            // A size of 1 means the real size is the 64-bit value at p + 8, with a 16-byte header;
            // e.g. a box at p with size 24 moves p to p + 24.
            long real = size == 1 ? w.be64(p + 8) : size;
            long hdr = size == 1 ? 16 : 8;
            if (real < hdr) break;
            if (p + real > total) break;
            p += real;
        }
        long len = p - i;
        if (len < 1024) return null;
        return new Found("MP4", "mp4", i, len);
    }

    private static boolean isMp4Box(String t) {
        switch (t) {
            case "ftyp": case "moov": case "mdat": case "free": case "skip":
            case "wide": case "uuid": case "moof": case "mfra":
            case "styp": case "sidx": case "meta": case "pnot":
                return true;
            default: return false;
        }
    }

    /** Sliding window with random access and helpers. */
    static final class Window {
        private final ByteSource src;
        private final long total;
        private final byte[] buf = new byte[WINDOW];
        private long start = -1;
        private int len;

        Window(ByteSource src, long total) { this.src = src; this.total = total; }

        /**
         * Reuses the buffer when pos lies inside it; otherwise refills from pos itself, so a
         * forward scan refills about once per megabyte but any step before start forces a new
         * read.
         */
        private void ensure(long pos) throws IOException {
            if (start >= 0 && pos >= start && pos < start + len) return;
            start = pos;
            len = src.read(pos, buf, 0, buf.length);
            if (len < 0) len = 0;
        }

        byte get(long pos) throws IOException {
            // Out-of-range positions read as 0 instead of throwing, so callers can peek past the
            // end without their own bounds checks.
            if (pos < 0 || pos >= total) return 0;
            ensure(pos);
            long idx = pos - start;
            if (idx < 0 || idx >= len) return 0;
            return buf[(int) idx];
        }

        boolean matches(long pos, byte[] sig) throws IOException {
            for (int k = 0; k < sig.length; k++) if (get(pos + k) != sig[k]) return false;
            return true;
        }

        int be16(long pos) throws IOException { return ((get(pos) & 0xFF) << 8) | (get(pos + 1) & 0xFF); }
        int le16(long pos) throws IOException { return (get(pos) & 0xFF) | ((get(pos + 1) & 0xFF) << 8); }
        long be32(long pos) throws IOException {
            return ((long) (get(pos) & 0xFF) << 24) | ((long) (get(pos + 1) & 0xFF) << 16)
                    | ((long) (get(pos + 2) & 0xFF) << 8) | (get(pos + 3) & 0xFF);
        }
        long be64(long pos) throws IOException { return (be32(pos) << 32) | be32(pos + 4); }

        String asAscii(long pos, int n) throws IOException {
            StringBuilder sb = new StringBuilder(n);
            for (int k = 0; k < n; k++) sb.append((char) (get(pos + k) & 0xFF));
            return sb.toString();
        }

        /** First offset ≥ from where sig occurs, within limit; -1 if none. */
        long find(long from, byte[] sig, long limit) throws IOException {
            // The last start tried leaves room for the whole signature before min(limit, total);
            // each offset is checked with matches, so a search costs up to sig.length reads per
            // byte.
            long end = Math.min(limit, total) - sig.length;
            for (long p = from; p <= end; p++) if (matches(p, sig)) return p;
            return -1;
        }
    }
}
