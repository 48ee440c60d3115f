/*
 * Shows media items that TrashRepo finds in the system trash as a selectable grid and restores the
 * selection through one system confirmation built by MediaStore.createTrashRequest. onCreate
 * checks TrashRepo.supported() and the media permission first; load then runs TrashRepo.load on a
 * background thread and hands the result to showItems on the UI thread. restoreSelected opens the
 * system dialog, and onActivityResult reloads the grid once the user agrees. The loading flag
 * stops loads from overlapping.
 */
package com.talrazo.ragaaha;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrazo.ragaaha.core.TrashItem;
import com.talrazo.ragaaha.core.TrashRepo;
import com.talrazo.ragaaha.ui.TrashAdapter;

/** سلة الملفات المحذوفة: بتعرض اللي اتحذف، وبتسمح يستردها قبل ما يختفي. */
public class TrashActivity extends Activity {

    private static final int REQ_PERMISSION = 11;
    private static final int REQ_UNTRASH = 12;

    private GridView grid;
    private TextView summary, emptyText, progressText;
    private View emptyBox;
    private Button restore;

    private TrashAdapter adapter;
    /**
     * Touched only on the UI thread: set in load and cleared inside the runOnUiThread callback.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_trash);

        grid = findViewById(R.id.grid);
        summary = findViewById(R.id.summary);
        emptyText = findViewById(R.id.empty_text);
        emptyBox = findViewById(R.id.empty_box);
        restore = findViewById(R.id.btn_restore);
        progressText = findViewById(R.id.progress_text);

        adapter = new TrashAdapter(this);
        grid.setAdapter(adapter);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_all).setOnClickListener(v -> toggleAll());

        grid.setOnItemClickListener((p, v, pos, id) -> {
            TrashItem it = adapter.getItem(pos);
            it.selected = !it.selected;
            adapter.notifyDataSetChanged();
            updateBar();
        });

        // ضغطة مطوّلة = معاينة بدل الاختيار
        grid.setOnItemLongClickListener((p, v, pos, id) -> {
            TrashItem it = adapter.getItem(pos);
            Intent i = new Intent(this, PreviewActivity.class);
            i.putExtra("uri", it.uri.toString());
            i.putExtra("video", it.video);
            // Size in whole MiB by integer division, e.g. 5,000,000 bytes gives 4.
            i.putExtra("meta", it.name + " • "
                    + (it.size / 1024L / 1024L) + " ميجا • باقي " + it.daysLeft + " يوم");
            startActivity(i);
            return true;
        });

        restore.setOnClickListener(v -> restoreSelected());

        // On unsupported systems the screen stops here, never asking for permission or loading.
        if (!TrashRepo.supported()) {
            summary.setText(R.string.trash_old_android);
            emptyText.setText(R.string.trash_old_android);
            emptyBox.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
            return;
        }

        // When permission has to be asked for, loading waits for onRequestPermissionsResult.
        if (!MainActivity.hasMediaPermission(this)) {
            MainActivity.requestMediaPermission(this, REQ_PERMISSION);
        } else {
            load();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code != REQ_PERMISSION) return;
        if (MainActivity.hasMediaPermission(this)) {
            load();
        } else {
            summary.setText(R.string.trash_perm);
            emptyText.setText(R.string.trash_perm);
            emptyBox.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
        }
    }

    private void load() {
        // Ignores repeat calls while a load thread is still running.
        if (loading) return;
        loading = true;
        summary.setText(R.string.trash_scanning);
        new Thread(() -> {
            final TrashRepo.Result r = TrashRepo.load(this);
            runOnUiThread(() -> {
                loading = false;
                showItems(r.items);
                // The error text replaces the summary only when nothing came back; partial results
                // with an error show normally.
                if (r.error != null && r.items.isEmpty()) {
                    summary.setText(R.string.trash_perm);
                }
            });
        }, "trash-load").start();
    }

    void showItems(java.util.List<TrashItem> items) {
        adapter.setItems(items);
        boolean none = items.isEmpty();
        grid.setVisibility(none ? View.GONE : View.VISIBLE);
        emptyBox.setVisibility(none ? View.VISIBLE : View.GONE);
        if (none) {
            emptyText.setText(R.string.trash_empty);
            summary.setText(R.string.trash_empty);
        } else {
            // Summary shows the item count and the soonest expiry, e.g. items with 3 and 12 days
            // left give 3.
            int minDays = Integer.MAX_VALUE;
            for (TrashItem t : items) minDays = Math.min(minDays, t.daysLeft);
            summary.setText(getString(R.string.trash_summary, items.size(), minDays));
        }
        updateBar();
    }

    private void updateBar() {
        int n = adapter.selectedCount();
        restore.setEnabled(n > 0);
        restore.setText(n > 0
                ? getString(R.string.trash_restore_n, n)
                : getString(R.string.trash_restore));
        // updateBar also hides the progress text, so every list refresh clears it.
        progressText.setVisibility(View.GONE);
    }

    private void toggleAll() {
        // Requires a non-empty grid; with 4 of 4 selected the loop clears all, with 3 of 4 it
        // selects all.
        boolean allSelected = adapter.selectedCount() == adapter.getCount()
                && adapter.getCount() > 0;
        for (TrashItem it : adapter.items()) it.selected = !allSelected;
        adapter.notifyDataSetChanged();
        updateBar();
    }

    private void restoreSelected() {
        java.util.List<Uri> uris = new java.util.ArrayList<>();
        for (TrashItem it : adapter.items()) if (it.selected) uris.add(it.uri);
        if (uris.isEmpty()) {
            Toast.makeText(this, R.string.trash_none_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        // createTrashRequest exists only from Android 11 (API 30, R) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Toast.makeText(this, R.string.trash_old_android, Toast.LENGTH_LONG).show();
            return;
        }
        // نظام Android يطلع شاشة تأكيد الاستعادة — موافقة واحدة على الدفعة
        PendingIntent pi = MediaStore.createTrashRequest(getContentResolver(), uris, false);
        try {
            startIntentSenderForResult(pi.getIntentSender(), REQ_UNTRASH, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_UNTRASH) return;
        if (res == RESULT_OK) {
            // The count is read before load replaces the items, so it still reflects the selection
            // sent for restore.
            Toast.makeText(this, getString(R.string.trash_restored, adapter.selectedCount()),
                    Toast.LENGTH_SHORT).show();
            load();
        } else {
            Toast.makeText(this, R.string.trash_cancelled, Toast.LENGTH_SHORT).show();
        }
    }
}
