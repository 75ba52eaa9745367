/*
 * Adapts a SpinnerAdapter so it can be used where a ListAdapter is needed, forwarding each call to
 * the wrapped adapter. Every row comes from the wrapped adapter's drop-down view, whether it is
 * asked for through getView or getDropDownView. A null adapter acts as an empty list: count 0,
 * null items and views, id -1, and every row enabled.
 */
package com.fendenia.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

public class DropDownAdapter implements ListAdapter, SpinnerAdapter {
	private SpinnerAdapter adapter;
	public DropDownAdapter(SpinnerAdapter adapter) {
		this.adapter = adapter;
	}
	@Override
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}
	@Override
	public Object getItem(int position) {
		return adapter == null ? null : adapter.getItem(position);
	}
	@Override
	public long getItemId(int position) {
		return adapter == null ? -1 : adapter.getItemId(position);
	}
	@Override
	public int getViewTypeCount() {
		// One view type is enough because getView always returns drop-down views.
		return 1;
	}
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return adapter == null ? null : adapter.getDropDownView(position, convertView, parent);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getDropDownView(position, convertView, parent);
	}
	@Override
	public boolean hasStableIds() {
		return adapter != null && adapter.hasStableIds();
	}
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
	}
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (adapter != null)
			adapter.unregisterDataSetObserver(observer);
	}
	@Override
	public boolean areAllItemsEnabled() {
		// A spinner adapter that is not also a list adapter has no enabled state, so every row
		// counts as enabled.
		return adapter != null && adapter instanceof ListAdapter ? ((ListAdapter) adapter).areAllItemsEnabled() : true;
	}
	@Override
	public boolean isEnabled(int position) {
		return adapter != null && adapter instanceof ListAdapter ? ((ListAdapter) adapter).isEnabled(position) : true;
	}
}
