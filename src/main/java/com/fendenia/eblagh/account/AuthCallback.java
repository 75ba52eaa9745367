package com.fendenia.eblagh.account;

import android.accounts.Account;

/**
 * Events raised by the sign-in, sign-up, OTP and account-selection steps of the authentication
 * flow.
 */
interface AuthCallback {
    void onSignIn(String nationalCode, String mobileNo, String password, String captcha);
    void onSignUp(String nationalCode, String mobileNo, String password, String captcha);
    void onAuthenticateOtp(String otp, String password, String nationalCode, String mobileNo, String captcha, String authToken, UserInfo userInfo);
    void onSelectAccount(Account account);
    void onRequest(AccountGeneral.AuthenticationRequest request);
}
