/*
 * Moves the user through photo verification by swapping fragments in verify_photo_frame. The first
 * screen depends on the profile's verify status, and photo results come in through the
 * OnActivityResultCallback interface, not through an override. BaseActivity calls it only for
 * request codes registered with registerActivityResultCallback and only on RESULT_OK, so a
 * cancelled capture or pick never reaches it. Each result replaces the current screen with a
 * submit screen that carries the photo's file path.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.presentation.activity.base.OnActivityResultCallback;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.fragment.VerifyPhotoFragment;
import com.evrinix.trandr.presentation.fragment.VerifyPhotoResultFragment;
import com.evrinix.trandr.presentation.fragment.VerifyPhotoSubmitFragment;
import com.evrinix.trandr.tool.BitmapUtil;
import com.evrinix.trandr.tool.Constants;
import com.evrinix.trandr.tool.FileUtils;
import com.evrinix.trandr.tool.GalleryUtil;

import java.io.File;

/**
 * Photo verification. Opens on the result screen when a verification is pending (2), failed (3)
 * or done (4), otherwise on the instructions; the picked photo goes to the submit screen.
 */
public class VerifyPhotoActivity extends ToolbarActivity implements OnActivityResultCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_photo);
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar();
        // Reads the profile UserInfoHolder holds; any other status, such as 0 or an unknown value,
        // falls through to the instructions screen.
        int verifyStatus = UserInfoHolder.getInstance().getProfile().getVerifyStatus();
        if (verifyStatus == 2 || verifyStatus == 3 || verifyStatus == 4) {
            showFragment(new VerifyPhotoResultFragment());
        } else {
            showFragment(VerifyPhotoFragment.newInstance(VerifyPhotoFragment.VERIFY_TYPE_1));
        }
    }

    public void showFragment(Fragment fragment) {
        // Also called when an upload finishes, which may be after the state was saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.verify_photo_frame, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        switch (requestCode) {
            case Constants.REQ_TAKE_PHOTO:
                // For a camera result data is not read; the photo must already be in
                // take_photo.jpg, which rotateBitmapFile processes before its path goes on.
                File file = FileUtils.getFile("take_photo.jpg", this);
                BitmapUtil.rotateBitmapFile(file);
                showFragment(VerifyPhotoSubmitFragment.newInstance(file.getPath()));
                break;
            case Constants.REQ_SELECT_PHOTO:
                // The picked item arrives as the URI in data, which GalleryUtil.getPath turns into
                // a path, the same form the camera case passes.
                showFragment(VerifyPhotoSubmitFragment.newInstance(GalleryUtil.getPath(this, data.getData())));
                break;
        }
    }
}
