/*
 * Shows the current account's notices in a RecyclerView, starting from the list Service already
 * holds, and appends pages when the user scrolls to the end. A scroll listener calls
 * ENoticeLoader, which loads in the background and hands new notices to the adapter. A local
 * broadcast receiver follows sync progress for the current account: it spins the reload action,
 * shows the loading header and reloads the list when a sync reports changes. The reload menu item
 * requests that sync, and the drawer highlights the visited-notices entry.
 */
package com.fendenia.eblagh.app;

import android.accounts.Account;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.account.SyncAdapter;
import com.fendenia.eblagh.concurrent.TaskResult;
import com.fendenia.eblagh.service.ENotice;
import com.fendenia.eblagh.service.ListResult;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.Log;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.eblagh.widget.ItemOffsetDecoration;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ENoticeActivity extends DrawerActivity {

    private RecyclerView noticeList;
    private ENoticeAdapter adapter;
    private ENoticeLoader loader;
    private MenuItem reloadMenuItem;
    /**
     * Shown while a notice sync is active for the current account.
     */
    private View loadingHeader;
    /**
     * Footer shown while the loader fetches another page.
     */
    private View loadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enotices);
        getMainLayout().setBackgroundResource(R.color.screen_background_grey);

        // Setup the notice list
        noticeList = (RecyclerView) findViewById(R.id.notice_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        noticeList.setLayoutManager(llm);
        // Adds spacing between cards using the small item padding dimension.
        noticeList.addItemDecoration(new ItemOffsetDecoration(this, R.dimen.item_padding_small));
        noticeList.addOnScrollListener(scrollListener);

        loader = new ENoticeLoader(this);
        adapter = new ENoticeAdapter(this);
        // Seeds the list from Service, so content shows before any page load or sync.
        adapter.setNotices(Service.getInstance().getENotices());
        noticeList.setAdapter(adapter);

        loadingHeader = findViewById(R.id.loading_header);
        loadingMore = findViewById(R.id.loading_more);

        // Stays registered from onCreate to onDestroy, so sync messages are received even while
        // the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("com.fendenia.eblagh.sync"));
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only downward scrolls are checked. Example: 5 visible children, first visible
            // position 15 and 20 items give 5 + 15 >= 20, so requestMore runs. requestMore ignores
            // calls while loading or once exhausted, so repeated scroll events start no duplicate
            // loads.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null && dy > 0) {
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                    loader.requestMore();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Null makes updateRefreshState ask the sync framework directly, since no broadcast state
        // is at hand.
        updateRefreshState(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_verdicts_menu, menu);
        reloadMenuItem = menu.findItem(R.id.action_reload);
        // The menu can be created after onResume, so the refresh state is applied again once
        // reloadMenuItem exists.
        updateRefreshState(null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected;
        switch (item.getItemId()) {
            case R.id.action_reload:
                // Only requests the sync; the spinner and list change later when syncReceiver gets
                // the start and end messages.
                Accounts.getInstance().requestSync(SyncAdapter.SYNC_ENOTICE);
                selected = true;
                break;
            default:
                selected = super.onOptionsItemSelected(item);
        }
        return selected;
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(ENoticeActivity.class.getSimpleName(), "on receive sync message");
            // Messages without an account, or for an account other than the current one, are
            // ignored.
            Account account = intent.getParcelableExtra("account");
            if (account != null && account.equals(Accounts.getInstance().getCurrentAccount())) {
                int message = intent.getIntExtra("message", 0);
                int syncRequest = intent.getIntExtra("sync_request", 0);
                // The bit tested here matches requestSync in onOptionsItemSelected. The list is
                // reloaded only when change_set is above 0.
                if ((syncRequest & SyncAdapter.SYNC_ENOTICE) > 0) {
                    // Messages other than start and end leave the view unchanged.
                    switch (message) {
                        case SyncAdapter.MESSAGE_SYNC_START:
                            updateRefreshState(true);
                            break;
                        case SyncAdapter.MESSAGE_SYNC_END:
                            updateRefreshState(false);

                            long changeSet = intent.getLongExtra("change_set", 0);
                            if (changeSet > 0) {
                                // Replaces the whole list, unlike paging, which appends through
                                // addNotices.
                                adapter.setNotices(Service.getInstance().getENotices());
                            }
                            break;
                    }
                }

            }
        }
    };

    @Override
    protected int getDrawerItemId() {
        return R.id.action_visited_enotices;
    }

    /**
     * isActive, when given, overrides the sync framework query because a broadcast already
     * reported the state. Nothing happens until the options menu has set reloadMenuItem.
     */
    private synchronized void updateRefreshState(Boolean isActive) {
        if (reloadMenuItem != null) {
            Account account = Accounts.getInstance().getCurrentAccount();
            boolean active = false;
            if (account != null) {
                if (account.equals(Accounts.getInstance().getCurrentAccount())) {
                    active = isActive != null ? isActive : ContentResolver.isSyncActive(account, "com.fendenia.eblagh.provider");
                }
            }

            if (active) {
                loadingHeader.setVisibility(View.VISIBLE);
                // The spinning view is inflated only once while a sync is active, so repeated
                // start messages do not restart the animation.
                if (reloadMenuItem.getActionView() == null) {
                    ImageView actionView = (ImageView)getLayoutInflater().inflate(R.layout.refresh_action_view, null);
                    Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    actionView.startAnimation(rotateAnimation);
                    reloadMenuItem.setActionView(actionView);
                }
            } else {
                // INVISIBLE rather than GONE keeps the header's space in the layout.
                loadingHeader.setVisibility(View.INVISIBLE);
                // When no action view was set, this call throws and the trace is printed; the
                // item's action view is cleared either way.
                try {
                    reloadMenuItem.getActionView().clearAnimation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                reloadMenuItem.setActionView(null);
            }
        }
    }

    /**
     * loading blocks overlapping requests, exhausted stops paging once a page brings nothing new
     * or a load fails, and failureCount counts failed loads since the last page that added
     * notices.
     */
    private class ENoticeLoader extends AsyncTaskLoader<TaskResult<ListResult<ENotice>>> {

        private boolean loading = false;
        private boolean exhausted = false;
        private int failureCount = 0;

        public ENoticeLoader(Context context) {
            super(context);
            // reset runs onReset, which zeroes the three flags.
            this.reset();
        }

        @Override
        protected boolean onCancelLoad() {
            boolean result = super.onCancelLoad();
            // Clearing loading lets the next scroll request a page again.
            loading = false;
            hideFooter();
            return result;
        }

        @Override
        protected void onReset() {
            super.onReset();
            loading = false;
            exhausted = false;
            failureCount = 0;
        }

        @Override
        public void deliverResult(TaskResult<ListResult<ENotice>> data) {
            handleResult(data);
        }

        public void requestMore() {
            if (!loading && !exhausted) {
                // The footer and the loading flag are set before forceLoad, so scroll events
                // during the load are ignored.
                showFooter();
                loading = true;
                forceLoad();
            }
        }

        @Override
        public TaskResult<ListResult<ENotice>> loadInBackground() {
            return loadNotices();
        }

        public TaskResult<ListResult<ENotice>> loadNotices() {
            final String lastFirstViewTime = Service.getInstance().getLastFirstViewTime();
            // Each call passes the same 1, 20 and null plus Service's last first-view time.
            // Service.updateEnotices in handleResult then decides which of the returned notices
            // are new.
            return Service.getInstance().loadENotices(1, 20, null, lastFirstViewTime);
        }

        public void handleResult(TaskResult<ListResult<ENotice>> result) {
            super.deliverResult(result);

            loading = false;
            hideFooter();
            if (result != null && result.isSuccessful()) {
                List<ENotice> list = result.getResult().getResult();
                if (list != null && !list.isEmpty()) {
                    // The current time is passed along, and the returned list is what gets
                    // appended. Example: 20 notices come back, 5 are returned here and appended;
                    // if 0 come back, paging stops.
                    list = Service.getInstance().updateENotices(list, System.currentTimeMillis());

                    if (!list.isEmpty()) {
                        failureCount = 0;
                        adapter.addNotices(list);
                    } else {
                        exhausted = true;
                    }
                } else {
                    exhausted = true;
                }
            } else {
                failureCount++;

                if (failureCount < 1) {
                    requestMore();
                } else {
                    // Paging stops after a failed load; a non-empty message from the result is
                    // shown as a long toast.
                    exhausted = true;
                    if (StringUtils.isNotEmpty(result.getMessage())) {
                        UIUtils.makeLongToast(getContext(), result.getMessage()).show();
                    }
                }
            }
        }

        private void showFooter() {
            loadingMore.setVisibility(View.VISIBLE);
        }

        private void hideFooter() {
            // INVISIBLE keeps the footer's space, so the list layout does not shift when loading
            // ends.
            loadingMore.setVisibility(View.INVISIBLE);
        }
    }
}
