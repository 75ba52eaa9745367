/*
 * Shows a PDF, given by a URI string in the fragment arguments, in a MuPDF reader view with a page
 * counter underneath. onCreateView opens a MuPDFCore through loadDocument and only builds the page
 * view when that succeeds. The reader view and its page adapter share that core, and page changes
 * refresh the counter from it. onDestroy releases the page bitmaps first and then the core.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.util.TextUtils;

public class PDFFragment extends Fragment {

    private static final String ARG_NAME = "name";
    private static final String ARG_PDF_URI = "pdf_uri";

    private MuPDFCore core;
    private MuPDFReaderView mDocView;
    private TextView mPageNumberView;

    /**
     * The URI goes in the arguments bundle as a string, so a recreated fragment can still read it;
     * onCreateView parses it back into a Uri.
     */
    public static PDFFragment newInstance(String pdfUri) {
        PDFFragment fragment = new PDFFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PDF_URI, pdfUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stays null when the document can't be opened, so in that case the fragment shows no
        // view, only the toast.
        View view = null;
        loadDocument(Uri.parse(getArguments().getString(ARG_PDF_URI)));

        if (core == null) {
            UIUtils.makeLongToast(getActivity(), R.string.message_cannot_open_document).show();
        } else {
            createDocView();

            view = inflater.inflate(R.layout.pdf_viewer, container, false);
            ViewGroup contentLayout = view.findViewById(R.id.pdf_content_layout);

            contentLayout.addView(mDocView);

            mPageNumberView = view.findViewById(R.id.txt_page_no);
            updatePageNumView(mDocView.getDisplayedViewIndex());
        }

        return view;
    }

    private void loadDocument(Uri uri) {
        Context context = getContext();
        String pathToDoc = uri.getEncodedPath();
        pathToDoc.lastIndexOf('/');

        System.out.println("Trying to open " + pathToDoc);

        // Any exception thrown while opening leaves core null, which onCreateView treats as
        // failure.
        try {
            core = new MuPDFCore(context, pathToDoc);
            OutlineActivityData.set(null);
        } catch (Exception e) {
            System.out.println(e);
        }

        // A document that opens but reports zero pages is handled the same as one that failed to
        // open.
        if (core != null && core.countPages() == 0) {
            core = null;
        }
    }

    public void createDocView() {
        mDocView = new MuPDFReaderView(getActivity()) {

            private boolean scaleMeasured = false;

            @Override
            protected void onMoveToChild(int i) {
                super.onMoveToChild(i);
                updatePageNumView(i);
            }

            @Override
            protected void onTapMainDocArea() {
            }

            @Override
            protected void onDocMotion() {
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);

                // The zoom limits are worked out once, on the first layout, when the measured size
                // is known, and only from the size of page 0.
                if (!scaleMeasured) {
                    PointF pageSize = core.getPageSize(0);
                    float originalWidth = pageSize.x;
                    float originalHeight = pageSize.y;

                    // min is the factor that fits page 0 wholly inside the view. For a 600x1600
                    // page in a 1080x1920 view, min = min(1.8, 1.2) = 1.2, so minScale = 1080 /
                    // 720 = 1.5 and maxScale = 4.5, three times the minimum.
                    final float min = Math.min(getMeasuredWidth() / originalWidth, getMeasuredHeight() / originalHeight);

                    float minScale = getMeasuredWidth() / (originalWidth * min);
                    float maxScale = 3.0f * getMeasuredWidth() / (originalWidth * min);
                    mDocView.setMinMaxScale(minScale, maxScale);
                    scaleMeasured = true;
                }
            }
        };

        mDocView.setAdapter(new MuPDFPageAdapter(getActivity(), core));
    }

    @Override
    public void onDestroy() {
        // Each child is cast to MuPDFView and releases its bitmaps before the core they were drawn
        // from is destroyed.
        if (mDocView != null) {
            mDocView.applyToChildren(new ReaderView.ViewMapper() {
                @Override
                void applyToView(View view) {
                    ((MuPDFView) view).releaseBitmaps();
                }
            });
        }

        if (core != null) {
            core.onDestroy();
        }

        core = null;
        super.onDestroy();
    }

    private void updatePageNumView(int index) {
        if (core != null) {
            // Turns the zero-based index into a one-based label: index 0 in a 12-page document
            // gives "1 / 12", which then goes through reshapeToPersianDigit.
            mPageNumberView.setText(TextUtils.reshapeToPersianDigit(String.format("%d / %d", index + 1, core.countPages())));
        }
    }
}
