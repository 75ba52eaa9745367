// Stand-in for the MuPDF viewer's ReaderView (not served): shows one page at a time, paged by a horizontal fling or drag.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public class ReaderView extends AdapterView<Adapter> implements GestureDetector.OnGestureListener {
    /**
     * With RTL the next page lies to the left: a swipe to the right moves forward.
     */
    public static boolean RTL = false;

    private final GestureDetector mGestureDetector;
    private Adapter mAdapter;
    private int mCurrent;
    private View mChild;
    private int mChildIndex = -1;
    private float mScale = 1.0f;
    private float mDragX;
    private int mScrollY;

    abstract static class ViewMapper {
        abstract void applyToView(View view);
    }

    public ReaderView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, this);
    }

    public int getDisplayedViewIndex() {
        return mCurrent;
    }

    public void setDisplayedViewIndex(int i) {
        if (mAdapter != null && 0 <= i && i < mAdapter.getCount() && i != mCurrent) {
            mCurrent = i;
            onMoveToChild(i);
            requestLayout();
        }
    }

    /**
     * The page is shown at the scale that fits it in the view times the current scale, which is
     * kept between min and max.
     */
    public void setMinMaxScale(float min, float max) {
        mScale = Math.min(Math.max(mScale, min), max);
        layoutChild();
    }

    public void applyToChildren(ViewMapper mapper) {
        for (int i = 0; i < getChildCount(); i++)
            mapper.applyToView(getChildAt(i));
    }

    protected void onMoveToChild(int i) {
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        removeAllViewsInLayout();
        mChild = null;
        mChildIndex = -1;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return mChild;
    }

    @Override
    public void setSelection(int position) {
        setDisplayedViewIndex(position);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null || mAdapter.getCount() == 0)
            return;

        if (mChildIndex != mCurrent) {
            View view = mAdapter.getView(mCurrent, mChild, this);
            if (view != mChild) {
                if (mChild != null)
                    removeViewInLayout(mChild);
                addViewInLayout(view, 0, generateDefaultLayoutParams(), true);
                mChild = view;
            }
            mChildIndex = mCurrent;
            mScrollY = 0;
        }
        layoutChild();
    }

    private void layoutChild() {
        if (mChild == null || getWidth() == 0 || getHeight() == 0)
            return;

        mChild.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        float fit = Math.min((float) getWidth() / mChild.getMeasuredWidth(),
                (float) getHeight() / mChild.getMeasuredHeight());
        int width = (int) (mChild.getMeasuredWidth() * fit * mScale);
        int height = (int) (mChild.getMeasuredHeight() * fit * mScale);
        mChild.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // A page taller than the view scrolls vertically; a shorter one is centred.
        mScrollY = Math.max(0, Math.min(mScrollY, height - getHeight()));
        int childLeft = (getWidth() - width) / 2 + (int) mDragX;
        int childTop = height > getHeight() ? -mScrollY : (getHeight() - height) / 2;
        mChild.layout(childLeft, childTop, childLeft + width, childTop + height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A drag released past a quarter of the width turns the page; a shorter one springs back.
            if (action == MotionEvent.ACTION_UP && Math.abs(mDragX) > getWidth() / 4)
                movePage(mDragX);
            mDragX = 0;
            requestLayout();
        }
        return true;
    }

    private void movePage(float dx) {
        // A move to the left is forward, unless the pages run right to left.
        setDisplayedViewIndex(mCurrent + ((dx < 0) != RTL ? 1 : -1));
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        mDragX -= distanceX;
        mScrollY += (int) distanceY;
        requestLayout();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            movePage(velocityX);
            // The page has turned, so the release does not turn it again.
            mDragX = 0;
        }
        return true;
    }
}
