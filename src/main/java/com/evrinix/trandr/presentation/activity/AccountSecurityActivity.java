/*
 * Shows the account settings screen: the signed-in user's email, read from the current auth token,
 * and a button that opens ResetPasswordSettingActivity.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrinix.trandr.R;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;

public class AccountSecurityActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_account);
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.account_security);
        TextView emailView = findViewById(R.id.setting_account_email);
        // The email comes from the auth token held by the app-wide authentication manager, read
        // once when the screen is created.
        emailView.setText(EvriNix.getAuthenManager().getAuthToken().getEmail());
        findViewById(R.id.setting_change_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation goes through the base class's startNextActivity, not a direct
                // startActivity.
                startNextActivity(new Intent(AccountSecurityActivity.this, ResetPasswordSettingActivity.class));
            }
        });
    }
}
