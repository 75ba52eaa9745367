/*
 * Lists new e-notices from the Service in a RecyclerView and keeps the list current from two
 * sources: local sync broadcasts and EventBus removal events. Broadcasts for the current account
 * that carry the SYNC_NEW_ENOTICE bit either toggle the refresh indicator or append a change set
 * of new notices to the adapter. The reload menu item requests that sync, and the indicator then
 * follows the broadcasts. The receiver and the subscriber are registered in onCreate and released
 * in onDestroy. Each row's download button hands its notice to UICommons.
 */
package com.fendenia.eblagh.app;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.app.intro.IntroActivity;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.account.SyncAdapter;
import com.fendenia.eblagh.service.DataChange;
import com.fendenia.eblagh.service.NewENotice;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.Log;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.eblagh.widget.ItemOffsetDecoration;
import com.fendenia.util.TextUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class NewENoticeActivity extends DrawerActivity {
    private RecyclerView noticeList;
    private NewENoticeAdapter adapter;
    private MenuItem reloadItem;
    private View loadingHeader;

    /**
     * Broadcasts about any account other than the current one are ignored, as are broadcasts with
     * no account.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("NewENoticeActivity", "on receive sync message");
            Account account = intent.getParcelableExtra("account");

            if (account != null && account.equals(Accounts.getInstance().getCurrentAccount())) {
                // Missing extras default to 0. A request value of 0 has no bits set, so it never
                // passes the SYNC_NEW_ENOTICE test below.
                int message = intent.getIntExtra("message", 0);
                int syncRequest = intent.getIntExtra("sync_request", 0);

                // This is a bit test, so a sync that also requests other kinds of data still
                // matches as long as the SYNC_NEW_ENOTICE bit is set.
                if ((syncRequest & SyncAdapter.SYNC_NEW_ENOTICE) > 0) {
                    switch (message) {
                        case SyncAdapter.MESSAGE_SYNC_START:
                            updateRefreshIndicator(true);
                            break;
                        case SyncAdapter.MESSAGE_SYNC_END:
                            updateRefreshIndicator(false);
                            break;
                        case SyncAdapter.MESSAGE_SYNC_PARTIAL_PROGRESS:
                            // A change_set of 0 means nothing to add. Otherwise the adapter
                            // fetches the notices added in that set, and the badge is refreshed
                            // only in that case.
                            long dataChange = intent.getLongExtra("change_set", 0);
                            if (dataChange > 0) {
                                adapter.addChanges(dataChange,
                                        intent.getBooleanExtra("data_cleared", false));
                                updateNewENoticeBadge();
                            }
                            break;
                    }
                }
            }
        }
    };
    /**
     * EventBus finds onEventMainThread by its name and delivers it on the main thread. Only REMOVE
     * changes are acted on; any other change type falls through the switch.
     */
    private Object eventSubscriber = new Object() {
        public void onEventMainThread(Service.ENoticeChangeEvent event) {
            if (event != null && adapter != null) {
                switch (event.getChange()) {
                    case REMOVE:
                        adapter.removeNotice(event.getENotice());
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enotices);
        noticeList = (RecyclerView) findViewById(R.id.notice_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        noticeList.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());
        noticeList.addItemDecoration(itemDecoration);
        // Rows get a divider line and an extra offset taken from the item_padding_small dimension.
        noticeList.addItemDecoration(new ItemOffsetDecoration(this, R.dimen.item_padding_small));
        loadingHeader = findViewById(R.id.loading_header);
        // The adapter loads the current notices in its constructor before the receiver is
        // registered, so a partial-progress broadcast always has a list to append to.
        adapter = new NewENoticeAdapter();
        noticeList.setAdapter(adapter);

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(syncReceiver, new IntentFilter("com.fendenia.eblagh.sync"));
        enableReceivingUpdateBroadCast(true);

        // A sync is requested at creation only when the launching intent carries request_sync set
        // to true.
        if (getIntent().getBooleanExtra("request_sync", false))
            Accounts.getInstance().requestSync(SyncAdapter.SYNC_NEW_ENOTICE);
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(eventSubscriber);
    }

    /**
     * Started after the base class's account check, so the intro comes before a sign-up page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This check runs on every resume, so the intro opens again each time the screen returns
        // until the agreement is accepted.
        if (!Configuration.getInstance().isAgreementAccepted())
            startActivity(new Intent(this, IntroActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(eventSubscriber);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_verdicts_menu, menu);
        // Until the menu exists, reloadItem is null and updateRefreshIndicator does nothing, so
        // start and end broadcasts that arrive earlier are not shown.
        reloadItem = menu.findItem(R.id.action_reload);

        // Passing null makes the indicator query the real sync state, so a menu created in the
        // middle of a sync shows the spinner.
        updateRefreshIndicator(null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reload:
                Accounts.getInstance().requestSync(SyncAdapter.SYNC_NEW_ENOTICE);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected int getDrawerItemId() {
        return R.id.action_new_enotices;
    }

    /**
     * A null syncing value means the state is unknown. True or false comes straight from a start
     * or end broadcast.
     */
    private synchronized void updateRefreshIndicator(Boolean syncing) {
        if (reloadItem != null) {
            Account account = Accounts.getInstance().getCurrentAccount();
            // when no state is given, ask the sync framework whether a sync is running
            boolean isSyncActive = account != null && (syncing != null ? syncing :
                    ContentResolver.isSyncActive(account, "com.fendenia.eblagh.provider"));

            if (isSyncActive) {
                loadingHeader.setVisibility(View.VISIBLE);
                // The spinning view is created only once, so repeated start messages do not stack
                // animations.
                if (reloadItem.getActionView() == null) {
                    ImageView refreshActionView = (ImageView) getLayoutInflater()
                            .inflate(R.layout.refresh_action_view, null);
                    Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
                    rotation.setRepeatCount(Animation.INFINITE);
                    refreshActionView.startAnimation(rotation);
                    reloadItem.setActionView(refreshActionView);
                }

            } else {
                // INVISIBLE hides the loading header but keeps its space in the layout.
                loadingHeader.setVisibility(View.INVISIBLE);
                // When no spinner was set, getActionView returns null and the resulting exception
                // is caught and printed, so the item is still reset below.
                try {
                    reloadItem.getActionView().clearAnimation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                reloadItem.setActionView(null);
            }
        }
    }

    private class NewENoticeAdapter extends RecyclerView.Adapter<NewENoticeAdapter.ViewHolder> {
        private List<NewENotice> notices;

        public NewENoticeAdapter() {
            refresh();
        }

        public void refresh() {
            // Copies the service's list into a new ArrayList, so adding and removing here does not
            // alter the list the Service returned.
            notices = new ArrayList<>(Service.getInstance().getNewENotices());
            notifyDataSetChanged();
        }

        public void addChanges(long dataChange, boolean dataCleared) {
            // When the sync cleared its data, the old rows are dropped and a full refresh is
            // signalled before the new notices are appended.
            if (dataCleared) {
                notices.clear();
                notifyDataSetChanged();
            }

            // Only the appended range is announced. For example, with 10 rows and 3 new notices,
            // rows 10 to 12 are reported as inserted.
            int prevCount = getItemCount();
            this.notices.addAll(Service.getInstance().getNewENotices(dataChange, DataChange.ADD));
            if (getItemCount() > prevCount)
                notifyItemRangeInserted(prevCount, getItemCount() - prevCount);
        }

        @Override
        public int getItemCount() {
            return notices != null ? notices.size() : 0;
        }

        public void removeNotice(NewENotice notice) {
            // The index is read before removal because removing shifts later rows. If the notice
            // is absent, remove returns false and nothing is notified. Only the first equal entry
            // is removed.
            int index = notices.indexOf(notice);
            if (notices.remove(notice))
                notifyItemRemoved(index);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_enotice_item_layout, parent, false);
            ViewHolder holder = new ViewHolder(itemView);
            itemView.setTag(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.setData(position, notices.get(position));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView docNoView;
            private TextView issueDateView;
            private ImageView downloadButton;

            public ViewHolder(View itemView) {
                super(itemView);
                docNoView = itemView.findViewById(R.id.txt_doc_no);
                issueDateView = itemView.findViewById(R.id.txt_issue_date);
                downloadButton = itemView.findViewById(R.id.btn_download);
                downloadButton.setOnClickListener(downloadClickListener);
            }

            public void setData(int position, NewENotice notice) {
                docNoView.setText(TextUtils.reshapeToPersianDigit(notice.getDocNo()));
                issueDateView.setText(TextUtils.reshapeToPersianDigit(notice.getIssueDate()));
                // Tags are reset on every bind because recycled holders get a different notice and
                // position.
                downloadButton.setTag(R.id.tag_item_pos, position);
                downloadButton.setTag(R.id.tag_enotice, notice);
                UIUtils.setColorFilter(downloadButton, R.color.primary_dark);
                // The text size factor is applied on every bind, so a reused row picks up the
                // current setting.
                UIUtils.applyTextSizeFactorRecursively(itemView);
            }
        }
    }

    /**
     * Reads the notice stored on the button by setData and passes it to
     * UICommons.downloadNewDocument with the button's context.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_download:
                    NewENotice notice = (NewENotice) v.getTag(R.id.tag_enotice);
                    UICommons.downloadNewDocument(v.getContext(), notice);
                    break;
            }
        }
    };
}
