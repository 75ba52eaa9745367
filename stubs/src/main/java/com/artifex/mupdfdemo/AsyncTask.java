// Stand-in for the MuPDF viewer's copy of AsyncTask (not served): the platform AsyncTask.
package com.artifex.mupdfdemo;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
