/*
 * Normalizes and searches text that mixes the characters listed in ARABIC_CHARS, PERSIAN_CHARS and
 * SEMI_SPACE_CHARS. The unify methods and ignoreSearchCharacter fold each ARABIC_CHARS character
 * to the PERSIAN_CHARS character at the same index, and each semi-space character to a plain
 * space, so findString can compare text and query one character at a time. findStringAndHighlight
 * calls findString repeatedly and marks each hit with a background-color span. When a max length
 * is given, it also cuts the text down to a few words around each hit. The digit helpers convert
 * between Latin and Persian or Arabic-Indic digits, using getBidi to track whether the running
 * text is right-to-left.
 */
package com.fendenia.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Pair;

import java.text.BreakIterator;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang3.mutable.MutableInt;

public class TextUtils {

    /**
     * Direction codes returned by getBidi and tracked by reshapeToPersianDigit: 0 for neutral
     * characters, 1 for left-to-right and -1 for right-to-left.
     */
    public static int BIDI_UNDEFINED = 0;

    public static int BIDI_LTR = 1;

    public static int BIDI_RTL = -1;

    private static Character SPACE_CHAR = ' ';

    /**
     * Characters treated as word gaps; removeSemiSpaces and ignoreSearchCharacter turn each of
     * them into a plain space, and the first one already is a plain space.
     */
    private static String SEMI_SPACE_CHARS = " \u200c\u200e\u200f";
    /**
     * Parallel table with PERSIAN_CHARS: index i here is replaced by index i there, so both
     * strings must keep the same length (nine each) and order.
     */
    private static String ARABIC_CHARS = "\u0622\u0623\u0625\u0626\u0649\u06cc\u0629\u0624\u06a9";
    /**
     * Entries repeat here, so several ARABIC_CHARS characters fold to the same target character.
     */
    private static String PERSIAN_CHARS = "\u0627\u0627\u0627\u064a\u064a\u064a\u0647\u0648\u0643";

    private static String UNIFIED_SKIP_CHARS = ARABIC_CHARS + SEMI_SPACE_CHARS;

    private static char LATIN_ZERO_DIGIT = '0';

    private static char LATIN_NINE_DIGIT = '9';

    private static char ARABIC_ZERO_DIGIT = '\u0660';

    private static char PERSIAN_ZERO_DIGIT = '\u06f0';

    /**
     * Shared by getCurrencyFormat and both formatCurrency overloads, so US grouping and decimal
     * symbols are used whatever the device locale.
     */
    private static NumberFormat currencyFormat = NumberFormat
            .getInstance(Locale.US);

    /**
     * Number of boundary steps kept on each side of a match when findStringAndHighlight shortens
     * its output.
     */
    private static int CONTEXT_WORD_COUNT = 3;

    /**
     * Budget for the shortened output; findStringAndHighlight measures the tail it still has room
     * for against this value, not against its maxLength argument.
     */
    public static int MAX_FIND_LENGTH = 200;

    /**
     * NFD decomposition splits base letters from their combining marks, and then every character
     * in the Unicode Mn (non-spacing mark) category is dropped, so an accented e becomes a plain
     * e.
     */
    public static String removeNoneSpacingMarks(final String str) {
        String convertedStr = Normalizer.normalize(str, Normalizer.Form.NFD);
        convertedStr = convertedStr.replaceAll("\\p{Mn}", "");
        return convertedStr;
    }

    /**
     * Same NFD step, but it removes only runs from the Combining Diacritical Marks block, so
     * non-spacing marks from other blocks, such as Arabic-script marks, are kept.
     */
    public static String removeAccents(final String str) {
        String convertedStr = Normalizer.normalize(str, Normalizer.Form.NFD);
        convertedStr = convertedStr.replaceAll(
                "\\p{InCombiningDiacriticalMarks}+", "");
        return convertedStr;
    }

    public static String removeSubscriptAlef(final String str) {
        return str != null ? str.replace("\u0670", "") : null;
    }

    public static String removeRightToLeftMark(final String str) {
        return str != null ? str.replace("\u200F", "\u200C") : null;
    }

    public static String removeSemiSpaces(final String str) {
        // each of the semi-space characters is replaced on its own
        return str != null ? str.replaceAll("[" + SEMI_SPACE_CHARS + "]", " ") : null;
    }

