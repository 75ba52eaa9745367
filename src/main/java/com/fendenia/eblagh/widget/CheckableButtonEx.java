/*
 * A ButtonEx that keeps a checked flag and flips it on every click unless auto-check is turned
 * off. It also adds state_checked to its drawable state so selector drawables can show the checked
 * look. setChecked calls refreshDrawableState, which rebuilds the state through
 * onCreateDrawableState, and drawableStateChanged then redraws.
 */
package com.fendenia.eblagh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

public class CheckableButtonEx extends ButtonEx implements Checkable {

    private boolean checked = false;
    private boolean autoCheckEnabled = true;

    public CheckableButtonEx(Context context) {
        super(context);
    }

    public CheckableButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableAutoCheck(boolean enabled) {
        autoCheckEnabled = enabled;
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means click listeners already see the new state.
        if (autoCheckEnabled) {
            toggle();
        }
        return super.performClick();
    }

    ////////////////////////////////////////////////////////////////
    //region CheckableImpl
    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (checked != this.checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Extra slots are requested so mergeDrawableStates has room to append state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
    //endregion CheckableImpl
}
