/*
 * Holds a growing list of items filled page by page from a Loader. loadNextPage starts a load
 * unless one is already running or the end has been reached. The completion listener appends a
 * non-empty page, marks the end on an empty one, and retries a failed load once before reporting
 * the failure. The loading, endReached and attempt flags are shared between these paths, and reset
 * clears all three and empties the list. Registered load listeners are told of each start, each
 * completion and each final failure.
 */
package com.fendenia.widget;

import android.database.Observable;
import android.support.v4.content.Loader;
import android.widget.BaseAdapter;

import com.fendenia.content.ServiceResultList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class DynamicListAdapter<C, D> extends BaseAdapter {
	private Loader<ServiceResultList<C, D>> loader;
	private ArrayList<D> items;
	private boolean loading = false;
	private boolean endReached = false;
	private int attempt = 1;
	private ListLoadObservable<C, D> observable;
	private Loader.OnLoadCompleteListener<ServiceResultList<C, D>> loadCompleteListener = new Loader.OnLoadCompleteListener<ServiceResultList<C, D>>() {
		@Override
		public void onLoadComplete(Loader<ServiceResultList<C, D>> loader,
				ServiceResultList<C, D> response) {
			// Results from a loader that setLoader has since replaced are dropped.
			if (loader != DynamicListAdapter.this.loader)
				return;
			loading = false;
			if (response != null && !response.isFailed()) {
				List<D> list = response.getResult();
				// A null or empty page means there is no more data, so later non-forced
				// loadNextPage calls do nothing.
				if (list != null && list.size() > 0) {
					attempt = 1;
					addItems(list);
				} else
					endReached = true;
				observable.dispatchLoadComplete(response.getResult());
			} else {
				// retry once before reporting the failure
				if (attempt < 2) {
					// attempt goes from 1 to 2 and the load retries, and a second
					// failure in a row is reported.
					attempt++;
					// loading was cleared above, so this call starts the load again, and with
					// force false it runs only while endReached is false.
					loadNextPage(false);
				} else {
					if (response != null)
						observable.dispatchLoadFail(response.getResponseCode(),
								response.getErrorMessage());
					else
						observable.dispatchLoadFail(null, null);
					// After a reported failure, only loadNextPage(true) or reset starts another
					// load.
					endReached = true;
				}
			}
		}
	};

	protected DynamicListAdapter() {
		items = new ArrayList<D>();
		observable = new ListLoadObservable<C, D>();
	}
	
	protected DynamicListAdapter(Loader<ServiceResultList<C, D>> loader) {
		this();
		setLoader(loader);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public D getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<D> getItems() {
		// Returns a read-only view of the backing list, so later changes show through it.
		return Collections.unmodifiableList(items);
	}

	public void addItem(int position, D item) {
		items.add(position, item);
		notifyDataSetChanged();
	}

	public void addItems(Collection<D> items) {
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	public void addItems(int position, Collection<D> items) {
		this.items.addAll(position, items);
		notifyDataSetChanged();
	}

	public void removeItem(D item) {
		items.remove(item);
		notifyDataSetChanged();
	}

	public void removeItems(Collection<D> items) {
		this.items.removeAll(items);
		notifyDataSetChanged();
	}

	public boolean updateItem(D item) {
		// indexOf matches by equals, so the item replaces the first equal item already held.
		int pos = items.indexOf(item);
		if (pos >= 0) {
			items.set(pos, item);
			notifyDataSetChanged();
			return true;
		}
		return false;
	}

	public void setLoader(Loader<ServiceResultList<C, D>> loader) {
		if (this.loader != null)
			this.loader.unregisterListener(loadCompleteListener);
		this.loader = loader;
		if (this.loader != null)
			this.loader.registerListener(this.loader.getId(), loadCompleteListener);
		// Switching loaders starts over with an empty list.
		reset();
	}

	public void reset() {
		if (loader != null) {
			loader.reset();
		}
		attempt = 1;
		endReached = false;
		loading = false;
		items.clear();
		notifyDataSetChanged();
	}

	public void loadNextPage(boolean force) {
		// force only bypasses endReached; a load that is already in progress still blocks a new
		// one.
		if (loader != null && !loading && (!endReached || force)) {
			loading = true;
			loader.forceLoad();
			observable.dispatchLoadStart();
		}
	}

	public void registerLoadListener(OnListLoadListener<C, D> listener) {
		observable.registerObserver(listener);
	}

	public void unregisterLoadListener(OnListLoadListener<C, D> listener) {
		observable.unregisterObserver(listener);
	}

	public interface OnListLoadListener<C, D> {
		void onLoadComplete(List<D> datalist);

		void onLoadFail(C responseCode, String message);

		void onLoadStart();
	}

	private static class ListLoadObservable<C, D> extends
			Observable<OnListLoadListener<C, D>> {
		public void dispatchLoadStart() {
			synchronized (mObservers) {
				// Listeners are called from the most recently registered to the oldest.
				for (int i = mObservers.size() - 1; i >= 0; i--) {
					mObservers.get(i).onLoadStart();
				}
			}
		}

		public void dispatchLoadComplete(List<D> datalist) {
			synchronized (mObservers) {
				for (int i = mObservers.size() - 1; i >= 0; i--) {
					mObservers.get(i).onLoadComplete(datalist);
				}
			}
		}

		public void dispatchLoadFail(C responseCode, String message) {
			synchronized (mObservers) {
				for (int i = mObservers.size() - 1; i >= 0; i--) {
					mObservers.get(i).onLoadFail(responseCode, message);
				}
			}
		}
	}
}
