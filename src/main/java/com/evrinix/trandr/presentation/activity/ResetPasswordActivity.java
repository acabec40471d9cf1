/*
 * Requests a password-reset email. The entered address is checked for being non-empty and then for
 * email format, and each failed check shows an alert and sends nothing. A valid address is posted
 * as "email" to "user/forgot_pwd". On success a confirmation dialog appears whose button closes
 * the screen, while a server failure shows the error and leaves the screen open.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;
import com.evrinix.trandr.tool.CommonUtil;

import org.json.JSONObject;

public class ResetPasswordActivity extends ToolbarActivity implements View.OnClickListener
{
    private EditText emailInput;
    
    private static String TAG = "ResetPassword";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        initView();
    }
    
    private void initView()
    {
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.reset_password);
        
        emailInput = findViewById(R.id.forget_password_email);
        
        TextView resetButton = findViewById(R.id.forget_password_button);
        resetButton.setOnClickListener(this);
        
    }
    
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.forget_password_button:
                resetPassword();
                break;
            default:
                break;
        }
    }
    
    public void resetPassword()
    {
        // Emptiness is tested before format so a blank field gets the "empty" message rather than
        // the format one.
        if (CommonUtil.empty(emailInput.getText().toString()))
        {
            DialogFactory.showAlertDialog(this, getResources().getString(R.string.error), R.string.email_empty);
            return;
        }
        
        if (!CommonUtil.isEmail(emailInput.getText().toString()))
        {
            DialogFactory.showAlertDialog(this, getResources().getString(R.string.error), R.string.email_wrong_format);
            return;
        }
        
        // Only the email is sent, with no session token.
        RequestParams params = new RequestParams();
        params.put("email", emailInput.getText().toString());
        
        NetworkService.getInstance().submitRequest(this, "user/forgot_pwd", params, new NetworkService.OnJsonHttpResponseCallBack()
        {
            @Override
            public void onFail(JSONObject response)
            {
                // Qualified with the activity because the call is made inside the anonymous
                // callback.
                ResetPasswordActivity.this.showErrorMessage(TAG, "Reset password failed", response);
            }
            
            @Override
            public void onSuccess(JSONObject response)
            {
                resetPasswordSuccess();
            }
            
            @Override
            public void onCancel()
            {
            }
        });
    }
    
    private void resetPasswordSuccess()
    {
        // The screen closes only when the user taps the dialog button, not as soon as the request
        // succeeds.
        DialogFactory.showAlertDialog(this, getResources().getString(R.string.reset_password), getResources().getString(
            R.string.password_reset_sent_to_email), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
    }
}
