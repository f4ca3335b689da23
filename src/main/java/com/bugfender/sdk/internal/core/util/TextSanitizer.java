package com.bugfender.sdk.internal.core.util;

/**
 * Log text is stored and sent without control characters (other than tab and line breaks) and
 * without halves of surrogate pairs; each such char becomes U+FFFD.
 */
public final class TextSanitizer {
    private TextSanitizer() {
    }

    public static boolean needsSanitizing(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (unsafe(text, i)) {
                return true;
            }
        }
        return false;
    }

    public static String sanitize(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            out.append(unsafe(text, i) ? '\uFFFD' : text.charAt(i));
        }
        return out.toString();
    }

    private static boolean unsafe(String text, int i) {
        char c = text.charAt(i);
        if (Character.isHighSurrogate(c)) {
            return i + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(i + 1));
        }
        if (Character.isLowSurrogate(c)) {
            return i == 0 || !Character.isHighSurrogate(text.charAt(i - 1));
        }
        return Character.isISOControl(c) && c != '\t' && c != '\n' && c != '\r';
    }
}
