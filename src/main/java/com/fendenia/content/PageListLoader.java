/*
 * Pages through a list, using the delivered-item count as offset; page size defaults to 30.
 */
package com.fendenia.content;

import android.content.Context;

public abstract class PageListLoader<T extends ServiceResultList> extends AsyncListLoader<T> {

  private int pageSize;

  public PageListLoader(Context context) {
    super(context);
    setPageSize(30);
  }

  @Override
  public final T loadInBackground() {
    // After two 30-item deliveries this calls loadPage(60, 30).
    return loadPage(count, pageSize);
  }

  protected abstract T loadPage(int offset, int pageSize);

  public int getPageSize() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }
  
}
