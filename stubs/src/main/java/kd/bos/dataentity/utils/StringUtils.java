// Stand-in for the host's string helpers.
package kd.bos.dataentity.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** Whether a value is null or its text is blank. */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().isBlank();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static int length(String s) {
        return s == null ? 0 : s.length();
    }

    public static String lowerCase(String s) {
        return s == null ? null : s.toLowerCase();
    }

    public static String stripToEmpty(String s) {
        return s == null ? "" : s.strip();
    }

    public static boolean endsWith(String s, String suffix) {
        return s == null || suffix == null ? s == null && suffix == null : s.endsWith(suffix);
    }
}
