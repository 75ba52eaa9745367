/*
 * Declares a result carrying a total count and an array of data.
 */
package com.fendenia.content;

public interface ListLoadResult<D> {

  int getTotal();
  D [] getData();

}