    /**
     * Works on a copy of the chars, replacing each one found in ARABIC_CHARS with the
     * PERSIAN_CHARS character at the same index. For example, the third ARABIC_CHARS entry becomes
     * the third PERSIAN_CHARS entry. Length and all other characters are unchanged, and null
     * returns null.
     */
    public static String unifyArrabicAndPersian(final String str) {
        char[] chArray;
        String strConverted = null;
        if (str != null) {
            strConverted = str;
            chArray = strConverted.toCharArray();
            int i = 0;
            for (char ch : chArray) {
                int idx = ARABIC_CHARS.indexOf(ch);
                if (idx >= 0) {
                    chArray[i] = PERSIAN_CHARS.charAt(idx);
                }
                i++;
            }
            strConverted = String.valueOf(chArray);
        }
        return strConverted;
    }

    /**
     * Case folding and the ARABIC_CHARS fold are applied only when ignoreCase is true, while
     * semi-spaces always become spaces. findString does not call this method; it folds each
     * character with ignoreSearchCharacter instead.
     */
    public static String unifySearchString(final String str,
                                           final boolean ignoreCase) {
        String converted = null;
        if (str != null) {
            converted = str;
            if (ignoreCase) {
                converted = converted.toLowerCase();
                converted = unifyArrabicAndPersian(converted);
            }
            converted = removeSemiSpaces(converted);
        }
        return converted;
    }

    /**
     * findString uses this on both sides of every comparison. A character whose lowercase form is
     * in ARABIC_CHARS maps to its PERSIAN_CHARS partner, and a semi-space maps to a space.
     * Anything else, uppercase Latin letters included, is returned unchanged, so matching stays
     * case-sensitive for those letters.
     */
    public static char ignoreSearchCharacter(final char ch) {
        char converted = ch;
        int idx = ARABIC_CHARS.indexOf(Character.toLowerCase(ch));
        if (idx >= 0) {
            converted = PERSIAN_CHARS.charAt(idx);
        } else if (SEMI_SPACE_CHARS.indexOf(converted) >= 0) {
            converted = SPACE_CHAR;
        }
        return converted;
    }

    /**
     * Collapses Java's directionality classes into three values. Strong, embedding and override
     * left-to-right classes give BIDI_LTR, the right-to-left and Arabic ones give BIDI_RTL, and
     * everything else (digits, spaces, punctuation, marks) gives BIDI_UNDEFINED.
     */
    public static int getBidi(final char ch) {
        int bidi;
        switch (Character.getDirectionality(ch)) {
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                bidi = BIDI_LTR;
                break;
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                bidi = BIDI_RTL;
                break;
            default:
                bidi = BIDI_UNDEFINED;
        }
        return bidi;
    }

    /**
     * Converts Persian and Arabic-Indic digits to ASCII by their offset from the matching zero;
     * for example, PERSIAN_ZERO_DIGIT + 7 becomes '0' + 7, which is '7'. All other characters are
     * copied unchanged.
     */
    public static String reshapeToEnglish(final String str) {
        char[] chars;
        chars = str.toCharArray();
        StringBuffer output = new StringBuffer();
        for (char ch : chars) {
            char convertedCh = ch;
            if (ch >= PERSIAN_ZERO_DIGIT && ch <= PERSIAN_ZERO_DIGIT + 9) {
                convertedCh = (char) (ch - PERSIAN_ZERO_DIGIT + LATIN_ZERO_DIGIT);
            } else if (ch >= ARABIC_ZERO_DIGIT && ch <= ARABIC_ZERO_DIGIT + 9) {
                convertedCh = (char) (ch - ARABIC_ZERO_DIGIT + LATIN_ZERO_DIGIT);
            }
            output.append(convertedCh);
        }
        return output.toString();
    }

    /**
     * Shifts an ASCII digit into the Persian block by the same offset, so '3' becomes
     * PERSIAN_ZERO_DIGIT + 3; non-digits are returned unchanged.
     */
    public static char reshapeToPersianDigit(final char ch) {
        char convertedCh = ch;
        if (ch >= LATIN_ZERO_DIGIT && ch <= LATIN_NINE_DIGIT) {
            convertedCh = (char) (PERSIAN_ZERO_DIGIT + (ch - LATIN_ZERO_DIGIT));
        }
        return convertedCh;
    }

    /**
     * Starts as if the text were right-to-left, so digits that come before any strong letter are
     * converted.
     */
    public static String reshapeToPersianDigit(final String str) {
        return reshapeToPersianDigit(str, BIDI_RTL);
    }

