// Stand-in for the MuPDF viewer's MuPDFReaderView (not served): a ReaderView that reports taps and document motion.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.view.MotionEvent;

public class MuPDFReaderView extends ReaderView {

    public MuPDFReaderView(Activity activity) {
        super(activity);
    }

    protected void onTapMainDocArea() {
    }

    protected void onDocMotion() {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        onTapMainDocArea();
        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        onDocMotion();
        return super.onScroll(e1, e2, distanceX, distanceY);
    }
}
