/*
 * Search form with two tabs, each backed by its own submit view. The tab buttons swap their
 * checked state and move a ViewSwitcher between the dossier-number view and the document-number
 * view. The hosting activity must implement OnBrowseENoticeListener. The listener is captured in
 * onAttach and given to both views in onCreateView, so submitted searches go straight to the
 * activity.
 */
package com.fendenia.eblagh.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ViewSwitcher;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.app.view.BrowseByDocNoView;
import com.fendenia.eblagh.app.view.BrowseByDossierNoView;

public class BrowseENoticeFragment extends Fragment {
    public static final String TAG = "browse notice fragment";
    private OnBrowseENoticeListener listener;
    private View rootView;
    private ViewSwitcher viewSwitcher;
    private CheckedTextView dossierNoButton;
    private CheckedTextView docNoButton;
    private BrowseByDossierNoView dossierNoView;
    private BrowseByDocNoView docNoView;

    public BrowseENoticeFragment() {
    }

    public static BrowseENoticeFragment newInstance() {
        return new BrowseENoticeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.browse_enotice, container, false);
        viewSwitcher = rootView.findViewById(R.id.switcher);
        viewSwitcher.setInAnimation(getContext(), R.anim.fade_in);
        viewSwitcher.setOutAnimation(getContext(), R.anim.fade_out);
        dossierNoButton = rootView.findViewById(R.id.btn_browse_by_dossier_no);
        dossierNoButton.setOnClickListener(tabClickListener);
        docNoButton = rootView.findViewById(R.id.btn_browse_by_doc_no);
        docNoButton.setOnClickListener(tabClickListener);

        dossierNoView = rootView.findViewById(R.id.view_browse_by_dossier_no);
        // onAttach runs before onCreateView, so the listener is already set when the views receive
        // it.
        dossierNoView.setOnSubmitListener(listener);

        docNoView = rootView.findViewById(R.id.view_browse_by_doc_no);
        docNoView.setOnSubmitListener(listener);

        return rootView;
    }


    /**
     * Checks the current view before switching, so clicking the tab that is already active does
     * not flip the switcher away from it.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_browse_by_dossier_no:
                    dossierNoButton.setChecked(true);
                    docNoButton.setChecked(false);
                    // go to first (previous) screen if currently at the second
                    if (viewSwitcher.getCurrentView() != dossierNoView)
                        viewSwitcher.showPrevious();
                    break;
                case R.id.btn_browse_by_doc_no:
                    dossierNoButton.setChecked(false);
                    docNoButton.setChecked(true);
                    // With the document view already showing, this click only updates the checked
                    // states.
                    if (viewSwitcher.getCurrentView() != docNoView)
                        viewSwitcher.showNext();
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at once with an exception that names
        // the context.
        try {
            listener = (OnBrowseENoticeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnBrowseENoticeListener");
        }
    }

    public interface OnBrowseENoticeListener {
        void onBrowseByDossierNo(String dossierNo, int subRow, int password);

        void onBrowseByDocNo(String docNo, String issueDate);
    }
}
