package com.talrazo.ragaaha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.talrazo.ragaaha.stubs.DocumentsStub;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Waits for a screen's background thread, running what it posts to the main thread. */
final class Screens {
    private Screens() {}

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Restores the selection into {@code dest}, picked when asked, and waits for the toast. */
    static String restoreInto(Activity a, File dest, int copies) throws InterruptedException {
        a.findViewById(R.id.btn_restore).performClick();
        DocumentsStub.pick(a, dest);
        String copied = a.getString(R.string.scan_restored, copies);
        waitFor(() -> copied.equals(ShadowToast.getTextOfLatestToast()));
        return copied;
    }
}
