/*
 * A Throwable is sorted into an error category by its exact class, and each category yields a
 * message from string resources.
 */
package com.fendenia.eblagh.concurrent;

import android.accounts.AuthenticatorException;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.fendenia.app.FendeniaApplication;
import com.fendenia.eblagh.R;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public enum ErrorType {
	UNKOWN_ERROR(Exception.class),
	NETWORK_ERROR(UnknownHostException.class),
	CONNECTION_TIME_OUT(TimeoutException.class, SocketTimeoutException.class),
	AUTHENTICATION_FAILED(AuthenticatorException.class),
	DATA_INVALID(JsonSyntaxException.class, MalformedJsonException.class),;

	private Class<? extends Exception>[] exceptions;

	ErrorType(Class<? extends Exception>... exceptions) {
		this.exceptions = exceptions;
	}

	/**
	 * Entries are tried in declaration order using exact class equality, not instanceof, so a
	 * subclass never matches its parent's entry. Only a plain Exception matches UNKOWN_ERROR this
	 * way. An unmatched ExecutionException is unwrapped and its cause classified recursively.
	 */
	public static ErrorType fromException(Throwable ex) {
		for (final ErrorType errorType : values()) {
			for (final Class<?> exceptionClass : errorType.exceptions) {
				if (exceptionClass.equals(ex.getClass()))
					return errorType;
			}
		}
		// Unwrap exceptions thrown from futures to classify their cause
		return ex instanceof ExecutionException ? fromException(ex.getCause()) : UNKOWN_ERROR;
	}

	/**
	 * AUTHENTICATION_FAILED has no case of its own and shares the default unknown-error text. The
	 * string is resolved through the application context.
	 */
	public String getMessage() {
		int messageId;
		switch (this) {
			case DATA_INVALID:
				messageId = R.string.message_data_invalid;
				break;
			case NETWORK_ERROR:
				messageId = R.string.message_network_error;
				break;
			case CONNECTION_TIME_OUT:
				messageId = R.string.message_connection_timeout;
				break;
			default:
				messageId = R.string.message_unknown_error;
		}
		return FendeniaApplication.getContext().getString(messageId);
	}
}
