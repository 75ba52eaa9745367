/*
 * An ImageView with a checked flag that flips on every click unless auto-check is disabled. The
 * flag adds state_checked to the drawable state so selector images can switch. A change of state
 * rebuilds the drawable state through onCreateDrawableState and redraws the view.
 */
package com.fendenia.eblagh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckableImageView extends ImageView implements Checkable {

    private boolean checked = false;
    private boolean autoCheckEnabled = true;

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableAutoCheck(boolean enabled) {
        autoCheckEnabled = enabled;
    }

    @Override
    public boolean performClick() {
        // The toggle happens before super.performClick, so click listeners read the updated state.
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
        // An unchanged value skips the refresh, so repeated calls with the same state trigger no
        // redraw.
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
