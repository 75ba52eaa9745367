/*
 * A CardView that acts as a Checkable by dimming itself: it is fully opaque when checked and at
 * 40% alpha when not. createCardView wraps any layout inside the shared card layout.
 */
package com.fendenia.eblagh.widget;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.fendenia.eblagh.R;

public class CardViewEx extends CardView implements Checkable {

    private boolean checked = false;

    public CardViewEx(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public CardViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        setAlpha(checked ? 1.0f : 0.4f);
        this.checked = checked;
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public static CardView createCardView(ViewGroup root, @LayoutRes int layoutId) {
        if (root == null) {
            throw new IllegalArgumentException("root view must not be null!");
        }

        // root supplies the context and layout params but the card is not attached to it. The
        // content layout is then attached inside the card, so the caller must add the returned
        // card to a parent.
        CardView cardView = (CardView) LayoutInflater.from(root.getContext()).inflate(R.layout.card, root, false);
        LayoutInflater.from(root.getContext()).inflate(layoutId, cardView, true);
        return cardView;
    }
}
