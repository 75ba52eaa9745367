package com.fendenia.eblagh.util;

import android.icu.lang.UCharacter;
import android.icu.lang.UProperty;
import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;

public class PersianReshape {
    // پ چ ژ گ ک ی and their isolated forms; the final, initial and medial forms follow each (ژ has
    // only a final one, as it joins only to the right).
    private static final String PERSIAN_LETTERS = "\u067E\u0686\u0698\u06AF\u06A9\u06CC";
    private static final String PERSIAN_ISOLATED_FORMS = "\uFB56\uFB7A\uFB8A\uFB92\uFB8E\uFBFC";

    /**
     * Replaces Persian and Arabic letters with their contextual (isolated, initial, medial or
     * final) presentation forms, for text in logical order. ArabicShaping gives forms from
     * Presentation Forms-B only and leaves the Persian letters, whose forms are in Forms-A, as
     * they are; these get theirs here with the same joining rules.
     */
    public static String reshape(String text) throws ArabicShapingException {
        StringBuilder shaped = new StringBuilder(new ArabicShaping(ArabicShaping.LETTERS_SHAPE
                | ArabicShaping.LENGTH_GROW_SHRINK | ArabicShaping.TEXT_DIRECTION_LOGICAL).shape(text));
        // The shaped text keeps the Persian letters in their order, so the n-th in the text is the
        // n-th there.
        for (int i = 0, j = -1; i < text.length(); i++) {
            int letter = PERSIAN_LETTERS.indexOf(text.charAt(i));
            if (letter < 0)
                continue;
            while (PERSIAN_LETTERS.indexOf(shaped.charAt(++j)) < 0) ;
            int before = joiningType(text, i, -1), after = joiningType(text, i, 1);
            boolean joinsBefore = before == UCharacter.JoiningType.DUAL_JOINING
                    || before == UCharacter.JoiningType.LEFT_JOINING || before == UCharacter.JoiningType.JOIN_CAUSING;
            boolean joinsAfter = text.charAt(i) != '\u0698' && (after == UCharacter.JoiningType.DUAL_JOINING
                    || after == UCharacter.JoiningType.RIGHT_JOINING || after == UCharacter.JoiningType.JOIN_CAUSING);
            shaped.setCharAt(j, (char) (PERSIAN_ISOLATED_FORMS.charAt(letter) + (joinsAfter ? 2 : 0) + (joinsBefore ? 1 : 0)));
        }
        return shaped.toString();
    }

    /**
     * The joining type of the nearest character before (step -1) or after (step 1) index,
     * skipping transparent ones such as the vowel marks; non-joining at either end.
     */
    private static int joiningType(String text, int index, int step) {
        for (int i = index + step; i >= 0 && i < text.length(); i += step) {
            int type = UCharacter.getIntPropertyValue(text.charAt(i), UProperty.JOINING_TYPE);
            if (type != UCharacter.JoiningType.TRANSPARENT)
                return type;
        }
        return UCharacter.JoiningType.NON_JOINING;
    }
}
