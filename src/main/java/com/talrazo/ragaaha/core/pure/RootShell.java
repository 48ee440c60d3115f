/*
 * Builds the fixed set of root command strings and decides, through isReadOnly, whether a string
 * belongs to that set; it starts no processes. Builders validate their arguments, and those taking
 * a device path also check their own output before returning. RootAccess checks again in run, so a
 * string must pass both the write-marker scan and one exact pattern. The parsing half turns ls -l
 * link listings into name/path pairs and id output into a numeric uid.
 */
package com.talrazo.ragaaha.core.pure;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds, and only ever builds, the READ-ONLY commands Ragaaha sends through a
 * root shell, and parses their output.
 *
 * The only root operations it builds are:
 *   - {@code dd if=<device> bs=<n>{M}}   one-way read of a device to stdout
 *   - {@code ls -l /dev/block/...}        discover partitions by name
 *   - {@code blockdev --getsize64 <dev>}  ask the kernel how big a partition is
 *   - {@code id}                          confirm root actually granted
 *
 * Keeping construction here (pure, no Android, no execution) means the
 * question "can this tool modify a device" reads as a few small functions.
 *
 * Every command produced here is also kept inside a hard read-only allow-set by
 * {@link #assertReadOnly}; {@link RootAccess} calls it before running a command.
 */
public final class RootShell {

    private RootShell() {
    }

    // ---- command builders ---------------------------------------------------

    /**
     * One-way read of a block device to stdout. {@code dd} only reads
     * {@code if=}; the absence of any {@code of=} keeps it from writing to the
     * device. The caller captures stdout.
     *
     * @param devicePath an absolute {@code /dev/block/...} path
     * @param mib        block size in MiB, 1..64
     */
    public static String ddRead(String devicePath, int mib) {
        // Path validation runs before the size check, so a bad path reports the path error even
        // when mib is also out of range.
        requireDevicePath(devicePath);
        if (mib < 1 || mib > 64) {
            throw new IllegalArgumentException("bad block size");
        }
        // For "/dev/block/sda" with mib 1 this gives "dd if=/dev/block/sda bs=1M", which DD_READ
        // matches with the suffix M.
        String cmd = "dd if=" + devicePath + " bs=" + mib + "M";
        assertReadOnly(cmd);
        return cmd;
    }

    /**
     * Lists {@code /dev/block/by-name}. The entries are name symlinks, so this
     * reads no partition data.
     */
    public static String listByNames() {
        return "ls -l /dev/block/by-name";
    }

    /** Lists {@code by-name} under a platform dir. */
    public static String listPlatformByNames(String platform) {
        // Only letters, digits, underscore, dot and hyphen are accepted, the same class as the
        // platform group in LS_BY_NAME. A null argument throws NullPointerException from matches.
        if (!platform.matches("[A-Za-z0-9_.-]+")) {
            throw new IllegalArgumentException("bad platform name");
        }
        return "ls -l /dev/block/platform/" + platform + "/by-name";
    }

    /** Size of a block device in bytes, read from the kernel. Never touches data. */
    public static String deviceSize(String devicePath) {
        // Uses the same path rule as ddRead, so the path always fits BLOCKDEV_SIZE's path
        // character class.
        requireDevicePath(devicePath);
        String cmd = "blockdev --getsize64 " + devicePath;
        assertReadOnly(cmd);
        return cmd;
    }

    /** Reports the uid the shell runs as. */
    public static String id() {
        return "id";
    }

    // ---- read-only allow-set ------------------------------------------------

    /** Substrings that would make a command a write, never used by Ragaaha. */
    private static final String[] WRITE_MARKERS = {
            "of=", ">", ">>", "|", ";", "&&", "||", "`", "$(", "${",
            "mkfs", "mke2fs", "format", "wipe", "erase", "flash", "fastboot",
            "rm ", "rmdir", "mv ", "cp ", "dd if=/dev/zero",
            "tee ", "truncate", "chmod", "chown", "chattr", "setenforce",
            "mount", "umount", "reboot", "write", "restorecon", "ln ",
            "sync", "tune2fs", "e2fsck", "fsck",
    };

    /**
     * The size suffix may be K, M, G or absent, but ddRead only ever produces M.
     */
    private static final Pattern DD_READ =
            Pattern.compile("^dd if=(/dev/block/[A-Za-z0-9_./-]+) bs=(\\d+)([KMG]?)$");
    private static final Pattern BLOCKDEV_SIZE =
            Pattern.compile("^blockdev --getsize64 (/dev/block/[A-Za-z0-9_./-]+)$");
    private static final Pattern LS_BY_NAME =
            Pattern.compile("^ls -l /dev/block/(by-name|platform/[A-Za-z0-9_.-]+/by-name)$");
    private static final Pattern ID = Pattern.compile("^id$");

    /**
     * Returns true only when {@code command} is one of the exact read-only forms
     * above and contains no write marker. This is a conservative allow-list:
     * when in doubt it says false.
     */
    public static boolean isReadOnly(String command) {
        if (command == null) {
            return false;
        }
        // Leading and trailing whitespace is tolerated, but the anchored patterns still reject any
        // inner variation such as a doubled space.
        String c = command.trim();
        for (String marker : WRITE_MARKERS) {
            // Markers are raw substrings, so a device path containing one, such as "sync" or
            // "write", is refused even when its shape matches a pattern. The "|" marker alone also
            // catches "||".
            if (c.contains(marker)) {
                return false;
            }
        }
        // Passing the marker scan is not enough: the trimmed string must also match one complete
        // anchored form.
        return DD_READ.matcher(c).matches()
                || BLOCKDEV_SIZE.matcher(c).matches()
                || LS_BY_NAME.matcher(c).matches()
                || ID.matcher(c).matches();
    }

    /** Throws instead of returning false; the form {@link RootAccess} calls. */
    public static void assertReadOnly(String command) {
        // SecurityException is unchecked, so callers that catch Exception, as RootAccess's helpers
        // do, turn a refusal into their failure value.
        if (!isReadOnly(command)) {
            throw new SecurityException("root command refused, not read-only: "
                    + command);
        }
    }

    /**
     * The second pattern already admits everything the first does. ".." is rejected separately
     * because the character class allows both dots and slashes: "/dev/block/../x" matches the
     * pattern but throws here.
     */
    private static void requireDevicePath(String devicePath) {
        if (devicePath == null
                || !(devicePath.matches("^/dev/block/(by-name/)?[A-Za-z0-9_.-]+$")
                || devicePath.matches("^/dev/block/[A-Za-z0-9_./-]+$"))) {
            throw new IllegalArgumentException("bad device path: " + devicePath);
        }
        if (devicePath.contains("..")) {
            throw new IllegalArgumentException("bad device path: " + devicePath);
        }
    }

    // ---- parsing ------------------------------------------------------------

    public static final class Device {
        public final String name;
        public final String path; // resolved /dev/block target

        public Device(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    /**
     * Parses {@code ls -l /dev/block/by-name} output into name to resolved path.
     * Picks the target of the {@code ->} arrow, skipping entries whose name is a
     * path and targets that are not block device paths.
     */
    public static List<Device> parseByNameListing(String output) {
        List<Device> out = new ArrayList<>();
        if (output == null) {
            return out;
        }
        // Each line is handled on its own; lines without " -> ", such as a "total" header or a
        // non-link entry, are skipped.
        for (String line : output.split("\n")) {
            int arrow = line.indexOf(" -> ");
            if (arrow < 0) {
                continue;
            }
            String left = line.substring(0, arrow).trim();
            String right = line.substring(arrow + 4).trim();
            if (left.isEmpty() || right.isEmpty()) {
                continue;
            }
            // The link name is the last space-separated token on the left.
            String name = left.substring(left.lastIndexOf(' ') + 1);
            // For a line ending "boot -> /dev/block/sda5", the left side ends in "boot", giving
            // Device("boot", "/dev/block/sda5"). A left side with no space becomes the name whole.
            if (name.startsWith("/")) {
                continue; // not a name entry
            }
            if (!right.startsWith("/dev/block/")) {
                continue;
            }
            // Targets containing ".." are dropped, so every returned path stays textually under
            // /dev/block/.
            if (right.contains("..")) {
                continue;
            }
            out.add(new Device(name, right));
        }
        return out;
    }

    /** Parses {@code id} output into a uid, or -1 if no uid= field is present. */
    public static int parseUid(String idOutput) {
        if (idOutput == null) {
            return -1;
        }
        java.util.regex.Matcher m = Pattern.compile("uid=(\\d+)").matcher(idOutput);
        // "uid=0(root) gid=0(root)" yields 0. Only the first uid= match counts, and digits beyond
        // int range make parseInt throw NumberFormatException.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }
}
