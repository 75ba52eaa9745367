/*
 * Shows the locally cached notices of one cache type, named by the launching intent, in a vertical
 * RecyclerView and keeps that list in step with the cache. onCreate wraps the layout in a loading
 * view, sets up the adapter and starts a loader that reads the cache off the main thread; on
 * delivery the loader ends the loading state and hands the list to the adapter. An EventBus
 * listener, registered in onCreate and unregistered in onDestroy, reloads the whole list on a
 * list-wide update and applies single add, remove or update changes for the matching cache type.
 * The remove menu action clears that cache after the user confirms.
 */
package com.fendenia.eblagh.app;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.service.ENotice;
import com.fendenia.eblagh.service.ENoticeCache;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.widget.ItemOffsetDecoration;
import com.fendenia.eblagh.widget.LoadingMasterView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class CachedENoticeActivity extends DrawerActivity {

private RecyclerView noticeList;
private LoadingMasterView loadingView;

private ENoticeCache.CacheType cacheType;
private ENoticeAdapter adapter;

/**
 * The listener is typed raw, so items arrive as Object and are cast to ENotice; the adapter must
 * hold only ENotice items, or a ClassCastException follows on click.
 */
private ENoticeAdapter.OnRecyclerViewItemClickListener<ENotice> itemClickListener = new ENoticeAdapter.OnRecyclerViewItemClickListener() {
    @Override
    public void onItemClick(int position, Object item){
        onNoticeClick(position, (ENotice) item);
    }

    @Override
    public void onItemLongClick(int position, Object item){
        onNoticeLongClick(position, (ENotice) item);
    }

    public void onNoticeClick(int position, ENotice notice) {}

    public void onNoticeLongClick(int position, ENotice notice) {}
};

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    loadingView = new LoadingMasterView(this);


    loadingView.setContentView(R.layout.activity_enotices);
    setContentView(loadingView);

    getMainLayout().setBackgroundResource(R.color.screen_background_grey);

    findViewById(R.id.loading_header).setVisibility(View.GONE);

    // Read once here, this value selects the cache the loader reads, the cache the remove action
    // clears and the change events the listener applies.
    cacheType = (ENoticeCache.CacheType) getIntent().getSerializableExtra(Constants.ARG_CACHE_TYPE);

    noticeList = (RecyclerView) findViewById(R.id.notice_list);

    LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

    noticeList.setLayoutManager(layoutManager);

    noticeList.addItemDecoration(new ItemOffsetDecoration(this, R.dimen.item_padding_small));

    adapter = new ENoticeAdapter(this);

    adapter.setOnItemClickListener(itemClickListener);

    noticeList.setAdapter(adapter);

    // The loading state starts before the load, and deliverResult ends it.
    loadingView.loadingStart();

    // The loader is built directly rather than through a LoaderManager, so forceLoad is the only
    // thing that starts it; the same instance is reused for reloads.
    cacheLoader = new ENoticeCacheLoader(this);

    cacheLoader.forceLoad();

    // Registered last because the reload handler uses cacheLoader, which must already exist.
    EventBus.getDefault().register(eventListener);
}

/**
 * Assigned in onCreate and shared by the options menu-free reload path in eventListener.
 */
private ENoticeCacheLoader cacheLoader;

@Override
protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(eventListener);
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.cached_enotice_menu, menu);
    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()){
        case R.id.action_remove:

            // With an empty list the dialog is skipped and the item falls through to super, which
            // treats it as unhandled.
            if(adapter.getItemCount() > 0) {
                DialogUtils.createConfirmCancelDialog(
                        CachedENoticeActivity.this, getString(R.string.message_remove_from_favorite_confirm),
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                if (which == DialogAction.POSITIVE) {
                                    // The list is not changed here; it changes only through cache
                                    // events that eventListener receives.
                                    Service.getInstance().clearCache(cacheType);
                                }
                            }
                        });

                return true;
            }

            break;
    }

    return super.onOptionsItemSelected(item);
}

@Override
protected int getDrawerItemId() {
    return R.id.action_favorite_verdicts;
}

public class ENoticeCacheLoader extends AsyncTaskLoader<List<? extends ENotice>> {

      public ENoticeCacheLoader(Context context) {
        super(context);
    }

    @Override
    public List<? extends ENotice> loadInBackground() {
        // Runs on a background thread, so it must not touch the views or the adapter.
        return Service.getInstance().getCachedENotice(cacheType);
    }

    @Override
    public void deliverResult(List<? extends ENotice> data) {

        // deliverResult runs on the main thread, which is why the loading view and adapter can be
        // updated directly after super.
        super.deliverResult(data);

        loadingView.loadingEnd();

        adapter.setNotices(data);
    }


}

private Object eventListener = new Object(){

    // greenrobot EventBus delivers onEventMainThread methods on the main thread; a list-wide
    // update shows the loading state and rereads the whole cache.
    public void onEventMainThread(Service.ENoticeCacheListUpdate event){
        loadingView.loadingStart("");
        cacheLoader.forceLoad();
    }

    public void onEventMainThread(Service.ENoticeCacheEvent event){
        // Events for other cache types are ignored; an ADD goes to position 0, so a newly cached
        // notice shows at the top.
        if(event.getListType() == cacheType) {
            switch (event.getChange()) {

                case ADD:
                    adapter.insertNotice(0, event.getENotice());
                    break;

                case REMOVE:
                    adapter.removeNotice(event.getENotice());
                    break;

                case UPDATE:
                    adapter.updateNotice(event.getENotice());
                    break;
            }
        }
    }
};
}
