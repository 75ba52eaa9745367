package com.mitavo.sundatepicker.interfaces;

/**
 * The picker's selected Persian year, as the year list reads and changes it.
 */
public interface DateInterface {

    int getYear();

    void setYear(int year);
}
