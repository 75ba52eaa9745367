/*
 * Static helpers that style views and report their on-screen state, plus a toast builder and a
 * text-size scale. Fonts are chosen by the Font enum in getTypeface and loaded from assets through
 * FontManager. The recursive setters walk a view tree depth-first and change only TextView leaves,
 * so one call restyles a whole layout, toast or SearchView. The text size the user picked comes
 * from Configuration as a TextSize, whose factor feeds applyTextSizeFactorRecursively and setText.
 * Colors and TextSize titles are resolved through the ProjApp context.
 */
package com.fendenia.eblagh.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.app.Configuration;
import com.fendenia.eblagh.app.ProjApp;
import com.fendenia.text.FontManager;
import com.fendenia.util.TextUtils;

import org.apache.commons.lang3.StringUtils;

public class UIUtils {

    // -------------------------------------------------------------------------------------------
    // Fonts Config
    // -------------------------------------------------------------------------------------------

    public enum Font {
        DEFAULT, // IranSansLight
        DEFAULT_BOLD, // IranSans
        ACTION_BAR,
        TAB,
        TOAST,
        COACH_MARK
    }

    /**
     * Picks a file name under fonts/ for the role: TAB, ACTION_BAR, TOAST and DEFAULT keep the
     * default file, while DEFAULT_BOLD and COACH_MARK each switch to their own. A null item throws
     * NullPointerException at the switch.
     */
    public static Typeface getTypeface(@NonNull Font item) {
        String fileName = "IranSansLight.ttf"; // the default font
        switch (item) {
            case TAB:
            case ACTION_BAR:
            case TOAST:
                break;
            case COACH_MARK:
                fileName = "dastnevis.otf";
                break;
            case DEFAULT_BOLD:
                fileName = "IranSans.ttf";
                break;
        }
        return FontManager.getInstance().getFontFromAsset("fonts/" + fileName);
    }

    public static Typeface getDefaultTypeface() {
        return UIUtils.getTypeface(Font.DEFAULT);
    }

    public static Typeface getDefaultBoldTypeface() {
        return UIUtils.getTypeface(Font.DEFAULT_BOLD);
    }

    public static void setDefaultTypeFace(@NonNull View view) {
        setTypeface(view, Font.DEFAULT);
    }

