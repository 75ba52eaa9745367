/*
 * Holds the session id and portal that make up the app's auth token, stored in AccountManager as
 * JSON through the service's shared Gson. A token counts as assigned only when both values are
 * non-empty, which is the test Accounts uses before it saves a token or switches account.
 */
package com.fendenia.eblagh.account;

import com.google.gson.annotations.SerializedName;
import com.fendenia.eblagh.service.Service;

import org.apache.commons.lang3.StringUtils;

public class AuthToken {
    @SerializedName("sessionId")private String sessionId;
    @SerializedName("portal")private String portal;

    /**
     * Gson uses this no-argument constructor when it parses.
     */
    private AuthToken() {
    }

    public AuthToken(String sessionId) {
        this(sessionId, null);
    }

    public AuthToken(String sessionId, String portal) {
        this.sessionId = sessionId;
        this.portal = portal;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * A new session id clears the portal, so the token stays unassigned until setPortal is called
     * again.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        this.portal = null;
    }

    public String getPortal() {
        return portal;
    }

    public void setPortal(String portal) {
        this.portal = portal;
    }

    public boolean isAssigned() {
        return StringUtils.isNotEmpty(sessionId) && StringUtils.isNotEmpty(portal);
    }

    public String toJson() {
        return Service.getGson().toJson(this);
    }

    /**
     * Returns null for null input; malformed JSON makes Gson throw.
     */
    public static AuthToken fromJson(final String json) {
        return Service.getGson().fromJson(json, AuthToken.class);
    }
}
