/*
 * Holds one trashed MediaStore entry as immutable fields filled by TrashRepo.load, plus a
 * thumbnail and selection flag that callers may set later.
 */
package com.talrazo.ragaaha.core;

import android.graphics.Bitmap;
import android.net.Uri;

/** A file currently sitting in MediaStore Trash. */
public final class TrashItem {
    public final Uri uri;        // MediaStore.Files row
    public final String name;
    public final String mime;
    public final long size;
    /**
     * Whole days left, rounded down by TrashRepo.load and never negative; also 0 when no expiry is
     * recorded.
     */
    public final int daysLeft;   // days until auto-purge
    public final boolean video;

    public Bitmap thumb;
    public boolean selected;

    public TrashItem(Uri uri, String name, String mime, long size, int daysLeft, boolean video) {
        this.uri = uri;
        this.name = name;
        this.mime = mime;
        this.size = size;
        this.daysLeft = daysLeft;
        this.video = video;
    }
}
