package com.evrinix.trandr.tool;

/**
 * Compares dotted version names such as "2.10.1", part by part as numbers. A missing or
 * non-numeric part counts as 0, so "2.1" equals "2.1.0".
 */
public class Version {

    /**
     * True when version is newer than other.
     */
    public static boolean compareVersion(String version, String other) {
        String[] left = version.split("\\.");
        String[] right = other.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? toNumber(left[i]) : 0;
            int r = i < right.length ? toNumber(right[i]) : 0;
            if (l != r) {
                return l > r;
            }
        }
        return false;
    }

    private static int toNumber(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
