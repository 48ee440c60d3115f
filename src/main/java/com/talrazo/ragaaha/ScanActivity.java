/*
 * Lets the user pick a folder tree through the Storage Access Framework, walks it on a background
 * thread and lists the files that Classifier gives a reason for, then copies the chosen ones into
 * a second user-picked tree. Both picks return through onActivityResult, where the request code
 * decides between starting a scan and storing the destination. The scan thread shares cancelled,
 * visited and scanNumber with the UI thread and hands its results back through runOnUiThread.
 * Restoring needs a destination first: the first press asks for one, and later presses copy
 * straight away.
 */
package com.talrazo.ragaaha;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrazo.ragaaha.core.Hit;
import com.talrazo.ragaaha.core.MediaIndex;
import com.talrazo.ragaaha.core.SafWalker;
import com.talrazo.ragaaha.core.pure.Classifier;
import com.talrazo.ragaaha.core.pure.Fmt;
import com.talrazo.ragaaha.ui.HitAdapter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/** مسح: بيختار شجرة SAF وبيمشي فيها ويجيب اللي مش في المعرض. */
public class ScanActivity extends Activity {

    /**
     * Request codes tell onActivityResult whether the returned tree is one to scan or the
     * destination for restored copies.
     */
    private static final int REQ_TREE = 21;
    private static final int REQ_DEST = 22;

    private HitAdapter adapter;
    private ListView list;
    private TextView summary, empty, progressText;
    private View chips;
    private TextView chipHidden, chipCache, chipUnindexed;
    private Button restoreButton;

