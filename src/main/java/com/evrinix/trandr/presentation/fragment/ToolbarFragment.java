/*
 * Base for fragments that carry their own Toolbar: a subclass assigns mToolbar, and optionally
 * toolbarTitleId, rightMenuId and parentFragment, then calls setMenu and setTitle. setMenu
 * installs the toolbar as the activity's action bar and inflates the right-hand menu. It can also
 * wire a back arrow that swaps parentFragment into the fragment_registration container through
 * toFragment. isShowing tracks whether the fragment is between resume and stop, and the
 * showErrorMessage pair logs a JSON error and opens an alert dialog.
 */
package com.evrinix.trandr.presentation.fragment;

import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.MenuRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;
import com.evrinix.trandr.presentation.widget.dialog.VipUpgradeDialog;

import org.json.JSONObject;

public class ToolbarFragment extends Fragment {

    /**
     * Zero means no custom title view, so setTitle does nothing.
     */
    @IdRes
    protected int toolbarTitleId = 0;
    /**
     * Zero means no menu, and both setMenu and onCreateOptionsMenu then skip inflation.
     */
    @MenuRes
    protected int rightMenuId = 0;

    protected Toolbar mToolbar;
    Fragment parentFragment;
    /**
     * True from onResume until onStop, and true before the first resume.
     */
    boolean isShowing = true;

    @Override
    public void onResume() {
        super.onResume();
        this.isShowing = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        this.isShowing = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (rightMenuId != 0) {
            inflater.inflate(rightMenuId, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void setTitle(@StringRes int stringId) {
        if (mToolbar == null) {
            return;
        }

        if (toolbarTitleId != 0) {
            TextView titleView = mToolbar.findViewById(toolbarTitleId);
            if (titleView != null) {
                titleView.setText(stringId);
            }
        }
    }

    /**
     * Does nothing until mToolbar is set; the activity must be an AppCompatActivity for the cast
     * to succeed.
     */
    protected void setMenu(boolean useBackNavigation) {
        if (mToolbar == null) {
            return;
        }

        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);

        if (rightMenuId != 0) {
            mToolbar.inflateMenu(rightMenuId);
            setHasOptionsMenu(true);
        }

        // The built-in title is turned off so that only the view found by toolbarTitleId shows a
        // title; if the action bar is null, the failure is only logged.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (NullPointerException e) {
            Log.e("ToolbarFragment", "Null point exception occurred when setting top bar title failed");
        }

        if (useBackNavigation) {
            setBackNavigation();
        }
    }

    /**
     * VIP users get the empty_radius icon with no click action; others get the vip icon, which
     * opens the upgrade dialog and needs the activity to be a BaseActivity.
     */
    public void setVipNavigation() {
        if (mToolbar == null) {
            return;
        }

        if (UserInfoHolder.getInstance().getProfile().isVip()) {
            mToolbar.setNavigationIcon(R.drawable.empty_radius);
            mToolbar.setNavigationOnClickListener(null);
        } else {
            mToolbar.setNavigationIcon(R.drawable.vip_s);
            mToolbar.setNavigationOnClickListener(view -> VipUpgradeDialog.create((BaseActivity) getActivity()).show());
        }
    }

    /**
     * Requires mToolbar to be set; with a null parentFragment the arrow removes this fragment
     * instead of replacing it.
     */
    protected void setBackNavigation() {
        mToolbar.setNavigationIcon(R.drawable.back_arrow);
        mToolbar.setNavigationOnClickListener(view -> toFragment(R.id.fragment_registration, parentFragment, false));
    }

    /**
     * With toRight true the new page slides in from the right and the old one slides out to the
     * left; false reverses both. commitAllowingStateLoss lets the change run even after state is
     * saved, though it may then be lost on restore.
     */
    void toFragment(@IdRes int fragmentId, Fragment targetFragment, boolean toRight) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (toRight) {
            ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
        } else {
            ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
        }

        if (targetFragment != null) {
            ft.replace(fragmentId, targetFragment);
        } else {
            ft.remove(this);
        }

        ft.commitAllowingStateLoss();
    }

    /**
     * Log error message and display alert dialog.
     *
     * @param tag          Log message tag
     * @param errorMsg     Message to display on dialog
     * @param errorCodeMsg JSON object containing the error, sent to Log
     */
    protected void showErrorMessage(String tag, String errorMsg, JSONObject errorCodeMsg) {
        Log.e(tag, errorCodeMsg.toString());
        DialogFactory.showAlertDialog(getActivity(), getResources()
                .getString(R.string.alert), errorMsg);
    }

    /**
     * Log error message and display alert dialog.
     *
     * @param tag          Log message tag
     * @param errorMsg     String resource of the message to display on dialog
     * @param errorCodeMsg JSON object containing the error, sent to Log
     */
    protected void showErrorMessage(String tag, int errorMsg, JSONObject errorCodeMsg) {
        Log.e(tag, errorCodeMsg.toString());
        DialogFactory.showAlertDialog(getActivity(), getResources()
                .getString(R.string.alert), errorMsg);
    }
}
