/*
 * A task's outcome is built only through three factories. fromResult marks success and holds the
 * value. fromException stores the throwable with a message derived from ErrorType.
 * fromErrorMessage stores just the text.
 */
package com.fendenia.eblagh.concurrent;

import java.net.UnknownHostException;

public class TaskResult<T> {
	private boolean successful;
	private String message;
	private Throwable exception;
	private T result;

	public static <T> TaskResult<T> fromResult(T result) {
		final TaskResult<T> taskResult = new TaskResult<>();
		taskResult.result = result;
		taskResult.successful = true;
		return taskResult;
	}

	public static <T> TaskResult<T> fromException(Throwable exception) {
		final TaskResult<T> taskResult = new TaskResult<>();
		taskResult.successful = false;
		taskResult.message = ErrorType.fromException(exception).getMessage();
		taskResult.exception = exception;
		return taskResult;
	}

	/**
	 * The exception stays null on this path, so hasNetworkError returns false for results built
	 * here.
	 */
	public static <T> TaskResult<T> fromErrorMessage(String errorMessage) {
		final TaskResult<T> taskResult = new TaskResult<>();
		taskResult.successful = false;
		taskResult.message = errorMessage;
		return taskResult;
	}

	private TaskResult() {
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Returns this so a factory call can be chained to override the derived message.
	 */
	public TaskResult<T> setMessage(String message) {
		this.message = message;
		return this;
	}

	public Throwable getException() {
		return exception;
	}

	public T getResult() {
		return result;
	}

	/**
	 * Uses instanceof, so subclasses of UnknownHostException also count, unlike the exact match in
	 * ErrorType.
	 */
	public boolean hasNetworkError() {
		return !isSuccessful() && exception instanceof UnknownHostException;
	}
}
