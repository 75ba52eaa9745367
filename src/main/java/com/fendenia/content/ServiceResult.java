package com.fendenia.content;

/**
 * @param <C> ErrorCodes
 * @param <R> Type of result
 */
public interface ServiceResult<C, R> {

  boolean isFailed();

  C getResponseCode();

  String getErrorMessage();

  R getResult();
}
