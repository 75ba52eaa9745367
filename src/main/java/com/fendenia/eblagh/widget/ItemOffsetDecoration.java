/*
 * Gives every RecyclerView item the same fixed insets in pixels, set at construction; the Context
 * overloads resolve dimension resources first.
 */
package com.fendenia.eblagh.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private int left, top, right, bottom;

    public ItemOffsetDecoration(int itemOffset) {
        this(itemOffset, itemOffset, itemOffset, itemOffset);
    }

    public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
        this(context.getResources().getDimensionPixelSize(itemOffsetId));
    }

    public ItemOffsetDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * In this overload all four ints are dimension resource ids, not pixels.
     */
    public ItemOffsetDecoration(@NonNull Context context, @DimenRes int left, int top, int right, int bottom) {
        this(context.getResources().getDimensionPixelSize(left), context.getResources().getDimensionPixelSize(top),
                context.getResources().getDimensionPixelSize(right), context.getResources().getDimensionPixelSize(bottom));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // set replaces whatever super wrote. Neighbors each add their own inset: 8 px on all sides
        // gives a 16 px gap between items and 8 px at the list edges.
        outRect.set(left, top, right, bottom);
    }
}
