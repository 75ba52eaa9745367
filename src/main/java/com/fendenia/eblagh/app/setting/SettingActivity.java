package com.fendenia.eblagh.app.setting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.account.AccountPassword;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.app.FragmentActivity;
import com.fendenia.eblagh.service.DataChange;
import com.fendenia.eblagh.util.UIUtils;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Hosts the settings pages: the general list, one account's page, and password confirmation. An
 * "account" extra opens that account's page directly; otherwise the list is shown.
 */
public class SettingActivity extends FragmentActivity implements AccountSettingListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        enableReceivingUpdateBroadCast(true);
        Account account = getIntent().getParcelableExtra("account");
        if (account != null)
            showAccountPage(account);
        else
            refreshSettingPage();
        // Registered here and unregistered in onDestroy, so the bus keeps no reference to a
        // destroyed activity.
        EventBus.getDefault().register(eventSubscriber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(eventSubscriber);
    }

    private Object eventSubscriber = new Object(){
        // The main-thread variant lets fragment transactions run here. On a REMOVE event, the
        // list is updated in place, and an account page whose account is among the removed
        // accounts the event carries is left: if the list page exists, it is shown; otherwise the
        // activity was opened on an account and simply finishes.
        public void onEventMainThread(Accounts.AccountsEvent event) {
            if (event.getChange() == DataChange.REMOVE) {
                if (currentPage instanceof SettingFragment
                    || currentPage instanceof  AccountFragment &&
                        ArrayUtils.contains(event.getAccounts(), ((AccountFragment)currentPage).getAccount())
                    || currentPage instanceof ConfirmPasswordFragment &&
                        ArrayUtils.contains(event.getAccounts(), ((ConfirmPasswordFragment)currentPage).getAccount()))
                    if (fragmentManager.findFragmentByTag(SettingFragment.TAG) != null) {
                        refreshSettingPage();
                    } else
                        finish();
            }
        }
    };

    /**
     * Updates the list in place when it is current. Otherwise the back stack is cleared before the
     * list is shown.
     */
    private void refreshSettingPage() {
        if (currentPage instanceof SettingFragment) {
            try {
                ((SettingFragment)currentPage).updateAccounts();
            } catch (Exception e) { }
        } else {
            clearBackStack();
            if (currentPage instanceof SettingFragment) {
                ((SettingFragment) currentPage).updateAccounts();
            } else
                fragmentManager.beginTransaction().add(R.id.fragment_content, SettingFragment.newInstance(),
                        SettingFragment.TAG).commit();
        }
    }

    /**
     * The current page is hidden, not removed, and the step goes on the back stack so Back returns
     * to it. An earlier account entry is popped inclusively first, so at most one sits on the
     * stack. The first page is not stacked, so Back leaves the activity; when that first page is
     * the account page, the confirm page above it is popped and the account page replaced.
     */
    private void showAccountPage(Account account) {
        if (account != null && !(currentPage instanceof AccountFragment)) {
            fragmentManager.popBackStackImmediate(AccountFragment.TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.popBackStackImmediate(ConfirmPasswordFragment.TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (currentPage instanceof AccountFragment)
                fragmentManager.beginTransaction().replace(R.id.fragment_content, AccountFragment.newInstance(account),
                        AccountFragment.TAG).commit();
            else {
                FragmentTransaction t = fragmentManager.beginTransaction().
                        add(R.id.fragment_content, AccountFragment.newInstance(account), AccountFragment.TAG);
                if (currentPage != null)
                t.hide(currentPage).addToBackStack(AccountFragment.TAG);
                t.commit();
            }
        }
    }

    /**
     * Same stacking rules as showAccountPage, keyed by ConfirmPasswordFragment.TAG.
     */
    private void showConfirmPasswordPage(Account account) {
        if (account != null && !(currentPage instanceof ConfirmPasswordFragment)) {
            fragmentManager.popBackStackImmediate(ConfirmPasswordFragment.TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (currentPage instanceof ConfirmPasswordFragment)
                fragmentManager.beginTransaction().replace(R.id.fragment_content, ConfirmPasswordFragment.newInstance(account),
                        ConfirmPasswordFragment.TAG).commit();
            else {
                FragmentTransaction t = fragmentManager.beginTransaction().
                        add(R.id.fragment_content, ConfirmPasswordFragment.newInstance(account), ConfirmPasswordFragment.TAG);
                if (currentPage != null)
                t.hide(currentPage).addToBackStack(ConfirmPasswordFragment.TAG);
                t.commit();
            }
        }

    }

    @Override
    public void onRequestAccountSetting(Account account) {
        showAccountPage(account);
    }

    @Override
    public void onRequestSavePassword(Account account) {
        showConfirmPasswordPage(account);
    }

    @Override
    public void onPasswordConfirm(Account account, String password) {
        AccountManager accountManager = AccountManager.get(this);
        // The stored password is an AccountPassword in JSON. An existing one keeps its other
        // fields and only the primary password changes; when fromJson gives null, a new one is
        // built.
        AccountPassword accountPassword = AccountPassword.fromJson(accountManager.getPassword(account));
        if (accountPassword == null) {
            accountPassword = new AccountPassword(password);
        } else {
            accountPassword.setPrimaryPassword(password);
        }
        accountManager.setPassword(account, accountPassword.toJson());
        UIUtils.makeShortToast(this, R.string.message_password_saved).show();
        // Enabled only after the password is stored.
        Accounts.getInstance().enableSavePassword(account, true);
        // When the account page is on the back stack, popping its tag inclusively also pops the
        // confirm page above it. The new account page then reads the enabled flag.
        showAccountPage(account);
    }
}
