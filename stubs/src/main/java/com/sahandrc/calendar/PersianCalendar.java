// Stand-in for com.sahandrc.calendar (not served): a GregorianCalendar that reads and sets its date as a Jalali (Persian) date.
package com.sahandrc.calendar;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Persian months are numbered from 1 (Farvardin) to 12 (Esfand). Years follow the 33-year cycle, in
 * which the years whose remainder by 33 is 1, 5, 9, 13, 17, 22, 26 or 30 are leap years; it agrees
 * with the official calendar from 1210 to 1634. The first six months have 31 days, the next five 30,
 * and Esfand 29, or 30 in a leap year.
 */
public class PersianCalendar extends GregorianCalendar {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** 1 Farvardin 1403 fell on 20 March 2024. */
    private static final int BASE_YEAR = 1403;
    private static final long BASE_EPOCH_DAY = toEpochDay(2024, 3, 20);

    public PersianCalendar() {
        super();
    }

    public PersianCalendar(long millis) {
        super();
        setTimeInMillis(millis);
    }

    public int getPersianYear() {
        return toPersian()[0];
    }

    public int getPersianMonth() {
        return toPersian()[1];
    }

    public int getPersianDay() {
        return toPersian()[2];
    }

    public boolean isPersianLeapYear() {
        return isPersianLeapYear(getPersianYear());
    }

    /**
     * For example 1403/01/05.
     */
    public String getPersianShortDate() {
        int[] date = toPersian();
        return String.format(Locale.US, "%04d/%02d/%02d", date[0], date[1], date[2]);
    }

    /**
     * The month runs from 1 to 12. The time of day is kept.
     */
    public void setPersianDate(int year, int month, int day) {
        GregorianCalendar utc = utcCalendar(persianToEpochDay(year, month, day));
        set(utc.get(YEAR), utc.get(MONTH), utc.get(DAY_OF_MONTH));
    }

    public static boolean isPersianLeapYear(int year) {
        return ((25 * year + 11) % 33 + 33) % 33 < 8;
    }

    public static int getPersianMonthLength(int year, int month) {
        if (month <= 6)
            return 31;
        if (month <= 11)
            return 30;
        return isPersianLeapYear(year) ? 30 : 29;
    }

    private int[] toPersian() {
        long day = toEpochDay(get(YEAR), get(MONTH) + 1, get(DAY_OF_MONTH));
        int year = get(YEAR) - 621;
        if (day < nowruz(year))
            year--;
        int dayOfYear = (int) (day - nowruz(year));
        if (dayOfYear < 186)
            return new int[]{year, dayOfYear / 31 + 1, dayOfYear % 31 + 1};
        dayOfYear -= 186;
        return new int[]{year, dayOfYear / 30 + 7, dayOfYear % 30 + 1};
    }

    private static long persianToEpochDay(int year, int month, int day) {
        int daysBeforeMonth = month <= 7 ? (month - 1) * 31 : 186 + (month - 7) * 30;
        return nowruz(year) + daysBeforeMonth + day - 1;
    }

    /** Days from 1 January 1970 to 1 Farvardin of the year. */
    private static long nowruz(int year) {
        long day = BASE_EPOCH_DAY;
        for (int y = BASE_YEAR; y < year; y++)
            day += isPersianLeapYear(y) ? 366 : 365;
        for (int y = year; y < BASE_YEAR; y++)
            day -= isPersianLeapYear(y) ? 366 : 365;
        return day;
    }

    private static long toEpochDay(int year, int month, int day) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(year, month - 1, day);
        return utc.getTimeInMillis() / DAY_MILLIS;
    }

    private static GregorianCalendar utcCalendar(long epochDay) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(epochDay * DAY_MILLIS);
        return utc;
    }
}
