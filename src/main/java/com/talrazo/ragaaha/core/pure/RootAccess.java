/*
 * Runs root commands through su -c and interprets their output. Every command string is built by
 * RootShell and, in run, checked against its read-only allow-set before any process starts.
 * isRooted, listDevices and deviceSize turn failures into false, an empty list or -1 rather than
 * throwing. image streams dd's stdout into a local file and reports through the Progress callback.
 * Every process started here is destroyed in a finally block.
 */
package com.talrazo.ragaaha.core.pure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Thin execution layer that feeds commands built by {@link RootShell} into a
 * root shell and streams the response. It shells out via {@code su}; the
 * command construction, read-only rail, and output parsing it relies on live
 * in {@link RootShell}.
 */
public final class RootAccess {

    /** Upper bound for a root command, in seconds. */
    private static final int TIMEOUT_SECONDS = 12;

    private RootAccess() {
    }

    /** True if a root shell can be opened and reports uid 0. */
    public static boolean isRooted() {
        try {
            String out = run(RootShell.id(), TIMEOUT_SECONDS);
            // Output without "uid=" parses to -1 and so counts as not rooted. Any exception,
            // including su being absent, also gives false.
            return RootShell.parseUid(out) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Device entries under /dev/block/by-name, or an empty list on failure. */
    public static List<RootShell.Device> listDevices() {
        try {
            // The generic by-name directory is tried first; only an empty result or a failure
            // moves on to the platform-specific directories.
            String out = run(RootShell.listByNames(), TIMEOUT_SECONDS);
            List<RootShell.Device> devices = RootShell.parseByNameListing(out);
            if (!devices.isEmpty()) {
                return devices;
            }
        } catch (Exception ignored) {
            // fall through to the platform listing
        }
        // Fall back to known platform/*/by-name layouts.
        String[] guesses = {"soc/1d84000.ufshc", "soc/1d84000.ufshci",
                "mtk/11230000.mmc", "msm_sdcc.1", "soc/fe2c0000.mmc",
                "ff0d0000.dwmmc"};
        // Guesses are tried in order and the first that yields at least one device wins. Each
        // guess is a separate su invocation, so every miss adds another process start before the
        // next attempt.
        for (String g : guesses) {
            try {
                String out = run(RootShell.listPlatformByNames(g), TIMEOUT_SECONDS);
                List<RootShell.Device> devices = RootShell.parseByNameListing(out);
                if (!devices.isEmpty()) {
                    return devices;
                }
            } catch (Exception ignored) {
                // keep trying
            }
        }
        return Collections.emptyList();
    }

    /** Device size via blockdev, or -1 on failure. Read-only. */
    public static long deviceSize(String path) {
        try {
            // Expects stdout to be just the decimal byte count. trim strips the trailing newline;
            // any other text makes parseLong throw, which becomes -1.
            String out = run(RootShell.deviceSize(path), TIMEOUT_SECONDS).trim();
            return Long.parseLong(out);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Streams a full image of {@code path} into {@code dest} using a read-only
     * dd. The command comes from {@link RootShell#ddRead}, which only reads.
     *
     * @param progress called with bytes written so far (nullable)
     * @return total bytes copied
     */
    public static long image(String path, long expectedBytes, File dest,
                             Progress progress) throws IOException {
        // ddRead validates the path and checks the command against the allow-set, throwing before
        // any process starts if either fails. This method starts su itself rather than through
        // run, and reads until the stream ends.
        String cmd = RootShell.ddRead(path, 1); // 1 MiB blocks
        ProcessBuilder pb = new ProcessBuilder("su", "-c", cmd);
        Process p = pb.start();
        long copied = 0;
        try {
            InputStream in = p.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[65536];
                int n;
                long lastReport = 0;
                while ((n = in.read(buf)) > 0) {
                    // Cancellation is polled after each chunk arrives and before it is written, so
                    // a cancelled chunk is never written. The thrown IOException still runs the
                    // close and destroy blocks.
                    if (progress != null && progress.cancelled()) {
                        throw new IOException("cancelled");
                    }
                    out.write(buf, 0, n);
                    copied += n;
                    // 4L << 20 is 4 MiB, so progress fires roughly once per 4 MiB copied rather
                    // than once per 64 KiB chunk.
                    if (progress != null && copied - lastReport >= (4L << 20)) {
                        progress.onProgress(copied, expectedBytes);
                        lastReport = copied;
                    }
                }
                out.flush();
            } finally {
                // A failed close is swallowed so the input stream is still closed and an exception
                // from the copy loop is not replaced.
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            // dd that fails (a read error, or a device it may not read) ends its output early, so
            // its exit status and the copied count decide whether the image is whole.
            try {
                if (!p.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS) || p.exitValue() != 0
                        || (expectedBytes > 0 && copied < expectedBytes)) {
                    throw new IOException("dd failed after " + copied + " bytes");
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted");
            }
            if (progress != null) {
                // A completed copy always ends with one report. When the expected size is zero or
                // less, the total passed is the copied count, so the callback sees a finished
                // fraction.
                progress.onProgress(copied, expectedBytes > 0 ? expectedBytes : copied);
            }
        } finally {
            p.destroy();
        }
        return copied;
    }

    /** Runs a read-only command through {@code su -c} and returns stdout. */
    private static String run(String readOnlyCommand, int timeoutSeconds)
            throws IOException {
        // The allow-set check comes before ProcessBuilder, so a refused command throws
        // SecurityException and no su process is started.
        RootShell.assertReadOnly(readOnlyCommand);
        ProcessBuilder pb = new ProcessBuilder("su", "-c", readOnlyCommand);
        Process p = pb.start();
        try {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            // stdout is read on its own thread and waited for at most timeoutSeconds, so a su that
            // blocks without output (waiting for a root grant, say) ends with an IOException rather
            // than holding the caller; the destroy below then ends the read.
            FutureTask<Void> reading = new FutureTask<>(() -> {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                return null;
            });
            new Thread(reading, "su-read").start();
            try {
                reading.get(timeoutSeconds, TimeUnit.SECONDS);
                // This bounds how long su may take to exit after stdout closes; the exit status is
                // not examined. An interrupt is re-asserted on the thread rather than lost.
                p.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                throw new IOException("su timed out");
            } catch (ExecutionException e) {
                throw new IOException(e.getCause());
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            // Decoding happens only after all bytes are collected, so a multi-byte UTF-8 sequence
            // split between reads still decodes correctly.
            return bos.toString("UTF-8");
        } finally {
            p.destroy();
        }
    }

    /** Progress reporter for a long read. */
    public interface Progress {
        /**
         * bytesDone is cumulative. bytesTotal is the caller's expected size, or, on the final
         * call, the copied count when no expected size was given.
         */
        void onProgress(long bytesDone, long bytesTotal);

        /**
         * image polls this before writing each chunk; returning true aborts the copy with an
         * IOException.
         */
        boolean cancelled();
    }
}
