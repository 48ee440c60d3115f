/*
 * Stand-in for the system's document storage, for the start run and the tests only: the provider
 * of the Storage Access Framework behind the folder picker, which Robolectric lacks. It is a plain
 * content provider over real folders (a document id is the file's absolute path) that lists a
 * folder's children, opens documents for reading and writing and creates new documents under a
 * parent, so a walk reads real files and a restore writes real files. The picker is the system's
 * screen: pick() plays the user's part there.
 */
package com.talrazo.ragaaha.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class DocumentsStub extends ContentProvider {

    public static final String AUTHORITY = "com.talrazo.ragaaha.stubs.documents";

    /** Registers the stand-in with Robolectric under its authority. */
    public static void register() {
        Robolectric.setupContentProvider(DocumentsStub.class, AUTHORITY);
    }

    /** The tree uri that the picker hands back for {@code folder}. */
    public static Uri tree(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    /** Plays the user on the folder picker that {@code a} opened last: {@code folder} is picked. */
    public static void pick(Activity a, File folder) {
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).getNextStartedActivity();
        if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction())) {
            throw new IllegalStateException("no folder picker is open: " + picker);
        }
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree(folder))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    private static File file(Uri uri) {
        return new File(DocumentsContract.getDocumentId(uri));
    }

    private static String mime(File f) {
        if (f.isDirectory()) return Document.MIME_TYPE_DIR;
        String m = URLConnection.guessContentTypeFromName(f.getName());
        return m == null ? "application/octet-stream" : m;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                        String sortOrder) {
        if (projection == null) projection = new String[]{Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};
        MatrixCursor c = new MatrixCursor(projection);
        File doc = file(uri);
        File[] rows = uri.getPath().endsWith("/children") ? doc.listFiles() : new File[]{doc};
        if (rows == null) return c;
        for (File f : rows) {
            MatrixCursor.RowBuilder row = c.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath());
            row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
            row.add(Document.COLUMN_MIME_TYPE, mime(f));
            row.add(Document.COLUMN_SIZE, f.length());
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** createDocument: a new empty file under the parent, numbered when the name is taken. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method)) return null;
        Uri parent = extras.getParcelable("uri", Uri.class);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        File dir = file(parent);
        File f = new File(dir, name);
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        for (int n = 1; f.exists(); n++) {
            f = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        try {
            if (!f.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent,
                f.getAbsolutePath()));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return mime(file(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("documents are made by createDocument");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("documents are not updated");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("documents are not deleted");
    }
}
