/*
 * Hosts the sign-up flow in a single container. On create it adds a SignUpFragment to
 * fragment_registration with slide animations. It passes activity results on to whichever fragment
 * last registered through setActiveFragment.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.fragment.SignUpFragment;

public class SignUpActivity extends BaseActivity {
    private Fragment activeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        initView();
    }

    private void initView() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // Custom animations must be set before add so they apply to this transaction's fragment.
        trans.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right);
        Fragment fragment = new SignUpFragment();
        trans.add(R.id.fragment_registration, fragment);
        trans.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // activeFragment stays null until a fragment calls setActiveFragment, and until then
        // results go only to the base class.
        if (activeFragment != null) {
            activeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fragments register here so that results for requests started through this activity reach
     * them.
     */
    public void setActiveFragment(Fragment activeFragment) {
        this.activeFragment = activeFragment;
    }
}
