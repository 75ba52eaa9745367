// Stand-in for the MuPDF viewer's page view (not served): one page, drawn by MuPDFCore into a bitmap of the view's size.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

public class MuPDFView extends View {
    private final MuPDFCore mCore;
    private int mPage;
    private PointF mSize;
    private Bitmap mBitmap;

    public MuPDFView(Context context, MuPDFCore core) {
        super(context);
        mCore = core;
    }

    public void setPage(int page, PointF size) {
        releaseBitmaps();
        mPage = page;
        mSize = size;
        requestLayout();
        invalidate();
    }

    /**
     * Unmeasured, the view is the page size in points. ReaderView then measures it exactly at its
     * display size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) mSize.x, widthMeasureSpec),
                resolveSize((int) mSize.y, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0 || getHeight() == 0)
            return;
        if (mBitmap == null || mBitmap.getWidth() != getWidth() || mBitmap.getHeight() != getHeight()) {
            releaseBitmaps();
            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mCore.drawPage(mBitmap, mPage);
        }
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    public void releaseBitmaps() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
