/*
 * Runs MainActivity under Robolectric. The test waits for the background root check to enable the
 * root button and show the found text, and checks that each home button starts its own screen. It
 * then calls showRootState directly with both values to check the button's enabled state, the
 * state text and the badge colour.
 */
package com.talrazo.ragaaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeOpensEachScreenAndFollowsTheRootCheck() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Button root = a.findViewById(R.id.btn_root);
        // The stand-in su on PATH answers uid 0, so the background check enables the root button.
        Screens.waitFor(() -> root.isEnabled());
        assertEquals(a.getString(R.string.root_found),
                ((TextView) a.findViewById(R.id.root_state)).getText().toString());

        // getNextStartedActivity removes the intent it returns, so each check sees only the screen
        // its own click started.
        a.findViewById(R.id.btn_trash).performClick();
        assertEquals(TrashActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btn_scan).performClick();
        assertEquals(ScanActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        root.performClick();
        assertEquals(RootActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Called on the test thread and checked straight away, with no waiting, so the views must
        // change within the call.
        a.showRootState(false, root);
        assertFalse(root.isEnabled());
        assertEquals(a.getString(R.string.root_missing),
                ((TextView) a.findViewById(R.id.root_state)).getText().toString());
        assertEquals(a.getColor(R.color.amber),
                ((TextView) a.findViewById(R.id.root_badge)).getCurrentTextColor());
        a.showRootState(true, root);
        assertTrue(root.isEnabled());
        assertEquals(a.getColor(R.color.accent),
                ((TextView) a.findViewById(R.id.root_badge)).getCurrentTextColor());
    }
}
