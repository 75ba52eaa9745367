package com.fendenia.util;

/**
 * The checks the app calls, handed on to commons-lang3.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return org.apache.commons.lang3.StringUtils.isEmpty(text);
    }

    /**
     * False for null, empty or whitespace-only text.
     */
    public static boolean isNotBlank(String text) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(text);
    }
}
