/*
 * Holds one recovered candidate as immutable metadata (content Uri, display path, name, kind, size
 * and image/video flags) plus a thumbnail and selection flag that callers may change later.
 */
package com.talrazo.ragaaha.core;

import android.graphics.Bitmap;
import android.net.Uri;

import com.talrazo.ragaaha.core.pure.Fmt;

/** A single recovered candidate. */
public final class Hit {
    public final Uri uri;
    public final String path;     // display path
    public final String name;
    public final String kind;
    public final long size;
    public final boolean image;
    public final boolean video;

    /**
     * Mutable and not set by the constructor; stays null until a caller assigns a thumbnail.
     */
    public Bitmap thumb;
    public boolean selected;

    public Hit(Uri uri, String path, String name, String kind, long size, boolean image, boolean video) {
        this.uri = uri;
        this.path = path;
        this.name = name;
        this.kind = kind;
        this.size = size;
        this.image = image;
        this.video = video;
    }

    public String badge() { return Fmt.kindLabel(kind); }
}
