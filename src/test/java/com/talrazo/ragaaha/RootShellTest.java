/*
 * Checks RootShell's command builders against its read-only gate. Each builder's output passes
 * isReadOnly, while a dd that writes, chained commands and cat fail it. Builders throw
 * IllegalArgumentException on paths outside /dev/block, on ".." segments, and on a second ddRead
 * argument of 65; assertReadOnly throws SecurityException on a write. The second test parses a
 * by-name ls listing and the uid from id output.
 */
package com.talrazo.ragaaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrazo.ragaaha.core.pure.RootShell;

import org.junit.Test;

import java.util.List;

public class RootShellTest {

    /**
     * Passes only when building throws IllegalArgumentException; a built command, or any other
     * exception, fails the test.
     */
    private static void refused(Runnable build) {
        try {
            build.run();
            fail("built a command it should refuse");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void onlyTheReadOnlyCommandsPass() {
        // A second ddRead argument of 1 is accepted; 65 is refused below.
        assertTrue(RootShell.isReadOnly(RootShell.ddRead("/dev/block/by-name/userdata", 1)));
        assertTrue(RootShell.isReadOnly(RootShell.deviceSize("/dev/block/sda5")));
        assertTrue(RootShell.isReadOnly(RootShell.listByNames()));
        assertTrue(RootShell.isReadOnly(RootShell.listPlatformByNames("msm_sdcc.1")));
        assertTrue(RootShell.isReadOnly(RootShell.id()));

        // A dd writing to a device, commands joined with ";" or "&&", and a cat that only reads
        // all fail, so passing takes more than leaving out writes.
        assertFalse(RootShell.isReadOnly("dd if=/dev/block/sda5 of=/dev/block/sda6 bs=1M"));
        assertFalse(RootShell.isReadOnly("id; reboot"));
        assertFalse(RootShell.isReadOnly("id && id"));
        assertFalse(RootShell.isReadOnly("cat /dev/block/sda5"));
        // ".." after /dev/block, a path outside /dev/block and a platform name with ".." are
        // refused when the command is built.
        refused(() -> RootShell.ddRead("/dev/block/../../sdcard/x", 1));
        refused(() -> RootShell.deviceSize("/sdcard/x"));
        refused(() -> RootShell.ddRead("/dev/block/sda5", 65));
        refused(() -> RootShell.listPlatformByNames("x/../.."));
        try {
            RootShell.assertReadOnly("dd if=/dev/zero of=/dev/block/sda5");
            fail("a write passed");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void parsesTheByNameListingAndTheUid() {
        // Only the boot link is kept: the "total" line, a target containing "..", a target outside
        // /dev/block and a line that is not a link are all dropped.
        List<RootShell.Device> d = RootShell.parseByNameListing("total 0\n"
                + "lrwxrwxrwx 1 root root 16 2024-01-01 00:00 boot -> /dev/block/sda5\n"
                + "lrwxrwxrwx 1 root root 16 2024-01-01 00:00 evil -> /dev/block/../sdcard\n"
                + "lrwxrwxrwx 1 root root 16 2024-01-01 00:00 odd -> /data/x\n"
                + "-rw-r--r-- 1 root root 16 2024-01-01 00:00 plain\n");
        assertEquals(1, d.size());
        assertEquals("boot", d.get(0).name);
        assertEquals("/dev/block/sda5", d.get(0).path);
        // The number after "uid=" is read; text without it gives -1.
        assertEquals(0, RootShell.parseUid("uid=0(root) gid=0(root)"));
        assertEquals(2000, RootShell.parseUid("uid=2000(shell) gid=2000(shell)"));
        assertEquals(-1, RootShell.parseUid("su: permission denied"));
    }
}
