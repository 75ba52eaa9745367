package com.fendenia.eblagh.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.TestSupport;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.account.AuthenticateActivity;
import com.fendenia.eblagh.account.SyncAdapter;
import com.fendenia.eblagh.account.UserInfo;
import com.fendenia.eblagh.concurrent.TaskResult;
import com.fendenia.eblagh.service.ENotice;
import com.fendenia.eblagh.service.Service;
import com.fendenia.util.TextUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.EnoticeServer;

@RunWith(RobolectricTestRunner.class)
public class NewENoticeTest {
    private EnoticeServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        Configuration.getInstance().setAgreementAccepted();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void syncFillsNewNoticeList() throws Exception {
        Account account = signIn();
        NewENoticeActivity activity = Robolectric.buildActivity(NewENoticeActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.notice_list);
        assertEquals(0, list.getAdapter().getItemCount());

        runRequestedSync(account);

        assertEquals(3, list.getAdapter().getItemCount());
        List<String> shown = new ArrayList<>();
        for (View row : rows(list))
            shown.add(((TextView) row.findViewById(R.id.txt_doc_no)).getText().toString());
        assertTrue(shown.contains(TextUtils.reshapeToPersianDigit("140210000101")));
        assertTrue(shown.contains(TextUtils.reshapeToPersianDigit("140210000102")));
        assertTrue(shown.contains(TextUtils.reshapeToPersianDigit("140211000103")));
    }

    @Test
    public void downloadingNewNoticeReportsVisitAndMovesItToVisited() throws Exception {
        Account account = signIn();
        NewENoticeActivity activity = Robolectric.buildActivity(NewENoticeActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.notice_list);
        runRequestedSync(account);

        String docNo = TextUtils.reshapeToPersianDigit("140210000101");
        for (View row : rows(list))
            if (docNo.equals(((TextView) row.findViewById(R.id.txt_doc_no)).getText().toString()))
                row.findViewById(R.id.btn_download).performClick();

        Intent viewer = null;
        for (int i = 0; i < 100 && viewer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && NoticeDocumentViewActivity.class.getName().equals(started.getComponent().getClassName()))
                viewer = started;
            else if (started == null)
                Thread.sleep(100);
        }
        assertTrue(viewer != null);
        assertTrue(new File(viewer.getStringExtra("file")).length() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());

        // the visit report asked for a sync of the visited notices
        runRequestedSync(account);
        ENoticeActivity visited = Robolectric.buildActivity(ENoticeActivity.class).setup().get();
        RecyclerView visitedList = (RecyclerView) visited.findViewById(R.id.notice_list);
        assertEquals(3, visitedList.getAdapter().getItemCount());
        boolean found = false;
        for (ENotice notice : Service.getInstance().getENotices())
            found |= "140210000101".equals(notice.getDocNo());
        assertTrue(found);
    }

    /**
     * Signs in through the same Service calls the sign-up and OTP pages make and hands the outcome
     * to AuthenticateActivity through its AuthCallback, which stores the account and makes it
     * current.
     */
    private Account signIn() {
        TaskResult<String> login = Service.getInstance().login("0012345678", null, "Pass1234");
        assertTrue(login.isSuccessful());
        TaskResult<Pair<UserInfo, String>> otp = Service.getInstance().loginOtp("0012345678", null, "Pass1234",
                server.getLastOtp("0012345678"), login.getResult());
        assertTrue(otp.isSuccessful());
        AuthenticateActivity authenticate = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        authenticate.onAuthenticateOtp("0012345678", null, "Pass1234", server.getLastOtp("0012345678"),
                login.getResult(), otp.getResult().second, otp.getResult().first);
        shadowOf(Looper.getMainLooper()).idle();
        return Accounts.getInstance().getCurrentAccount();
    }

    /**
     * Does the system's part of ContentResolver.requestSync: runs the app's SyncAdapter on a
     * background thread for the account with the extras of the last request.
     */
    private static void runRequestedSync(final Account account) throws Exception {
        final Bundle extras = ShadowContentResolver.getStatus(account, Accounts.AUTHORITY).syncExtras;
        assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        Thread sync = new Thread(new Runnable() {
            @Override
            public void run() {
                new SyncAdapter(RuntimeEnvironment.getApplication(), true)
                        .onPerformSync(account, extras, Accounts.AUTHORITY, null, new SyncResult());
            }
        });
        sync.start();
        sync.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }
}
