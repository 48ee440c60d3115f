/*
 * Exposes a file as random-access reads against a length captured once at construction. Each read
 * seeks and then reads, so all calls on one instance share a single file pointer, and close
 * releases the handle.
 */
package com.talrazo.ragaaha.core.pure;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** A file on disk as a {@link ByteSource} (positioned reads, nothing staged). */
public final class FileSource implements ByteSource {

    private final RandomAccessFile raf;
    private final long length;

    public FileSource(File file) throws IOException {
        this.raf = new RandomAccessFile(file, "r");
        this.length = raf.length();
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public int read(long offset, byte[] buf, int off, int len) throws IOException {
        // Reads at or past the captured length report end of data as -1 without touching the file.
        if (offset >= length) {
            return -1;
        }
        raf.seek(offset);
        // Caps the request at the bytes remaining: with length 100, offset 90 and len 64 it asks
        // for 10. The minimum always fits in an int because len is an int.
        int want = (int) Math.min(len, length - offset);
        return raf.read(buf, off, want);
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }
}
