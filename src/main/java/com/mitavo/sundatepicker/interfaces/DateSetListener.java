package com.mitavo.sundatepicker.interfaces;

import java.util.Calendar;

public interface DateSetListener {

    /**
     * id is the one given to the builder. The calendar holds the chosen date; day, month (1 for
     * Farvardin to 12 for Esfand) and year are its Persian parts.
     */
    void onDateSet(int id, Calendar calendar, int day, int month, int year);
}
