/*
 * Lists items in the MediaStore trash on Android 11 (API 30) and later, returning them in a Result
 * instead of throwing. load runs one query over the external Files collection with a Bundle that
 * selects only trashed rows, soonest-expiring first, and turns each row into a TrashItem with a
 * content Uri and the days left until expiry. Below API 30 the Result is marked unsupported with
 * no items; a failure sets an error string and keeps any items already read.
 */
package com.talrazo.ragaaha.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the system Trash/Recycle Bin (Android 11+).
 */
public final class TrashRepo {
    /**
     * Milliseconds per day, 86,400,000, which fits in an int.
     */
    public static final int DAY_MS = 24 * 60 * 60 * 1000;
    private TrashRepo() {}

    public static boolean supported() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R; }

    public static final class Result {
        public final List<TrashItem> items = new ArrayList<>();
        /**
         * Stays true unless load runs below API 30; error stays null on success.
         */
        public boolean supported = true;
        public String error;
    }

    public static Result load(Context ctx) {
        Result r = new Result();
        if (!supported()) { r.supported = false; return r; }
        ContentResolver cr = ctx.getContentResolver();

        Uri files = MediaStore.Files.getContentUri("external");
        String[] proj = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE, MediaStore.Files.FileColumns.DATE_EXPIRES,
                MediaStore.Files.FileColumns.MEDIA_TYPE};
        long now = System.currentTimeMillis();
        Cursor c = null;
        try {
            // MediaStore leaves trashed rows out of a query unless it is asked to match them.
            Bundle args = new Bundle();
            args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
                    MediaStore.Files.FileColumns.IS_TRASHED + "=1");
            args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                    MediaStore.Files.FileColumns.DATE_EXPIRES + " ASC");
            // MATCH_ONLY returns trashed rows alone, matching the IS_TRASHED selection above.
            args.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_ONLY);
            c = cr.query(files, proj, args, null);
            if (c == null) { r.error = "query returned nothing"; return r; }
            int iId = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int iName = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int iMime = c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
            int iSize = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
            int iExp = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_EXPIRES);
            int iType = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE);
            while (c.moveToNext()) {
                long id = c.getLong(iId);
                String name = c.getString(iName);
                String mime = c.getString(iMime);
                long size = c.getLong(iSize);
                long expSec = c.getLong(iExp);
                int mediaType = c.getInt(iType);
                // DATE_EXPIRES is in seconds, so it is scaled to milliseconds before subtracting
                // now; e.g. an expiry 2.5 days ahead gives 2, and a past or missing expiry gives
                // 0.
                int days = expSec <= 0 ? 0 : (int) Math.max(0, ((expSec * 1000L) - now) / DAY_MS);
                // Either signal is enough, so a video row whose media type is not set is still
                // flagged by its MIME type.
                boolean video = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        || (mime != null && mime.startsWith("video/"));
                // The Uri is rebuilt from the Files collection and the row id; a null name becomes
                // a fixed placeholder and a null MIME an empty string.
                r.items.add(new TrashItem(ContentUris.withAppendedId(files, id),
                        name == null ? "(بدون اسم)" : name, mime == null ? "" : mime, size, days, video));
            }
        } catch (SecurityException se) {
            // Reported as the fixed code "permission"; other runtime errors carry their message,
            // or "null" when there is none.
            r.error = "permission";
        } catch (RuntimeException re) {
            r.error = String.valueOf(re.getMessage());
        } finally {
            if (c != null) c.close();
        }
        return r;
    }
}