    /**
     * A digit is converted only when the latest strongly directional character before it is
     * right-to-left, or, before any such character, when defaultBidi is BIDI_RTL. With the RTL
     * default, the '1' in "A1" stays Latin, while "1A" gets a Persian first digit. Any exception,
     * such as a null str, returns str itself.
     */
    public static String reshapeToPersianDigit(final String str,
                                               final int defaultBidi) {
        String convertedString;
        try {
            char[] chars = str.toCharArray();
            StringBuffer output = new StringBuffer();
            int bidi = defaultBidi;
            for (final char ch : chars) {
                // The character is written before its own direction is read, so it is judged only
                // by what precedes it.
                output.append(bidi == BIDI_RTL ? reshapeToPersianDigit(ch) : ch);
                int charBidi = getBidi(ch);
                // neutral characters keep the direction seen so far
                bidi = charBidi != BIDI_UNDEFINED ? charBidi : bidi;
            }
            convertedString = output.toString();
        } catch (Exception ex) {
            convertedString = str;
        }
        return convertedString;
    }

    /**
     * Same walk as above, but the direction lives in the caller's MutableInt. It starts from the
     * value already there and is left holding the last strong direction, so successive calls on
     * pieces of one line carry the direction across. Exceptions are not caught here.
     */
    public static String reshapeToPersianDigit(final String str,
                                               MutableInt layoutBidi) {
        char[] chars = str.toCharArray();
        StringBuffer output = new StringBuffer();
        for (char ch : chars) {
            output.append(layoutBidi.getValue() == BIDI_RTL ? reshapeToPersianDigit(ch) : ch);
            int bidi = getBidi(ch);
            if (bidi != BIDI_UNDEFINED) {
                layoutBidi.setValue(bidi);
            }
        }
        return output.toString();
    }

    /**
     * Returns the same instance that formatCurrency uses, so any change a caller makes to it
     * affects later formatCurrency results.
     */
    public static synchronized NumberFormat getCurrencyFormat() {
        return currencyFormat;
    }

    public static String formatCurrency(final double value) {
        return currencyFormat.format(value);
    }

    /**
     * First tries the whole string as a long, so "1234567" gives "1,234,567". If parsing fails,
     * for example on "12.5", the string is passed to format as an Object. If that also throws, the
     * input is returned unchanged.
     */
    public static String formatCurrency(final String string) {
        String formatted;
        try {
            formatted = currencyFormat.format(Long.valueOf(string));
        } catch (Exception ex) {
            try {
                formatted = currencyFormat.format(string);
            } catch (Exception ex2) {
                formatted = string;
            }
        }
        return formatted;
    }

    /**
     * Removes every span of the given type across the whole text, in place, and returns the same
     * object.
     */
    public static <T> Spannable removeSpans(Spannable text, Class<T> clazz) {
        for (T span : text.getSpans(0, text.length(), clazz)) {
            text.removeSpan(span);
        }
        return text;
    }

    /**
     * Finds the first occurrence of str in text at or after idx, comparing characters through
     * ignoreSearchCharacter and skipping non-spacing marks in text. Returns (start, end) with end
     * exclusive, or (0, 0) on a miss or an empty input. Trace with text "abab", str "ab", idx 1:
     * 'b' fails, 'a' at 2 starts a match, 'b' at 3 completes it, and the pass at idx 4 returns (2,
     * 4).
     */
    public static Pair<Integer, Integer> findString(CharSequence text,
                                                    String str, int idx) {
        if (!StringUtils.isEmpty(text) && !StringUtils.isEmpty(str)) {
            int textLen = text.length();
            int strLen = str.length();
            int start = idx;
            int pos = 0;
            // Runs up to textLen inclusive, so a match ending on the last character is reported on
            // the extra pass.
            while (idx <= textLen) {
                if (pos >= strLen) {
                    // include trailing non-spacing marks in the match
                    while (idx < textLen && Character.getDirectionality(text.charAt(idx)) == Character.DIRECTIONALITY_NONSPACING_MARK) {
                        idx += 1;
                    }
                    return new Pair<Integer, Integer>(start, idx);
                }
                if (idx < textLen) {
                    Character chText = text.charAt(idx);
                    // Marks in text leave pos unchanged, so they neither break nor advance a
                    // match.
                    if (Character.getDirectionality(chText) != Character.DIRECTIONALITY_NONSPACING_MARK) {
                        if (ignoreSearchCharacter(chText) == ignoreSearchCharacter(str.charAt(pos))) {
                            if (pos == 0) {
                                start = idx;
                            }
                            pos += 1;
                        } else {
                            if (pos > 0) {
                                // retry from the character after the partial match start
                                idx = start;
                            }
                            pos = 0;
                        }
                    }
                }
                idx += 1;
            }
        }
        return new Pair<Integer, Integer>(0, 0);
    }

