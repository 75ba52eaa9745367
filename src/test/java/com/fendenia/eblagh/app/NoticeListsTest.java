/*
 * Tests the visited and favourite notice lists and the new-notice notification against the test
 * server. setUp accepts the agreement and signs in the first account, kept in a field for the
 * syncs. The tests check the notification's text and saved account, the order of stored visited
 * notices, paging of the visited list on scroll through adapter insert events, and starring,
 * unstarring and clearing favourites. The helpers read the document numbers a RecyclerView shows
 * by scrolling each position into view.
 */
package com.fendenia.eblagh.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.ServerTest;
import com.fendenia.eblagh.TestSupport;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.service.ENotice;
import com.fendenia.eblagh.service.ENoticeCache;
import com.fendenia.eblagh.service.Service;
import com.fendenia.util.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NoticeListsTest extends ServerTest {
    /**
     * Signed in fresh by setUp before every test, and passed to each runRequestedSync call.
     */
    private Account account;

    @Before
    public void setUp() throws Exception {
        Configuration.getInstance().setAgreementAccepted();
        account = TestSupport.signIn(server, "0012345678", "Pass1234");
    }

    @Test
    public void syncNotifiesNewCountAndStoresVisitedNotices() throws Exception {
        TestSupport.runRequestedSync(account);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are keyed by account.hashCode(), so each account has its own notification.
        Notification notification = shadowOf(manager).getNotification(account.hashCode());
        // The format is filled with the profile name and the count of three new notices.
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.message_notification_new_count), "علی", 3),
                shadowOf(notification).getContentText().toString());

        List<String> visited = new ArrayList<>();
        for (ENotice notice : Service.getInstance().getENotices())
            visited.add(notice.getDocNo());
        // Only the two visited notices are stored, in this order.
        assertEquals(2, visited.size());
        assertEquals("140209000104", visited.get(0));
        assertEquals("140208000105", visited.get(1));

        // viewed once more: the next sync writes the server's new view count over the stored row
        assertTrue(Service.getInstance().notifyENoticeVisited(Service.getInstance().getENotices().get(0)).isSuccessful());
        TestSupport.runRequestedSync(account);
        assertEquals(3, Service.getInstance().getENotices().get(0).getViewCount());

        // A second account's notification leaves the first one opening its own account.
        Account second = TestSupport.signIn(server, "0087654321", "10101234567", "Legal5678");
        UICommons.createNewENoticeNotificationCount(second, RuntimeEnvironment.getApplication(), 1);
        // The first notification's saved intent must still carry the first account after the
        // second account's notification is created.
        assertEquals(account, shadowOf(notification.contentIntent).getSavedIntent().getParcelableExtra("account"));
    }

    @Test
    public void visitedListReloadsAndLoadsOlderOnScroll() throws Exception {
        // Person A's older visited notice, stored by A's sync, does not cut B's list short.
        server.setFirstView("140208000105", "1401/01/01-10:00");
        TestSupport.runRequestedSync(account);
        // Person B has 55 visited notices: the sync stores the newest 50, scrolling adds the rest.
        TestSupport.signIn(server, "0087654321", "10101234567", "Legal5678");
        // Expected order: two named notices, then the 53 generated numbers, built with the same
        // formula the server setup uses and reshaped as the rows show them.
        List<String> expected = docNos("140207000203", "140206000204");
        for (int i = 0; i < 53; i++)
            expected.add(TextUtils.reshapeToPersianDigit(String.format("1402%02d%06d", 5 - i / 29, 9000 + i)));

        ENoticeActivity activity = Robolectric.buildActivity(ENoticeActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.notice_list);
        assertEquals(0, list.getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.action_reload);
        // The current account is now the second one, so this runs that account's sync.
        TestSupport.runRequestedSync(Accounts.getInstance().getCurrentAccount());
        // Only the first page of 50 is shown after the sync.
        assertEquals(expected.subList(0, 50), shown(list));

        // Holds the start and count of the latest insert event; an array is used because the
        // anonymous observer can only write through a final reference.
        final int[] inserted = new int[2];
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] = start;
                inserted[1] = count;
            }
        });
        scrollToEnd(list);
        // Loading the next page is asynchronous, so the test waits until all 55 rows are present.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 55;
            }
        });
        // The new page is reported as inserted after the 50 rows shown.
        assertArrayEquals(new int[]{50, 5}, inserted);
        // At the end again, the server has only the oldest shown: nothing more is added.
        scrollToEnd(list);
        final View loadingMore = activity.findViewById(R.id.loading_more);
        // The loading indicator hides once the second load attempt is done, which is the moment to
        // compare the whole list.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loadingMore.getVisibility() != View.VISIBLE;
            }
        });
        // The full list must match exactly, so a second load that added duplicates would fail
        // here.
        assertEquals(expected, shown(list));
    }

    @Test
    public void starredNoticesListedUnstarredAndCleared() throws Exception {
        TestSupport.runRequestedSync(account);
        ENoticeActivity visited = Robolectric.buildActivity(ENoticeActivity.class).setup().get();
        // Stars both visited rows, giving two favourites.
        for (View row : TestSupport.rows((RecyclerView) visited.findViewById(R.id.notice_list)))
            row.findViewById(R.id.btn_favorite).performClick();

        // The FAVORITES cache type in the intent chooses which cached list the screen shows.
        CachedENoticeActivity favourites = Robolectric.buildActivity(CachedENoticeActivity.class,
                new Intent().putExtra(Constants.ARG_CACHE_TYPE, ENoticeCache.CacheType.FAVORITES)).setup().get();
        final RecyclerView list = (RecyclerView) favourites.findViewById(R.id.notice_list);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        View first = TestSupport.rows(list).get(0);
        assertTrue(((Checkable) first.findViewById(R.id.btn_favorite)).isChecked());

        // Unstarring on this screen drops the row from the list once the looper runs, and also
        // from the cache count.
        first.findViewById(R.id.btn_favorite).performClick();
        TestSupport.idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(((Checkable) TestSupport.rows(list).get(0).findViewById(R.id.btn_favorite)).isChecked());
        assertEquals(1, Service.getInstance().getCachedENoticeCount(ENoticeCache.CacheType.FAVORITES));

        // The remove action asks for confirmation first; only the positive button clears the list
        // and the cache.
        shadowOf(favourites).clickMenuItem(R.id.action_remove);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(favourites.getString(R.string.message_remove_from_favorite_confirm),
                confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 0;
            }
        });
        assertEquals(0, Service.getInstance().getCachedENoticeCount(ENoticeCache.CacheType.FAVORITES));
    }

    /**
     * Applies reshapeToPersianDigit to each number so that it matches the text the rows show.
     */
    private static List<String> docNos(String... docNos) {
        List<String> shown = new ArrayList<>();
        for (String docNo : docNos)
            shown.add(TextUtils.reshapeToPersianDigit(docNo));
        return shown;
    }

    /**
     * Scrolls to the top and lays out rows, then scrolls down by 100000 px, which is far beyond
     * the height of any list built here, so the list reaches its end.
     */
    private static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(0);
        TestSupport.rows(list);
        list.scrollBy(0, 100000);
    }

    /**
     * Scrolls each position into view so that a view holder exists, then reads its document
     * number. Only the last 12 characters are kept, the length of every number used here, so any
     * text before the number is dropped. Shorter text would throw.
     */
    private static List<String> shown(RecyclerView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            TestSupport.rows(list);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            String text = ((TextView) row.findViewById(R.id.txt_doc_no)).getText().toString();
            shown.add(text.substring(text.length() - 12));
        }
        return shown;
    }
}
