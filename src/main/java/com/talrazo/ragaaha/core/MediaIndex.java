/*
 * Builds a set of lowercase path keys for the images and videos that MediaStore knows on the
 * external volume, querying only the display name and relative path columns. load feeds the image
 * and video collections into one shared set. normalize defines the key format and is public, so
 * the same key can be built from any relative path and name and then looked up in the set.
 */
package com.talrazo.ragaaha.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Snapshot of the media files currently known to MediaStore. */
public final class MediaIndex {
    private MediaIndex() {}

    /** Lowercase "/path/name" of every indexed image and video. Metadata-only. */
    public static Set<String> load(Context ctx) {
        Set<String> out = new HashSet<>();
        ContentResolver cr = ctx.getContentResolver();
        collect(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, out);
        collect(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, out);
        return out;
    }

    /**
     * Adds one key per row that has a non-null name; a null cursor or any runtime failure stops
     * this collection early but keeps the rows already added.
     */
    private static void collect(ContentResolver cr, Uri base, Set<String> out) {
        Cursor c = null;
        try {
            c = cr.query(base, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
            if (c == null) return;
            int iName = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int iPath = c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH);
            while (c.moveToNext()) {
                String name = c.getString(iName);
                String path = c.getString(iPath);
                if (name == null) continue;
                out.add(normalize(path, name));
            }
        } catch (RuntimeException ignored) {
            // A single unreadable provider must not abort the whole scan.
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Lowercases both parts with Locale.US and forces the path into "/dir/" form, e.g.
     * ("DCIM/Camera", "IMG.JPG") gives "/dcim/camera/img.jpg"; a null or empty path yields just
     * the lowercase name.
     */
    public static String normalize(String relPath, String name) {
        String p = relPath == null ? "" : relPath.toLowerCase(Locale.US);
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        if (!p.isEmpty() && !p.startsWith("/")) p = "/" + p;
        if (!p.endsWith("/") && !p.isEmpty()) p = p + "/";
        return p + n;
    }
}
