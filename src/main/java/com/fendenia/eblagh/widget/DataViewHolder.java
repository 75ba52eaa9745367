/*
 * Holder base that binds one item of type D; releaseData is an optional no-op hook.
 */
package com.fendenia.eblagh.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class DataViewHolder<D> extends RecyclerView.ViewHolder {

    public DataViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindData(D item);

    public void releaseData() {
    }
}
