// Stand-in for the platform's kd.bos.util.StringUtils: string checks and helpers.
package kd.bos.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] WORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** null, empty or the text "null" (white space such as line.separator is a value) */
    public static boolean isNull(String s) {
        return isEmpty(s) || "null".equalsIgnoreCase(s);
    }

    /** an integer or decimal number, optionally signed */
    public static boolean isNumberString(String s) {
        return s != null && s.matches("[-+]?\\d+(\\.\\d+)?");
    }

    /** digits only */
    public static boolean isNumericString(String s) {
        return s != null && s.matches("\\d+");
    }

    public static String randomWord(int length) {
        char[] cs = new char[length];
        for (int i = 0; i < length; i++) {
            cs[i] = WORD_CHARS[RANDOM.nextInt(WORD_CHARS.length)];
        }
        return new String(cs);
    }

    /** splits on any of the separators; removeEmpty drops empty parts */
    public static String[] split(String s, boolean removeEmpty, char[] separators) {
        if (s == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (new String(separators).indexOf(c) >= 0) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        if (removeEmpty) {
            parts.removeIf(String::isEmpty);
        }
        return parts.toArray(new String[0]);
    }
}
