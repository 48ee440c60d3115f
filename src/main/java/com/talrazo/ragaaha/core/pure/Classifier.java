/*
 * Sorts one directory-walk entry into at most one finding kind, using only strings and a
 * caller-supplied index flag, so it does no I/O. classify applies its checks in a fixed order: dot
 * names, dot directories, junk-directory markers, then unindexed media. It returns the first kind
 * that matches. isMedia supplies the last test, and indexKey builds the lower-cased key a caller
 * can look up to compute the indexed flag.
 */
package com.talrazo.ragaaha.core.pure;

import java.util.Locale;

/**
 * Classifies filesystem entries into findings: hidden items, items inside
 * cache or junk directories, and media files the media index does not know.
 *
 * This class is pure; callers supply the disk path, the name, and the result of
 * an index lookup.
 */
public final class Classifier {

    /** Finding kinds; Fmt.kindLabel, HitAdapter and ScanActivity compare against these. */
    public static final String HIDDEN = "hidden";
    public static final String CACHE = "cache";
    public static final String UNINDEXED = "unindexed";

    // Directory markers that indicate junk or cache data. Lower-case, matched
    // against the lower-cased directory path.
    private static final String[] CACHE_MARKERS = {
            "/cache/", "/.thumbnails", "/thumbnails/", "/android/data/",
            "/.trash", "/tmp/", "/.temp", "/log/"
    };

    private Classifier() {
    }

    /**
     * The mime type decides when it starts with image/ or video/. Otherwise the lower-cased name's
     * extension decides, so a null or unknown mime still counts a file named "IMG.JPG" as media.
     */
    public static boolean isMedia(String mimeType, String name) {
        String mime = mimeType == null ? "" : mimeType.toLowerCase(Locale.US);
        if (mime.startsWith("image/") || mime.startsWith("video/")) {
            return true;
        }
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")
                || n.endsWith(".webp") || n.endsWith(".gif") || n.endsWith(".heic")
                || n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".mkv")
                || n.endsWith(".mov") || n.endsWith(".avi");
    }

    public static boolean isVideo(String mimeType, String name) {
        String mime = mimeType == null ? "" : mimeType.toLowerCase(Locale.US);
        if (mime.startsWith("video/")) {
            return true;
        }
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        return n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".mkv")
                || n.endsWith(".mov") || n.endsWith(".avi") || n.endsWith(".webm");
    }

    /**
     * Classify a single on-disk entry during a directory walk.
     *
     * @param dirPath       full path of the containing directory
     * @param name          entry name
     * @param mimeOrNull    mime type if the caller already resolved it, else null
     * @param indexed       whether the media index already knows this path
     * @return a finding kind ({@link #HIDDEN}, {@link #CACHE}, {@link #UNINDEXED})
     *         or null when the entry is nothing to report
     */
    public static String classify(String dirPath, String name, String mimeOrNull,
                                  boolean indexed) {
        // Dot and dot-dot are the directory's self and parent links, not real entries, so they are
        // never reported.
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return null;
        }

        // Hidden: the name or any directory component starting with a dot.
        if (name.startsWith(".")) {
            return HIDDEN;
        }
        // Lower-casing makes the marker match case-insensitive. A null directory becomes empty and
        // so triggers neither the hidden-component check nor any marker.
        String dir = dirPath == null ? "" : dirPath.toLowerCase(Locale.US);
        String[] comps = dir.split("/");
        for (String c : comps) {
            // The length test skips a bare "." component. For "/sdcard/.hidden/a", the component
            // ".hidden" yields HIDDEN before any cache marker is considered.
            if (c.startsWith(".") && c.length() > 1) {
                return HIDDEN;
            }
        }

        // Cache and junk directories.
        String dirSlash = dir + "/";
        for (String marker : CACHE_MARKERS) {
            // This is a plain substring match on the whole lower-cased path with a slash appended,
            // so "/sdcard/app/cache" matches "/cache/" and "/sdcard/android/data/app/files"
            // contains "/android/data/"; both are CACHE.
            if (dirSlash.contains(marker)) {
                return CACHE;
            }
        }

        // A media file the index has never seen.
        if (!indexed && isMedia(mimeOrNull, name)) {
            // Only reached when no hidden or cache rule matched, so a media file inside a cache
            // folder is reported as CACHE, never UNINDEXED.
            return UNINDEXED;
        }
        return null;
    }

    /** Lower-cased parent path + "/" + lower-cased name. */
    public static String indexKey(String dirPath, String name) {
        String dir = dirPath == null ? "" : dirPath.toLowerCase(Locale.US);
        String leaf = name == null ? "" : name.toLowerCase(Locale.US);
        // For dirPath "/Sdcard/DCIM" and name "A.JPG" the key is "/sdcard/dcim/a.jpg"; with both
        // parts null it is just "/".
        return dir + "/" + leaf;
    }
}
