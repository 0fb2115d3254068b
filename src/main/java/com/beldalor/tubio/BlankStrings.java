package com.beldalor.tubio;

public abstract class BlankStrings {
    /**
     * True for an empty string or one made only of whitespace. It steps by code point, so
     * surrogate pairs are tested whole. Null throws.
     */
    public static boolean isBlank(String str) {
        int length = str.length();
        int i = 0;
        while (i < length) {
            int codePointAt = str.codePointAt(i);
            if (!Character.isWhitespace(codePointAt)) {
                return false;
            }
            i += Character.charCount(codePointAt);
        }
        return true;
    }
}