    /**
     * A maxLength of -1 turns shortening off.
     */
    public static CharSequence findStringAndHighlight(CharSequence text, String str, int color) {
        return findStringAndHighlight(text, str, color, -1);
    }

    /**
     * Highlights all non-overlapping matches: each search resumes at the previous match end, and
     * the loop stops on the (0, 0) miss because second <= first. When maxLength is positive and
     * exceeded, the result is rebuilt from excerpts around each match, joined by " ... ", followed
     * by a tail.
     */
    public static CharSequence findStringAndHighlight(CharSequence text, String str, int color, int maxLength) {
        Spannable output =
                SpannableStringBuilder.valueOf(text);
        int offset = 0;
        Pair<Integer, Integer> range;

        while (true) {
            range = findString(text, str, offset);
            if (range.second <= range.first) {
                break;
            }
            Object span = new SearchHighlightSpan(color);
            output.setSpan(span, range.first, range.second, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            offset = range.second;
        }
        Spannable contextOutput = output;
        if (maxLength > 0 && contextOutput.length() > maxLength) {
            // keep only a few words around each highlighted match
            contextOutput = new SpannableStringBuilder();
            BreakIterator wordIterator = BreakIterator.getWordInstance(new Locale("ar-AE"));
            wordIterator.setText(output.toString());
            SearchHighlightSpan[] highlights = output.getSpans(0, output.length(), SearchHighlightSpan.class);
            int prevEnd = 0;
            for (SearchHighlightSpan span : highlights) {
                int start = output.getSpanStart(span);
                // Extends backward only when this match starts after the previous excerpt;
                // otherwise the excerpt starts where the last one ended, so no text is copied
                // twice.
                if (start > prevEnd) {
                    int pos = 0;
                    while (pos < CONTEXT_WORD_COUNT) {
                        int prev = wordIterator.preceding(start);
                        // Stops at the start of the text, or before crossing into the previous
                        // excerpt.
                        if (prev == BreakIterator.DONE || prev < prevEnd) {
                            break;
                        }
                        pos++;
                        start = prev;
                    }
                } else {
                    start = prevEnd;
                }
                int end = output.getSpanEnd(span);
                int pos = 0;
                // Word boundaries fall on both sides of each space, so in "hello world foo" three
                // steps from 5 reach 6, 11 and 12.
                while (pos < CONTEXT_WORD_COUNT) {
                    int next = wordIterator.following(end);
                    if (next == BreakIterator.DONE) {
                        break;
                    }
                    pos++;
                    end = next;
                }

                if (end > start) {
                    // The separator is added only when text was skipped since the previous
                    // excerpt.
                    if (((SpannableStringBuilder) contextOutput).length() >= 0 && start > prevEnd) {
                        ((SpannableStringBuilder) contextOutput).append(" ... ");
                    }
                    int prevLen = ((SpannableStringBuilder) contextOutput).length();
                    ((SpannableStringBuilder) contextOutput).append(output, start, end);
                    // Copies the highlight spans, shifted to the position prevLen where this
                    // excerpt begins in the new builder.
                    android.text.TextUtils.copySpansFrom(output, start, end, SearchHighlightSpan.class, contextOutput, prevLen);
                }
                prevEnd = end;
            }
            // Room left under MAX_FIND_LENGTH. If the unread tail fits, it is copied whole;
            // otherwise " ... " is added and the tail is cut.
            int remained = MAX_FIND_LENGTH - ((SpannableStringBuilder) contextOutput).length();
            if (output.length() - prevEnd > remained) {
                ((SpannableStringBuilder) contextOutput).append(" ... ");
            } else {
                remained = output.length() - prevEnd;
            }
            if (remained > 0) {
                // A cut tail starts at the first word boundary after its start, so no word is
                // split. For example, with 500 characters and 40 left, copying begins at the first
                // boundary after index 460.
                int pos = wordIterator.following(output.length() - remained);
                if (pos != BreakIterator.DONE && remained < output.length() - prevEnd) {
                    ((SpannableStringBuilder) contextOutput).append(output,
                            pos,
                            output.length());
                } else {
                    ((SpannableStringBuilder) contextOutput).append(output,
                            prevEnd,
                            output.length());
                }
            }
        }
        return contextOutput;
    }

    /**
     * A separate type lets the shortening step fetch only the highlights added here, not
     * background spans already present in the text.
     */
    private static class SearchHighlightSpan extends BackgroundColorSpan {
        public SearchHighlightSpan(int color)
        {
            super(color);
        }
    }
}
