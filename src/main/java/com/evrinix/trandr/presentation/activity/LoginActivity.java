/*
 * Signs a user in with email and password: the form is checked locally, then posted to
 * "user/login" with the password passed through MD5Util.getMD5_32 instead of as typed. A reply
 * carrying a token fills the shared UserInfoHolder with profile, notification settings and badge
 * data, and stores the token in SessionManager. It then saves the credentials through the auth
 * manager, registers the device token, starts a purchase check and replaces the whole task with
 * HomeActivity. A failure shows an alert and leaves the form as it is.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.event.VipStatusChangeEvent;
import com.evrinix.trandr.model.AuthToken;
import com.evrinix.trandr.model.Profile;
import com.evrinix.trandr.network.ErrorCode;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.notification.DeviceTokenManager;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.MD5Util;
import com.evrinix.trandr.tool.ProfileHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 登录界面
 * */
public class LoginActivity extends ToolbarActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Each input has a clear button that is visible only while that input has focus; see
     * onFocusChange.
     */
    private EditText emailInput;
    private ImageView emailInputX;
    private EditText passwordInput;
    private ImageView passwordInputX;
    /**
     * Filled by verifyUserInput on each sign-in tap and then handed to doAuthentication as
     * arguments.
     */
    private String email;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Toolbar view ids are assigned to the base class fields before initToolbar is called.
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.log_in);

        initView();
    }

    private void initView() {
        TextView forgetPassword = findViewById(R.id.forget_password_but);
        forgetPassword.setOnClickListener(this);
        TextView signInBtn = findViewById(R.id.sign_in_button);
        signInBtn.setOnClickListener(this);

        emailInput = findViewById(R.id.sign_in_email);
        emailInput.setOnFocusChangeListener(this);
        emailInputX = findViewById(R.id.sign_in_email_x);
        emailInputX.setOnClickListener(this);
        passwordInput = findViewById(R.id.sign_in_password);
        passwordInput.setOnFocusChangeListener(this);
        passwordInputX = findViewById(R.id.sign_in_password_x);
        passwordInputX.setOnClickListener(this);
        // Prefills the email from the saved auth token when one exists, so a returning user only
        // has to type the password.
        AuthToken authToken = EvriNix.getAuthenManager().getAuthToken();
        if (authToken != null) {
            emailInput.setText(authToken.getEmail());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                // Authentication starts only when every local check passes; otherwise
                // verifyUserInput has already shown its alert.
                if (verifyUserInput()) {
                    doAuthentication(email, password);
                }
                break;
            case R.id.forget_password_but:
                startNextActivity(new Intent(this, ResetPasswordActivity.class));
                break;
            case R.id.sign_in_email_x:
                emailInput.setText("");
                break;
            case R.id.sign_in_password_x:
                passwordInput.setText("");
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.sign_in_email:
                emailInputX.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                break;
            case R.id.sign_in_password:
                passwordInputX.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                break;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, with a single alert: empty email,
     * then email format, then empty password. The password is not checked beyond being non-empty.
     * A field the view reports as empty is stored as "".
     */
    private boolean verifyUserInput() {
        email = !CommonUtil.empty(emailInput) ? emailInput.getText().toString() : "";
        password = !CommonUtil.empty(passwordInput) ? passwordInput.getText().toString() : "";

        if (CommonUtil.empty(email)) {
            DialogFactory.showAlertDialog(this, getResources().getString(R.string.alert), R.string.email_empty);
            return false;
        }
        if (!CommonUtil.isEmail(email)) {
            DialogFactory.showAlertDialog(this, getResources().getString(R.string.alert), R.string.email_wrong_format);
            return false;
        }
        if (CommonUtil.empty(password)) {
            DialogFactory.showAlertDialog(this, getResources().getString(R.string.alert), R.string.password_empty);
            return false;
        }
        return true;
    }

    private void doAuthentication(String email, String password) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        // Only the hashed value goes over the wire, and the same hash is computed again on success
        // for saveAuthToken.
        params.put("pwd", MD5Util.getMD5_32(password));

        NetworkService.getInstance().submitRequest(this, "user/login", params,
                new NetworkService.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onFail(JSONObject errorResponse) {
                        // A missing or non-positive error_code falls back to
                        // R.string.register_error, while a positive code is mapped through
                        // ErrorCode.
                        int errorCode = errorResponse.optInt("error_code", 0);
                        int resId = errorCode > 0 ?
                                ErrorCode.getErrorMessageResource(errorCode) : R.string.register_error;
                        DialogFactory.showAlertDialog(LoginActivity.this, LoginActivity.this.getString(R.string.error), resId);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        String token = response.optString("token");
                        // Without a token nothing else runs: no session is set, there is no
                        // navigation and no message is shown.
                        if (!CommonUtil.empty(token)) {
                            JSONObject userInfo = response.optJSONObject("user");
                            // Profile, notification settings and badge load only when a "user"
                            // object is present, but the token path continues either way.
                            if (!CommonUtil.empty(userInfo)) {
                                //设置登录的用户信息
                                saveUserProfile(userInfo);

                                UserInfoHolder.getInstance().getNotificationSettings().initData(userInfo.optJSONObject("setting"));
                                UserInfoHolder.getInstance().getBadge().initData(userInfo.optJSONObject("badge"));
                            }

                            //更新contact信息
                            int contactCount = response.optInt("contact_count", 0);
                            // A missing contact_count is stored as 0.
                            EvriNix.getSharedPreferenceUtils().updatePreference("contact_info", "contact_count", contactCount);

                            // The token becomes the session id that later requests send as their
                            // "token" parameter, as the notification screens do.
                            SessionManager.setSessionId(token);
                            //save user email & password after authentication
                            EvriNix.getAuthenManager().saveAuthToken(email, MD5Util.getMD5_32(password));
                            //authentication successful
                            EvriNix.getAuthenManager().onAuthenticated();
                            DeviceTokenManager.sendToken(LoginActivity.this);

                            // The VIP check completes asynchronously, and its callback posts
                            // VipStatusChangeEvent so subscribers can update VIP state, possibly
                            // after this screen has been left.
                            EvriNix.getBillingHelper().checkPurchaseStatus(() -> EventBus.getDefault().post(new VipStatusChangeEvent()));

                            goNextStep();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Builds a fresh Profile from the JSON via ProfileHelper and stores it as the current user's
     * profile; an empty object leaves the stored profile untouched.
     */
    private void saveUserProfile(JSONObject userJson) {
        if (!CommonUtil.empty(userJson)) {
            Profile userProfile = new Profile();
            ProfileHelper.initProfile(userProfile, userJson);
            UserInfoHolder.getInstance().saveProfile(userProfile);
        }
    }

    private void goNextStep() {
        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK removes this login screen and everything below it, so Back from
        // the home screen does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
