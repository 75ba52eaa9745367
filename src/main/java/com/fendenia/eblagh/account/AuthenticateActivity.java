/*
 * Hosts the sign-up, sign-in, OTP and account-list pages of the login flow, and turns a successful
 * OTP check into an Android account with a stored password and auth token. handleIntent picks the
 * first page from the launching intent. The fragments report back through the AuthCallback
 * methods: sign-up and sign-in both lead to the OTP page, and onAuthenticateOtp saves the
 * credentials, marks the account current and finishes with RESULT_OK. Each show method except
 * showOtp unwinds the back stack to its page's tag before adding a new instance over the current
 * page. Back and home presses go through validateAccountState, which can hold the user here with a
 * dialog.
 */
package com.fendenia.eblagh.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.app.DialogUtils;
import com.fendenia.eblagh.app.FragmentActivity;
import com.fendenia.eblagh.app.ProjApp;
import com.fendenia.eblagh.concurrent.FutureCallback;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.Log;

import de.greenrobot.event.EventBus;

public class AuthenticateActivity extends FragmentActivity implements AuthCallback {

    /**
     * Obtained in onCreate; within this class only onAuthenticateOtp writes accounts through it.
     */
    private AccountManager accountManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        accountManager = AccountManager.get(this);

        // onCreate and onNewIntent both route the intent here, so an intent delivered while the
        // activity is running switches the page the same way.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // An account extra takes priority and opens sign-in for that account. Otherwise sign-up is
        // shown when it is explicitly requested or when no account exists yet; for example,
        // request_new_account false with zero accounts still gives sign-up. In every other case
        // the account list is shown.
        Account account = intent.getParcelableExtra("account");
        if (account != null)
            showSignIn(account);
        else if (intent.getBooleanExtra("request_new_account", false) || Accounts.getInstance().getAccounts().isEmpty())
            showSignUp();
        else
            showAccounts();
    }

    private void showSignUp() {
        // Nothing happens when sign-up is already the current page. The pop removes an earlier
        // sign-up entry and every entry above it; with no entry tagged SignUpFragment.TAG it pops
        // nothing.
        if (!(currentPage instanceof SignUpFragment)) {
            fragmentManager.popBackStackImmediate(SignUpFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The current page is read again after the pop. If sign-up is now current, it is
            // swapped for a fresh instance without a new back-stack entry.
            if (currentPage instanceof SignUpFragment) {
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_content, SignUpFragment.newInstance(), SignUpFragment.TAG)
                        .commit();
            } else {
                // Otherwise the page is added over the current one, which is hidden rather than
                // removed. The entry tagged with the page's TAG lets back, or a later pop by that
                // tag, restore it. On an empty host nothing is hidden or recorded.
                FragmentTransaction transaction = fragmentManager.beginTransaction()
                        .add(R.id.fragment_content, SignUpFragment.newInstance(), SignUpFragment.TAG);
                if (currentPage != null)
                    transaction.hide(currentPage).addToBackStack(SignUpFragment.TAG);
                transaction.commit();
            }
        }
    }

    /**
     * Same steps as showSignUp, with the chosen account passed to the new sign-in page. When a
     * sign-in page is already current the call does nothing, even if it shows a different account.
     */
    private void showSignIn(Account account) {
        if (!(currentPage instanceof SignInFragment)) {
            fragmentManager.popBackStackImmediate(SignInFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (currentPage instanceof SignInFragment) {
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_content, SignInFragment.newInstance(account), SignInFragment.TAG)
                        .commit();
            } else {
                FragmentTransaction transaction = fragmentManager.beginTransaction()
                        .add(R.id.fragment_content, SignInFragment.newInstance(account), SignInFragment.TAG);
                if (currentPage != null)
                    transaction.hide(currentPage).addToBackStack(SignInFragment.TAG);
                transaction.commit();
            }
        }
    }

    /**
     * Unlike the other show methods, no back-stack pop is done first, so each new OTP page is
     * stacked over the page that asked for it. Back then returns to that sign-in or sign-up page.
     */
    private void showOtp(String userName, String legalId, String password, String sessionId) {
        if (!(currentPage instanceof OtpFragment)) {
            String accountName = AccountGeneral.getAccountName(userName, legalId);
            Accounts.getInstance().getAccountByName(accountName);
            OtpFragment otpFragment = OtpFragment.newInstance(userName, legalId, password, sessionId);
            if (currentPage instanceof OtpFragment) {
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_content, otpFragment, OtpFragment.TAG)
                        .commit();
            } else {
                FragmentTransaction transaction = fragmentManager.beginTransaction()
                        .add(R.id.fragment_content, otpFragment, OtpFragment.TAG);
                if (currentPage != null)
                    transaction.hide(currentPage).addToBackStack(OtpFragment.TAG);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Same pattern for the account list, which both handleIntent and onRequest(SELECT_ACCOUNT)
     * open.
     */
    private void showAccounts() {
        if (!(currentPage instanceof AccountsFragment)) {
            fragmentManager.popBackStackImmediate(AccountsFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (currentPage instanceof AccountsFragment) {
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_content, AccountsFragment.newInstance(), AccountsFragment.TAG)
                        .commit();
            } else {
                FragmentTransaction transaction = fragmentManager.beginTransaction()
                        .add(R.id.fragment_content, AccountsFragment.newInstance(), AccountsFragment.TAG);
                if (currentPage != null)
                    transaction.hide(currentPage).addToBackStack(AccountsFragment.TAG);
                transaction.commit();
            }
        }
    }

    @Override
    public void onSignUp(final String userName, final String legalId, final String password, final String sessionId) {
        Log.d("AuthenticateActivity", "on sign up");

        // The page switch is posted to the activity handler, so it runs on that looper after the
        // task callback has returned. It is committed even after the state was saved, so the page
        // shows when the user comes back; any other exception from the transaction is logged.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    showOtp(userName, legalId, password, sessionId);
                } catch (Exception e) {
                    Log.e("AuthenticateActivity", "showing the otp page failed", e);
                }
            }
        });
    }

    @Override
    public void onSignIn(final String userName, final String legalId, final String password, final String sessionId) {
        Log.d("AuthenticateActivity", "on sign in");

        // Same posted page switch as onSignUp; both paths carry the credentials and session id
        // into the OTP page.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    showOtp(userName, legalId, password, sessionId);
                } catch (Exception e) {
                    Log.e("AuthenticateActivity", "showing the otp page failed", e);
                }
            }
        });
    }

    @Override
    public void onAuthenticateOtp(String user, String legalId, String password, String otpPassword, String sessionId, String portal, UserInfo userInfo) {
        Log.d("AuthenticateActivity", "on authenticate otp");

        // The account name is built by the same AccountGeneral rule that is used to look accounts
        // up, so an existing account is found here and updated.
        String accountName = AccountGeneral.getAccountName(user, legalId);
        Account account = new Account(accountName, "com.fendenia.eblagh");
        AccountPassword accountPassword;
        // The plain password is kept only when saving is enabled for this account; otherwise only
        // the OTP password is stored.
        if (Accounts.getInstance().isSavePasswordEnabled(account))
            accountPassword = new AccountPassword(password, otpPassword);
        else
            accountPassword = new AccountPassword().setOtpPassword(otpPassword);
        // The session id and portal are serialised together into the JSON token stored under the
        // Eblagh token type and also returned to the caller.
        String token = new AuthToken(sessionId, portal).toJson();

        // An existing account only gets a fresh password and token; its user data, including
        // user_info, is left as it was.
        if (Accounts.getInstance().exists(accountName)) {
            // store new credentials
            accountManager.setPassword(account, accountPassword.toJson());
            accountManager.setAuthToken(account, "Eblagh", token);
        } else {
            // create new account
            Log.d("AuthenticateActivity", "create new account");
            // A new account is created without a password or extras and then filled in. legalId is
            // written only when one was given, so AccountManager.getUserData reads it back as null
            // when absent.
            accountManager.addAccountExplicitly(account, null, null);
            accountManager.setUserData(account, "user_name", user);
            if (legalId != null)
                accountManager.setUserData(account, "legalId", legalId);
            accountManager.setUserData(account, "user_info", Service.getGson().toJson(userInfo));
            accountManager.setPassword(account, accountPassword.toJson());
            accountManager.setAuthToken(account, "Eblagh", token);
        }

        // return result
        Intent intent = new Intent();
        // The result carries the standard AccountManager keys for name, type and token, so a
        // caller that started this activity for a result can read them.
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.fendenia.eblagh");
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, token);

        // The new or updated account becomes current before the activity finishes.
        Accounts.getInstance().setCurrentAccount(account);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onSelectAccount(Account account) {
        // Switching is delegated to Accounts. The activity finishes only when the switch succeeds,
        // and the auth token passed back is not used.
        Accounts.getInstance().trySwitchAccount(this, account, new FutureCallback.DefaultFutureCallBack() {
            @Override
            public void onSuccess(Object o) {
                finishSelection((String) o);
            }

            public void finishSelection(String authToken) {
                AuthenticateActivity.this.finish();
            }
        });
    }

    @Override
    public void onRequest(AccountGeneral.AuthenticationRequest request) {
        // Only SIGN_UP and SELECT_ACCOUNT switch pages; any other request value is ignored.
        switch (request) {
            case SIGN_UP:
                showSignUp();
                break;
            case SELECT_ACCOUNT:
                showAccounts();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With pages on the back stack, back simply pops one. On the first page, back goes through
        // only when validateAccountState showed no dialog; when it did, the press is consumed and
        // the dialog decides.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 || !validateAccountState()) {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean onHomePressed() {
        // Returns true, consuming the press, when a dialog was shown; otherwise the base class
        // handles home.
        return validateAccountState() ? true : super.onHomePressed();
    }

    /**
     * Returns true only when it showed a dialog that blocks leaving. Without the app_oriented
     * extra it just sets RESULT_CANCELED and returns false. Otherwise the checks run in order and
     * stop at the first problem: no accounts, then no current account, then a current account
     * whose token is missing or not assigned.
     */
    private boolean validateAccountState() {
        boolean isErrorHandled = false;

        if (!getIntent().getBooleanExtra("app_oriented", false)) {
            setResult(RESULT_CANCELED);
        } else if (Accounts.getInstance().getAccounts().isEmpty()) {
            isErrorHandled = true;
            // OK only dismisses the dialog and keeps the user here. Exit ends the activity with
            // RESULT_EXIT_APP.
            DialogUtils.createConfirmCancelDialog(this, R.string.create_account_needed, R.string.ok, R.string.exit_app, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                    switch (which) {
                        case NEGATIVE:
                            setResult(RESULT_EXIT_APP);
                            finish();
                            break;
                    }
                }
            });
        } else if (Accounts.getInstance().getCurrentAccount() == null) {
            isErrorHandled = true;
            DialogUtils.createConfirmCancelDialog(this, R.string.one_account_needed, R.string.ok, R.string.exit_app, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                    switch (which) {
                        case NEGATIVE:
                            setResult(RESULT_EXIT_APP);
                            finish();
                            break;
                    }
                }
            });
        } else {
            AuthToken authToken = Accounts.getInstance().peekAuthToken(Accounts.getInstance().getCurrentAccount());
            if (authToken == null || !authToken.isAssigned()) {
                isErrorHandled = true;
                DialogUtils.createConfirmCancelDialog(this, R.string.password_required, R.string.ok, R.string.exit_app, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        switch (which) {
                            case NEGATIVE:
                                setResult(RESULT_EXIT_APP);
                                finish();
                                // Besides finishing with RESULT_EXIT_APP, this case also posts a
                                // RequestExitApp event on the default EventBus, which the other
                                // two dialogs do not.
                                EventBus.getDefault().post(new ProjApp.RequestExitApp());
                                break;
                        }
                    }
                });
            }
        }

        return isErrorHandled;
    }
}
