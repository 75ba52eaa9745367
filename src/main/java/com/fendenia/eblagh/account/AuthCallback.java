/*
 * Callback interface for the authentication flow: implementers receive sign-in, sign-up or
 * OTP-verified credentials with a session id, a chosen account, or an authentication request.
 */
package com.fendenia.eblagh.account;

import android.accounts.Account;

interface AuthCallback {
    void onSignIn(String userName, String legalId, String password, String sessionId);
    void onSignUp(String userName, String legalId, String password, String sessionId);
    void onAuthenticateOtp(String userName, String legalId, String password, String otpPassword, String sessionId, String portal, UserInfo userInfo);
    void onSelectAccount(Account account);
    void onRequest(AccountGeneral.AuthenticationRequest request);
}
