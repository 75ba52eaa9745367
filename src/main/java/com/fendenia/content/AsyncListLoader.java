/*
 * A loader base that counts the list items it has delivered, so subclasses can continue loading
 * from where the last result ended.
 */
package com.fendenia.content;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

public abstract class AsyncListLoader<T extends ServiceResultList> extends AsyncTaskLoader<T> {

  protected int count = 0;

  public AsyncListLoader(Context context) {
    super(context);
  }

  @Override
  public abstract T loadInBackground();

  @Override
  public void deliverResult(T response) {
    // Failed or null responses and null lists leave count unchanged; onReset sets it back to zero.
    if (response != null && !response.isFailed()) {
      List result = response.getResult();
      if (result != null) {
        count += result.size();
      }
    }

    super.deliverResult(response);
  }

  @Override
  protected void onReset() {
    count = 0;
    super.onReset();
  }
}
