/*
 * Changes a signed-in user's password. After verifyInputs passes, doReset hashes the old and new
 * passwords with MD5Util.getMD5_32 and posts them with the session token to "setting/resetpwd". On
 * success resetSuccess re-saves the stored auth token with the current email and the new hash,
 * then closes the screen. Each field's clear icon shows only while that field has focus, and
 * tapping the icon empties it.
 */
package com.evrinix.trandr.presentation.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.MD5Util;

import org.json.JSONObject;

public class ResetPasswordSettingActivity extends ToolbarActivity implements View.OnFocusChangeListener, View.OnClickListener {
    private EditText oldPasswordInput;
    private EditText newPasswordInput;

    private ImageView oldPasswordInputX;
    private ImageView newPasswordInputX;

    private TextView resetButton;

    private final String TAG = "ResetPassword";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);

        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.password);

        initView();
    }

    private void initView() {
        oldPasswordInput = findViewById(R.id.old_password_input);
        oldPasswordInput.setOnFocusChangeListener(this);
        oldPasswordInputX = findViewById(R.id.old_password_input_x);
        oldPasswordInputX.setOnClickListener(this);

        newPasswordInput = findViewById(R.id.new_password_input);
        newPasswordInput.setOnFocusChangeListener(this);
        newPasswordInputX = findViewById(R.id.new_password_input_x);
        newPasswordInputX.setOnClickListener(this);

        resetButton = findViewById(R.id.password_reset_button);
        resetButton.setOnClickListener(this);
    }

    private void doReset() {
        if (verifyInputs()) {
            // Both passwords are sent as 32-character MD5 hex strings rather than as typed.
            String oldPassword = MD5Util.getMD5_32(oldPasswordInput.getText().toString());
            // final because the success callback captures it to update the stored credentials.
            final String newPassword = MD5Util.getMD5_32(newPasswordInput.getText().toString());

            RequestParams params = new RequestParams();
            params.put("token", SessionManager.getSessionId());
            params.put("old_pwd", oldPassword);
            params.put("new_pwd", newPassword);

            NetworkService.getInstance().submitRequest(this, "setting/resetpwd", params,
                    new NetworkService.OnJsonHttpResponseCallBack() {

                        @Override
                        public void onSuccess(JSONObject response) {
                            resetSuccess(newPassword);
                        }

                        @Override
                        public void onFail(JSONObject response) {
                            showErrorMessage(TAG, "Reset password failed", response);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
    }

    private void resetSuccess(String password) {
        // Keeps the saved credentials in step with the server, reusing the email from the existing
        // token and pairing it with the new hash.
        EvriNix.getAuthenManager()
                .saveAuthToken(EvriNix.getAuthenManager().getAuthToken().getEmail(), password);
        finish();
    }

    private boolean verifyInputs() {
        // The old password only has to be non-empty; the new one must also be 6 to 16 by
        // CommonUtil.strlen, so 5 characters fails, 6 and 16 pass and 17 fails.
        if (!CommonUtil.empty(oldPasswordInput.getText()) && !CommonUtil.empty(newPasswordInput.getText()) && CommonUtil.strlen(
                newPasswordInput.getText().toString()) >= 6 && CommonUtil.strlen(newPasswordInput.getText().toString()) <= 16) {
            return true;
        }
        // One generic wrong-password alert covers every failed rule.
        DialogFactory
                .showAlertDialog(this, getResources().getString(R.string.error), R.string.wrong_password);
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.old_password_input:
                // Visible only while the matching field is focused, so the clear icon never shows
                // for an unfocused field.
                oldPasswordInputX.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                break;
            case R.id.new_password_input:
                newPasswordInputX.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.old_password_input_x:
                oldPasswordInput.setText("");
                break;

            case R.id.new_password_input_x:
                newPasswordInput.setText("");
                break;
            case R.id.password_reset_button:
                doReset();
                break;
        }
    }

}
