/*
 * Builds a Persian-date dialog entirely in code: a year header that opens a year list, a date
 * header, month and day NumberPickers sharing one frame with that list, and Cancel and OK buttons.
 * The Builder copies its settings into the fragment's fields. onCreate turns today and the start
 * Calendar into Persian year, month and day, and clampDate keeps the selection within the bounds
 * set by minYear and future. Each change, whether from a picker or from the year list through
 * DateInterface.setYear, is clamped and then written back to both headers and pickers by
 * updateViews. OK hands the date to the listener and closes the dialog.
 */
package com.mitavo.sundatepicker;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mitavo.sundatepicker.fragments.YearFragment;
import com.mitavo.sundatepicker.interfaces.DateInterface;
import com.mitavo.sundatepicker.interfaces.DateSetListener;
import com.sahandrc.calendar.PersianCalendar;

import java.util.Calendar;

/**
 * Dialog for choosing a Persian date: the year from a list (tap the year at the top), the month
 * and day from two pickers. Months run from 1 (Farvardin) to 12 (Esfand).
 */
public class DatePicker extends DialogFragment implements DateInterface {

    /** With future dates allowed, the year list runs this many years past the current one. */
    private static final int FUTURE_YEARS = 10;

    /**
     * Handed back unchanged as the id argument of onDateSet, so one listener can tell several
     * pickers apart.
     */
    private int pickerId;
    private int theme;
    /**
     * Lowest year offered in the list and allowed by clampDate; it stays 0 when the builder's
     * minYear is never called.
     */
    private int minYear;
    private boolean future;
    private boolean closeYearAutomatically;
    private Calendar date;
    private DateSetListener listener;

    /**
     * The current selection in Persian terms, with month running 1 to 12; after every change these
     * are clamped before they are shown.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Today's Persian date, read once in onCreate; it caps the selection only when future is
     * false.
     */
    private int todayYear;
    private int todayMonth;
    private int todayDay;

    /**
     * Set in onCreateView; updateViews and the show methods use them, so setYear and the value
     * listeners can only run once the view exists.
     */
    private TextView yearView;
    private TextView dateView;
    private View monthDayLayout;
    private View yearListLayout;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    /**
     * Twelve names from resources; the date header indexes them with month - 1, and monthPicker
     * shows them for its values 1 to 12.
     */
    private String[] monthNames;

    /**
     * Unset settings keep Java defaults (0, false, null). date must be given, because onCreate
     * reads it; theme 0 leaves setStyle with the default dialog theme.
     */
    public static class Builder {
        private int id;
        private int theme;
        private int minYear;
        private boolean future;
        private boolean closeYearAutomatically;
        private Calendar date;

        public Builder id(int id) {
            this.id = id;
            return this;
        }

        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder minYear(int minYear) {
            this.minYear = minYear;
            return this;
        }

        /**
         * False allows no day after today.
         */
        public Builder future(boolean future) {
            this.future = future;
            return this;
        }

        /**
         * True goes back from the year list to the month and day as soon as a year is tapped.
         */
        public Builder closeYearAutomatically(boolean closeYearAutomatically) {
            this.closeYearAutomatically = closeYearAutomatically;
            return this;
        }

        /**
         * The date the dialog opens at.
         */
        public Builder date(Calendar date) {
            this.date = date;
            return this;
        }

        /**
         * The listener may be null; in that case OK only closes the dialog.
         */
        public DatePicker build(DateSetListener listener) {
            DatePicker picker = new DatePicker();
            picker.pickerId = id;
            picker.theme = theme;
            picker.minYear = minYear;
            picker.future = future;
            picker.closeYearAutomatically = closeYearAutomatically;
            picker.date = date;
            picker.listener = listener;
            return picker;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, theme);

        PersianCalendar today = new PersianCalendar();
        todayYear = today.getPersianYear();
        todayMonth = today.getPersianMonth();
        todayDay = today.getPersianDay();