    public static void setTypeface(@NonNull View view, Font font) {
        // For a view that is not a TextView the cast throws; the catch prints the trace and leaves
        // the view unchanged, so the caller sees no error.
        try {
            ((TextView) view).setTypeface(getTypeface(font));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A ViewGroup is only descended into, never styled itself. Each TextView leaf, subclasses such
     * as buttons and edit fields included, gets the typeface, and all other views are skipped.
     */
    public static void setTypefaceRecursively(@NonNull View view, Typeface typeface) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                setTypefaceRecursively(viewGroup.getChildAt(i), typeface);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
    }

    /**
     * textSize is in raw pixels (COMPLEX_UNIT_PX), so pass values from getDimensionPixelSize, not
     * sp numbers.
     */
    public static void setTextSizeRecursively(@NonNull View view, float textSize) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                setTextSizeRecursively(viewGroup.getChildAt(i), textSize);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    public static void applyTextSizeFactorRecursively(@NonNull View view) {
        applyTextSizeFactorRecursively(view, Configuration.getInstance().getTextSize().getFactor());
    }

    public static void applyTextSizeFactorRecursively(@NonNull View view, float factor) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                applyTextSizeFactorRecursively(viewGroup.getChildAt(i), factor);
            }
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // the original size is kept in a tag so the factor is never applied twice
            float currentSize = tv.getTag(R.id.text_size) != null ? (float)tv.getTag(R.id.text_size) : tv.getTextSize();
            tv.setTag(R.id.text_size, currentSize);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize * factor);
        }
    }

    public static void setTextColorRecursively(@NonNull View view, int textColor) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                setTextColorRecursively(viewGroup.getChildAt(i), textColor);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(textColor);
        }
    }

    /**
     * Changes only the hint color of TextView leaves; the value is a resolved color int, e.g. from
     * getColor, not a resource id.
     */
    public static void setHintColorRecursively(@NonNull View view, int hintColor) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                setHintColorRecursively(viewGroup.getChildAt(i), hintColor);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setHintTextColor(hintColor);
        }
    }

    /**
     * Climbs while the parent is a View and returns the highest one reached; a view with no parent
     * returns itself.
     */
    public static View getTopMostParent(@NonNull View view) {
        View parent = view;
        while ((parent.getParent() != null) && (parent.getParent() instanceof View)) {
            parent = (View) parent.getParent();
        }
        return parent;
    }

    /**
     * The checks run in order: not null, attached to a window, VISIBLE in itself and in every
     * ancestor, and not wholly clipped according to getLocalVisibleRect. Because the null check
     * comes first, the later calls never see null.
     */
    public static boolean isViewOnScreen(View view) {
        return view != null
                && ViewCompat.isAttachedToWindow(view)
                && isViewVisible(view)
                && view.getLocalVisibleRect(new Rect());
    }

    /**
     * An INVISIBLE or GONE level anywhere in the chain makes the result false. The walk stops at
     * the first parent that is not a View.
     */
    public static boolean isViewVisible(View view) {
        boolean ret = true;
        while (view != null) {
            int visibility = view.getVisibility();
            if (visibility != View.VISIBLE) {
                ret = false;
                break;
            }
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                view = (View) parent;
            } else {
                break;
            }
        }

        return ret;
    }

    /**
     * The screen point is tested against the view's screen bounds with edges included. Example: a
     * view at (100, 200) sized 50×40 contains (150, 240) but not (151, 240).
     */
    public static boolean isViewContains(@NonNull View view, int rx, int ry) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int w = view.getWidth();
        int h = view.getHeight();
        return (rx >= x && rx <= x + w && ry >= y && ry <= y + h);
    }

    // -------------------------------------------------------------------------------------------
    // Toast
    // -------------------------------------------------------------------------------------------

    public static Toast makeShortToast(Context context, @StringRes int messageResId) {
        return makeShortToast(context, context.getString(messageResId));
    }

    public static Toast makeShortToast(Context context, CharSequence message) {
        return makeToast(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast makeLongToast(Context context, @StringRes int messageResId) {
        return makeLongToast(context, context.getString(messageResId));
    }

    public static Toast makeLongToast(Context context, CharSequence message) {
        return makeToast(context, message, Toast.LENGTH_LONG);
    }

    /**
     * Returns null for a null, empty or whitespace-only message, so callers must check before
     * show(). Otherwise the text goes through TextUtils.reshapeToPersianDigit. The view that
     * makeText creates then gets the TOAST font, the small text size in pixels and the toast_bg
     * background.
     */
    public static Toast makeToast(Context context, CharSequence message, int duration) {
        Toast toast = null;
        if (!StringUtils.isBlank(message)) {
            toast = Toast.makeText(context, TextUtils.reshapeToPersianDigit(message.toString()), duration);
            View view = toast.getView();
            setTypefaceRecursively(view, getTypeface(Font.TOAST));
            setTextSizeRecursively(view, context.getResources().getDimensionPixelSize(R.dimen.text_size_small));
            view.setBackgroundResource(R.drawable.toast_bg);
        }
        return toast;
    }

    // -------------------------------------------------------------------------------------------
    // SearchView
    // -------------------------------------------------------------------------------------------

    public static void customizeSearchView(@NonNull SearchView searchView) {
        // Every TextView inside the SearchView gets the default font and the normal text size in
        // pixels.
        setTypefaceRecursively(searchView, getDefaultTypeface());
        setTextSizeRecursively(searchView, searchView.getContext().getResources().getDimensionPixelSize(R.dimen.text_size_normal));
    }

    // -------------------------------------------------------------------------------------------
    // Utils
    // -------------------------------------------------------------------------------------------

    public static void hideSoftKeyboard(@NonNull Activity activity) {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A null view or null text is ignored and the current text stays. Otherwise the text is
     * reshaped by TextUtils with the BIDI_RTL flag before being set.
     */
    public static void bindText(TextView textView, String text) {
        if (textView != null && text != null) {
            textView.setText(TextUtils.reshapeToPersianDigit(text, TextUtils.BIDI_RTL));
        }
    }

    /**
     * color is a resource id resolved with the view's context; SRC_ATOP tints only the image's
     * non-transparent pixels.
     */
    public static void setColorFilter(@NonNull ImageView imageView, @ColorRes int color) {
        imageView.setColorFilter(
                ContextCompat.getColor(imageView.getContext(), color),
                PorterDuff.Mode.SRC_ATOP);
    }

    public static int getColor(@ColorRes int color) {
        return ContextCompat.getColor(ProjApp.getContext(), color);
    }

    /**
     * Scales the whole text with a RelativeSizeSpan instead of changing the view's size, so
     * repeated calls don't compound: at 1.13 a 20 px view draws 22.6 px text each time. Spans
     * already in text are kept; a null txtView is ignored.
     */
    public static void setText(TextView txtView, CharSequence text) {
        if (txtView != null) {
            Spannable spannable = new SpannableStringBuilder(text);
            spannable.setSpan(new RelativeSizeSpan(Configuration.getInstance().getTextSize().getFactor()), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtView.setText(spannable);
        }
    }

    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    // -------------------------------------------------------------------------------------------
    // TextSize
    // -------------------------------------------------------------------------------------------

    public enum TextSize {
        /**
         * The factor multiplies text sizes: SMALL shrinks them by 10%, MEDIUM keeps them and LARGE
         * enlarges them by 13%. title is a string resource id.
         */
        SMALL(R.string.text_size_small, 0.9f), MEDIUM(R.string.text_size_medum, 1.0f), LARGE(R.string.text_size_larg, 1.13f);

        @StringRes
        private int title;
        private float factor;

        TextSize(int title, float factor) {
            this.title = title;
            this.factor = factor;
        }

        /**
         * Resolved through the ProjApp context on each call. toString returns it, so a constant
         * can be shown directly wherever toString is used for display.
         */
        public String getTitle() {
            return ProjApp.getContext().getString(title);
        }

        public float getFactor() {
            return factor;
        }

        @Override
        public String toString() {
            return getTitle();
        }
    }
}
