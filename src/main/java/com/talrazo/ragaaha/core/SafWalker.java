/*
 * Walks a Storage Access Framework document tree breadth-first and reports each file and folder to
 * a Sink with a path relative to the tree root. walk keeps a queue of Nodes, each pairing a
 * children-listing Uri with its relative path, and queries one folder at a time for id, name, MIME
 * type and size. The Sink is polled for cancellation before each folder and before each row, so a
 * caller can stop the walk between entries.
 */
package com.talrazo.ragaaha.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Enumerates the chosen SAF tree via {@link DocumentsContract}, reading metadata only.
 */
public final class SafWalker {

    /** Feed for each entry. {@code docUri} is non-null only for files. */
    public interface Sink {
        /**
         * Folders arrive with size 0L and isDir true; relPath always starts with "/".
         */
        void onEntry(String relPath, String name, String mime, long size, Uri docUri, boolean isDir);
        boolean cancelled();
    }

    private SafWalker() {}

    /** Walks {@code treeUri} iteratively (deep trees won't blow the stack). Returns entries emitted. */
    public static int walk(Context ctx, Uri treeUri, Sink sink) {
        int emitted = 0;
        String treeDocId = DocumentsContract.getTreeDocumentId(treeUri);

        // BFS frontier: children URI -> relative path.
        Deque<Node> queue = new ArrayDeque<>();
        // The root itself is never emitted; only its descendants are, starting from the empty
        // path.
        queue.add(new Node(childrenUri(treeUri, treeDocId), ""));

        while (!queue.isEmpty()) {
            if (sink.cancelled()) break;
            Node node = queue.poll();
            Cursor c = null;
            try {
                c = ctx.getContentResolver().query(node.childrenUri, new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_SIZE}, null, null, null);
                if (c == null) continue;

                int iId = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                int iName = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                int iMime = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE);
                int iSize = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_SIZE);

                List<Node> subdirs = new ArrayList<>();
                while (c.moveToNext()) {
                    // Returning here also skips queueing this folder's subdirectories, which are
                    // no longer needed once cancelled.
                    if (sink.cancelled()) return emitted;
                    String docId = c.getString(iId);
                    String name = c.getString(iName);
                    String mime = c.getString(iMime);
                    long size = c.getLong(iSize);
                    boolean isDir = DocumentsContract.Document.MIME_TYPE_DIR.equals(mime);
                    // Builds the path from the parent's, e.g. child "b" of "/a" becomes "/a/b",
                    // and a top-level child "a" becomes "/a".
                    String rel = node.path.isEmpty() ? "/" + name : node.path + "/" + name;
                    // Counts folders as well as files, so the return value includes both.
                    emitted++;
                    if (isDir) {
                        // Subfolders are queued only after the whole folder is read, so a failure
                        // partway through a folder also drops the subfolders found in it.
                        subdirs.add(new Node(childrenUri(treeUri, docId), rel));
                        sink.onEntry(rel, name, mime, 0L, null, true);
                    } else {
                        sink.onEntry(rel, name, mime, size,
                                DocumentsContract.buildDocumentUriUsingTree(treeUri, docId), false);
                    }
                }
                queue.addAll(subdirs);
            } catch (RuntimeException ignored) {
                // One unreadable folder must not abort the whole walk.
            } finally {
                if (c != null) c.close();
            }
        }
        return emitted;
    }

    private static Uri childrenUri(Uri treeUri, String docId) {
        return DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
    }

    private static final class Node {
        final Uri childrenUri;
        final String path;
        Node(Uri childrenUri, String path) { this.childrenUri = childrenUri; this.path = path; }
    }
}
