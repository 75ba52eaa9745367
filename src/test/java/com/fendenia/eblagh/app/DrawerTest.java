/*
 * Drives the main screen's navigation drawer and its exit handling under Robolectric, using the
 * test server held in the inherited server field. The first test signs in and runs the requested
 * sync so the badges have counts. It then clicks each drawer row, checks which activity the
 * captured start intent names, and reuses the legal-cases intent to open that screen. The second
 * test covers the back-press exit window, the exit result passed from the sign-in screen to its
 * parent, and an exit event posted on the default EventBus. The helpers find drawer rows by their
 * visible text and empty the queue of started intents.
 */
package com.fendenia.eblagh.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.ServerTest;
import com.fendenia.eblagh.TestSupport;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.account.AuthenticateActivity;
import com.fendenia.eblagh.app.setting.SettingActivity;
import com.fendenia.eblagh.service.ENoticeCache;
import com.fendenia.eblagh.service.Service;
import com.fendenia.util.TextUtils;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends ServerTest {
    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the agreement step is already done for every screen built
        // below; the flag lives in the Configuration singleton.
        Configuration.getInstance().setAgreementAccepted();
    }

    @Test
    public void drawerShowsProfileAndBadgesAndOpensEachScreen() throws Exception {
        // The sync run next fills the stores that the badges count; for this account the
        // new-notices badge reads three.
        Account account = TestSupport.signIn(server, "0012345678", "Pass1234");
        TestSupport.runRequestedSync(account);
        // setup() takes the activity through create, start and resume, so the drawer exists by the
        // time getDrawer is called.
        NewENoticeActivity main = Robolectric.buildActivity(NewENoticeActivity.class).setup().get();
        Drawer drawer = main.getDrawer();
        // The expected count goes through the same reshapeToPersianDigit conversion that the badge
        // text shows.
        assertEquals(TextUtils.reshapeToPersianDigit("3"), badge(drawer, main.getString(R.string.new_enotices)));
        assertEquals(TextUtils.reshapeToPersianDigit("0"), badge(drawer, main.getString(R.string.favorite_verdicts)));

        // starring a visited notice counts in the favourites badge
        ENoticeActivity visited = Robolectric.buildActivity(ENoticeActivity.class).setup().get();
        TestSupport.rows((RecyclerView) visited.findViewById(R.id.notice_list)).get(0)
                .findViewById(R.id.btn_favorite).performClick();
        // Lets work that the star click posted to the main looper run, so the badge has updated
        // before it is read.
        TestSupport.idle();
        assertEquals(TextUtils.reshapeToPersianDigit("1"), badge(drawer, main.getString(R.string.favorite_verdicts)));
        // No idle call follows, so this check expects the badge to follow the cache clear at once.
        Service.getInstance().clearCache(ENoticeCache.CacheType.FAVORITES);
        assertEquals(TextUtils.reshapeToPersianDigit("0"), badge(drawer, main.getString(R.string.favorite_verdicts)));

        // Each pair holds a drawer string resource and the activity its row must start; the casts
        // inside the loop rely on this shape.
        Object[][] items = {{R.string.new_enotices, NewENoticeActivity.class}, {R.string.visited_enotices, ENoticeActivity.class},
                {R.string.browse_verdicts, BrowseENoticeActivity.class}, {R.string.favorite_verdicts, CachedENoticeActivity.class},
                {R.string.legal_cases, LegalCasesActivity.class}, {R.string.setting, SettingActivity.class},
                {R.string.about, HtmlViewActivity.class}};
        // Keeps the intent that started LegalCasesActivity, so that screen can be built below with
        // the same extras.
        Intent legalCases = null;
        for (Object[] item : items) {
            // Empties earlier starts, so the drain after the click returns only what this click
            // started and not an intent left over from a previous row.
            drain(main);
            row(drawer, main.getString((int) item[0])).performClick();
            TestSupport.idle();
            // If the click started nothing, drain returns null and getComponent fails the test
            // with a NullPointerException.
            Intent started = drain(main);
            assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
            if (item[1] == LegalCasesActivity.class)
                legalCases = started;
        }
        // each of the four legal cases opens its own PDF
        LegalCasesActivity cases = Robolectric.buildActivity(LegalCasesActivity.class, legalCases).setup().get();
        Set<String> pdfs = new HashSet<>();
        ViewGroup menu = (ViewGroup) cases.findViewById(R.id.menu_layout);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View caseView = menu.getChildAt(i);
            // Only children that carry a tag count as cases; any other child of the menu is
            // skipped.
            if (caseView.getTag() == null)
                continue;
            caseView.performClick();
            // Takes the oldest unread start, which is the one this click made, since each click
            // should start exactly one viewer.
            Intent pdf = shadowOf(cases).getNextStartedActivity();
            assertEquals(MuPDFActivity.class.getName(), pdf.getComponent().getClassName());
            pdfs.add(pdf.getStringExtra("asset_file"));
        }
        // The set drops duplicates, so two cases that open the same asset would leave fewer than
        // four names.
        assertEquals(4, pdfs.size());

        // the header shows the signed-in profile; its list offers adding an account
        View header = drawer.getHeader();
        // The expected name comes from Accounts for the signed-in account, not from a fixed
        // string.
        String profileName = Accounts.getInstance().getAccountInfo(account).getProfileName();
        assertEquals(profileName, ((TextView) header.findViewById(R.id.material_drawer_account_header_name)).getText().toString());
        ((View) header.findViewById(R.id.material_drawer_account_header).getParent()).performClick();
        TestSupport.idle();
        // row returns null when no row shows the text, so this checks that the profile is listed
        // after the header click switched the list.
        assertNotNull(row(drawer, profileName));
        drain(main);
        row(drawer, main.getString(R.string.add_new_account)).performClick();
        TestSupport.idle();
        Intent add = drain(main);
        assertEquals(AuthenticateActivity.class.getName(), add.getComponent().getClassName());
        // The extra defaults to false here, so a missing extra fails the check just as a false one
        // does.
        assertTrue(add.getBooleanExtra("request_new_account", false));
    }

    @Test
    public void backTwiceExitsAndExitRequestsCloseTheScreens() {
        // No account is signed in here, so the started queue also holds a sign-in request; it is
        // not read in this part.
        NewENoticeActivity main = Robolectric.buildActivity(NewENoticeActivity.class).setup().get();
        // The first back only shows the exit message and leaves the screen open.
        main.onBackPressed();
        assertEquals(main.getString(R.string.message_application_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Advances the main looper clock by 2100 ms, so any delayed work the first back posted has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS);
        main.onBackPressed();
        // After that pause, the next back counts as a first press again; the back right after it
        // then finishes the screen.
        assertFalse("Back after the time exits", main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // with no account the main screen asks for one; leaving that screen with Exit closes the main one too
        NewENoticeActivity parent = Robolectric.buildActivity(NewENoticeActivity.class).setup().get();
        // The same intent is later passed to receiveResult, which uses it to match the request
        // that the parent made.
        Intent authIntent = shadowOf(parent).getNextStartedActivityForResult().intent;
        AuthenticateActivity auth = Robolectric.buildActivity(AuthenticateActivity.class, authIntent).setup().get();
        auth.onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // Back on the sign-in screen shows a dialog, and its negative button chooses exit, so that
        // screen finishes with RESULT_EXIT_APP.
        assertTrue(auth.isFinishing());
        assertEquals(BaseToolbarActivity.RESULT_EXIT_APP, shadowOf(auth).getResultCode());
        // Delivers the sign-in result to the parent, which finishes and passes RESULT_EXIT_APP on
        // as its own result.
        shadowOf(parent).receiveResult(authIntent, shadowOf(auth).getResultCode(), null);
        assertTrue(parent.isFinishing());
        assertEquals(BaseToolbarActivity.RESULT_EXIT_APP, shadowOf(parent).getResultCode());

        // an exit request on the bus finishes every open screen
        Activity list = Robolectric.buildActivity(NewENoticeActivity.class).setup().get();
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Posts the exit request on the default bus; idle lets main-thread delivery run, and both
        // screens, of different classes, finish.
        EventBus.getDefault().post(new ProjApp.RequestExitApp());
        TestSupport.idle();
        assertTrue(list.isFinishing() && setting.isFinishing());
    }

    /**
     * Scans the laid-out drawer rows and returns the first whose material_drawer_name text equals
     * name exactly; rows without that view are skipped, and null comes back when nothing matches.
     */
    private static View row(Drawer drawer, String name) {
        for (View row : TestSupport.rows(drawer.getRecyclerView())) {
            TextView text = (TextView) row.findViewById(R.id.material_drawer_name);
            if (text != null && name.equals(text.getText().toString()))
                return row;
        }
        return null;
    }

    /**
     * Returns the badge text or null when the badge is hidden; a name with no row throws a
     * NullPointerException.
     */
    private static String badge(Drawer drawer, String name) {
        TextView badge = (TextView) row(drawer, name).findViewById(R.id.material_drawer_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    /**
     * The last activity the screen started, after taking all it started off the list.
     */
    private static Intent drain(Activity activity) {
        // Each call to getNextStartedActivity removes one intent, so the loop empties the queue
        // and keeps only the last; null means nothing was started.
        Intent last = null;
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null)
            last = started;
        return last;
    }
}
