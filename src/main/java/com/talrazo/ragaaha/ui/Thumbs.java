/*
 * Loads downsampled bitmaps on a two-thread pool and hands them to callbacks, sharing one static
 * LRU cache keyed by source plus requested size. A cache hit calls back at once on the caller's
 * thread; a miss decodes in the background, caches a non-null result and posts the callback to the
 * main looper. Decoding first reads only the bounds, picks a power-of-two sample size from the
 * longest side, then decodes again at that size. Sources that fail or can't be decoded never call
 * back.
 */
package com.talrazo.ragaaha.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lightweight background thumbnail loader (no third-party deps) with an LRU cache.
 * Decodes a downsampled bitmap off the UI thread; callbacks land on the main thread.
 */
public final class Thumbs {

    public interface Cb { void onBitmap(Bitmap bmp); }

    /**
     * With no sizeOf override, the limit counts entries, not bytes.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(64); // ~64 thumbnails

    /**
     * At most two decodes run at once; further requests queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Thumbs() {}

    /** Load a thumbnail for a URI (image) or video (first frame). */
    public static void fromUri(final Context ctx, final Uri uri, final boolean video,
                               final int px, final Cb cb) {
        // The size is part of the key, so the same URI requested at two sizes is cached twice.
        final String key = uri.toString() + "@" + px;
        Bitmap cached = CACHE.get(key);
        if (cached != null) { cb.onBitmap(cached); return; }
        POOL.execute(new Runnable() {
            public void run() {
                Bitmap bmp = null;
                try {
                    if (video) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(ctx, uri);
                            // Takes the frame at time 0, scaled down as sample scales a still; if
                            // the retriever gives null, control falls through to decoding the URI
                            // as a still image.
                            bmp = mmr.getFrameAtTime(0);
                            int s = bmp == null ? 1 : sample(bmp.getWidth(), bmp.getHeight(), px);
                            if (s > 1) bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / s,
                                    bmp.getHeight() / s, true);
                        } finally {
                            mmr.release();
                        }
                    }
                    if (bmp == null) bmp = decodeStream(ctx, uri, px);
                } catch (Exception ignored) { }
                if (bmp != null) CACHE.put(key, bmp);
                final Bitmap result = bmp;
                MAIN.post(new Runnable() { public void run() {
                    if (result != null) cb.onBitmap(result);
                }});
            }
        });
    }

    public static void fromFile(final File file, final int px, final Cb cb) {
        final String key = file.getAbsolutePath() + "@" + px;
        final Bitmap cached = CACHE.get(key);
        if (cached != null) { cb.onBitmap(cached); return; }
        POOL.execute(new Runnable() {
            public void run() {
                Bitmap bmp = null;
                try { bmp = decodeFile(file, px); } catch (Exception ignored) { }
                if (bmp != null) CACHE.put(key, bmp);
                final Bitmap result = bmp;
                MAIN.post(new Runnable() { public void run() {
                    if (result != null) cb.onBitmap(result);
                }});
            }
        });
    }

    private static Bitmap decodeStream(Context ctx, Uri uri, int px) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        // The bounds pass consumes the stream, so the full decode below opens it again.
        try { BitmapFactory.decodeStream(in, null, bounds); } finally { if (in != null) in.close(); }
        // A non-positive width means BitmapFactory could not read the header.
        if (bounds.outWidth <= 0) return null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample(bounds.outWidth, bounds.outHeight, px);
        in = ctx.getContentResolver().openInputStream(uri);
        try { return BitmapFactory.decodeStream(in, null, opts); } finally { if (in != null) in.close(); }
    }

    private static Bitmap decodeFile(File file, int px) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0) return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample(bounds.outWidth, bounds.outHeight, px);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
    }

    /**
     * Doubles s until longest / s is no more than twice px. For example, 4000x3000 with px 260
     * gives 4000, 2000 and 1000, all over 520, then 500, which is not, so s = 8 and the result is
     * about 500x375.
     */
    private static int sample(int w, int h, int px) {
        int s = 1;
        int longest = Math.max(w, h);
        while (longest / s > px * 2) s *= 2;
        return s;
    }
}
