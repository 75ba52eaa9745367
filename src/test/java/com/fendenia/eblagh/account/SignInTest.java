/*
 * Drives a first sign-in through AuthenticateActivity against the test server. submitSignUp fills
 * and submits the sign-up page. One test then completes the code page and checks what ends up in
 * AccountManager and Accounts; the other checks that a refused password only shows the server's
 * message and stores no account. Both wait on conditions, because the result arrives after the
 * click returns.
 */
package com.fendenia.eblagh.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.ServerTest;
import com.fendenia.eblagh.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServerTest {
    @Test
    public void firstSignInWithOtpCreatesCurrentAccount() throws Exception {
        // Kept final so the wait conditions below can check its fragments and whether it is
        // finishing.
        final AuthenticateActivity activity = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        submitSignUp(activity, "0012345678", "Pass1234");

        // The code page appears only after the server accepts the national code and password.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(OtpFragment.TAG) != null;
            }
        });
        // The code is the last one the server issued for this national code.
        Fragment otpPage = activity.getSupportFragmentManager().findFragmentByTag(OtpFragment.TAG);
        ((EditText) otpPage.getView().findViewById(R.id.edt_password)).setText(server.getLastOtp("0012345678"));
        otpPage.getView().findViewById(R.id.btn_submit).performClick();

        // The activity finishing marks a completed sign-in.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        // Exactly one account of the app's type must exist, named by the national code, with the
        // same value stored as user_name.
        Account[] accounts = accountManager.getAccountsByType("com.fendenia.eblagh");
        assertEquals(1, accounts.length);
        assertEquals("0012345678", accounts[0].name);
        assertEquals("0012345678", accountManager.getUserData(accounts[0], "user_name"));
        UserInfo userInfo = Accounts.getInstance().getAccountInfo(accounts[0]);
        assertNotNull(userInfo);
        assertEquals("0012345678", userInfo.getNationalityCode());
        // Account info saved at sign-in must include a profile picture for this user.
        assertNotNull(userInfo.getProfilePicture(activity));
        // The stored token is JSON that AuthToken parses; it must hold an assigned session.
        assertTrue(AuthToken.fromJson(accountManager.peekAuthToken(accounts[0], "Eblagh")).isAssigned());
        assertEquals(accounts[0], Accounts.getInstance().getCurrentAccount());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        AuthenticateActivity activity = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        // Uses a password the server rejects, so no code page should follow.
        submitSignUp(activity, "0012345678", "Wrong999");

        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // The latest toast must be exactly the server's message text.
        assertEquals("نام کاربری یا رمز عبور اشتباه است", ShadowToast.getTextOfLatestToast());
        // A failed sign-in must not add any account.
        assertEquals(0, Accounts.getInstance().getAccounts().size());
    }

    private static void submitSignUp(AuthenticateActivity activity, String nationalCode, String password) {
        // Runs pending main-looper work so the sign-up fragment exists before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment signUpPage = activity.getSupportFragmentManager().findFragmentByTag(SignUpFragment.TAG);
        ((EditText) signUpPage.getView().findViewById(R.id.edt_nationality_code)).setText(nationalCode);
        ((EditText) signUpPage.getView().findViewById(R.id.edt_password)).setText(password);
        signUpPage.getView().findViewById(R.id.btn_submit).performClick();
    }
}
