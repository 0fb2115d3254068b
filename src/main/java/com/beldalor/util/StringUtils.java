package com.beldalor.util;

/**
 * Text clean-up for values placed in DIDL-Lite metadata.
 */
public abstract class StringUtils {

    /**
     * Drops the characters XML 1.0 does not allow (control characters other than tab, line feed and
     * carriage return, lone surrogates, U+FFFE and U+FFFF) and trims the rest; null gives "". The
     * result passes through unchanged a second time.
     */
    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isHighSurrogate(c) && i + 1 < text.length()
                    && Character.isLowSurrogate(text.charAt(i + 1))) {
                out.append(c).append(text.charAt(++i));
            } else if (c == '\t' || c == '\n' || c == '\r'
                    || (c >= 0x20 && c < 0xFFFE && !Character.isSurrogate(c))) {
                out.append(c);
            }
        }
        return out.toString().trim();
    }
}
