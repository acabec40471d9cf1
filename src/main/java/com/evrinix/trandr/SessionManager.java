package com.evrinix.trandr;

import com.evrinix.trandr.tool.Constants;

/**
 * Holds the server session token (the "token" request field). It is kept in the auth_token
 * preferences, so a restarted process is still signed in.
 */
public class SessionManager {
    private static final String KEY_SESSION_ID = "session_id";

    /**
     * Null when signed out.
     */
    public static String getSessionId() {
        return EvriNix.getSharedPreferenceUtils().getStringData(Constants.SP_AUTH_TOKEN, KEY_SESSION_ID);
    }

    /**
     * Null or "" signs out: the stored token is removed.
     */
    public static void setSessionId(String id) {
        if (id == null || id.isEmpty()) {
            EvriNix.getSharedPreferenceUtils().removePreference(Constants.SP_AUTH_TOKEN, KEY_SESSION_ID);
        } else {
            EvriNix.getSharedPreferenceUtils().updatePreference(Constants.SP_AUTH_TOKEN, KEY_SESSION_ID, id);
        }
    }
}
