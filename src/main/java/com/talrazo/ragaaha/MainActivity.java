/*
 * Builds the home screen, where three buttons open the trash, scan and root screens, and starts a
 * background root check whose result is posted back to the UI thread to style the root badge and
 * enable or disable the root button. It also holds two static helpers that take any Activity: one
 * tests whether media read permission is granted and one requests it, both choosing the permission
 * set by API level 33.
 */
package com.talrazo.ragaaha;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrazo.ragaaha.core.pure.RootAccess;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_trash).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(new Intent(MainActivity.this, TrashActivity.class));
                    }
                });
        findViewById(R.id.btn_scan).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(new Intent(MainActivity.this, ScanActivity.class));
                    }
                });
        // Kept final so the background check can reach it later; the button becomes usable only
        // once the check reports root.
        final Button root = findViewById(R.id.btn_root);
        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, RootActivity.class));
            }
        });
        // استكشاف الروت بخيط خلفي
        checkRoot(root);
    }

    /** يستكشف الروت بالخلفية ثم يحدّث شارة الحالة وزر الروت. */
    private void checkRoot(final Button root) {
        // Runs on its own named thread so the layout appears before the root test finishes; the
        // result is handed to the UI thread because views may only be changed there.
        new Thread(new Runnable() {
            public void run() {
                final boolean rooted = RootAccess.isRooted();
                runOnUiThread(new Runnable() {
                    public void run() { showRootState(rooted, root); }
                });
            }
        }, "root-check").start();
    }

    /**
     * Both branches set badge text, colour, background, state string and button enablement, so a
     * later call with the other value fully replaces the earlier look.
     */
    void showRootState(boolean rooted, Button root) {
        TextView badge = findViewById(R.id.root_badge);
        TextView state = findViewById(R.id.root_state);
        if (rooted) {
            badge.setText("متجذر");
            badge.setTextColor(getResources().getColor(R.color.accent));
            badge.setBackgroundResource(R.drawable.bg_chip);
            state.setText(R.string.root_found);
            root.setEnabled(true);
        } else {
            badge.setText("بدون روت");
            badge.setTextColor(getResources().getColor(R.color.amber));
            badge.setBackgroundResource(R.drawable.bg_chip_amber);
            state.setText(R.string.root_missing);
            root.setEnabled(false);
        }
    }

    /** يتحقق من صلاحية الوصول للوسائط حسب إصدار أندرويد. */
    static boolean hasMediaPermission(Activity a) {
        // From API 33 read access is split by media type; either images or video being granted
        // counts as enough, so a user who allowed only one still passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return a.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED
                    || a.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return a.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * requestCode is passed on unchanged, so the caller's permission result callback can tell
     * which request returned.
     */
    static void requestMediaPermission(Activity a, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            a.requestPermissions(new String[]{
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            }, requestCode);
        } else {
            a.requestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE
            }, requestCode);
        }
    }
}
