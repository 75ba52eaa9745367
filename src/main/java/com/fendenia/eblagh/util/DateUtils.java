/*
 * Date helpers that turn a Date into a Persian short date with Persian digits in right-to-left
 * form, and that give the current moment or a fixed 1990 reference date.
 */
package com.fendenia.eblagh.util;

import com.fendenia.util.TextUtils;
import com.sahandrc.calendar.PersianCalendar;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static final String DATE_FORMATE_SIMPLE = "yyyy-MM-dd HH:mm:ss";
    public static final String EPOCH_TIME = "1990-01-01 12:00:00";

    public static String getSolarDate(Date date) {
        PersianCalendar calendar = new PersianCalendar();
        calendar.setTime(date);
        return TextUtils.reshapeToPersianDigit(calendar.getPersianShortDate(), TextUtils.BIDI_RTL);
    }

    public static Date getCurrentTime() {
        Calendar c = Calendar.getInstance();
        return c.getTime();
    }

    public static Date getEpochTime() {
        Calendar c = Calendar.getInstance();
        // Only year, month and day change; the time of day stays that of the call.
        c.set(1990, Calendar.JANUARY, 1);
        return c.getTime();
    }
}
