// Stand-in for the MuPDF viewer's OutlineActivityData (not served): the outline of the open document.
package com.artifex.mupdfdemo;

public class OutlineActivityData {
    private static OutlineActivityData singleton;

    public static void set(OutlineActivityData data) {
        singleton = data;
    }
}
