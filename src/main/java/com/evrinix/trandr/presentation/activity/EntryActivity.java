/*
 * Picks the start screen from the session token that SessionManager keeps in preferences.
 * AuthenManager.onLogout clears that token before it starts this screen in a cleared task, so
 * after a sign-out the login and join buttons are shown.
 */
package com.evrinix.trandr.presentation.activity;

import android.os.Bundle;
import android.view.View;

import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.tool.CommonUtil;

/**
 * Launcher. With a saved session it goes straight to HomeActivity; otherwise it offers Log in and
 * Join.
 */
public class EntryActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!CommonUtil.empty(SessionManager.getSessionId())) {
            startNextActivity(this, HomeActivity.class);
            // Finishing takes this screen off the back stack, so Back from HomeActivity does not
            // return here; the return skips inflating a layout that would never show.
            finish();
            return;
        }
        setContentView(R.layout.activity_entry);
        findViewById(R.id.entry_login).setOnClickListener(this);
        findViewById(R.id.entry_join).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.entry_login:
                // Uses the default transition 1, a slide in from the right.
                startNextActivity(this, LoginActivity.class);
                break;
            case R.id.entry_join:
                // SignUpFragment leaves with transition 8, the back of 9.
                startNextActivity(this, SignUpActivity.class, 9);
                break;
        }
    }
}