        // The start date is converted and then clamped. Example: future false, today is month 5
        // day 10, start is the same year, month 8 day 20. month becomes 5, and day becomes 10
        // because the month now equals today's.
        PersianCalendar start = new PersianCalendar(date.getTimeInMillis());
        year = start.getPersianYear();
        month = start.getPersianMonth();
        day = start.getPersianDay();
        clampDate();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Loaded here, before the first updateViews call at the end of this method, which indexes
        // into it.
        monthNames = context.getResources().getStringArray(R.array.date_picker_months);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        yearView = createHeader(context, R.id.date_picker_year, 24);
        yearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYearList();
            }
        });
        root.addView(yearView);

        dateView = createHeader(context, R.id.date_picker_date, 18);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonthDay();
            }
        });
        root.addView(dateView);

        FrameLayout content = new FrameLayout(context);
        // The pickers and the year list share this 240 dp frame, and only one of them is visible
        // at a time.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 240)));

        LinearLayout monthDay = new LinearLayout(context);
        monthDay.setGravity(Gravity.CENTER);
        monthPicker = new NumberPicker(context);
        monthPicker.setId(R.id.date_picker_month);
        monthPicker.setMinValue(1);
        // updateViews later lowers this maximum to getMaxMonth, for example to today's month when
        // future dates are off.
        monthPicker.setMaxValue(12);
        monthPicker.setDisplayedValues(monthNames);
        monthPicker.setWrapSelectorWheel(false);
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                // A new month can be shorter, so clampDate also cuts day. For example, day 31
                // becomes 30 on moving to a 30-day month, before updateViews resets the day
                // picker's range.
                month = newValue;
                clampDate();
                updateViews();
            }
        });
        dayPicker = new NumberPicker(context);
        dayPicker.setId(R.id.date_picker_day);
        dayPicker.setMinValue(1);
        dayPicker.setWrapSelectorWheel(false);
        dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                // No clamp is needed here, because updateViews has already set the picker's
                // maximum to getMaxDay.
                day = newValue;
                updateViews();
            }
        });
        monthDay.addView(monthPicker);
        monthDay.addView(dayPicker);
        monthDayLayout = monthDay;
        content.addView(monthDay);

        FrameLayout yearList = new FrameLayout(context);
        yearList.setId(R.id.date_picker_year_list);
        // The list starts hidden; showYearList fills it and swaps it in.
        yearList.setVisibility(View.GONE);
        yearListLayout = yearList;
        content.addView(yearList);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        Button cancelButton = new Button(context, null, android.R.attr.buttonBarButtonStyle);
        cancelButton.setId(R.id.date_picker_cancel);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without calling the listener.
                dismiss();
            }
        });
        Button okButton = new Button(context, null, android.R.attr.buttonBarButtonStyle);
        okButton.setId(R.id.date_picker_ok);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });
        buttons.addView(cancelButton);
        buttons.addView(okButton);
        root.addView(buttons);

        // Fills the headers and picker ranges from fields that onCreate has already clamped.
        updateViews();
        return root;
    }

    @Override
    public int getYear() {
        return year;
    }

    /**
     * Called by the year list on a tap. A year outside minYear to getMaxYear snaps to the nearer
     * end, and month and day are then cut to fit the new year.
     */
    @Override
    public void setYear(int year) {
        this.year = year;
        clampDate();
        updateViews();
        if (closeYearAutomatically)
            showMonthDay();
    }

    /**
     * month is clamped before day is read, so the day's limit comes from the final month; the
     * second clampDate then bounds that day.
     */
    private void onOk() {
        // The pickers' values are read again, so a value set on them directly counts too.
        month = monthPicker.getValue();
        clampDate();
        day = dayPicker.getValue();
        clampDate();
        // The Persian parts passed to onDateSet are the same clamped values used to build the
        // calendar.
        PersianCalendar calendar = new PersianCalendar();
        calendar.setPersianDate(year, month, day);
        if (listener != null)
            listener.onDateSet(pickerId, calendar, day, month, year);
        dismiss();
    }

    /**
     * Each opening replaces the list with a new YearFragment covering minYear to getMaxYear, with
     * this dialog as its DateInterface.
     */
    private void showYearList() {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.date_picker_year_list, YearFragment.newInstance(this, minYear, getMaxYear()))
                .commit();
        monthDayLayout.setVisibility(View.GONE);
        yearListLayout.setVisibility(View.VISIBLE);
    }

    private void showMonthDay() {
        yearListLayout.setVisibility(View.GONE);
        monthDayLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Each picker's maximum is set before its value, so the value is placed within the new range.
     */
    private void updateViews() {
        yearView.setText(String.valueOf(year));
        dateView.setText(day + " " + monthNames[month - 1]);
        monthPicker.setMaxValue(getMaxMonth());
        monthPicker.setValue(month);
        dayPicker.setMaxValue(getMaxDay());
        dayPicker.setValue(day);
    }

    /**
     * Keeps the date between the first day of minYear and the last allowed day.
     */
    private void clampDate() {
        // The order matters, because the month limit depends on the year and the day limit depends
        // on both. Example: future false, today is month 5 day 10 of year Y, and the choice is Y,
        // month 7, day 15; it becomes Y, month 5, day 10. If minYear exceeds getMaxYear, the outer
        // max wins and year equals minYear.
        year = Math.max(minYear, Math.min(year, getMaxYear()));
        month = Math.max(1, Math.min(month, getMaxMonth()));
        day = Math.max(1, Math.min(day, getMaxDay()));
    }

    private int getMaxYear() {
        // With future true, the list runs FUTURE_YEARS past today's year, and getMaxMonth and
        // getMaxDay impose no today-based limit.
        return future ? todayYear + FUTURE_YEARS : todayYear;
    }

    private int getMaxMonth() {
        // Only today's year is cut off at today's month, and only when future dates are off.
        return !future && year == todayYear ? todayMonth : 12;
    }

    private int getMaxDay() {
        if (!future && year == todayYear && month == todayMonth)
            return todayDay;
        // Otherwise the full length of that month in that Persian year.
        return PersianCalendar.getPersianMonthLength(year, month);
    }

    private static TextView createHeader(Context context, int id, int textSizeSp) {
        TextView view = new TextView(context);
        view.setId(id);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        int padding = dp(context, 8);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /**
     * Converts dp to pixels with the screen density and truncates the result; for example, 240 dp
     * at density 1.5 gives 360 px.
     */
    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