    /**
     * Written by startScan and onDestroy on the UI thread and read by the walker's Sink on the
     * scan thread; volatile makes the write visible there.
     */
    private volatile boolean cancelled;
    /**
     * Counts files only, on the scan thread; the progress runnable reads it later, so the number
     * shown may already be a little ahead of the count that triggered it.
     */
    private volatile int visited;
    /**
     * Raised by each startScan on the UI thread; a scan whose number is no longer the latest stops
     * walking and drops its results, so an earlier pick never overwrites a later one.
     */
    private volatile int scanNumber;
    private Uri destTree; // شجرة الاستعادة اللي المستخدم هيختارها

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_scan);

        list = findViewById(R.id.list);
        summary = findViewById(R.id.summary);
        empty = findViewById(R.id.empty);
        progressText = findViewById(R.id.progress_text);
        chips = findViewById(R.id.chips);
        chipHidden = findViewById(R.id.chip_hidden);
        chipCache = findViewById(R.id.chip_cache);
        chipUnindexed = findViewById(R.id.chip_unindexed);
        restoreButton = findViewById(R.id.btn_restore);

        adapter = new HitAdapter(this);
        list.setAdapter(adapter);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_pick).setOnClickListener(v -> pickTree(REQ_TREE));
        findViewById(R.id.btn_again).setOnClickListener(v -> pickTree(REQ_TREE));
        // Once a destination is picked it stays for the life of the activity, so later restores go
        // to the same tree without asking again.
        restoreButton.setOnClickListener(v -> {
            if (destTree == null) {
                pickTree(REQ_DEST);
            } else {
                copySelected();
            }
        });

        list.setOnItemClickListener((p, v, pos, id) -> {
            Hit h = adapter.getItem(pos);
            // Selection lives on the Hit object itself; updateBar then reads the total back
            // through adapter.selectedCount().
            h.selected = !h.selected;
            adapter.notifyDataSetChanged();
            updateBar();
        });

        list.setOnItemLongClickListener((p, v, pos, id) -> {
            Hit h = adapter.getItem(pos);
            // Returning false for non-media files leaves the long press unconsumed, so only images
            // and videos open a preview.
            if (!h.image && !h.video) return false;
            Intent i = new Intent(this, PreviewActivity.class);
            i.putExtra("uri", h.uri.toString());
            i.putExtra("video", h.video);
            i.putExtra("meta",
                    h.name + " • " + Fmt.bytesLatin(h.size) + " • " + h.path);
            startActivity(i);
            return true;
        });

        updateBar();
    }

    private void pickTree(int req) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag is needed so the takePersistableUriPermission call in
        // onActivityResult can keep access beyond this session.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(i, req);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri tree = data.getData();
        // Only the read and write bits are passed on, since those are the only modes
        // takePersistableUriPermission accepts.
        int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            getContentResolver().takePersistableUriPermission(tree, flags);
        } catch (SecurityException ignored) {
            // بعض الخزن مش بتسمح بالصلاحية الدائمة — ناخد المؤقتة
        }

        // The scan and the copy both run on the tree's access even when the persistable grant was
        // refused above.
        if (req == REQ_TREE) {
            startScan(tree);
        } else if (req == REQ_DEST) {
            destTree = tree;
            copySelected();
        }
    }

    private void startScan(Uri tree) {
        // Resets shared state and clears the list before the thread starts, so a new scan never
        // mixes with the last one's hits.
        cancelled = false;
        visited = 0;
        final int number = ++scanNumber;
        adapter.setItems(new ArrayList<>());
        empty.setVisibility(View.GONE);
        chips.setVisibility(View.GONE);
        summary.setText(getString(R.string.scan_running, 0));
        progressText.setVisibility(View.VISIBLE);
        progressText.setText("بيقرأ المجلدات…");

        new Thread(() -> {
            final Set<String> index = MediaIndex.load(this);
            // The list is guarded by its own lock and copied into a plain ArrayList at the end,
            // before it leaves the scan thread.
            final java.util.List<Hit> hits = Collections.synchronizedList(new ArrayList<Hit>());

            SafWalker.walk(this, tree, new SafWalker.Sink() {
                @Override
                public void onEntry(String relPath, String name, String mime, long size,
                                    Uri uri, boolean isDir) {
                    if (isDir) return;
                    // Parent folder for the index lookup and the classifier, e.g.
                    // "DCIM/.thumbs/a.jpg" gives "DCIM/.thumbs"; with no slash lastIndexOf is -1,
                    // max makes it 0 and the parent is "".
                    String parent = relPath.substring(0,
                            Math.max(0, relPath.lastIndexOf('/')));
                    boolean indexed = index.contains(MediaIndex.normalize(parent, name));
                    String reason = Classifier.classify(parent, name, mime, indexed);
                    // A non-null reason marks the file as a hit; null means it is skipped.
                    if (reason != null) {
                        boolean video = Classifier.isVideo(mime, name);
                        // Video is tested first, so a file is never flagged as both image and
                        // video.
                        boolean image = !video && Classifier.isMedia(mime, name);
                        hits.add(new Hit(uri, relPath, name, reason, size, image, video));
                    }
                    visited++;
                    // Progress is posted only every 250 files (250, 500, …) to keep UI updates
                    // rare during large walks.
                    if (visited % 250 == 0) runOnUiThread(() ->
                            progressText.setText(getString(R.string.scan_running, visited)));
                }

                @Override public boolean cancelled() { return cancelled || number != scanNumber; }
            });

            // SafWalker.walk returns only after the walk ends or is cancelled, so this copy holds
            // every hit found.
            final java.util.List<Hit> result = new ArrayList<>(hits);
            runOnUiThread(() -> {
                if (number != scanNumber) return;
                progressText.setVisibility(View.GONE);
                showHits(result);
            });
        }, "saf-scan").start();
    }

    void showHits(java.util.List<Hit> result) {
        adapter.setItems(result);
        boolean none = result.isEmpty();
        empty.setVisibility(none ? View.VISIBLE : View.GONE);
        empty.setText(R.string.scan_none);
        chips.setVisibility(none ? View.GONE : View.VISIBLE);

        // Any kind other than "hidden" or "cache" counts as not indexed; kinds hidden, cache,
        // hidden, other give 2, 1, 1.
        int h = 0, c = 0, u = 0;
        for (Hit r : result) {
            if (Classifier.HIDDEN.equals(r.kind)) h++;
            else if (Classifier.CACHE.equals(r.kind)) c++;
            else u++;
        }
        chipHidden.setText("مخفي " + h);
        chipCache.setText("كاش " + c);
        chipUnindexed.setText("مش في المعرض " + u);

        summary.setText(none ? getString(R.string.scan_none)
                : getString(R.string.scan_done, result.size()));
        updateBar();
    }

    private void updateBar() {
        int n = adapter.selectedCount();
        restoreButton.setEnabled(n > 0);
        restoreButton.setText(n > 0
                ? getString(R.string.trash_restore_n, n)
                : getString(R.string.trash_restore));
    }

    private void copySelected() {
        final java.util.List<Hit> chosen = new ArrayList<>();
        for (Hit h : adapter.items()) if (h.selected) chosen.add(h);
        if (chosen.isEmpty()) {
            Toast.makeText(this, R.string.trash_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        // The destination is captured in a local before the thread starts, so the copy uses the
        // tree chosen at this moment.
        final Uri dest = destTree;
        progressText.setVisibility(View.VISIBLE);

        new Thread(() -> {
            // All files are created flat in the tree's root document; the source's relative
            // folders are not recreated.
            Uri parentDoc = DocumentsContract.buildDocumentUriUsingTree(
                    dest, DocumentsContract.getTreeDocumentId(dest));
            int done = 0;
            for (Hit h : chosen) {
                try {
                    // The MIME type comes only from the image and video flags, not from the source
                    // file's own type.
                    String mime = h.video ? "video/mp4"
                            : (h.image ? "image/jpeg" : "application/octet-stream");
                    Uri out = DocumentsContract.createDocument(
                            getContentResolver(), parentDoc, mime, h.name);
                    // A failed create skips the file without counting it; because continue jumps
                    // past the progress post, skipped files do not update the text.
                    if (out == null) continue;
                    try (InputStream in = getContentResolver().openInputStream(h.uri);
                         OutputStream os = getContentResolver().openOutputStream(out)) {
                        if (in == null || os == null) continue;
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                        os.flush();
                    }
                    done++;
                } catch (Exception ignored) { }
                // Progress is posted after each file that copied or threw, showing files done out
                // of files chosen.
                final int d = done;
                runOnUiThread(() -> progressText.setText(
                        getString(R.string.scan_restoring, d, chosen.size())));
            }
            final int total = done;
            runOnUiThread(() -> {
                progressText.setVisibility(View.GONE);
                Toast.makeText(this, getString(R.string.scan_restored, total),
                        Toast.LENGTH_LONG).show();
            });
        }, "saf-copy").start();
    }

    @Override
    protected void onDestroy() {
        // Stops the scan walker through its cancelled() check; the copy thread does not read this
        // flag.
        cancelled = true;
        super.onDestroy();
    }
}
