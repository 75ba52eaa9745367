/*
 * A checked text view that can load a font named by the customFont attribute, and that toggles its
 * checked state on every click unless auto-check is disabled.
 */
package com.fendenia.eblagh.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

import com.fendenia.eblagh.R;
import com.fendenia.text.FontManager;

import org.apache.commons.lang3.StringUtils;

public class CheckedTextViewEx extends AppCompatCheckedTextView {

    private boolean autoCheckEnabled = true;

    public CheckedTextViewEx(Context context) {
        super(context);
    }

    public CheckedTextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypefaceFromAttributes(context, attrs);
    }

    public CheckedTextViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypefaceFromAttributes(context, attrs);
    }

    private void initTypefaceFromAttributes(Context context, AttributeSet attrs) {
        // customFont is an asset path passed to FontManager. If loading fails, the trace is
        // printed and the current typeface stays. The one-argument constructor has no attributes,
        // so it skips this step.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewEx);
        final String customFont = a.getString(R.styleable.TextViewEx_customFont);
        if (!StringUtils.isEmpty(customFont)) {
            try {
                Typeface tf = FontManager.getInstance().getFontFromAsset(customFont);
                setTypeface(tf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        a.recycle();
    }

    public void enableAutoCheck(boolean enabled) {
        autoCheckEnabled = enabled;
    }

    @Override
    public boolean performClick() {
        // The toggle runs before super.performClick, so click listeners observe the new checked
        // state.
        if (autoCheckEnabled) {
            toggle();
        }
        return super.performClick();
    }
}
