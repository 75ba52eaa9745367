/*
 * Defines the callbacks that the setting fragments use to ask their host activity to navigate or
 * to store a confirmed password.
 */
package com.fendenia.eblagh.app.setting;

import android.accounts.Account;

interface AccountSettingListener {
    public void onRequestAccountSetting(Account account);
    public void onRequestSavePassword(Account account);
    public void onPasswordConfirm(Account account, String password);
}
