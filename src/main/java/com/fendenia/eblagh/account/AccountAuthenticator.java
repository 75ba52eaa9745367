/*
 * Connects the app's account type to the Android account framework. addAccount, and a getAuthToken
 * that cannot produce a token, both return an intent to AuthenticateActivity carrying the
 * framework's response object, so sign-in finishes in that screen. getAuthToken reads the user
 * name and legal id from user data, and the token and password pair as JSON from AccountManager.
 * It then tries to fill a missing session id using the primary password and a missing portal using
 * the OTP password through Service, and returns the token as JSON once it is assigned. The other
 * callbacks return null, false, or the token type unchanged.
 */
package com.fendenia.eblagh.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.fendenia.eblagh.concurrent.ErrorType;
import com.fendenia.eblagh.concurrent.TaskResult;
import com.fendenia.eblagh.service.Service;

import org.apache.commons.lang3.StringUtils;

import static com.fendenia.eblagh.account.AccountGeneral.ARG_ACCOUNT;
import static com.fendenia.eblagh.account.AccountGeneral.ARG_HAS_NETWORK_ERROR;
import static com.fendenia.eblagh.account.AccountGeneral.ARG_LEGAL_ID;
import static com.fendenia.eblagh.account.AccountGeneral.ARG_REQUEST_NEW_ACCOUNT;
import static com.fendenia.eblagh.account.AccountGeneral.ARG_USER_NAME;
import static com.fendenia.eblagh.account.AccountGeneral.AUTH_TOKEN_TYPE;

public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used to reach AccountManager and to build intents for AuthenticateActivity.
     */
    private final Context context;
    private String logTag = "Account Authenticator";

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Log.d(logTag, "add account");
        // Returned under KEY_INTENT so the framework launches it; any options from the caller are
        // copied into its extras.
        Intent intent = new Intent(context, AuthenticateActivity.class)
                .putExtra(ARG_REQUEST_NEW_ACCOUNT, true)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
                .putExtras(options);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    /**
     * Runs up to two logins: first the primary password for a session id, then OTP for the portal.
     * A network failure, or a login call that throws, returns an error bundle with
     * ARG_HAS_NETWORK_ERROR and no intent, and stored credentials are left untouched for a retry.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        // Set only when the OTP re-authentication succeeds
        AuthToken verifiedToken = null;
        Log.d(logTag, "get authentication token");

        Bundle result = new Bundle();
        // Only AUTH_TOKEN_TYPE is served; any other type gets just an error message and no intent.
        if (!authTokenType.equals(AUTH_TOKEN_TYPE)) {
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        AccountManager accMgr = AccountManager.get(context);
        String userName = accMgr.getUserData(account, ARG_USER_NAME);
        String legalId = accMgr.getUserData(account, ARG_LEGAL_ID);
        AuthToken token = AuthToken.fromJson(accMgr.peekAuthToken(account, authTokenType));
        // fromJson substitutes an empty AccountPassword for a null parse result, so password is
        // non-null later when it is saved back.
        AccountPassword password = AccountPassword.fromJson(accMgr.getPassword(account));
        Log.d(logTag, "peek authentication token");

        // First step runs only with no stored token or an empty session id; a cached token with a
        // session id goes straight to the portal check.
        if (token == null || StringUtils.isEmpty(token.getSessionId())) {
            if (password != null && StringUtils.isNotEmpty(password.getPrimaryPassword())) {
                try {
                    Log.d(logTag, "re-authenticating with the existing password");
                    String primaryPassword = password.getPrimaryPassword();
                    TaskResult<String> loginResult = Service.getInstance().login(userName, legalId, primaryPassword);
                    if (loginResult.isSuccessful()) {
                        token = new AuthToken(loginResult.getResult());
                    } else {
                        result.putString(AccountManager.KEY_ERROR_MESSAGE, loginResult.getMessage());
                        if (loginResult.hasNetworkError()) {
                            result.putBoolean(ARG_HAS_NETWORK_ERROR, true);
                            return result;
                        }
                        // Invalidates primary password to prevent re-authentication with an invalid password
                        password.setPrimaryPassword(null);
                        token = null;
                    }
                } catch (Exception ex) {
                    // Any throw from login is reported as a network error, and the stored password
                    // is not cleared.
                    ErrorType errorType = ErrorType.fromException(ex);
                    result.putString(AccountManager.KEY_ERROR_MESSAGE, errorType.getMessage());
                    ex.printStackTrace();
                    result.putBoolean(ARG_HAS_NETWORK_ERROR, true);
                    return result;
                }
            } else {
                token = null;
            }
        }

        // Second step runs only for a token with a session id but no portal, whether that session
        // came from the cache or from the login just above.
        if (token != null && StringUtils.isNotEmpty(token.getSessionId()) &&
                (StringUtils.isEmpty(token.getPortal()))) {
            if (password != null && StringUtils.isNotEmpty(password.getOtpPassword())) {
                try {
                    Log.d(logTag, "re-authenticating with the existing otp password");
                    String primaryPassword = password.getPrimaryPassword();
                    String otpPassword = password.getOtpPassword();
                    TaskResult<Pair<UserInfo, String>> loginResult = Service.getInstance().loginOtp(userName, legalId, primaryPassword, otpPassword, token.getSessionId());
                    if (loginResult.isSuccessful()) {
                        token.setPortal(loginResult.getResult().second);
                        verifiedToken = token;
                    } else {
                        result.putString(AccountManager.KEY_ERROR_MESSAGE, loginResult.getMessage());
                        if (loginResult.hasNetworkError()) {
                            result.putBoolean(ARG_HAS_NETWORK_ERROR, true);
                            return result;
                        }
                        // Invalidates OTP password to prevent re-authentication with an invalid password
                        password.setOtpPassword(null);
                    }
                    // After a non-network failure verifiedToken is still null, so the token is
                    // dropped and the intent branch follows.
                    token = verifiedToken;
                } catch (Exception ex) {
                    ErrorType errorType = ErrorType.fromException(ex);
                    result.putString(AccountManager.KEY_ERROR_MESSAGE, errorType.getMessage());
                    ex.printStackTrace();
                    result.putBoolean(ARG_HAS_NETWORK_ERROR, true);
                    return result;
                }
            } else {
                // Without a stored OTP password the portal cannot be obtained, so the user is sent
                // to the activity.
                token = null;
            }
        }

        // The fresh Bundle drops any error message set by an earlier failed login.
        if (token != null && token.isAssigned()) {
            result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token.toJson());
        } else {
            // Passwords cleared after a rejected login are persisted only here, so later calls do
            // not retry them; any error message from that login stays in the same bundle as the
            // intent.
            accMgr.setPassword(account, password.toJson());
            final Intent intent = new Intent(context, AuthenticateActivity.class).putExtra(ARG_ACCOUNT, account)
                    .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
                    .putExtras(options);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return authTokenType;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // No feature is ever reported as supported.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
