/*
 * Tracks the device accounts of the app's own account type, which one of them is active, and the
 * auth token and sync setup for that account. A single lazily created instance loads the account
 * list from AccountManager and restores the active account by the name kept in private shared
 * preferences. It then registers a listener that compares later account updates with its cached
 * list, reloads the list, posts add and remove events on the EventBus and sets up periodic sync
 * again. Changing the active account invalidates the old token, stores or removes the name, and
 * posts an ActiveAccountChangeEvent. Token methods read, invalidate, fetch or rebuild the "Eblagh"
 * token, which is stored as AuthToken JSON. refreshAuthToken logs in again with the stored
 * passwords, and the nested tasks wrap the same service login calls.
 */
package com.fendenia.eblagh.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.app.DialogUtils;
import com.fendenia.eblagh.app.ProjApp;
import com.fendenia.eblagh.app.UICommons;
import com.fendenia.eblagh.concurrent.CommonAsyncTask;
import com.fendenia.eblagh.concurrent.ErrorType;
import com.fendenia.eblagh.concurrent.FutureCallback;
import com.fendenia.eblagh.concurrent.TaskResult;
import com.fendenia.eblagh.service.DataChange;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.UIUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class Accounts {
    public static final String AUTHORITY = "com.fendenia.eblagh.provider";
    /**
     * The one shared instance, built on the first getInstance call from the application context
     * that ProjApp provides.
     */
    private static Accounts instance;

    /**
     * Synchronized on the class, so concurrent first calls build only one instance and the
     * accounts listener is registered once per process.
     */
    public static synchronized Accounts getInstance() {
        if (instance == null) {
            instance = new Accounts(ProjApp.getContext());
        }

        return instance;
    }

    private SharedPreferences preferences;
    private AccountManager accountManager;
    /**
     * Built with Arrays.asList, so the list has a fixed size; reloadAccounts replaces it as a
     * whole rather than changing it, and getAccounts hands out this same list.
     */
    private List<Account> accounts;
    private Context context;
    /**
     * Null when no account is active; its name is stored under "current_account" in preferences.
     */
    private Account currentAccount;

    /**
     * Receives every account on the device, whatever its type; with the null handler passed at
     * registration, AccountManager calls it on the main thread.
     */
    private OnAccountsUpdateListener accountsUpdateListener = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            boolean changed = false;
            List<Account> added = new ArrayList<>();
            List<Account> removed = new ArrayList<>();
            // Only accounts of the app's type count as added. The removal pass below needs no type
            // check, because the cached list holds only that type. Example: cached [A, B] and
            // update [B, C, X of another type] give added [C] and removed [A].
            for (Account acc : accounts)
                if ((acc.type.equals("com.fendenia.eblagh")) && !Accounts.this.accounts.contains(acc)) {
                    added.add(acc);
                    changed = true;
                }

            for (Account acc : Accounts.this.accounts)
                if (!ArrayUtils.contains(accounts, acc)) {
                    removed.add(acc);
                    changed = true;
                }

            // The reload comes before the events are posted, so subscribers that call getAccounts
            // already see the new list; it also clears the active account if that account was
            // removed.
            if (changed) {
                reloadAccounts();
            }

            if (!added.isEmpty()) {
                EventBus.getDefault().post(new AccountsEvent(added.toArray(new Account[added.size()]), DataChange.ADD));
            }

            if (!removed.isEmpty()) {
                EventBus.getDefault().post(new AccountsEvent(removed.toArray(new Account[removed.size()]), DataChange.REMOVE));
            }

            // Runs after the reload so that sync is set up for the new list.
            if (changed) {
                configureSync();
            }
        }
    };

    /**
     * The order matters: preferences and accountManager must exist before reloadAccounts, and the
     * list must be loaded before the stored name can be resolved. An empty stored name resolves to
     * null, and setCurrentAccount(null) does nothing while no account is active.
     */
    private Accounts(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("account_shared_preferences", Context.MODE_PRIVATE);
        this.accountManager = AccountManager.get(context);
        reloadAccounts();
        setCurrentAccount(getAccountByName(preferences.getString("current_account", "")));

        // With notifyExistingAccounts set to false, the listener is not called at once with the
        // current accounts; reloadAccounts has already loaded them.
        accountManager.addOnAccountsUpdatedListener(accountsUpdateListener, null, false);
    }

    /**
     * Parses the "user_info" user data as UserInfo JSON and returns null when that data is missing
     * or empty.
     */
    public synchronized UserInfo getAccountInfo(Account account) {
        String json = accountManager.getUserData(account, "user_info");
        return StringUtils.isNotEmpty(json) ? Service.getGson().fromJson(json, UserInfo.class) : null;
    }

    /**
     * If the active account is no longer on the device, it is cleared through setCurrentAccount,
     * which invalidates its token, drops the stored name and posts the change event.
     */
    private synchronized void reloadAccounts() {
        accounts = Arrays.asList(accountManager.getAccountsByType("com.fendenia.eblagh"));
        if (currentAccount != null && !accounts.contains(currentAccount)) {
            setCurrentAccount(null);
        }
    }

    public synchronized List<Account> getAccounts() {
        return accounts;
    }

    /**
     * Looks for an exact name match in the cached list. A null or empty name returns null without
     * scanning.
     */
    public synchronized Account getAccountByName(String name) {
        if (StringUtils.isNotEmpty(name)) {
            for (Account acc : getAccounts()) {
                if (name.equals(acc.name)) {
                    return acc;
                }
            }
        }

        return null;
    }

    public synchronized boolean exists(String accountName) {
        return getAccountByName(accountName) != null;
    }

    /**
     * Removes the other accounts first and the active one last. When no account is active, the
     * last call gets null and does nothing.
     */
    public synchronized void removeAllAccounts() {
        for (Account acc : getAccounts()) {
            if (!acc.equals(currentAccount)) {
                removeAccount(acc);
            }
        }
        removeAccount(currentAccount);
    }

    @SuppressWarnings("deprecation")
    public synchronized void removeAccount(Account account) {
        if (account != null) {
            String userName = accountManager.getUserData(account, "user_name");

            // drop the per account save password setting
            preferences.edit()
                    .remove("save_password_" + account.name)
                    .commit();

            Service.getInstance().clearData(userName);
            accountManager.removeAccount(account, null, null);
            UICommons.removeAccountNotifications(account, context);
        }
    }

    public synchronized Account getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Returns true only when the active account actually changes, so setting the same account
     * again, or null while none is active, returns false. invalidateAuthToken catches every
     * exception, so a null previous account is accepted on the first switch.
     */
    synchronized boolean setCurrentAccount(Account account) {
        if (account != null) {
            if (!account.equals(currentAccount)) {
                invalidateAuthToken(currentAccount);
                currentAccount = account;
                preferences.edit()
                        .putString("current_account", account.name)
                        .commit();
                // notify registered listeners about the change of active account
                EventBus.getDefault().post(new ActiveAccountChangeEvent());
                // Only a switch to a real account asks for a full sync; clearing the active
                // account asks for none.
                requestSync(SyncAdapter.SYNC_ALL);
                return true;
            }
        } else if (currentAccount != null) {
            invalidateAuthToken(currentAccount);
            currentAccount = account;
            UIUtils.makeLongToast(context, "active account change to null").show();
            preferences.edit()
                    .remove("current_account")
                    .commit();
            // notify registered listeners about the change of active account
            EventBus.getDefault().post(new ActiveAccountChangeEvent());
            return true;
        }
        return false;
    }

    /**
     * Gets a token without a system notification on failure. The account becomes current only if
     * the token parses and holds both a session id and a portal. The dialog is dismissed first so
     * it also closes on error. When the authenticator needs user input it returns an intent, which
     * is started here. Every other outcome, a thrown one too, reaches the callback's onFailure.
     */
    public void trySwitchAccount(final Activity activity, final Account account, final FutureCallback<String> callback) {
        // The dialog is shown at once and dismissed in the AccountManager callback.
        final MaterialDialog dlg = DialogUtils.createProgressDialog(activity, R.string.entering_to_account, true);

        // With notifyAuthFailure set to false, a failed token fetch posts no system notification.
        // The null handler makes the callback run on the main thread.
        accountManager.getAuthToken(
                account,
                "Eblagh",
                null,
                false,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            dlg.dismiss();
                            Bundle result = future.getResult();
                            String errorMessage = result.getString(AccountManager.KEY_ERROR_MESSAGE);

                            if (StringUtils.isEmpty(errorMessage)) {
                                String authTokenStr = result.getString(AccountManager.KEY_AUTHTOKEN);
                                AuthToken token = AuthToken.fromJson(authTokenStr);

                                // A token that has a session id but no portal, as after only the
                                // first login step, fails the isAssigned check and goes to
                                // onFailure with null arguments.
                                if (token != null && token.isAssigned()) {
                                    Accounts.getInstance().setCurrentAccount(account);

                                    if (callback != null) {
                                        callback.onSuccess(authTokenStr);
                                    }
                                } else if (callback != null) {
                                    callback.onFailure(null, null);
                                }
                            } else {
                                UIUtils.makeLongToast(context, errorMessage).show();

                                if (callback != null) {
                                    callback.onFailure(null, errorMessage);
                                }
                            }

                            // This check runs after both branches, so a result that carries an
                            // intent launches it whatever the error outcome was.
                            Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                            if (intent != null) {
                                activity.startActivity(intent);
                            }
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.onFailure(e, ErrorType.fromException(e).getMessage());
                            }
                        }
                    }
                },
                null);
    }

    /**
     * Turning saving off removes only the primary password from the stored AccountPassword JSON
     * and writes the rest back. Turning it on only sets the flag.
     */
    public void enableSavePassword(Account account, boolean enable) {
        if (!enable) {
            AccountPassword accountPassword = AccountPassword.fromJson(accountManager.getPassword(account));
            accountPassword.setPrimaryPassword(null);
            accountManager.setPassword(account, accountPassword.toJson());
        }
        // enable per account save password settings
        preferences.edit()
                .putBoolean("save_password_" + account.name, enable)
                .commit();
    }

    /**
     * Defaults to false for accounts whose flag was never set.
     */
    public boolean isSavePasswordEnabled(Account account) {
        return preferences.getBoolean("save_password_" + account.name, false);
    }

    public synchronized void getAuthToken(final Activity activity) {
        getAuthToken(activity, null);
    }

    /**
     * With an active account, it asks for the "Eblagh" token and passes the activity so that
     * AccountManager can start the authenticator's own screens. The "app_oriented" option goes to
     * the authenticator. Without an active account, the user must sign in again through
     * AuthenticateActivity.
     */
    public synchronized void getAuthToken(final Activity activity, AccountManagerCallback<Bundle> callback) {
        if (currentAccount != null) {
            Bundle options = new Bundle();
            options.putBoolean("app_oriented", true);

            if (callback == null) {
                // The default callback only reports errors as a toast; a token it receives is not
                // used here.
                callback = new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            Bundle result = future.getResult();
                            String errorMessage = result.getString(AccountManager.KEY_ERROR_MESSAGE);

                            if (StringUtils.isNotEmpty(errorMessage)) {
                                UIUtils.makeLongToast(context, errorMessage).show();
                            }
                        } catch (Exception e) {
                            // FIXME: log e
                            e.printStackTrace();
                        }
                    }
                };
            }

            accountManager.getAuthToken(
                    currentAccount,
                    "Eblagh",
                    options,
                    activity,
                    callback,
                    null);

        } else {
            // get auth token without credentials by sign in again
            activity.startActivityForResult(
                    new Intent(activity, AuthenticateActivity.class)
                            .putExtra("app_oriented", true),
                    1);
        }
    }

    /**
     * A null argument falls back to the active account. It returns null when no token is cached,
     * because Gson maps null input to null, and also on any parse or lookup exception.
     */
    public synchronized AuthToken peekAuthToken(@Nullable Account account) {
        AuthToken authToken = null;
        try {
            authToken = AuthToken.fromJson(
                    accountManager.peekAuthToken(account == null ? currentAccount : account, "Eblagh"));

        } catch (Exception e) {
            // FIXME: log e
        }
        return authToken;
    }

    public synchronized void invalidateAuthToken() {
        invalidateAuthToken(getCurrentAccount());
    }

    /**
     * peekAuthToken only reads the cached token and never contacts the authenticator. Invalidation
     * removes that cached value. Nothing is invalidated when no token is cached, and a null
     * account is covered by the catch.
     */
    public synchronized void invalidateAuthToken(Account account) {
        try {
            String accountToken = accountManager.peekAuthToken(account, "Eblagh");

            if (StringUtils.isNotEmpty(accountToken)) {
                accountManager.invalidateAuthToken(
                        "com.fendenia.eblagh",
                        accountToken);
            }
        } catch (Exception e) {
            // FIXME: log e
        }
    }

    /**
     * Runs the service login calls that the nested tasks run in doInBackground, but here they run
     * at once on the caller's thread while the instance lock is held. It returns true only when a
     * token with both a session id and a portal was saved.
     */
    public synchronized boolean refreshAuthToken() {
        boolean result = false;

        if (currentAccount != null) {
            // After this invalidation, the peek below is expected to find no cached token, so the
            // stored passwords are the main way a new token is built.
            invalidateAuthToken();
            AccountManager am = AccountManager.get(context);
            String userName = am.getUserData(currentAccount, "user_name");
            String legalId = am.getUserData(currentAccount, "legalId");

            AuthToken authToken = AuthToken.fromJson(am.peekAuthToken(currentAccount, "Eblagh"));
            AccountPassword accountPassword = AccountPassword.fromJson(am.getPassword(currentAccount));

            Log.d("Accounts", "peek authentication token");

            // re-authenticate using existing password
            if (accountPassword != null && StringUtils.isNotEmpty(accountPassword.getPrimaryPassword())) {
                try {
                    Log.d("Accounts", "re-authenticating with the existing password");

                    TaskResult<String> loginResult = Service.getInstance().login(userName, legalId, accountPassword.getPrimaryPassword());

                    if (loginResult.isSuccessful()) {
                        authToken = new AuthToken(loginResult.getResult());
                    } else {
                        // FIXME: log e
                        authToken = null;
                        loginResult.getMessage();
                    }

                } catch (Exception e) {
                    // FIXME: log e
                    ErrorType.fromException(e).getMessage();
                    e.printStackTrace();
                }
            }

            // check if we need to re-authenticate with otp password
            if (authToken != null && StringUtils.isNotEmpty(authToken.getSessionId()) && StringUtils.isEmpty(authToken.getPortal())) {
                if (accountPassword != null && StringUtils.isNotEmpty(accountPassword.getOtpPassword())) {
                    try {
                        Log.d("Accounts", "re-authenticating with the existing otp password");

                        TaskResult<Pair<UserInfo, String>> loginOtpResult =
                                Service.getInstance().loginOtp(userName,
                                        legalId,
                                        accountPassword.getPrimaryPassword(),
                                        accountPassword.getOtpPassword(),
                                        authToken.getSessionId());

                        if (loginOtpResult.isSuccessful()) {
                            authToken.setPortal(loginOtpResult.getResult().second);
                        } else {
                            // FIXME: log e
                            authToken = null;
                            loginOtpResult.getMessage();
                        }

                    } catch (Exception e) {
                        // FIXME: log e
                        ErrorType.fromException(e).getMessage();
                        e.printStackTrace();
                    }
                }
            }

            // Example: the login returns "s1", giving {sessionId:"s1", portal:null}; the OTP login
            // then returns portal "p", and {"s1","p"} is saved as JSON. If either step fails,
            // nothing is saved.
            if (authToken != null && authToken.isAssigned()) {
                accountManager.setAuthToken(currentAccount, "Eblagh", authToken.toJson());
                result = true;
            }
        }
        return result;
    }

    /**
     * Every cached account is made syncable with automatic sync and a periodic sync. The active
     * account's periodic sync asks for SYNC_ALL, and the others ask only for
     * SYNC_NEW_ENOTICE_COUNT.
     */
    private synchronized void configureSync() {
        for (Account acc : getAccounts()) {
            ContentResolver.setIsSyncable(acc, AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(acc, AUTHORITY, true);
            Bundle extras = new Bundle();

            if (acc.equals(currentAccount)) {
                extras.putInt("sync_request", SyncAdapter.SYNC_ALL);
            } else {
                extras.putInt("sync_request", SyncAdapter.SYNC_NEW_ENOTICE_COUNT);
            }

            // periodic sync every 12 hours
            ContentResolver.addPeriodicSync(acc, AUTHORITY, extras, 43200L);
        }
    }

    /**
     * Does nothing when no account is active or a sync for it is already running. The manual and
     * expedited flags ask for the sync to run soon, and "sync_request" tells SyncAdapter which
     * work to do.
     */
    public synchronized void requestSync(int syncRequest) {
        if (currentAccount != null && !ContentResolver.isSyncActive(currentAccount, AUTHORITY)) {
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            extras.putInt("sync_request", syncRequest);

            ContentResolver.requestSync(currentAccount, AUTHORITY, extras);
        }
    }

    /**
     * Keeps its constructor arguments and passes them unchanged to the service's OTP password
     * request.
     */
    public static class RequestOtpPasswordTask extends CommonAsyncTask<String> {
        private String userName;
        private String legalId;
        private String password;
        private String sessionId;

        public RequestOtpPasswordTask(String userName, String legalId, String password, String sessionId) {
            this.userName = userName;
            this.legalId = legalId;
            this.password = password;
            this.sessionId = sessionId;
        }

        @Override
        protected TaskResult<String> doInBackground(Void... params) {
            return Service.getInstance().requestOtpPassword(userName, legalId, password, sessionId);
        }
    }

    /**
     * Keeps its constructor arguments for the service's password login, whose result is the
     * session id string.
     */
    public static class LoginTask extends CommonAsyncTask<String> {
        private String userName;
        private String legalId;
        private String password;

        public LoginTask(String userName, String legalId, String password) {
            this.userName = userName;
            this.legalId = legalId;
            this.password = password;
        }

        @Override
        protected TaskResult<String> doInBackground(Void... params) {
            return Service.getInstance().login(userName, legalId, password);
        }
    }

    /**
     * The result pair holds the UserInfo and the portal string; refreshAuthToken uses the second
     * item as the token's portal.
     */
    public static class OtpLoginTask extends CommonAsyncTask<Pair<UserInfo, String>> {
        private String userName;
        private String legalId;
        private String password;
        private String otpPassword;

        private String sessionId;

        public OtpLoginTask(String userName, String legalId, String password, String otpPassword, String sessionId) {
            this.userName = userName;
            this.legalId = legalId;
            this.password = password;
            this.otpPassword = otpPassword;
            this.sessionId = sessionId;
        }

        @Override
        protected TaskResult<Pair<UserInfo, String>> doInBackground(Void... params) {
            return Service.getInstance().loginOtp(userName, legalId, password, otpPassword, sessionId);
        }
    }

    /**
     * Posted by the accounts listener, one event for additions and one for removals, each carrying
     * only the changed accounts.
     */
    public static class AccountsEvent {
        private Account[] accounts;
        private DataChange change;

        public AccountsEvent(Account[] accounts, DataChange change) {
            this.accounts = accounts;
            this.change = change;
        }

        public Account[] getAccounts() {
            return accounts;
        }

        public DataChange getChange() {
            return change;
        }
    }

    /**
     * Carries no data; subscribers read the new value through getCurrentAccount.
     */
    public static class ActiveAccountChangeEvent {
    }
}
