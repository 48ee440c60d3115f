/*
 * Runs a root-based deep recovery: probes for su, lists readable partitions, copies a chosen one
 * to an image file, carves signatures from the first part of that image into separate files, then
 * copies the selected results into a user-picked document tree. The UI thread only toggles views.
 * The root probe, imaging plus carving, and copying each run on their own worker thread and post
 * results back with runOnUiThread. The volatile cancelled flag is the only signal from the UI to a
 * running scan. destTree, once picked, is reused by every later restore.
 */
package com.talrazo.ragaaha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrazo.ragaaha.core.CarvedItem;
import com.talrazo.ragaaha.core.pure.ByteSource;
import com.talrazo.ragaaha.core.pure.Carver;
import com.talrazo.ragaaha.core.pure.FileSource;
import com.talrazo.ragaaha.core.pure.Fmt;
import com.talrazo.ragaaha.core.pure.RootAccess;
import com.talrazo.ragaaha.core.pure.RootShell;
import com.talrazo.ragaaha.ui.CarvedAdapter;
import com.talrazo.ragaaha.ui.DeviceAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Deep recovery with real Android root (su): image → carve → preview → save.
 * The chosen partition is first imaged to a file, then run through the signature carver.
 *
 * A scan only starts after the user accepts a consent dialog.
 */
public class RootActivity extends Activity {

    /**
     * 8L << 30 is 8,589,934,592 bytes (8 GiB); carving sees at most this many bytes of the image,
     * whatever the partition size.
     */
    private static final long SCAN_LIMIT = 8L << 30;   // carve the first 8 GB
    /**
     * Request code that onActivityResult matches to recognise the folder picker's reply.
     */
    private static final int REQ_DEST = 31;

    private ListView devices;
    private View workBox, progressFill, resultsBox;
    private TextView workText, resultsTitle, resultsEmpty;
    private GridView grid;
    private Button restoreButton;
    private TextView rootState;

