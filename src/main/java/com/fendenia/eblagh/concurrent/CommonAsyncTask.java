/*
 * Background jobs run through this base and deliver their TaskResult to a FutureCallback. The
 * execute variants store the callback, and the progress variants first create a dialog from a
 * message or string resource, before the task starts. When the task finishes or is cancelled, the
 * dialog is dismissed. The callback then receives the result or the failure, and only when the
 * task was not cancelled. The one-argument message variant passes a null callback, so its result
 * is dropped.
 */
package com.fendenia.eblagh.concurrent;

import android.content.Context;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.eblagh.app.DialogUtils;

public abstract class CommonAsyncTask<T> extends AsyncTask<Void, Void, TaskResult<T>> {
	private MaterialDialog progressDialog;
	private FutureCallback<T> callback;

	public final void execute(FutureCallback<T> callback) {
		this.callback = callback;
		execute();
	}

	public final void executeWithProgress(Context context, int messageId) {
		executeWithProgress(context, context.getString(messageId));
	}

	public final void executeWithProgress(Context context, String message) {
		executeWithProgress(context, message, null);
	}

	public final void executeWithProgress(Context context, int messageId, FutureCallback<T> callback) {
		executeWithProgress(context, context.getString(messageId), callback);
	}

	public final void executeWithProgress(Context context, String message, FutureCallback<T> callback) {
		progressDialog = DialogUtils.createProgressDialog(context, message, true);
		this.callback = callback;
		execute();
	}

	/**
	 * Any exception from dismiss is ignored, and the field is still cleared, so a second call does
	 * nothing.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception ignore) {
			}
			progressDialog = null;
		}
	}

	@Override
	protected void onCancelled(TaskResult<T> taskResult) {
		super.onCancelled(taskResult);
		dismissProgressDialog();
	}

	@Override
	protected void onPostExecute(TaskResult<T> taskResult) {
		super.onPostExecute(taskResult);
		dismissProgressDialog();
		// A cancelled task skips the callback entirely, and so does a null callback.
		if (!isCancelled() && callback != null) {
			if (taskResult.isSuccessful())
				callback.onSuccess(taskResult.getResult());
			else
				callback.onFailure(taskResult.getException(), taskResult.getMessage());
		}
	}
}
