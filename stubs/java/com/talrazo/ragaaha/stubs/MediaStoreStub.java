/*
 * Stand-in for the system media store, for the start run and the tests only: Robolectric has no
 * MediaStore provider. It is a content provider for MediaStore's authority over an SQLite table of
 * media rows (name, relative path, MIME type, size, media type, trashed flag, expiry and the file
 * the row stands for). It answers the files, images and video queries with their selection and
 * sort order, leaving trashed rows out of a listing unless the query matches them, opens a row's
 * file for reading, and answers MediaStore.createTrashRequest with a PendingIntent for the system's
 * confirmation screen. That screen is the system's: answer() plays the user's part there, applying
 * the request's values to its rows only when the user agrees.
 */
package com.talrazo.ragaaha.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaStoreStub extends ContentProvider {

    private static final String CONFIRM = "com.talrazo.ragaaha.stubs.CONFIRM_TRASH_REQUEST";
    private SQLiteDatabase db;

    /** Registers the stand-in with Robolectric under MediaStore's authority. */
    public static MediaStoreStub register() {
        return Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
    }

    /** Adds a media row; {@code expiresInSec} is from now, or 0 for a row that is not trashed. */
    public Uri add(File file, String relativePath, String mime, boolean trashed, long expiresInSec) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mime.startsWith("video/")
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        v.put(MediaStore.MediaColumns.IS_TRASHED, trashed ? 1 : 0);
        v.put(MediaStore.MediaColumns.DATE_EXPIRES,
                expiresInSec == 0 ? 0 : System.currentTimeMillis() / 1000 + expiresInSec);
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return insert(MediaStore.Files.getContentUri("external"), v);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT,"
                + " relative_path TEXT, mime_type TEXT, _size INTEGER, media_type INTEGER,"
                + " is_trashed INTEGER NOT NULL DEFAULT 0, date_expires INTEGER, _data TEXT)");
        return true;
    }

    /** Runs {@code op} on the rows a uri names: files, images or video, one row for an id. */
    private <T> T rows(Uri uri, String selection, String[] args, Where<T> op) {
        String w = selection == null ? "1" : "(" + selection + ")";
        ArrayList<String> all = new ArrayList<>();
        if (args != null) all.addAll(Arrays.asList(args));
        if (uri.getPathSegments().contains("images") || uri.getPathSegments().contains("video")) {
            w += " AND media_type=?";
            all.add(String.valueOf(uri.getPathSegments().contains("video")
                    ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            w += " AND _id=?";
            all.add(last);
        }
        return op.run(w, all.toArray(new String[0]));
    }

    private interface Where<T> { T run(String where, String[] args); }

    /**
     * As the media store does, a listing leaves trashed rows out unless its query asks to match
     * them; a row asked for by its id is always found.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle q, CancellationSignal signal) {
        if (q == null) q = Bundle.EMPTY;
        String selection = q.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
        int trashed = q.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_EXCLUDE);
        if (!uri.getLastPathSegment().matches("\\d+") && trashed != MediaStore.MATCH_INCLUDE) {
            String match = "is_trashed=" + (trashed == MediaStore.MATCH_ONLY ? 1 : 0);
            selection = selection == null ? match : "(" + selection + ") AND " + match;
        }
        String sortOrder = q.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        return rows(uri, selection, q.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                (w, a) -> db.query("files", projection, w, a, null, null, sortOrder));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                        String sortOrder) {
        return query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, args, sortOrder), null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return rows(uri, selection, args, (w, a) -> db.update("files", values, w, a));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"),
                db.insert("files", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return rows(uri, selection, args, (w, a) -> db.delete("files", w, a));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null,
                null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_trash_request".equals(method)) return null;
        ClipData clip = extras.getParcelable("clip_data", ClipData.class);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        Intent confirm = new Intent(CONFIRM)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putParcelableArrayListExtra("uris", uris)
                .putExtra("values", extras.getParcelable("content_values", ContentValues.class));
        Bundle out = new Bundle();
        out.putParcelable("result", PendingIntent.getActivity(getContext(), 0, confirm,
                PendingIntent.FLAG_IMMUTABLE));
        return out;
    }

    /**
     * Plays the user on the system's confirmation screen for the last request that {@code a}
     * started: OK applies the request's values to its rows, a refusal changes nothing; either way
     * the answer goes back to {@code a}.
     */
    public static void answer(Activity a, boolean ok) throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowOf(a).getLastIntentSenderRequest();
        request.send();
        Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (ok) {
            ContentValues values = confirm.getParcelableExtra("values", ContentValues.class);
            for (Uri uri : confirm.getParcelableArrayListExtra("uris", Uri.class)) {
                a.getContentResolver().update(uri, values, null, null);
            }
        }
        shadowOf(a).callOnActivityResult(request.requestCode,
                ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }
}
