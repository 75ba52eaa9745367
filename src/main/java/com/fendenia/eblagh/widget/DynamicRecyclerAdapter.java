/*
 * Adapter base that pairs item type D with holders able to bind D.
 */
package com.fendenia.eblagh.widget;

import android.support.v7.widget.RecyclerView;

public abstract class DynamicRecyclerAdapter<D, VH extends DataViewHolder<D>> extends RecyclerView.Adapter<VH> {
}
