/*
 * Turns byte counts into short readable strings with Arabic or ASCII unit suffixes, and maps
 * finding kinds to Arabic labels. Both byte formatters divide by 1024 per unit step and share
 * one() for rounding.
 */
package com.talrazo.ragaaha.core.pure;

/** Small formatting helpers. */
public final class Fmt {

    private Fmt() {
    }

    /** Human byte count with Arabic unit names. */
    public static String bytes(long n) {
        // Negative counts have no meaningful size, so a question-mark placeholder is returned
        // instead.
        if (n < 0) {
            return "؟";
        }
        if (n < 1024) {
            return n + " بايت";
        }
        // For example, 1536 gives k = 1.5, which is below 1024, so the result is "1.5" plus the
        // kilo suffix.
        double k = n / 1024.0;
        if (k < 1024) {
            return one(k) + " كيلو";
        }
        double m = k / 1024.0;
        if (m < 1024) {
            return one(m) + " ميجا";
        }
        // Gigabytes is the top unit, so very large counts keep growing the number instead of
        // moving to a larger unit.
        return one(m / 1024.0) + " جيجا";
    }

    /** ASCII-only byte count. */
    public static String bytesLatin(long n) {
        if (n < 0) {
            return "?";
        }
        if (n < 1024) {
            return n + " B";
        }
        double k = n / 1024.0;
        if (k < 1024) {
            return one(k) + " KB";
        }
        double m = k / 1024.0;
        if (m < 1024) {
            return one(m) + " MB";
        }
        return one(m / 1024.0) + " GB";
    }

    private static String one(double v) {
        // Values of 10 and above drop the decimal, while smaller ones keep one: 1.5 prints "1.5"
        // and 20.0 prints "20". Rounding can reach 1024, so 1023.7 prints "1024". Locale.US keeps
        // the decimal separator a period.
        return String.format(java.util.Locale.US, v >= 10 ? "%.0f" : "%.1f", v);
    }

    /** Upper-case hex with 0x prefix. */
    public static String hex(long v) {
        return "0x" + Long.toHexString(v).toUpperCase(java.util.Locale.US);
    }

    /** Arabic label for a finding kind. */
    public static String kindLabel(String kind) {
        if (Classifier.HIDDEN.equals(kind)) {
            return "مخفي";
        }
        if (Classifier.CACHE.equals(kind)) {
            return "كاش";
        }
        if (Classifier.UNINDEXED.equals(kind)) {
            return "مش في المعرض";
        }
        // Unknown kinds, including null, are returned unchanged.
        return kind;
    }
}
