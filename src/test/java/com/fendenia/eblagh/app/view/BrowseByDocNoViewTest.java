package com.fendenia.eblagh.app.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.ServerTest;
import com.fendenia.eblagh.TestSupport;
import com.fendenia.eblagh.app.BrowseENoticeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseByDocNoViewTest extends ServerTest {
    @Test
    public void chosenDateFillsIssueDateAndPickerReopensAtIt() {
        BrowseENoticeActivity activity = Robolectric.buildActivity(BrowseENoticeActivity.class).setup().get();
        activity.findViewById(R.id.btn_browse_by_doc_no).performClick();
        EditText issueDate = (EditText) activity.findViewById(R.id.view_browse_by_doc_no)
                .findViewById(R.id.edt_issue_date);

        TestSupport.pickDate(activity, issueDate, 1399, 7, 15);

        assertEquals("1399/07/15", issueDate.getText().toString());

        View picker = TestSupport.openDatePicker(activity, issueDate);
        assertEquals("1399", ((TextView) picker.findViewById(R.id.date_picker_year)).getText().toString());
        assertEquals(7, ((NumberPicker) picker.findViewById(R.id.date_picker_month)).getValue());
        assertEquals(15, ((NumberPicker) picker.findViewById(R.id.date_picker_day)).getValue());
    }
}
