/*
 * A vertical form collects a document number and an issue date and passes both as raw strings to a
 * browse listener once the inputs pass their checks. Touching the date field opens a date picker,
 * and the chosen date is written back into the field as text. The picker starts on the field's
 * current value when that value parses, and on today otherwise. Submitting does nothing until
 * setOnSubmitListener has supplied a listener.
 */
package com.fendenia.eblagh.app.view;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mitavo.sundatepicker.DatePicker;
import com.mitavo.sundatepicker.interfaces.DateSetListener;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.app.BrowseENoticeFragment;
import com.fendenia.eblagh.app.UICommons;
import com.sahandrc.calendar.PersianCalendar;

import java.util.Calendar;

public class BrowseByDocNoView extends LinearLayout {
	private EditText docNoInput;
	private EditText issueDateInput;
	private Button submitButton;
	private BrowseENoticeFragment.OnBrowseENoticeListener submitListener;

	public BrowseByDocNoView(Context context) {
		this(context, null);
	}

	public BrowseByDocNoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BrowseByDocNoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOrientation(VERTICAL);
		inflate(context, R.layout.browse_by_doc_no, this);
		docNoInput = findViewById(R.id.edt_doc_no);
		issueDateInput = findViewById(R.id.edt_issue_date);
		submitButton = findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Short-circuit order: the listener runs only when the number check and the date
				// check both pass and a listener is attached.
				if (UICommons.checkNumeralInput(docNoInput) && UICommons.checkInput(issueDateInput) && submitListener != null)
					submitListener.onBrowseByDocNo(docNoInput.getText().toString(), issueDateInput.getText().toString());
			}
		});
		issueDateInput.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Only the finger-up event opens the picker and is consumed. Other actions return
				// false, so the field keeps its normal touch handling.
				if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
					// The cast needs the view's context to be an AppCompatActivity, whose support
					// fragment manager hosts the picker dialog.
					final AppCompatActivity parentActivity = (AppCompatActivity) getContext();
					final String text = issueDateInput.getText().toString();
					Calendar date;
					// Text with fewer than three slash-separated parts, or a non-numeric part,
					// throws here. The catch then falls back to the current date, and an empty
					// field takes that path.
					try {
						final String[] parts = text.split("/");
						date = new PersianCalendar();
						((PersianCalendar) date).setPersianDate(Integer.parseInt(parts[0]),
								Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
					} catch (final Exception e) {
						date = Calendar.getInstance();
					}
					new DatePicker.Builder()
							.id(1)
							.theme(R.style.AppTheme_DatePicker)
							.minYear(1200)
							.future(false)
							.closeYearAutomatically(true)
							.date(date)
							.build(dateSetListener)
							.show(parentActivity.getSupportFragmentManager(), "");
					return true;
				}
				return false;
			}
		});
	}

	public void setOnSubmitListener(BrowseENoticeFragment.OnBrowseENoticeListener listener) {
		this.submitListener = listener;
	}

	/**
	 * Pads year, month and day to 4, 2 and 2 digits, giving the same slash form that the touch
	 * handler splits back into three numbers.
	 */
	private DateSetListener dateSetListener = new DateSetListener() {
		@Override
		public void onDateSet(int viewId, Calendar calendar, int day, int month, int year) {
			issueDateInput.setText(String.format("%04d/%02d/%02d", year, month, day));
		}
	};
}
