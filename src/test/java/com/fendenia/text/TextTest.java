package com.fendenia.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.widget.EditText;

import com.fendenia.text.style.CompoundCharacterStyle;
import com.fendenia.text.style.CompoundParagStyle;
import com.fendenia.text.style.StyleManager;
import com.fendenia.text.style.TTFFont;
import com.fendenia.text.style.TextAppearanceSpanEx;
import com.fendenia.text.style.TypefaceSpanEx;
import com.fendenia.util.TextUtils;
import com.fendenia.widget.FormatEditText;

import java.text.DecimalFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TextTest {

    @Test
    public void digitsBothWays() {
        assertEquals("\u06f1\u06f2 abc 12", TextUtils.reshapeToPersianDigit("12 abc 12"));
        assertEquals("123", TextUtils.reshapeToEnglish("\u06f1\u06f2\u0663"));
    }

    @Test
    public void foldedSearchFindsText() {
        // Arabic kaf and yeh, a half space and a diacritic in the text still match the plain query.
        String text = "\u0627\u0632 \u0643\u062a\u0627\u0628\u200c\u0647\u0627\u064e\u064a";
        assertEquals(new Pair<>(3, 12), TextUtils.findString(text, "\u06a9\u062a\u0627\u0628 \u0647\u0627\u06cc", 0));
        assertEquals(new Pair<>(0, 0), TextUtils.findString(text, "\u0628\u0628", 0));
    }

    @Test
    public void foundTextHighlighted() {
        Spanned out = (Spanned) TextUtils.findStringAndHighlight("ab x ab", "ab", Color.YELLOW);
        BackgroundColorSpan[] spans = out.getSpans(0, out.length(), BackgroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(5, out.getSpanStart(spans[1]));
        assertEquals(Color.YELLOW, spans[1].getBackgroundColor());
    }

    @Test
    public void trimmedHighlightKeepsWholeTailThatFits() {
        assertEquals(" ...  five six seven eight nine ten", TextUtils.findStringAndHighlight(
                "one two three four five six seven eight nine ten", "six", Color.YELLOW, 10).toString());
    }

    @Test
    public void currencyWatcherGroupsPersianDigits() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        FormatTextWatcher watcher = FormatTextWatcher.getCurrencyFormattingTextWatcher();
        edit.addTextChangedListener(watcher);
        edit.setText("1234567");
        assertEquals("\u06f1,\u06f2\u06f3\u06f4,\u06f5\u06f6\u06f7", edit.getText().toString());
        edit.append("8");
        assertEquals("\u06f1\u06f2,\u06f3\u06f4\u06f5,\u06f6\u06f7\u06f8", edit.getText().toString());
        assertEquals(12345678L, watcher.parseFormattedText(edit.getText().toString()));
    }

    @Test
    public void formatEditTextGivesRawValue() {
        FormatEditText edit = new FormatEditText(RuntimeEnvironment.getApplication());
        edit.setFormat(new DecimalFormat("#,###"));
        edit.setText("12345");
        assertEquals("\u06f1\u06f2,\u06f3\u06f4\u06f5", edit.getText().toString());
        assertEquals("12345", edit.getUnformattedText());
    }

    @Test
    public void namedStylesApplied() {
        StyleManager styles = StyleManager.getInstance();
        styles.clear();
        CompoundCharacterStyle chars = new CompoundCharacterStyle();
        chars.addStyle(new ForegroundColorSpan(Color.RED));
        chars.addStyle(new UnderlineSpan());
        CompoundParagStyle parag = new CompoundParagStyle();
        parag.addStyle(new AlignmentSpan.Standard(android.text.Layout.Alignment.ALIGN_CENTER));
        parag.addStyle(new LeadingMarginSpan.Standard(7));
        styles.setCharacterStyle("title", chars);
        styles.setParagStyle("title", parag);
        SpannableString text = new SpannableString("head\nbody");
        styles.applySpan(text, "title", 0, 5, Spanned.SPAN_PARAGRAPH);
        styles.applySpan(text, "title", 5, 9, Spanned.SPAN_PARAGRAPH);
        assertEquals(1, text.getSpans(0, 5, AlignmentSpan.class).length);
        assertEquals(1, text.getSpans(5, 9, AlignmentSpan.class).length);
        assertEquals(7, text.getSpans(0, 5, LeadingMarginSpan.class)[0].getLeadingMargin(true));
        TextPaint paint = new TextPaint();
        text.getSpans(0, 5, CharacterStyle.class)[0].updateDrawState(paint);
        assertEquals(Color.RED, paint.getColor());
        assertTrue(paint.isUnderlineText());
    }

    @Test
    public void fontSpansSurviveParcel() {
        TTFFont font = TTFFont.createFromFile("/fonts/test.ttf");
        Parcel parcel = Parcel.obtain();
        new TypefaceSpanEx(font).writeToParcel(parcel, 0);
        new TextAppearanceSpanEx(font, 30, ColorStateList.valueOf(Color.BLUE), null).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TypefaceSpanEx typefaceSpan = new TypefaceSpanEx(parcel);
        TextAppearanceSpanEx appearanceSpan = new TextAppearanceSpanEx(parcel);
        Typeface typeface = FontManager.getInstance().getFontFromFile("/fonts/test.ttf");
        TextPaint paint = new TextPaint();
        typefaceSpan.updateDrawState(paint);
        assertSame(typeface, paint.getTypeface());
        paint = new TextPaint();
        appearanceSpan.updateDrawState(paint);
        assertSame(typeface, paint.getTypeface());
        assertEquals(30f, paint.getTextSize(), 0f);
        assertEquals(Color.BLUE, paint.getColor());
        SpannableString text = new SpannableString("ab");
        text.setSpan(typefaceSpan, 0, 1, 0);
        text.setSpan(appearanceSpan, 1, 2, 0);
        parcel = Parcel.obtain();
        android.text.TextUtils.writeToParcel(text, parcel, 0);
        parcel.setDataPosition(0);
        Spanned back = (Spanned) android.text.TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
        assertEquals(0, back.getSpans(0, 2, Object.class).length);
    }
}
