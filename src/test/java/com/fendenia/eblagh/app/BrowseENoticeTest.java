package com.fendenia.eblagh.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.TestSupport;
import com.fendenia.eblagh.account.AuthenticateActivity;
import com.fendenia.eblagh.account.UserInfo;
import com.fendenia.eblagh.concurrent.TaskResult;
import com.fendenia.eblagh.service.Service;
import com.fendenia.util.TextUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.EnoticeServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseENoticeTest {
    private EnoticeServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void searchByDocNoListsWhatTheServerFound() throws Exception {
        signIn("0012345678", "Pass1234");

        BrowseENoticeActivity activity = Robolectric.buildActivity(BrowseENoticeActivity.class).setup().get();
        activity.findViewById(R.id.btn_browse_by_doc_no).performClick();
        View form = activity.findViewById(R.id.view_browse_by_doc_no);
        ((EditText) form.findViewById(R.id.edt_doc_no)).setText("140209000104");
        pickDate(activity, form.findViewById(R.id.edt_issue_date), 1402, 9, 18);
        assertEquals("1402/09/18", ((EditText) form.findViewById(R.id.edt_issue_date)).getText().toString());
        form.findViewById(R.id.btn_submit).performClick();

        Fragment results = null;
        for (int i = 0; i < 100 && results == null; i++) {
            idle();
            results = activity.getSupportFragmentManager().findFragmentByTag(BrowseENoticeResultFragment.TAG);
        }
        assertNotNull("no results shown", results);
        RecyclerView list = (RecyclerView) results.getView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Only the visited notice the server found, none of the person's new notices.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(TextUtils.reshapeToPersianDigit("140209000104"),
                ((TextView) list.getChildAt(0).findViewById(R.id.txt_doc_no)).getText().toString());
    }

    /**
     * Signs in through the service and stores the account as the sign-in screen does.
     */
    private void signIn(String nationalCode, String password) {
        TaskResult<String> login = Service.getInstance().login(nationalCode, null, password);
        assertTrue(login.isSuccessful());
        String otp = server.getLastOtp(nationalCode);
        TaskResult<Pair<UserInfo, String>> otpLogin = Service.getInstance()
                .loginOtp(nationalCode, null, password, otp, login.getResult());
        assertTrue(otpLogin.isSuccessful());
        AuthenticateActivity authenticateActivity = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        authenticateActivity.onAuthenticateOtp(nationalCode, null, password, otp, login.getResult(),
                otpLogin.getResult().second, otpLogin.getResult().first);
        idle();
    }

    /**
     * Taps the date field, then chooses the year from the picker's year list, the month and day on
     * its wheels, and OK.
     */
    private void pickDate(BrowseENoticeActivity activity, View dateField, int year, int month, int day) {
        long now = SystemClock.uptimeMillis();
        dateField.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        DialogFragment picker = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof DialogFragment)
                picker = (DialogFragment) fragment;
        assertNotNull("no date picker", picker);
        View pickerView = picker.getDialog().getWindow().getDecorView();
        pickerView.findViewById(R.id.date_picker_year).performClick();
        idle();
        RecyclerView years = (RecyclerView) pickerView.findViewById(R.id.recycler_view);
        years.scrollToPosition(year - 1200);
        years.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        years.layout(0, 0, 600, 600);
        View yearRow = null;
        for (int i = 0; i < years.getChildCount(); i++)
            if (((TextView) years.getChildAt(i)).getText().toString().equals(String.valueOf(year)))
                yearRow = years.getChildAt(i);
        assertNotNull("year not in the list", yearRow);
        yearRow.performClick();
        ((NumberPicker) pickerView.findViewById(R.id.date_picker_month)).setValue(month);
        ((NumberPicker) pickerView.findViewById(R.id.date_picker_day)).setValue(day);
        pickerView.findViewById(R.id.date_picker_ok).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
