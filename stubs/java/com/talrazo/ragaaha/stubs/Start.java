/*
 * The start run: starts the app's launcher activity under Robolectric, which stands in for the
 * Android host, with the stand-ins of stubs/ registered (surefire puts stubs/su first on PATH), and
 * prints what the home screen shows once its root check has answered. Run it with
 * `mvn -q test -Dtest=Start`; the plain test run leaves it out by its name.
 */
package com.talrazo.ragaaha.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MediaStoreStub.register();
        DocumentsStub.register();
        new File(System.getenv("SU_STUB_BLOCK_DIR"), "by-name").mkdirs();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        TextView state = home.findViewById(com.talrazo.ragaaha.R.id.root_state);
        long end = System.currentTimeMillis() + 20000;
        while (state.getText().length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Started " + launch.getComponent().getShortClassName() + ":");
        print(home.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        } else if (v instanceof Button) {
            System.out.println("  [" + ((Button) v).getText() + "] " + (v.isEnabled() ? "enabled" : "disabled"));
        } else if (v instanceof TextView) {
            System.out.println("  " + ((TextView) v).getText());
        }
    }
}
