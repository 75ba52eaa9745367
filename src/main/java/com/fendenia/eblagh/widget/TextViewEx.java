/*
 * A TextView that can load a font named by the customFont attribute. It also makes ClickableSpan
 * links in its text answer taps directly in onTouchEvent, with a small horizontal tolerance.
 * Non-link touches fall through to normal TextView handling.
 */
package com.fendenia.eblagh.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.text.FontManager;

import org.apache.commons.lang3.StringUtils;

public class TextViewEx extends TextView {

    public TextViewEx(Context context) {
        super(context);
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypefaceFromAttributes(context, attrs);
    }

    public TextViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypefaceFromAttributes(context, attrs);
    }

    private void initTypefaceFromAttributes(Context context, AttributeSet attrs) {
        // customFont is an asset path for FontManager; a load failure only prints the trace and
        // keeps the current typeface.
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

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence text = getText();

        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                // Touch coordinates are moved into the text layout's frame by removing the padding
                // and adding the scroll, so the computed offsets match what is drawn.
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();

                x += getScrollX();
                y += getScrollY();

                Layout layout = getLayout();
                if (layout != null) {
                    int line = layout.getLineForVertical(y);
                    // Probes x+i and then x−i for i from 0 to 9, so a tap up to 9 px beside a link
                    // still hits it; at each distance the right side is tried first.
                    final int DELTA = 10;
                    for (int i = 0; i < DELTA; i++) {
                        int off = layout.getOffsetForHorizontal(line, x + i);

                        ClickableSpan[] links = spanned.getSpans(off, off, ClickableSpan.class);

                        if (links.length != 0) {
                            // A DOWN on a link is consumed so the view keeps receiving the
                            // gesture, but onClick fires only on UP, and only for the first span
                            // at that offset.
                            if (action == MotionEvent.ACTION_UP) {
                                links[0].onClick(this);
                            }
                            return true;
                        }

                        off = layout.getOffsetForHorizontal(line, x - i);

                        links = spanned.getSpans(off, off, ClickableSpan.class);

                        if (links.length != 0) {
                            if (action == MotionEvent.ACTION_UP) {
                                links[0].onClick(this);
                            }
                            return true;
                        }
                    }
                }
            }
        }

        // Other actions, text that is not Spanned, and taps away from links all get the normal
        // TextView handling.
        return super.onTouchEvent(event);
    }


}
