/*
 * Final sign-up step that collects a headline, an about-me text and an about-my-match text, posts
 * them to user/profile, and then opens the home screen. Save runs the ContentRule check on all
 * three texts, joined with &&, so the first failing text stops the later checks and the upload.
 * updateProfile sends nothing when all three are empty. The shared profile is updated and
 * persisted only after the server reports success. The skip menu item opens the home screen
 * without saving.
 */
package com.evrinix.trandr.presentation.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.HomeActivity;
import com.evrinix.trandr.presentation.activity.SignUpActivity;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.ContentRule;
import com.evrinix.trandr.tool.ProfileHelper;

import org.json.JSONObject;

public class ProfileRegMoreFragment extends ToolbarFragment {

    public static final String TAG = "ProfileRegMoreFragment";

    private EditText headlineText;
    private EditText aboutMeText;
    private EditText aboutMyMatchText;
    private View saveButton;

    /**
     * Used when the system re-creates the fragment; parentFragment stays unset.
     */
    public ProfileRegMoreFragment() {

    }

    /**
     * The previous registration step passes itself here as the parent.
     */
    @SuppressLint("ValidFragment")
    public ProfileRegMoreFragment(Fragment parentFragment) {
        super();
        this.parentFragment = parentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_profile_more, container, false);
        rightMenuId = R.menu.menu_skip;
        toolbarTitleId = R.id.toolbar_title;
        mToolbar = view.findViewById(R.id.main_toolbar);
        setMenu(true);
        initView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.complete_your_info);
        ((SignUpActivity) getActivity()).setActiveFragment(this);
    }

    private void initView(View view) {
        headlineText = view.findViewById(R.id.sign_up_headline_text);
        aboutMeText = view.findViewById(R.id.sign_up_about_me_text);
        aboutMyMatchText = view.findViewById(R.id.sign_up_about_my_match_text);
        saveButton = view.findViewById(R.id.profile_reg_save_button);
        // Texts are checked in screen order, headline first; updateProfile runs only if all three
        // checks return true.
        saveButton.setOnClickListener(v -> {
            if (ContentRule.checkUnwantedWords(getActivity(), headlineText.getText().toString())
                    && ContentRule.checkUnwantedWords(getActivity(), aboutMeText.getText().toString())
                    && ContentRule.checkUnwantedWords(getActivity(), aboutMyMatchText.getText().toString())) {
                updateProfile();
            }
        });
    }

    private void updateProfile() {
        final String headline = headlineText.getText().toString();
        final String aboutMe = aboutMeText.getText().toString();
        final String aboutMyMatch = aboutMyMatchText.getText().toString();
        // If all three are empty, this returns silently and the user stays here. Once any one is
        // filled, all three are sent, with the empty ones as empty strings.
        if (CommonUtil.empty(headline) && CommonUtil.empty(aboutMe) && CommonUtil.empty(aboutMyMatch)) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("uid", UserInfoHolder.getInstance().getProfile().getId());
        params.put("headline", headline);
        params.put("about_me", aboutMe);
        params.put("about_my_match", aboutMyMatch);
        NetworkService.getInstance().submitRequest(getActivity(), "user/profile", params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onFail(JSONObject response) {
                showErrorMessage(TAG, R.string.update_profile_error, response);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // Local fields change only after the server accepts the update, so a failed
                // request leaves the in-memory profile as it was.
                UserInfoHolder.getInstance().getProfile().setHeadLine(headline);
                UserInfoHolder.getInstance().getProfile().setAboutMe(aboutMe);
                UserInfoHolder.getInstance().getProfile().setAboutMyMatch(aboutMyMatch);
                ProfileHelper.saveProfileToSharedPreference(UserInfoHolder.getInstance().getProfile());
                goHomePage();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_skip) {
            goHomePage();
        }
        return super.onOptionsItemSelected(item);
    }

    private void goHomePage() {
        ((BaseActivity) getActivity()).startNextActivity(getActivity(), HomeActivity.class);
    }
}