    private DeviceAdapter deviceAdapter;
    private CarvedAdapter carvedAdapter;
    /**
     * Set to true by the cancel button and onDestroy on the UI thread and polled by the scan
     * thread, so it is volatile for cross-thread visibility; startScan clears it before each run.
     */
    private volatile boolean cancelled;
    /**
     * Assigned on the scan thread before carving starts; extract writes every carved file into it.
     */
    private File carvedDir;
    /**
     * Null until the first successful folder pick; after that, restore presses skip the picker and
     * copy straight into it.
     */
    private Uri destTree;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_root);
        devices = findViewById(R.id.devices);
        workBox = findViewById(R.id.work_box);
        workText = findViewById(R.id.work_text);
        progressFill = findViewById(R.id.progress_fill);
        resultsBox = findViewById(R.id.results_box);
        resultsTitle = findViewById(R.id.results_title);
        grid = findViewById(R.id.grid);
        resultsEmpty = findViewById(R.id.results_empty);
        restoreButton = findViewById(R.id.btn_restore);
        rootState = findViewById(R.id.root_state);

        deviceAdapter = new DeviceAdapter(this); devices.setAdapter(deviceAdapter);
        carvedAdapter = new CarvedAdapter(this); grid.setAdapter(carvedAdapter);

        // Cancel only raises the flag; the worker stops at its next progress callback, so the
        // status text changes before the work actually ends.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { cancelled = true; workText.setText("بيوقف…"); }
        });
        devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                askConsent(deviceAdapter.getItem(pos));
            }
        });
        // Images (jpg, png, gif) open in PreviewActivity on tap; every other type toggles
        // selection instead. The meta line wraps the hex offset in U+200E marks so it keeps
        // left-to-right order inside right-to-left text.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                CarvedItem c = carvedAdapter.getItem(pos);
                if ("jpg".equalsIgnoreCase(c.found.ext) || "png".equalsIgnoreCase(c.found.ext) || "gif".equalsIgnoreCase(c.found.ext)) {
                    Intent i = new Intent(RootActivity.this, PreviewActivity.class);
                    i.putExtra("path", c.file.getAbsolutePath());
                    i.putExtra("meta", c.found.type + " • " + Fmt.bytesLatin(c.found.length) + " • \u200e" + Fmt.hex(c.found.offset) + "\u200e");
                    startActivity(i);
                } else {
                    c.selected = !c.selected; carvedAdapter.notifyDataSetChanged(); updateBar();
                }
            }
        });
        // Long press always toggles selection, which is the only way to select an image because a
        // tap on one opens the preview. Returning true consumes the event so the tap handler does
        // not also fire.
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                carvedAdapter.getItem(pos).selected = !carvedAdapter.getItem(pos).selected;
                carvedAdapter.notifyDataSetChanged(); updateBar(); return true;
            }
        });
        restoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // First press opens the picker, and onActivityResult then calls copySelected;
                // later presses copy directly into the remembered tree.
                if (destTree == null) pickDest(); else copySelected();
            }
        });

        checkRoot();
    }

    // ------------------------------------------------------------- probe root

    private void checkRoot() {
        rootState.setText(R.string.root_checking);
        // RootAccess is queried off the UI thread. The device rows, including each size, are built
        // there and handed to applyRootState only once all are ready.
        new Thread(new Runnable() {
            public void run() {
                final boolean ok = RootAccess.isRooted();
                final List<DeviceAdapter.Row> rows = new ArrayList<DeviceAdapter.Row>();
                if (ok) {
                    List<RootShell.Device> ds = RootAccess.listDevices();
                    for (RootShell.Device d : ds) rows.add(new DeviceAdapter.Row(d.name, d.path, RootAccess.deviceSize(d.path)));
                }
                runOnUiThread(new Runnable() { public void run() { applyRootState(ok, rows); } });
            }
        }, "root-probe").start();
    }

    /**
     * Without root every working area is hidden, leaving just the status line. With root but no
     * rows, the list is hidden and the status text is replaced to explain that nothing was
     * readable.
     */
    void applyRootState(boolean ok, List<DeviceAdapter.Row> rows) {
        if (!ok) {
            rootState.setText(R.string.root_no_root);
            devices.setVisibility(View.GONE);
            resultsBox.setVisibility(View.GONE);
            workBox.setVisibility(View.GONE);
            return;
        }
        rootState.setText(R.string.root_found);
        deviceAdapter.setRows(rows);
        devices.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
        if (rows.isEmpty()) rootState.setText("الروت موجود بس مفيش أقسام مقروءة");
    }

    // ------------------------------------------------------------ scan flow

    private void askConsent(final DeviceAdapter.Row row) {
        // The size shows as a question mark when the row reports 0 or less. The scan starts only
        // from the positive button, so no imaging happens without this confirmation.
        View body = LayoutInflater.from(this).inflate(R.layout.dialog_consent, null);
        ((TextView) body.findViewById(R.id.body)).setText(
                getString(R.string.root_consent_body, row.name, row.size > 0 ? Fmt.bytes(row.size) : "؟"));
        AlertDialog d = new AlertDialog.Builder(this).setView(body)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.root_consent_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface i, int w) { startScan(row); }
                }).create();
        d.show();
        // The background is set after show() because the dialog window is checked for null before
        // styling it.
        if (d.getWindow() != null) d.getWindow().setBackgroundDrawableResource(R.drawable.bg_card);
    }

    private void startScan(final DeviceAdapter.Row row) {
        // Cleared before the thread starts so a cancel from an earlier scan does not stop this one
        // at once.
        cancelled = false;
        devices.setVisibility(View.GONE);
        findViewById(R.id.devices_title).setVisibility(View.GONE);
        workBox.setVisibility(View.VISIBLE);
        resultsBox.setVisibility(View.GONE);
        setProgress(0f);
        workText.setText(getString(R.string.root_imaging, Fmt.bytes(0), Fmt.bytes(row.size)));

        new Thread(new Runnable() {
            public void run() {
                // A fixed image path is reused, and any earlier image must be deleted first or the
                // scan aborts. Files in the carved folder are also wiped, so result numbering
                // restarts at 1.
                File image = new File(getExternalFilesDir(null), "scan.img");
                if (image.exists() && !image.delete()) { showError("مش قادر أمسح الصورة القديمة"); return; }
                carvedDir = new File(getExternalFilesDir(null), "carved");
                if (carvedDir.exists()) { File[] old = carvedDir.listFiles(); if (old != null) for (File f : old) f.delete(); }
                carvedDir.mkdirs();

                // Enough free space?
                long free = getExternalFilesDir(null).getUsableSpace();
                // A size of 0 or less means the size is unknown, so the check is skipped and
                // imaging proceeds regardless of free space.
                if (row.size > 0 && free < row.size) {
                    showError(getString(R.string.root_space, Fmt.bytes(free), Fmt.bytes(row.size)));
                    return;
                }
                try {
                    RootAccess.image(row.path, row.size, image, new RootAccess.Progress() {
                        public void onProgress(final long done, final long total) {
                            // The fraction is clamped to 1 and is 0 when the total is unknown. For
                            // example, 512 MiB done of 2 GiB gives 0.25. The text then shows f
                            // times the row size, or 0 bytes when the size is unknown.
                            final float f = total > 0 ? Math.min(1f, done / (float) total) : 0f;
                            runOnUiThread(new Runnable() { public void run() {
                                setProgress(f);
                                workText.setText(getString(R.string.root_imaging, Fmt.bytes((long)(f * (row.size > 0 ? row.size : 0))), Fmt.bytes(row.size)));
                            }});
                        }
                        // Polled by RootAccess.image so a cancel can abort imaging mid-copy.
                        public boolean cancelled() { return cancelled; }
                    });
                } catch (Exception e) { showError("النسخ وقف: " + e.getMessage()); return; }

                runOnUiThread(new Runnable() { public void run() { workText.setText(R.string.root_carving); setProgress(0f); } });

                final List<CarvedItem> items = new ArrayList<CarvedItem>();
                FileSource src = null;
                try {
                    src = new FileSource(image);
                    final FileSource finalSrc = src;
                    // Limits carving to the first SCAN_LIMIT bytes of the image. For an image of 3
                    // GiB, total is 3 GiB; for 20 GiB it is 8 GiB.
                    final long total = Math.min(src.length(), SCAN_LIMIT);
                    // Wraps the image so the carver sees a clamped length. Reads at or past total
                    // return -1, and a read near the end is shortened. For example, pos = total −
                    // 100 with len 65536 reads only 100 bytes.
                    ByteSource clamped = new ByteSource() {
                        public long length() { return total; }
                        public int read(long pos, byte[] buf, int off, int len) throws IOException {
                            if (pos >= total) return -1;
                            return finalSrc.read(pos, buf, off, (int) Math.min(len, total - pos));
                        }
                        // Closing is left to the finally block, which closes the underlying
                        // FileSource exactly once.
                        public void close() {}
                    };
                    new Carver(clamped).carve(new Carver.Listener() {
                        public void onFound(Carver.Found f) {
                            // Extraction reads from the unclamped finalSrc, so a match starting
                            // before the limit is copied with its full length even if it runs past
                            // it. An item is added only if extract succeeds, so the number (size +
                            // 1) counts successful extractions.
                            try { File out = extract(finalSrc, f, carvedDir, items.size() + 1); items.add(new CarvedItem(f, out)); } catch (Exception ignored) {}
                        }
                        public boolean onProgress(long done, long bytesTotal) {
                            final float f = bytesTotal > 0 ? done / (float) bytesTotal : 0f;
                            runOnUiThread(new Runnable() { public void run() { setProgress(f); workText.setText(getString(R.string.root_carving)); } });
                            // Returning false asks the carver to stop. Items already found are
                            // still shown, because execution continues to showResults.
                            return !cancelled;
                        }
                    });
                } catch (Exception e) { showError("التقطيع وقف: " + e.getMessage()); return; }
                finally { if (src != null) try { src.close(); } catch (Exception ignored) {} }

                // The list is copied before handing it to the UI thread, so the adapter never
                // shares the list the worker filled.
                final List<CarvedItem> finalList = new ArrayList<CarvedItem>(items);
                runOnUiThread(new Runnable() { public void run() { showResults(finalList); } });
            }
        }, "root-scan").start();
    }

    private File extract(FileSource src, Carver.Found f, File dir, int n) throws Exception {
        // The name holds the 1-based sequence number and the hex offset. For example, the third
        // find at offset 0x1a2b becomes carved_3_1a2b.jpg.
        File out = new File(dir, "carved_" + n + "_" + Long.toHexString(f.offset) + "." + f.ext);
        RandomAccessFile raf = new RandomAccessFile(out, "rw");
        try {
            byte[] buf = new byte[65536];
            long left = f.length;
            long pos = f.offset;
            while (left > 0) {
                // Copies in 64 KiB chunks. For example, a length of 150,000 reads 65,536, 65,536
                // and then 18,928 bytes. A short or failed read (0 or less) ends the loop and
                // leaves a truncated file instead of throwing.
                int read = src.read(pos, buf, 0, (int) Math.min(65536, left));
                if (read <= 0) break;
                raf.write(buf, 0, read);
                pos += read; left -= read;
            }
        } finally { raf.close(); }
        return out;
    }

    void showResults(List<CarvedItem> items) {
        workBox.setVisibility(View.GONE);
        devices.setVisibility(View.GONE);
        findViewById(R.id.devices_title).setVisibility(View.GONE);
        resultsBox.setVisibility(View.VISIBLE);
        carvedAdapter.setItems(items);
        // An empty result hides the grid and shows the empty label. Otherwise the title reports
        // the count, together with a note that only the first 8 GB were covered.
        if (items.isEmpty()) {
            resultsEmpty.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
            resultsTitle.setText("مفيش ملفات اتلقت");
        } else {
            resultsEmpty.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
            resultsTitle.setText(getString(R.string.root_found_n, items.size(), "أول 8 جيجا"));
        }
        updateBar();
    }

    /**
     * Sets the fill bar's width as a fraction of its parent's width, with f clamped to 0..1.
     */
    private void setProgress(float f) {
        View parent = (View) progressFill.getParent();
        // Before layout the parent width is 0, so the screen width minus 64 dp is used. For
        // example, 1080 px at density 3 gives 1080 − 192 = 888, and f = 0.5 makes the fill 444 px.
        final int track = parent.getWidth() > 0 ? parent.getWidth() : getResources().getDisplayMetrics().widthPixels - dp(64);
        progressFill.getLayoutParams().width = (int) (track * Math.max(0f, Math.min(1f, f)));
        progressFill.requestLayout();
    }
    /**
     * Converts dp to pixels with rounding; 64 dp at density 2.75 gives 176.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Callable from any thread. It posts to the UI thread, hides the work area and brings back the
     * device list so another partition can be chosen.
     */
    private void showError(final String msg) {
        runOnUiThread(new Runnable() { public void run() {
            workBox.setVisibility(View.GONE);
            devices.setVisibility(View.VISIBLE);
            findViewById(R.id.devices_title).setVisibility(View.VISIBLE);
            Toast.makeText(RootActivity.this, msg, Toast.LENGTH_LONG).show();
        }});
    }

    // ------------------------------------------------------------- restore

    private void updateBar() {
        // The button is enabled only when at least one item is selected, and its label shows the
        // count.
        int n = carvedAdapter.selectedCount();
        restoreButton.setEnabled(n > 0);
        restoreButton.setText(n > 0 ? getString(R.string.trash_restore_n, n) : getString(R.string.trash_restore));
    }

    private void pickDest() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Asks for read, write and persistable grants on the tree the user picks.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(i, REQ_DEST);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker or missing URI leaves destTree null, so the next press opens the
        // picker again.
        if (req == REQ_DEST && res == RESULT_OK && data != null && data.getData() != null) {
            destTree = data.getData();
            copySelected();
        }
    }

    private void copySelected() {
        final List<CarvedItem> sel = new ArrayList<CarvedItem>();
        // The selection is gathered on the UI thread, and only this snapshot is handed to the copy
        // thread.
        for (CarvedItem c : carvedAdapter.items()) if (c.selected) sel.add(c);
        if (sel.isEmpty()) { Toast.makeText(this, R.string.trash_none_selected, Toast.LENGTH_SHORT).show(); return; }
        final Uri dest = destTree;
        new Thread(new Runnable() { public void run() {
            // Converts the tree URI into the document URI of its root, which createDocument needs
            // as a parent.
            Uri tree = DocumentsContract.buildDocumentUriUsingTree(dest, DocumentsContract.getTreeDocumentId(dest));
            int ok = 0;
            for (CarvedItem c : sel) {
                try {
                    // Names use the decimal offset, for example recovered_6699.jpg for offset
                    // 0x1a2b. A null document or stream skips that item, and any exception also
                    // skips it, so the final toast counts only completed copies.
                    Uri doc = DocumentsContract.createDocument(getContentResolver(), tree, mimeFor(c.found.ext), "recovered_" + c.found.offset + "." + c.found.ext);
                    if (doc == null) continue;
                    try (InputStream in = new FileInputStream(c.file);
                         OutputStream out = getContentResolver().openOutputStream(doc)) {
                        if (out == null) continue;
                        byte[] buf = new byte[65536]; int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        out.flush();
                    }
                    ok++;
                } catch (Exception ignored) {}
            }
            final int restored = ok;
            runOnUiThread(new Runnable() { public void run() {
                Toast.makeText(RootActivity.this, getString(R.string.scan_restored, restored), Toast.LENGTH_LONG).show();
            }});
        }}, "carved-copy").start();
    }

    /**
     * Only jpg, png, pdf, mp4 and docx get specific types, matched case-insensitively; anything
     * else, gif included, is saved as application/octet-stream.
     */
    private static String mimeFor(String ext) {
        if ("jpg".equalsIgnoreCase(ext)) return "image/jpeg";
        if ("png".equalsIgnoreCase(ext)) return "image/png";
        if ("pdf".equalsIgnoreCase(ext)) return "application/pdf";
        if ("mp4".equalsIgnoreCase(ext)) return "video/mp4";
        if ("docx".equalsIgnoreCase(ext)) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        return "application/octet-stream";
    }

    /**
     * Raising the flag lets a running scan stop at its next progress check once the activity goes
     * away.
     */
    @Override protected void onDestroy() { cancelled = true; super.onDestroy(); }
}
