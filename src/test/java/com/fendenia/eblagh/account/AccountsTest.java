/*
 * Exercises the app's account flows in Robolectric against the test `server` that ServerTest
 * provides. The flows covered are sign-up with a one-time code, switching between stored accounts,
 * refreshing tokens from stored credentials, and a switch whose token request fails. The tests
 * drive AuthenticateActivity by filling its fragments' fields and clicking, then wait on a
 * condition (a toast, a fragment tag or the activity finishing), since sign-in work completes
 * after the click returns. signUp returns the code page, which signInWithOtp then completes.
 * systemGetAuthToken calls AccountAuthenticator directly and caches any token it gives, as
 * AccountManager would.
 */
package com.fendenia.eblagh.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.ServerTest;
import com.fendenia.eblagh.TestSupport;
import com.fendenia.eblagh.account.view.AccountView;
import com.fendenia.eblagh.concurrent.FutureCallback;
import com.fendenia.eblagh.service.Service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends ServerTest {
    /**
     * Account type used to build Account objects before the account exists, as in the
     * enableSavePassword calls; SignInTest queries AccountManager with the same type.
     */
    private static final String TYPE = "com.fendenia.eblagh";
    /**
     * Taken from the Robolectric application in setUp, so tests can read the account store
     * directly beside what Accounts reports.
     */
    private AccountManager accountManager;

    @Before
    public void setUp() throws Exception {
        accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void requestedOtpReplacesTheFirstAndSignsIn() throws Exception {
        AuthenticateActivity activity = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        Fragment otpPage = signUp(activity, "0012345678", null, "Pass1234");
        // Kept to prove replacement: after a new code is requested, the server's last code for the
        // number must differ from this one, and submitting this one must be refused.
        final String firstOtp = server.getLastOtp("0012345678");

        // Asks for a new code from the code page; the toast wait below is how the test knows the
        // request finished.
        otpPage.getView().findViewById(R.id.txt_request_otp_password).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // The toast text is compared by its start only; the next assertion then shows the server
        // really issued a different code.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("کد یکبار مصرف به شماره"));
        assertNotEquals(firstOtp, server.getLastOtp("0012345678"));

        // Submitting the replaced first code must fail: the wait below is met only when the
        // wrong-code toast is the latest one, so a sign-in with the old code would not satisfy it.
        type(otpPage, R.id.edt_password, firstOtp);
        otpPage.getView().findViewById(R.id.btn_submit).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "کد یکبار مصرف اشتباه است".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The current code then completes sign-in, which must make this number the current account
        // with an assigned token.
        signInWithOtp(activity, otpPage, "0012345678");
        assertEquals("0012345678", Accounts.getInstance().getCurrentAccount().name);
        assertTrue(Accounts.getInstance().peekAuthToken(null).isAssigned());
    }

    @Test
    public void pickAnotherStoredAccountAndSignInAgain() throws Exception {
        // A saves its password, B (a legal person, added from the drawer's "add account") doesn't.
        Accounts.getInstance().enableSavePassword(new Account("0012345678", TYPE), true);
        // Saving was enabled for this account name before signing in, so A's password and code are
        // stored for the authenticator to reuse later.
        Account a = TestSupport.signIn(server, "0012345678", "Pass1234");
        // These two extras open the screen for adding another account; the test then expects its
        // sign-up page, as signUp looks it up by SignUpFragment.TAG.
        AuthenticateActivity addB = Robolectric.buildActivity(AuthenticateActivity.class,
                new Intent().putExtra("request_new_account", true).putExtra("app_oriented", true)).setup().get();
        signInWithOtp(addB, signUp(addB, "0087654321", "10101234567", "Legal5678"), "0087654321");
        Account b = Accounts.getInstance().getCurrentAccount();
        // A legal person's account name joins national code and legal id with '@': 0087654321 with
        // 10101234567 gives 0087654321@10101234567, and the legal id is also kept as user data.
        assertEquals("0087654321@10101234567", b.name);
        assertEquals("10101234567", accountManager.getUserData(b, "legalId"));
        // Signing B in leaves A with no cached token, which is why picking A later has to go
        // through the authenticator.
        assertNull(Accounts.getInstance().peekAuthToken(a));

        // The account list: picking A. AccountManager has no token for A and asks the app's
        // authenticator, which signs in with A's stored password and code (the system's part).
        final AuthenticateActivity chooser = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        // Lets the chooser build its account rows before they are counted: one row for each stored
        // account, here A and B.
        TestSupport.idle();
        ViewGroup rows = (ViewGroup) chooser.findViewById(R.id.accounts_layout);
        assertEquals(2, rows.getChildCount());
        // Run before the click so that A's token is already cached when the chooser asks
        // AccountManager for it.
        systemGetAuthToken(a);
        // Rows are matched by their account rather than by position, so the listing order doesn't
        // affect the test.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((AccountView) rows.getChildAt(i)).getAccount().equals(a))
                rows.getChildAt(i).performClick();
        // The chooser finishing is the sign that the switch to A completed.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return chooser.isFinishing();
            }
        });
        assertEquals(a, Accounts.getInstance().getCurrentAccount());

        // Back to B: with no saved password the authenticator answers with the sign-in page.
        Intent signIn = systemGetAuthToken(b).getParcelable(AccountManager.KEY_INTENT);
        AuthenticateActivity again = Robolectric.buildActivity(AuthenticateActivity.class, signIn).setup().get();
        TestSupport.idle();
        Fragment signInPage = again.getSupportFragmentManager().findFragmentByTag(SignInFragment.TAG);
        // The sign-in page shows B's profile name from the stored account info, so only the
        // password is typed.
        assertEquals(Accounts.getInstance().getAccountInfo(b).getProfileName(),
                ((TextView) signInPage.getView().findViewById(R.id.txt_user_name)).getText().toString());
        type(signInPage, R.id.edt_password, "Legal5678");
        signInPage.getView().findViewById(R.id.btn_submit).performClick();
        // After the password, the flow goes to the code page, as in sign-up, before B becomes
        // current.
        signInWithOtp(again, waitForPage(again, OtpFragment.TAG), "0087654321");
        assertEquals(b, Accounts.getInstance().getCurrentAccount());
        assertTrue(Accounts.getInstance().peekAuthToken(b).isAssigned());
    }

    @Test
    public void storedCredentialsGiveFreshWorkingTokens() throws Exception {
        Accounts.getInstance().enableSavePassword(new Account("0012345678", TYPE), true);
        Account a = TestSupport.signIn(server, "0012345678", "Pass1234");
        // The first token, kept to compare against each fresh one.
        String first = accountManager.peekAuthToken(a, "Eblagh");

        // The cached token is dropped (as after a refused call); AccountManager asks the authenticator.
        Accounts.getInstance().invalidateAuthToken(a);
        // With the cache cleared, the authenticator must sign in again from the stored password
        // and code: the answer has a token and no intent, and that token differs from the first.
        Bundle answer = systemGetAuthToken(a);
        assertNull(answer.getParcelable(AccountManager.KEY_INTENT));
        String second = answer.getString(AccountManager.KEY_AUTHTOKEN);
        assertNotEquals(first, second);
        assertTrue(AuthToken.fromJson(second).isAssigned());
        // Shows the fresh token is accepted by the server, not merely different.
        assertTrue(Service.getInstance().browseENoticeByDossierNo("9909982112300145", 1, 7351).isSuccessful());

        // The server no longer knows the stored session: Service answers its 401 with
        // refreshAuthToken, which signs in again with the stored password and code.
        accountManager.setAuthToken(a, "Eblagh", new AuthToken("expired", "expired").toJson());
        assertTrue(Accounts.getInstance().refreshAuthToken());
        String third = accountManager.peekAuthToken(a, "Eblagh");
        assertNotEquals(second, third);
        assertTrue(Service.getInstance().browseENoticeByDossierNo("9909982112300145", 1, 7351).isSuccessful());
        // The successful call must leave the refreshed token as it was, so no further refresh took
        // place.
        assertEquals(third, accountManager.peekAuthToken(a, "Eblagh"));

        // Expired again: the refused call is sent once more, with the refreshed session's cookie.
        accountManager.setAuthToken(a, "Eblagh", new AuthToken("expired", "expired").toJson());
        // No explicit refresh this time: the service call itself meets the refusal and must still
        // succeed with the refreshed session.
        assertTrue(Service.getInstance().browseENoticeByDossierNo("9909982112300145", 1, 7351).isSuccessful());
    }

    @Test
    public void switchWhoseTokenRequestFailsTellsTheCaller() throws Exception {
        // No cached token and no authenticator to ask: AccountManager's future throws.
        Account a = TestSupport.signIn(server, "0012345678", "Pass1234");
        Accounts.getInstance().invalidateAuthToken(a);
        // Collects failures from the callback; the wait ends when exactly one has arrived, and it
        // must be an AuthenticatorException.
        final List<Throwable> failures = new ArrayList<>();
        Accounts.getInstance().trySwitchAccount(Robolectric.buildActivity(AuthenticateActivity.class).setup().get(), a,
                new FutureCallback.DefaultFutureCallBack<String>() {
                    @Override
                    public void onFailure(Throwable t, String message) {
                        failures.add(t);
                    }
                });
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return failures.size() == 1;
            }
        });
        assertTrue(failures.get(0) instanceof AuthenticatorException);
    }

    /**
     * The system's part of AccountManager.getAuthToken that Robolectric leaves out: with no cached
     * token it asks the app's authenticator and caches the token it returns.
     */
    private Bundle systemGetAuthToken(Account account) throws Exception {
        // Empty options and a null response are passed, since no system caller takes part here.
        Bundle options = new Bundle();
        Bundle answer = new AccountAuthenticator(RuntimeEnvironment.getApplication())
                .getAuthToken(null, account, "Eblagh", options);
        // Only a real token is cached; an answer holding a sign-in intent leaves AccountManager
        // unchanged.
        if (answer.getString(AccountManager.KEY_AUTHTOKEN) != null)
            accountManager.setAuthToken(account, "Eblagh", answer.getString(AccountManager.KEY_AUTHTOKEN));
        return answer;
    }

    /**
     * Types the server's latest code for the national code into the code page and submits it, then
     * waits for the activity to finish, the sign these tests use for a completed sign-in.
     */
    private void signInWithOtp(final AuthenticateActivity activity, Fragment otpPage, String nationalCode) throws Exception {
        type(otpPage, R.id.edt_password, server.getLastOtp(nationalCode));
        otpPage.getView().findViewById(R.id.btn_submit).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * Fills and submits the sign-up page and returns the code page once it appears. A non-null
     * legalId first switches the form to legal person, so the legal id field can be filled; null
     * signs up a natural person.
     */
    private static Fragment signUp(AuthenticateActivity activity, String code, String legalId, String password)
            throws Exception {
        // The sign-up fragment is added by pending main-looper work, so that work must run before
        // the fragment can be found by tag.
        TestSupport.idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag(SignUpFragment.TAG);
        if (legalId != null) {
            page.getView().findViewById(R.id.btn_legal_person).performClick();
            type(page, R.id.edt_legal_id, legalId);
        }
        type(page, R.id.edt_nationality_code, code);
        type(page, R.id.edt_password, password);
        page.getView().findViewById(R.id.btn_submit).performClick();
        return waitForPage(activity, OtpFragment.TAG);
    }

    /**
     * Waits until a fragment with the tag is attached, then returns it; callers use the result
     * without a null check.
     */
    private static Fragment waitForPage(final AuthenticateActivity activity, final String tag) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Sets the field's text directly, without key events.
     */
    private static void type(Fragment page, int field, String text) {
        ((EditText) page.getView().findViewById(field)).setText(text);
    }
}
