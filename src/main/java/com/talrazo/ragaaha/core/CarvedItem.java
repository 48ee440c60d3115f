/*
 * Pairs a Carver match with the File holding its bytes, plus mutable thumbnail and selection state
 * for display.
 */
package com.talrazo.ragaaha.core;

import android.graphics.Bitmap;

import com.talrazo.ragaaha.core.pure.Carver;

import java.io.File;
import java.util.Locale;

/** A file reconstructed from the disk image. */
public final class CarvedItem {
    public final Carver.Found found;
    public final File file;
    public Bitmap thumb;
    public boolean selected;

    public CarvedItem(Carver.Found found, File file) {
        this.found = found;
        this.file = file;
    }

    /**
     * Locale.US keeps "jpg" becoming "JPG" independent of the device locale.
     */
    public String label() { return found.ext.toUpperCase(Locale.US); }
}
