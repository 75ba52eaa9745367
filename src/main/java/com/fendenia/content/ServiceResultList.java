package com.fendenia.content;

import java.util.List;

/**
 * @param <C> ErrorCodes
 * @param <D> Type of data in result
 */
public interface ServiceResultList<C, D> extends ServiceResult<C, List<D>> {
  /**
   * AsyncListLoader reads this only when isFailed is false, and counts a null list as zero items.
   */
  List<D> getResult();
}
