/*
 * Holds the primary and OTP passwords, kept together as one JSON string in the account's password
 * slot. Setters return this for chaining, and toJson and fromJson both use the Gson instance from
 * Service.
 */
package com.fendenia.eblagh.account;

import com.google.gson.annotations.SerializedName;
import com.fendenia.eblagh.service.Service;

public class AccountPassword {

    /**
     * SerializedName fixes the JSON keys, so renaming the fields does not break JSON already
     * stored.
     */
    @SerializedName("primaryPassword")
    private String primaryPassword;
    @SerializedName("otpPassword")
    private String otpPassword;

    public AccountPassword() {
    }

    public AccountPassword(String primaryPassword) {
        this.primaryPassword = primaryPassword;
    }

    public AccountPassword(String primaryPassword, String otpPassword) {
        this.primaryPassword = primaryPassword;
        this.otpPassword = otpPassword;
    }

    public String getPrimaryPassword() {
        return primaryPassword;
    }

    public AccountPassword setPrimaryPassword(String primaryPassword) {
        this.primaryPassword = primaryPassword;
        return this;
    }

    public String getOtpPassword() {
        return otpPassword;
    }

    public AccountPassword setOtpPassword(String otpPassword) {
        this.otpPassword = otpPassword;
        return this;
    }

    public String toJson() {
        return Service.getGson().toJson(this);
    }

    /**
     * A null parse result becomes an empty instance, so callers get an object with both passwords
     * null instead of null itself.
     */
    public static AccountPassword fromJson(String json) {
        AccountPassword res = Service.getGson().fromJson(json, AccountPassword.class);
        return (res != null) ? res : new AccountPassword();
    }
}
