package com.fendenia.util;

public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * False for null, empty or whitespace-only text.
     */
    public static boolean isNotBlank(String text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (!Character.isWhitespace(text.charAt(i)))
                    return true;
            }
        }
        return false;
    }
}
