/*
 * Wraps one MomentListFragment in a toolbar screen and relays activity results back to it. The uid
 * and nickname extras come back null when the caller leaves them out.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.fragment.MomentListFragment;

/**
 * Moments of one user, from the extras uid and nickname (the title).
 */
public class UserMomentListActivity extends ToolbarActivity {
    private Fragment momentListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_moment_list);
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(getIntent().getStringExtra("nickname"));
        momentListFragment = MomentListFragment.newInstance(getIntent().getStringExtra("uid"));
        // Runs on every onCreate, including after recreation; replace swaps out any fragment
        // restored into moment_frame, so the fragment held in the field is the one shown and the
        // one that gets results.
        getSupportFragmentManager().beginTransaction().replace(R.id.moment_frame, momentListFragment).commit();
    }

    /**
     * The fragment starts CreateMomentActivity through this activity (REQ_CREATE_MOMENT) and
     * refreshes on its result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Called directly because results of activities started through this activity arrive here,
        // not at the fragment; without this line the fragment never sees the result and does not
        // refresh.
        momentListFragment.onActivityResult(requestCode, resultCode, data);
    }
}
