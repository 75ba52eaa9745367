/*
 * Exercises the new-notices list against the test server. A sync fills it, notices given a
 * first-view time on the server drop out after a reload, and downloading one opens the document
 * viewer and moves it to the visited list. Each test signs in, lets the screen request a sync and
 * runs that sync through TestSupport.runRequestedSync, then reads the RecyclerView adapter or the
 * Service singleton. Shown document numbers are compared after the same reshapeToPersianDigit
 * conversion the rows use.
 */
package com.fendenia.eblagh.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.ServerTest;
import com.fendenia.eblagh.TestSupport;
import com.fendenia.eblagh.service.ENotice;
import com.fendenia.eblagh.service.Service;
import com.fendenia.util.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewENoticeTest extends ServerTest {
    @Before
    public void setUp() throws Exception {
        Configuration.getInstance().setAgreementAccepted();
    }

    @Test
    public void syncFillsNewNoticeList() throws Exception {
        Account account = TestSupport.signIn(server, "0012345678", "Pass1234");
        NewENoticeActivity activity = Robolectric.buildActivity(NewENoticeActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.notice_list);
        // The screen is built before any sync, so its list starts empty.
        assertEquals(0, list.getAdapter().getItemCount());

        TestSupport.runRequestedSync(account);

        assertEquals(3, list.getAdapter().getItemCount());
        List<String> shown = new ArrayList<>();
        for (View row : TestSupport.rows(list))
            shown.add(((TextView) row.findViewById(R.id.txt_doc_no)).getText().toString());
        assertTrue(shown.contains(TextUtils.reshapeToPersianDigit("140210000101")));
        assertTrue(shown.contains(TextUtils.reshapeToPersianDigit("140210000102")));
        assertTrue(shown.contains(TextUtils.reshapeToPersianDigit("140211000103")));

        // all three read on the web site, then reload: the open list empties
        for (String docNo : new String[]{"140210000101", "140210000102", "140211000103"})
            server.setFirstView(docNo, "1402/12/01-10:00");
        // Reload requests a sync, which the next line runs; with a first-view time set, all three
        // notices leave the open list.
        shadowOf(activity).clickMenuItem(R.id.action_reload);
        TestSupport.runRequestedSync(account);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void downloadingNewNoticeReportsVisitAndMovesItToVisited() throws Exception {
        Account account = TestSupport.signIn(server, "0012345678", "Pass1234");
        NewENoticeActivity activity = Robolectric.buildActivity(NewENoticeActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.notice_list);
        TestSupport.runRequestedSync(account);

        String docNo = TextUtils.reshapeToPersianDigit("140210000101");
        for (View row : TestSupport.rows(list))
            if (docNo.equals(((TextView) row.findViewById(R.id.txt_doc_no)).getText().toString()))
                row.findViewById(R.id.btn_download).performClick();

        Intent viewer = null;
        // The download finishes off the main thread, so the loop polls up to 100 times, idling the
        // looper and sleeping 100 ms when nothing has started. That gives about ten seconds at
        // most. Starts of other activities are consumed and skipped.
        for (int i = 0; i < 100 && viewer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && NoticeDocumentViewActivity.class.getName().equals(started.getComponent().getClassName()))
                viewer = started;
            else if (started == null)
                Thread.sleep(100);
        }
        assertTrue(viewer != null);
        // The viewer receives the saved file path in the "file" extra, and the file must hold
        // data.
        assertTrue(new File(viewer.getStringExtra("file")).length() > 0);
        // the downloaded document opens with its actions, the attachments among them
        NoticeDocumentViewActivity document = Robolectric.buildActivity(NoticeDocumentViewActivity.class, viewer).setup().get();
        TestSupport.idle();
        assertNotNull(document.getToolbar().getMenu().findItem(R.id.action_attachments));
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the downloaded notice has left the open list, so three becomes
        // two.
        assertEquals(2, list.getAdapter().getItemCount());

        // the visit report asked for a sync of the visited notices
        TestSupport.runRequestedSync(account);
        ENoticeActivity visited = Robolectric.buildActivity(ENoticeActivity.class).setup().get();
        RecyclerView visitedList = (RecyclerView) visited.findViewById(R.id.notice_list);
        // The Service check below confirms that the downloaded notice is among the stored visited
        // ones.
        assertEquals(3, visitedList.getAdapter().getItemCount());
        boolean found = false;
        for (ENotice notice : Service.getInstance().getENotices())
            found |= "140210000101".equals(notice.getDocNo());
        assertTrue(found);
    }

    @Test
    public void legalPersonsNewNoticesPagedThenClearedWhenReadElsewhere() throws Exception {
        // Person B's 53 older notices made new again: 55 new notices, more than a page of 50.
        for (int i = 0; i < 53; i++)
            server.setFirstView(String.format("1402%02d%06d", 5 - i / 29, 9000 + i), null);
        Account account = TestSupport.signIn(server, "0087654321", "10101234567", "Legal5678");
        TestSupport.runRequestedSync(account);
        // All 55 are counted, so the sync must have fetched beyond the first page of 50.
        assertEquals(55, Service.getInstance().getNewENoticesCount());

        // read on the web site: the next sync leaves it out of the new notices
        server.setFirstView("140210000201", "1402/12/01-10:00");
        TestSupport.runRequestedSync(account);
        // The notice read elsewhere is no longer counted, so 55 drops to 54.
        assertEquals(54, Service.getInstance().getNewENoticesCount());
    }
}
