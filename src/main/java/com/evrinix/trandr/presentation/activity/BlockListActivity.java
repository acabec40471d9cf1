/*
 * Shows the user's block list by hosting a TrackListFragment in the moment_frame container. The
 * fragment is configured with the user/block_list path, the no_block_list string and the block
 * icon.
 */
package com.evrinix.trandr.presentation.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.fragment.TrackListFragment;

public class BlockListActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_moment_list);
        initView();
    }

    private void initView() {
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.block_list);
        // The fragment is built on every call but added only when the container is empty.
        Fragment listFragment = TrackListFragment.newInstance("user/block_list", 0, false, R.string.no_block_list,
                R.drawable.block_icon);
        // After a re-creation the fragment manager has already restored the list fragment.
        if (getSupportFragmentManager().findFragmentById(R.id.moment_frame) == null) {
            // Without this check, a re-created activity would stack a second list fragment on top
            // of the restored one.
            initFragment(listFragment);
        }
    }

    private void initFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.moment_frame, fragment);
        // commit schedules the transaction to run later, so the fragment attaches after onCreate
        // returns.
        transaction.commit();
    }
}
