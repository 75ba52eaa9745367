/*
 * Runs background sync of notice data for one account and reports progress to in-app listeners
 * through local broadcasts. onPerformSync reads a bit mask from the sync extras, requests an auth
 * token, then runs the selected steps in a fixed order: new-notice count, new notices, notices.
 * Each step fetches through the Service singleton and stores results locally. Each step catches
 * its own exceptions, so a failing step does not stop the next one.
 */
package com.fendenia.eblagh.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.app.NotificationManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.fendenia.eblagh.app.UICommons;
import com.fendenia.eblagh.concurrent.TaskResult;
import com.fendenia.eblagh.service.ENotice;
import com.fendenia.eblagh.service.ListResult;
import com.fendenia.eblagh.service.NewENotice;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.Log;

import java.io.IOException;
import java.util.List;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Bit flags combined with OR in the ARG_SYNC_REQUEST extra; for example 3 asks for the count
     * and the new notices, and SYNC_ALL is 7.
     */
    public static final int SYNC_NEW_ENOTICE_COUNT = 1;
    public static final int SYNC_NEW_ENOTICE = 2;
    public static final int SYNC_ENOTICE = 4;
    public static final int SYNC_ALL = SYNC_NEW_ENOTICE_COUNT | SYNC_NEW_ENOTICE | SYNC_ENOTICE;

    public static final int MESSAGE_SYNC_START = 1;
    public static final int MESSAGE_SYNC_END = 2;
    public static final int MESSAGE_SYNC_PARTIAL_PROGRESS = 3;

    public static final String SYNC_BROADCAST = "com.fendenia.eblagh.sync";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_SYNC_REQUEST = "sync_request";
    public static final String ARG_CHANGE_SET = "change_set";
    public static final String ARG_DATA_CLEARED = "data_cleared";


    public enum SyncRequest {
        NEW_ENOTICE,
        ENOTICE
    }

    private AccountManager accountManager;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        accountManager = AccountManager.get(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        Log.d("SyncAdapter", "onPerformSync for account[" + account.name + "]");

        // A missing extra yields 0, so no step runs and only the token request and the START and
        // END broadcasts happen.
        int syncRequest = bundle.getInt(ARG_SYNC_REQUEST, 0);
        Intent syncIntent = new Intent(SYNC_BROADCAST);
        syncIntent.putExtra("account", account);
        syncIntent.putExtra(ARG_MESSAGE, MESSAGE_SYNC_START);
        syncIntent.putExtra(ARG_SYNC_REQUEST, bundle.getInt(ARG_SYNC_REQUEST, 0));
        LocalBroadcastManager.getInstance(getContext())
                .sendBroadcast(syncIntent);

        try {
            // The token is discarded; the call only makes the run fail early when no token can be
            // had, with IOException and AuthenticatorException counted in the sync stats and any
            // other exception only logged.
            accountManager.blockingGetAuthToken(account, "Eblagh", false);

            // Each step runs when its bit is set; with a mask of 6 the count step is skipped and
            // both notice steps run, in this order.
            if ((syncRequest & SYNC_NEW_ENOTICE_COUNT) > 0) {
                syncNewENoticeCount(account);
            }

            if ((syncRequest & SYNC_NEW_ENOTICE) > 0) {
                syncNewENotices(account);
            }

            if ((syncRequest & SYNC_ENOTICE) > 0) {
                syncENotices(account);
            }

            Log.d("SyncAdapter", "perform sync done for account[" + account.name + "]");
        } catch (IOException e) {
            Log.d("SyncAdapter", "perform sync failed for account[" + account.name + "]");
            syncResult.stats.numIoExceptions++;
        } catch (AuthenticatorException e) {
            Log.d("SyncAdapter", "perform sync failed for account[" + account.name + "]");
            syncResult.stats.numAuthExceptions++;
        } catch (Exception e) {
            Log.d("SyncAdapter", "perform sync failed for account[" + account.name + "]");
        }

        syncIntent = new Intent(SYNC_BROADCAST);
        syncIntent.putExtra("account", account);
        syncIntent.putExtra(ARG_MESSAGE, MESSAGE_SYNC_END);
        // This closing END carries SYNC_ALL whatever mask was requested, while each notice step
        // also sends its own END with its single flag.
        syncIntent.putExtra(ARG_SYNC_REQUEST, SYNC_ALL);
        LocalBroadcastManager.getInstance(getContext())
                .sendBroadcast(syncIntent);

    }

    /**
     * Pages through new notices 50 at a time, broadcasting each stored page as partial progress
     * with its own change-set time. The user's stored new notices are cleared only after page 1
     * was fetched successfully, so a failed first request leaves the old data in place. Paging
     * stops at the first failed page or exception; pages stored before it remain, and the END
     * broadcast is sent either way.
     */
    private void syncNewENotices(Account account) {
        Intent syncIntent;
        try {
            int pageNo;
            boolean hasMore;

            pageNo = 1;
            do {
                TaskResult<ListResult<NewENotice>> taskResult = Service.getInstance().loadNewENotices(pageNo, 50);
                if (taskResult.isSuccessful()) {
                    // Stop once the pages read cover the total; with a total of 120, pages 1 and 2
                    // continue (50 and 100 are below 120) and page 3 ends the loop (150).
                    hasMore = pageNo * 50 < taskResult.getResult().getTotalCount();
                    long changeSet = System.currentTimeMillis();
                    syncIntent = new Intent(SYNC_BROADCAST);
                    // Page 1's intent carries the ARG_DATA_CLEARED flag and is always sent, so
                    // open lists empty even when no new notice is left.
                    if (pageNo == 1) {
                        Service.getInstance().clearNewENoticeData(accountManager.getUserData(account, "user_name"));
                        syncIntent.putExtra(ARG_DATA_CLEARED, true);
                    }
                    List<NewENotice> changedNotices = Service.getInstance().updateNewENotices(taskResult.getResult().getResult(), changeSet);
                    // Later pages broadcast partial progress only if they changed something.
                    if (pageNo == 1 || changedNotices.size() > 0) {
                        syncIntent
                                .putExtra("account", account)
                                .putExtra(ARG_MESSAGE, MESSAGE_SYNC_PARTIAL_PROGRESS)
                                .putExtra(ARG_SYNC_REQUEST, SYNC_NEW_ENOTICE)
                                .putExtra(ARG_CHANGE_SET, changeSet);
                        LocalBroadcastManager.getInstance(getContext())
                                .sendBroadcast(syncIntent);
                    }
                    pageNo++;
                } else {
                    hasMore = false;
                }
            } while (hasMore);

            Log.d("SyncAdapter", "perform new notices sync done for account[" + account.name + "]");
        } catch (Exception e) {
            Log.d("SyncAdapter", "perform new enotices sync failed for account[" + account.name + "]");
        }

        syncIntent = new Intent(SYNC_BROADCAST)
                .putExtra("account", account)
                .putExtra(ARG_MESSAGE, MESSAGE_SYNC_END)
                .putExtra(ARG_SYNC_REQUEST, SYNC_NEW_ENOTICE);
        LocalBroadcastManager.getInstance(getContext())
                .sendBroadcast(syncIntent);
    }

    /**
     * Makes one request for up to 50 notices, passing the time from getTopFirstViewTime as the
     * before-time argument, and never fetches further pages. When the server's total exceeds one
     * page, the user's stored notices are cleared first, so the store then holds only this page;
     * otherwise the page is written without clearing.
     */
    private void syncENotices(Account account) {
        final int PAGE_SIZE = 50;
        TaskResult<ListResult<ENotice>> taskResult;
        long changeSet;
        Intent syncIntent;
        List<ENotice> changedNotices;

        // Created before the try so the END broadcast goes out even when loading fails; it gains
        // ARG_CHANGE_SET only when updateENotices reports changed rows.
        syncIntent = new Intent(SYNC_BROADCAST);

        try {
            final String beforeTime = Service.getInstance().getTopFirstViewTime();
            taskResult = Service.getInstance().loadENotices(1, PAGE_SIZE, beforeTime, null);
            if (taskResult.isSuccessful()) {
                changeSet = System.currentTimeMillis();
                if (taskResult.getResult().getTotalCount() > PAGE_SIZE) {
                    Service.getInstance().clearNoticeData(accountManager.getUserData(account, "user_name"));
                }
                changedNotices = Service.getInstance().updateENotices(taskResult.getResult().getResult(), changeSet);
                if (changedNotices != null && changedNotices.size() > 0) {
                    syncIntent.putExtra(ARG_CHANGE_SET, changeSet);
                }
            }
            Log.d("SyncAdapter", "perform notices sync done for account[" + account.name + "]");
        } catch (Exception e) {
            Log.d("SyncAdapter", "perform notices sync failed for account[" + account.name + "]");
        }
        syncIntent
                .putExtra("account", account)
                .putExtra(ARG_MESSAGE, MESSAGE_SYNC_END)
                .putExtra(ARG_SYNC_REQUEST, SYNC_ENOTICE);
        LocalBroadcastManager.getInstance(getContext())
                .sendBroadcast(syncIntent);
    }

    /**
     * Shows a count notification when the account's new-notice count is positive; a count of zero
     * or less cancels the notification with id account.hashCode(). A failed request or exception
     * leaves any current notification as it is, and this step sends no broadcast.
     */
    private void syncNewENoticeCount(Account account) {
        TaskResult<Integer> taskResult;
        try {
            taskResult = Service.getInstance().getNewENoticeCount(account.name);
            if (taskResult.isSuccessful()) {
                if (taskResult.isSuccessful() && taskResult.getResult() > 0) {
                    UICommons.createNewENoticeNotificationCount(account, getContext(), taskResult.getResult());
                } else {
                    try {
                        NotificationManager notificationManager =
                                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // Any failure while cancelling is swallowed here, so the step still logs
                        // as done.
                        notificationManager.cancel(account.hashCode());
                    } catch (Exception e) {
                    }
                }
            }
            Log.d("SyncAdapter", "get new notices count done for account[" + account.name + "]");
        } catch (Exception e) {
            Log.d("SyncAdapter", "get new notices count failed for account[" + account.name + "]");
        }
    }
}
