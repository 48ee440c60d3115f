package com.talrazo.ragaaha.core.pure;

import java.io.Closeable;
import java.io.IOException;

/** Random-read abstraction for the carver. */
public interface ByteSource extends Closeable {
    long length() throws IOException;

    /** Reads up to {@code len} bytes starting at {@code offset} into {@code dst} at {@code dstOff}; returns the number of bytes read. */
    int read(long offset, byte[] dst, int dstOff, int len) throws IOException;
}
