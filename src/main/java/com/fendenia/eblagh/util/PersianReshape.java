package com.fendenia.eblagh.util;

import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;

public class PersianReshape {

    /**
     * Replaces Persian and Arabic letters with their contextual (isolated, initial, medial or
     * final) presentation forms, for text in logical order.
     */
    public static String reshape(String text) throws ArabicShapingException {
        return new ArabicShaping(ArabicShaping.LETTERS_SHAPE | ArabicShaping.LENGTH_GROW_SHRINK
                | ArabicShaping.TEXT_DIRECTION_LOGICAL).shape(text);
    }
}
