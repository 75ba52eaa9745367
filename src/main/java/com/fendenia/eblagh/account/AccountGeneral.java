/*
 * Shared keys for the account type, the auth token type, and the extras and user-data fields
 * passed between the authenticator and its activity, plus the rule for building account names.
 */
package com.fendenia.eblagh.account;

public final class AccountGeneral {
    public static final String ACCOUNT_TYPE = "com.fendenia.eblagh";
    public static final String AUTH_TOKEN_TYPE_LABEL = "Eblagh";
    public static final String AUTH_TOKEN_TYPE = "Eblagh";
    public static final String ARG_USER_NAME = "user_name";
    public static final String ARG_PASSWORD = "password";
    public static final String ARG_LEGAL_ID = "legalId";
    public static final String ARG_REQUEST_NEW_ACCOUNT = "request_new_account";
    public static final String ARG_APP_ORIENTED = "app_oriented";
    public static final String ARG_ACCOUNT = "account";
    public static final String ARG_SESSION_ID = "session_id";
    public static final String ARG_USER_INFO = "user_info";
    public static final String ARG_HAS_NETWORK_ERROR = "has_network_error";

    /**
     * Example: user "user" with legal id "42" gives "user@42"; a null legal id leaves the name
     * alone, but an empty one still appends "@".
     */
    public static String getAccountName(String userName, String legalId) {
        return (legalId != null) ? (userName + "@" + legalId) : userName;
    }

    public enum AuthenticationRequest {
        SIGN_UP,
        SIGN_IN,
        SELECT_ACCOUNT
    }
}
