/*
 * A callback receives a task's outcome: the value on success, or the exception and message on
 * failure. DefaultFutureCallBack is a no-op base to subclass.
 */
package com.fendenia.eblagh.concurrent;

public interface FutureCallback<T> {
	void onSuccess(T result);

	void onFailure(Throwable exception, String message);

	class DefaultFutureCallBack<T> implements FutureCallback<T> {
		@Override
		public void onSuccess(T result) {
		}

		@Override
		public void onFailure(Throwable t, String message) {
		}
	}
}
