/*
 * Tests the account page of the settings screen against the replacement server. The first test
 * saves the password only after a correct confirmation, then removes the account. After a wrong
 * password, saving stays off; after the right one, the password is stored in AccountManager and
 * the save box is ticked. Removal leaves no account of the app's type and no current account, and
 * it returns to SettingFragment with the accounts section hidden. The second test opens settings
 * straight on the account. The first confirm page is popped away before a second tick opens it
 * again, and after saving the back stack is empty.
 */
package com.fendenia.eblagh.app.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.ServerTest;
import com.fendenia.eblagh.TestSupport;
import com.fendenia.eblagh.account.AccountPassword;
import com.fendenia.eblagh.account.Accounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingTest extends ServerTest {
    @Test
    public void savePasswordAfterConfirmingItThenRemoveAccount() throws Exception {
        // signIn goes through the Service login and OTP calls, so the account exists in
        // AccountManager with its password JSON.
        Account account = TestSupport.signIn(server, "0012345678", "Pass1234");
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        // Right after sign-in the JSON has no primary password, so signing in alone saves none.
        assertNull(AccountPassword.fromJson(accountManager.getPassword(account)).getPrimaryPassword());

        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TestSupport.idle();
        ViewGroup accountsSection = (ViewGroup) settings.findViewById(R.id.setting_account);
        // Clicking the section's last row opens the account page, which page() finds by
        // AccountFragment.TAG.
        accountsSection.getChildAt(accountsSection.getChildCount() - 1).performClick();
        TestSupport.idle();
        View saveBox = page(settings, AccountFragment.TAG).findViewById(R.id.btn_save_password);
        assertFalse(((Checkable) saveBox).isChecked());

        saveBox.performClick();
        TestSupport.idle();
        View confirm = page(settings, ConfirmPasswordFragment.TAG);
        ((EditText) confirm.findViewById(R.id.edt_password)).setText("Wrong999");
        confirm.findViewById(R.id.btn_submit).performClick();
        // After a wrong password, this error toast appears and the saving flag stays off.
        waitForToast("نام کاربری یا رمز عبور اشتباه است");
        assertFalse(Accounts.getInstance().isSavePasswordEnabled(account));

        ((EditText) confirm.findViewById(R.id.edt_password)).setText("Pass1234");
        confirm.findViewById(R.id.btn_submit).performClick();
        waitForToast(settings.getString(R.string.message_password_saved));
        // The confirmed password is now the primary one in the account's stored JSON.
        assertEquals("Pass1234", AccountPassword.fromJson(accountManager.getPassword(account)).getPrimaryPassword());
        assertTrue(Accounts.getInstance().isSavePasswordEnabled(account));
        View accountPage = page(settings, AccountFragment.TAG);
        assertTrue(((Checkable) accountPage.findViewById(R.id.btn_save_password)).isChecked());

        accountPage.findViewById(R.id.btn_remove_account).performClick();
        TestSupport.idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(0, accountManager.getAccountsByType("com.fendenia.eblagh").length);
        assertNull(Accounts.getInstance().getCurrentAccount());
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof SettingFragment);
        assertEquals(View.GONE, settings.findViewById(R.id.setting_account).getVisibility());
    }

    @Test
    public void savePasswordOnSettingsOpenedOnTheAccount() throws Exception {
        Account account = TestSupport.signIn(server, "0012345678", "Pass1234");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("account", account)).setup().get();
        TestSupport.idle();
        View saveBox = page(settings, AccountFragment.TAG).findViewById(R.id.btn_save_password);
        saveBox.performClick();
        TestSupport.idle();
        // This pop leaves the back stack empty, as the next line asserts, so the next tick opens a
        // fresh confirm page.
        settings.popBackStack(ConfirmPasswordFragment.TAG, true, true);
        assertEquals(0, settings.getSupportFragmentManager().getBackStackEntryCount());

        saveBox.performClick();
        TestSupport.idle();
        View confirm = page(settings, ConfirmPasswordFragment.TAG);
        ((EditText) confirm.findViewById(R.id.edt_password)).setText("Pass1234");
        confirm.findViewById(R.id.btn_submit).performClick();
        waitForToast(settings.getString(R.string.message_password_saved));
        TestSupport.idle();
        // The confirm page is gone and the one account page shows saving enabled.
        assertEquals(0, settings.getSupportFragmentManager().getBackStackEntryCount());
        // Once the password is saved, the save box on the account page shows as ticked.
        assertTrue(((Checkable) page(settings, AccountFragment.TAG).findViewById(R.id.btn_save_password)).isChecked());
    }

    private static View page(SettingActivity settings, String tag) {
        Fragment fragment = settings.getSupportFragmentManager().findFragmentByTag(tag);
        // The fragment's view is returned, so callers look up its widgets directly.
        return fragment.getView();
    }

    /**
     * Idles for up to about 10 s until the latest toast has exactly this text. Only the latest
     * toast counts, so a matching toast followed by another one does not pass.
     */
    private static void waitForToast(final String text) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
