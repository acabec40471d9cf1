package com.evrinix.trandr;

import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.message.AppChatManager;
import com.evrinix.trandr.model.AuthToken;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.EntryActivity;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.Constants;
import com.evrinix.trandr.tool.SharedPreferenceUtils;

/**
 * Keeps the sign-in credentials in the auth_token preferences and runs the steps that follow a
 * sign-in and a sign-out.
 */
public class AuthenManager {
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PWD = "pwd";

    /**
     * Files of the signed-in user's data, emptied on logout. match_play_limit is kept: its keys
     * hold the user id, and clearing it would reset the daily play limit.
     */
    private static final String[] USER_FILES = {Constants.SP_PROFILE, Constants.SP_NOTIFICATION_SETTING,
            Constants.SP_SEARCH_PREFERENCE, Constants.SP_LAST_LOGIN_PREFERENCE, Constants.SP_NEWBIE_PREFERENCE,
            Constants.SP_NEARBY_PREFERENCE, Constants.SP_BLOCKED_USER, Constants.SP_HISTORY_MARK, Constants.SP_CONTACT};

    private Context mContext;

    public AuthenManager(Context context) {
        mContext = context;
    }

    /**
     * Null until an email was saved. After a logout only the email is left (to fill the login
     * form), and getPwd() is null.
     */
    public AuthToken getAuthToken() {
        SharedPreferenceUtils preferences = EvriNix.getSharedPreferenceUtils();
        String email = preferences.getStringData(Constants.SP_AUTH_TOKEN, KEY_EMAIL);
        if (email == null) {
            return null;
        }
        return new AuthToken(email, preferences.getStringData(Constants.SP_AUTH_TOKEN, KEY_PWD));
    }

    /**
     * pwdMd5 is MD5Util.getMD5_32 of the password, as the server and the XMPP login take it.
     */
    public void saveAuthToken(String email, String pwdMd5) {
        EvriNix.getSharedPreferenceUtils().updatePreference(Constants.SP_AUTH_TOKEN, KEY_EMAIL, email);
        EvriNix.getSharedPreferenceUtils().updatePreference(Constants.SP_AUTH_TOKEN, KEY_PWD, pwdMd5);
    }

    /**
     * Runs once the session id and the credentials are saved.
     */
    public void onAuthenticated() {
        EvriNix.getMessageService().start();
    }

    /**
     * Ends the session and leads back to EntryActivity. userLogout is true when the user logged out
     * or deleted the account: the server is then told (user/logout) while the token still exists.
     * False means the server already expired the session (error 106). Pending requests are
     * cancelled either way, so their answers find no half-cleared state; since every one of them
     * could answer 106, a call without a session does nothing.
     */
    public void onLogout(boolean userLogout) {
        String token = SessionManager.getSessionId();
        if (CommonUtil.empty(token)) {
            return;
        }
        NetworkService.getInstance().cancelAllRequests();
        if (userLogout) {
            RequestParams params = new RequestParams();
            params.put("token", token);
            NetworkService.getInstance().submitRequest(NetworkService.LOGOUT, params, null);
        }
        SessionManager.setSessionId(null);
        EvriNix.getSharedPreferenceUtils().removePreference(Constants.SP_AUTH_TOKEN, KEY_PWD);
        EvriNix.getMessageService().stop();

        // UserInfoHolder.clear expects the profile, badge and notification setting to exist.
        UserInfoHolder userInfoHolder = UserInfoHolder.getInstance();
        userInfoHolder.getProfile();
        userInfoHolder.getBadge();
        userInfoHolder.getNotificationSettings();
        userInfoHolder.clear();
        for (String file : USER_FILES) {
            EvriNix.getSharedPreferenceUtils().clearPreference(file);
        }

        EvriNix.getDatabaseService().clearDatabase();
        AppChatManager.getInstance().clearAllConversations();

        Intent intent = new Intent(mContext, EntryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }
}
