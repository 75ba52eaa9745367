package com.fendenia.eblagh.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.TestSupport;
import com.fendenia.eblagh.app.BrowseENoticeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.EnoticeServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseByDocNoViewTest {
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
    public void chosenDateFillsIssueDateAndPickerReopensAtIt() {
        BrowseENoticeActivity activity = Robolectric.buildActivity(BrowseENoticeActivity.class).setup().get();
        activity.findViewById(R.id.btn_browse_by_doc_no).performClick();
        EditText issueDate = (EditText) activity.findViewById(R.id.view_browse_by_doc_no)
                .findViewById(R.id.edt_issue_date);

        View picker = openPicker(activity, issueDate);
        picker.findViewById(R.id.date_picker_year).performClick();
        idle();
        chooseYear(picker, 1399);
        ((NumberPicker) picker.findViewById(R.id.date_picker_month)).setValue(7);
        ((NumberPicker) picker.findViewById(R.id.date_picker_day)).setValue(15);
        picker.findViewById(R.id.date_picker_ok).performClick();
        idle();

        assertEquals("1399/07/15", issueDate.getText().toString());

        picker = openPicker(activity, issueDate);
        assertEquals("1399", ((TextView) picker.findViewById(R.id.date_picker_year)).getText().toString());
        assertEquals(7, ((NumberPicker) picker.findViewById(R.id.date_picker_month)).getValue());
        assertEquals(15, ((NumberPicker) picker.findViewById(R.id.date_picker_day)).getValue());
    }

    /**
     * Taps the field and returns the view of the date picker dialog it opened.
     */
    private static View openPicker(BrowseENoticeActivity activity, View dateField) {
        long now = SystemClock.uptimeMillis();
        dateField.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        dateField.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        DialogFragment picker = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof DialogFragment && fragment.isAdded())
                picker = (DialogFragment) fragment;
        assertNotNull("no date picker", picker);
        return picker.getDialog().getWindow().getDecorView();
    }

    /**
     * Scrolls the picker's year list to the year and taps it.
     */
    private static void chooseYear(View picker, int year) {
        RecyclerView years = (RecyclerView) picker.findViewById(R.id.recycler_view);
        years.scrollToPosition(year - 1200);
        years.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        years.layout(0, 0, 600, 600);
        View row = null;
        for (int i = 0; i < years.getChildCount(); i++)
            if (((TextView) years.getChildAt(i)).getText().toString().equals(String.valueOf(year)))
                row = years.getChildAt(i);
        assertNotNull("year not in the list", row);
        row.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
