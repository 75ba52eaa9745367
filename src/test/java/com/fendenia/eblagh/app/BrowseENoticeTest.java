/*
 * Tests searching notices through BrowseENoticeActivity, by document number with issue date and by
 * dossier number with sub-row and password. Each test signs in, opens a form with its button,
 * fills and submits it, then looks for the result fragment by BrowseENoticeResultFragment.TAG. The
 * second test also checks three things: recreating the activity keeps a single form fragment, a
 * sub-row containing a letter is refused, and results from a search answered while the activity
 * was stopped appear only after it resumes.
 */
package com.fendenia.eblagh.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.ServerTest;
import com.fendenia.eblagh.TestSupport;
import com.fendenia.util.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseENoticeTest extends ServerTest {
    @Test
    public void searchByDocNoListsWhatTheServerFound() throws Exception {
        // The search needs a signed-in person, so the test signs in before opening the screen.
        TestSupport.signIn(server, "0012345678", "Pass1234");

        BrowseENoticeActivity activity = Robolectric.buildActivity(BrowseENoticeActivity.class).setup().get();
        activity.findViewById(R.id.btn_browse_by_doc_no).performClick();
        View form = activity.findViewById(R.id.view_browse_by_doc_no);
        ((EditText) form.findViewById(R.id.edt_doc_no)).setText("140209000104");
        // The date is set through the picker; the field then shows it as 1402/09/18, with the
        // month padded to two digits.
        TestSupport.pickDate(activity, form.findViewById(R.id.edt_issue_date), 1402, 9, 18);
        assertEquals("1402/09/18", ((EditText) form.findViewById(R.id.edt_issue_date)).getText().toString());
        form.findViewById(R.id.btn_submit).performClick();

        Fragment results = null;
        // Polls up to 100 idle passes for the result fragment, stopping as soon as it appears.
        for (int i = 0; i < 100 && results == null; i++) {
            TestSupport.idle();
            results = activity.getSupportFragmentManager().findFragmentByTag(BrowseENoticeResultFragment.TAG);
        }
        assertNotNull("no results shown", results);
        RecyclerView list = (RecyclerView) results.getView();
        // Only the visited notice the server found, none of the person's new notices.
        assertEquals(1, list.getAdapter().getItemCount());
        // The number is shown in Persian digits, so the expected text is converted the same way.
        assertEquals(TextUtils.reshapeToPersianDigit("140209000104"),
                ((TextView) TestSupport.rows(list).get(0).findViewById(R.id.txt_doc_no)).getText().toString());
    }

    @Test
    public void dossierSearchAfterRecreateAndLeavingShowsResultsOnReturn() throws Exception {
        TestSupport.signIn(server, "0012345678", "Pass1234");
        ActivityController<BrowseENoticeActivity> controller = Robolectric.buildActivity(BrowseENoticeActivity.class).setup();
        // Recreating must restore the form without adding a second form fragment beside it.
        controller.recreate();
        BrowseENoticeActivity activity = controller.get();
        int forms = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof BrowseENoticeFragment)
                forms++;
        assertEquals(1, forms);

        activity.findViewById(R.id.btn_browse_by_dossier_no).performClick();
        View form = activity.findViewById(R.id.view_browse_by_dossier_no);
        ((EditText) form.findViewById(R.id.edt_dossier_no)).setText("9909982112300145");
        ((EditText) form.findViewById(R.id.edt_sub_row)).setText("1a");
        ((EditText) form.findViewById(R.id.edt_password)).setText("7351");
        // The sub-row "1a" contains a letter, so submitting must produce a toast.
        form.findViewById(R.id.btn_submit).performClick();
        assertNotNull("a sub-row with a letter is refused", ShadowToast.getLatestToast());

        ((EditText) form.findViewById(R.id.edt_sub_row)).setText("1");
        // With a valid sub-row the search is sent, and the activity is paused, saved and stopped
        // before the answer is handled.
        form.findViewById(R.id.btn_submit).performClick();
        // The user leaves before the server answers.
        controller.pause().saveInstanceState(new Bundle()).stop();
        for (int i = 0; i < 20; i++)
            TestSupport.idle();
        // While the state is saved and the activity stopped, the result fragment must not be added
        // yet.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(BrowseENoticeResultFragment.TAG));
        // Resuming must add the results that arrived while the user was away.
        controller.restart().resume();
        assertNotNull("results shown on return",
                activity.getSupportFragmentManager().findFragmentByTag(BrowseENoticeResultFragment.TAG));
    }
}
