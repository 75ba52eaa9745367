/*
 * Hosts a search form fragment and a results fragment in a frame created in code. The form calls
 * back with either a dossier number, sub-row and password, or a document number and issue date.
 * Each search runs BrowseNoticeTask with a progress dialog. A non-empty result list is shown by
 * adding a results fragment over the hidden form and putting it on the back stack. Fragment
 * transactions cannot be committed after onSaveInstanceState, so results that arrive then are held
 * in pendingResults and shown in onResumeFragments.
 */
package com.fendenia.eblagh.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.concurrent.CommonAsyncTask;
import com.fendenia.eblagh.concurrent.FutureCallback;
import com.fendenia.eblagh.concurrent.TaskResult;
import com.fendenia.eblagh.service.ListResult;
import com.fendenia.eblagh.service.NewENotice;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.UIUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BrowseENoticeActivity extends BaseToolbarActivity implements BrowseENoticeFragment.OnBrowseENoticeListener {
    private FragmentManager fragmentManager;
    /**
     * True from onSaveInstanceState until the next onResumeFragments.
     */
    private boolean stateSaved;
    /**
     * Holds at most one waiting result list. A newer list overwrites an older one.
     */
    private List<NewENotice> pendingResults;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the up arrow. The base onHomePressed finishes the activity when it is pressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft;

        final FrameLayout rootView = new FrameLayout(this);
        // Adds the frame as the content through the base LinearLayout.LayoutParams overload,
        // filling the available space.
        setContentView(rootView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The id lets the fragment transactions below target this frame as R.id.fragment_content.
        rootView.setId(R.id.fragment_content);

        // Clears back stack entries named with the form tag, and any above them, before adding the
        // form. A recreated activity gets its form (and any results) back from the saved state.
        fragmentManager.popBackStackImmediate(BrowseENoticeFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (savedInstanceState == null) {
            ft = fragmentManager.beginTransaction()
                    .add(R.id.fragment_content, BrowseENoticeFragment.newInstance(), BrowseENoticeFragment.TAG);
            ft.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        stateSaved = false;
        // Results that arrived while the state was saved are shown now.
        if (pendingResults != null) {
            showResults(pendingResults);
            pendingResults = null;
        }
    }

    /**
     * Either holds the results until resume, or replaces any earlier results fragment with a new
     * one over the hidden form.
     */
    private void showResults(List<NewENotice> results) {
        FragmentTransaction ft;

        // No fragment transaction may run after the state was saved; the results wait for resume.
        if (stateSaved) {
            pendingResults = results;
            return;
        }

        // Removes an earlier results entry and any entries above it, so a new search replaces old
        // results instead of stacking them.
        fragmentManager.popBackStackImmediate(BrowseENoticeResultFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        final BrowseENoticeFragment browseENoticeFragment = (BrowseENoticeFragment) fragmentManager
                .findFragmentByTag(BrowseENoticeFragment.TAG);

        ft = fragmentManager.beginTransaction()
                .add(R.id.fragment_content, BrowseENoticeResultFragment.newInstance(results), BrowseENoticeResultFragment.TAG);
        // Because the transaction is on the back stack, a back press, which the base class turns
        // into popBackStack, removes the results and shows the form again.
        ft.hide(browseENoticeFragment).addToBackStack(BrowseENoticeResultFragment.TAG);
        ft.commit();
    }

    @Override
    public void onBrowseByDossierNo(final String dossierNo, final int subRow, final int password) {
        BrowseNoticeTask browseNoticeTask = new BrowseNoticeTask(dossierNo, subRow, password);
        browseNoticeTask.executeWithProgress(this, R.string.message_wait_receiving_data, new FutureCallback<ListResult<NewENotice>>() {
            @Override
            public void onSuccess(ListResult<NewENotice> result) {
                handleResult(result);
            }

            private void handleResult(final ListResult<NewENotice> result) {
                // An empty list shows nothing, neither a fragment nor a message.
                if (result.getResult().size() > 0) {
                    showResults(result.getResult());
                }
            }

            @Override
            public void onFailure(Throwable t, String message) {
                // A failure with an empty message is not shown to the user.
                if (StringUtils.isNotEmpty(message)) {
                    UIUtils.makeLongToast(BrowseENoticeActivity.this, message).show();
                }
            }

        });
    }

    @Override
    public void onBrowseByDocNo(final String docNo, String issueDate) {
        BrowseNoticeTask browseNoticeTask = new BrowseNoticeTask(docNo, issueDate);
        browseNoticeTask.executeWithProgress(this, R.string.message_wait_receiving_data, new FutureCallback<ListResult<NewENotice>>() {
            @Override
            public void onSuccess(ListResult<NewENotice> result) {
                handleResult(result);
            }

            private void handleResult(final ListResult<NewENotice> result) {
                // Same rule as the dossier search: only a non-empty list is shown.
                if (result.getResult().size() > 0) {
                    showResults(result.getResult());
                }
            }

            @Override
            public void onFailure(Throwable t, String message) {
                if (StringUtils.isNotEmpty(message)) {
                    UIUtils.makeLongToast(BrowseENoticeActivity.this, message).show();
                }
            }

        });
    }

    /**
     * Static, so the task holds no reference to the activity. The constructor used decides which
     * service call doInBackground makes.
     */
    private static class BrowseNoticeTask extends CommonAsyncTask<ListResult<NewENotice>> {
        private String dossierNo;
        private int subRow;
        private int password;

        /**
         * Set to true only by the document-number constructor.
         */
        private boolean byDocNoQuery = false;
        private String docNo;
        private String issueDate;

        public BrowseNoticeTask(String dossierNo, int subRow, int password) {
            this.dossierNo = dossierNo;
            this.subRow = subRow;
            this.password = password;
        }

        public BrowseNoticeTask(String docNo, String issueDate) {
            this.docNo = docNo;
            this.issueDate = issueDate;
            this.byDocNoQuery = true;
        }

        @Override
        protected TaskResult<ListResult<NewENotice>> doInBackground(Void... params) {
            // The flag picks the document-number search. Otherwise the dossier-number search runs
            // with the stored sub-row and password.
            if (byDocNoQuery)
                return Service.getInstance().browseENoticeByDocNo(docNo, issueDate);
            else
                return Service.getInstance().browseENoticeByDossierNo(dossierNo, subRow, password);
        }
    }
}
