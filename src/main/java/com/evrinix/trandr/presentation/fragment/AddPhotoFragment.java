/*
 * Final registration step: the user takes or picks a photo and crops it, and the Next menu item
 * registers the account with the server. Photos flow through PhotoManager: the gallery or camera
 * result is passed to cropImage, and the crop result marks the fragment ready and shows
 * crop_image.jpg in the avatar view. Registration first calls user/email_check and, only if that
 * succeeds, posts user/reg with the fields held by the parent AboutMoreFragment plus the
 * compressed photo. A reply carrying both uid and token leads to saving credentials, profile and
 * session, then moves on to ProfileRegFragment.
 */
package com.evrinix.trandr.presentation.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.model.Profile;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.notification.DeviceTokenManager;
import com.evrinix.trandr.presentation.activity.SignUpActivity;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.activity.base.OnActivityResultCallback;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoManager;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;
import com.evrinix.trandr.tool.BitmapUtil;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.Constants;
import com.evrinix.trandr.tool.FileUtils;
import com.evrinix.trandr.tool.MD5Util;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class AddPhotoFragment extends ToolbarFragment implements View.OnClickListener, OnActivityResultCallback {

    public static final String TAG = "AddPhotoFragment";
    /**
     * Serves both as the value of the "photo" parameter and as the multipart key under which the
     * image file is attached.
     */
    private static final String PHOTO_FILE = "avatar_image";

    private ImageView avatarImage;

    private View takePhotoButton;
    private View pickPhotoButton;

    /**
     * Becomes true only after a crop result; checkInputValidity refuses to register until then.
     */
    private boolean isReadyToRegister;

    private Fragment nextFragment;
    public AddPhotoFragment() {
    }

    @SuppressLint("ValidFragment")
    public AddPhotoFragment(Fragment callerFragment) {
        this.parentFragment = callerFragment;
        nextFragment = new ProfileRegFragment(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the title id and the menu_next menu are already in
        // place while the inherited onCreate runs.
        toolbarTitleId = R.id.toolbar_title;
        rightMenuId = R.menu.menu_next;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_add_photo, container, false);
        mToolbar = rootView.findViewById(R.id.main_toolbar);
        setMenu(true);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.join_us);
        ((SignUpActivity) getActivity()).setActiveFragment(this);
    }

    private void initView(View rootView) {
        avatarImage = rootView.findViewById(R.id.sign_up_avatar_image);

        takePhotoButton = rootView.findViewById(R.id.add_photo_take_photo);
        takePhotoButton.setOnClickListener(this);
        pickPhotoButton = rootView.findViewById(R.id.add_photo_pick);
        pickPhotoButton.setOnClickListener(this);

        TextView tipView = rootView.findViewById(R.id.add_photo_tip);
        // for setting different color
        String tip = getResources().getString(R.string.photo_upload_tip);
        SpannableString sp = new SpannableString(tip);
        // Splits the tip at the first period: the text before it gets the first color, and the
        // period plus everything after it gets the second. For "Ab. Cd" the index is 2, giving
        // spans 0 to 2 and 2 to 6.
        int index = tip.indexOf(".");
        // With no period, or a period at position 0, no spans are made and the tip keeps its
        // layout text.
        if (index > 0) {
            sp.setSpan(new ForegroundColorSpan(Color.parseColor("#32B1A3")), 0, index,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sp.setSpan(new ForegroundColorSpan(Color.parseColor("#EB1A1A")), index, tip.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tipView.setText(sp);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_photo_pick:
                pickPhotoFromGallery();
                break;
            case R.id.add_photo_take_photo:
                takePhoto();
                break;
            default:
                break;
        }
    }

    private void takePhoto() {
        // This fragment is passed as the result callback, so the outcome arrives in
        // onActivityResult below.
        PhotoManager.getInstance().takePhoto((BaseActivity) getActivity(), this);
    }

    private void pickPhotoFromGallery() {
        PhotoManager.getInstance().selectPhoto((BaseActivity) getActivity(), this);
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        switch (requestCode) {
            case Constants.REQ_SELECT_PHOTO:
                PhotoManager.getInstance().cropImage((BaseActivity) getActivity(), data.getData(), this);
                break;
            case Constants.REQ_TAKE_PHOTO:
                PhotoManager.getInstance().cropImage((BaseActivity) getActivity(),
                        PhotoManager.getTakePhotoUri(getActivity()), this);
                break;
            case UCrop.REQUEST_CROP:
                showPhoto();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Next action starts registration; every item still goes on to the superclass
        // handler.
        if (item.getItemId() == R.id.action_next) {
            checkInputValidity();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showPhoto() {
        // Marks the fragment ready before loading the preview. showPhoto and doRegister both use
        // crop_image.jpg from FileUtils, so that file is the state shared between cropping,
        // preview and upload.
        isReadyToRegister = true;
        ImageLoaderHelper.showRoundCornerImage(getActivity(), FileUtils.getFilePath(FileUtils.getFile("crop_image.jpg", getActivity())),
                avatarImage, 10, R.drawable.default_avatar, true);
    }

    private void checkInputValidity() {
        // doRegister, createAuthToken and createProfile all cast parentFragment to
        // AboutMoreFragment, so this check stops the flow before any of them can run.
        if (parentFragment == null || !(parentFragment instanceof AboutMoreFragment)) {
            DialogFactory.showAlertDialog(getActivity(), getResources().getString(R.string.error), R.string.unknown_error);
            return;
        }
        if (!isReadyToRegister) {
            DialogFactory.showAlertDialog(getActivity(), getResources().getString(R.string.error), R.string.avatar_empty);
            return;
        }
        RequestParams requestParams = new RequestParams();
        requestParams.put("email", ((AboutMoreFragment) parentFragment).email);
        // first check whether email exist or not
        NetworkService.getInstance().submitRequest(getActivity(),
                "user/email_check", requestParams, new NetworkService.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // Registration runs only when the email check succeeds. A failure is shown
                        // as an existing email, and a cancel does nothing.
                        doRegister();
                    }

                    @Override
                    public void onFail(JSONObject jsonObject) {
                        DialogFactory.showAlertDialog(getActivity(), getResources().getString(R.string.error), R.string.email_exists);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    private void doRegister() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("email", ((AboutMoreFragment) parentFragment).email);
        // The password is sent as the MD5Util.getMD5_32 digest, the same value createAuthToken
        // later saves.
        requestParams.put("pwd", MD5Util.getMD5_32(((AboutMoreFragment) parentFragment).password));
        // sexuality carries the one-based gender value chosen on the previous page.
        requestParams.put("sexuality", ((AboutMoreFragment) parentFragment).gender);
        requestParams.put("nickname", ((AboutMoreFragment) parentFragment).nickname);
        requestParams.put("birthday", ((AboutMoreFragment) parentFragment).birthday);
        if (((AboutMoreFragment) parentFragment).country != null) {
            requestParams.put("country", ((AboutMoreFragment) parentFragment).country.id);
        }
        // A state is sent only together with a country, and a city only with both district and
        // country, so a lower level never goes out without its parents.
        if (((AboutMoreFragment) parentFragment).district != null &&
                ((AboutMoreFragment) parentFragment).country != null) {
            requestParams.put("state", ((AboutMoreFragment) parentFragment).district.id);
        }
        if (((AboutMoreFragment) parentFragment).city != null &&
                ((AboutMoreFragment) parentFragment).district != null &&
                ((AboutMoreFragment) parentFragment).country != null) {
            requestParams.put("city", ((AboutMoreFragment) parentFragment).city.id);
        }
        // The interest list is joined with commas; for example [1, 2] is sent as "1,2".
        requestParams.put("interested_in", getInterestedInString(((AboutMoreFragment) parentFragment).interestedInList));
        requestParams.put("photo", PHOTO_FILE);
        File imageFile = FileUtils.getFile("crop_image.jpg", getActivity());
        try {
            // The file is compressed before it is attached. A FileNotFoundException shows an
            // upload error, and no request is made.
            BitmapUtil.compressBitmapFileForUpload(imageFile);
            requestParams.put(PHOTO_FILE, imageFile);
        } catch (FileNotFoundException e) {
            DialogFactory.showAlertDialog(getActivity(), getResources().getString(R.string.error), R.string.photo_upload_error);
            return;
        }
        NetworkService.getInstance().submitRequest(getActivity(), "user/reg", requestParams, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // uid and token default to empty and both are required for success; headimg_tmp is
                // optional and is passed on as empty if absent.
                String uid = jsonObject.optString("uid", "");
                String token = jsonObject.optString("token", "");
                String headImg = jsonObject.optString("headimg_tmp", "");
                if (CommonUtil.empty(uid) || CommonUtil.empty(token)) {
                    showErrorMessage(TAG, R.string.register_error, jsonObject);
                } else {
                    tasksAfterSignUp(uid, token, headImg);
                }
            }

            @Override
            public void onFail(JSONObject jsonObject) {
                showErrorMessage(TAG, R.string.register_error, jsonObject);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void tasksAfterSignUp(String uid, String token, String headImg) {
        // Saves credentials and profile and sets the session id before onAuthenticated runs and
        // the device token is sent; navigation comes last.
        createAuthToken();
        createProfile(uid, headImg);
        SessionManager.setSessionId(token);
        EvriNix.getAuthenManager().onAuthenticated();
        DeviceTokenManager.sendToken(EvriNix.getInstance());
        goNextStep();
    }

    private void createAuthToken() {
        // Saves the email with the same MD5 digest that was sent to user/reg.
        EvriNix.getAuthenManager().saveAuthToken(((AboutMoreFragment) parentFragment).email,
                MD5Util.getMD5_32(((AboutMoreFragment) parentFragment).password));
    }

    private void createProfile(String id, String headImgPending) {
        Profile profile = new Profile();
        profile.setId(id);
        profile.setSexuality(((AboutMoreFragment) parentFragment).gender);
        profile.setNickname(((AboutMoreFragment) parentFragment).nickname);
        profile.setBirthday(((AboutMoreFragment) parentFragment).birthday);
        profile.setInterestedIn(getInterestedInString(((AboutMoreFragment) parentFragment).interestedInList));
        profile.setCountry(((AboutMoreFragment) parentFragment).country);
        profile.setDistrict(((AboutMoreFragment) parentFragment).district);
        profile.setCity(((AboutMoreFragment) parentFragment).city);
        // Stores the head image value from the reply as pending; it may be empty.
        profile.setHeadImagePending(headImgPending);
        UserInfoHolder.getInstance().saveProfile(profile);
    }

    private void goNextStep() {
        // Navigates only while isShowing, so a reply that arrives after the fragment is hidden
        // does not switch fragments.
        if (isShowing) {
            toFragment(R.id.fragment_registration, nextFragment, true);
        }
    }

    private String getInterestedInString(List<Integer> interestedIn) {
        // Null or empty input gives an empty string; otherwise the values are joined with commas,
        // for example [2] gives "2" and [1, 3] gives "1,3".
        if (interestedIn == null || interestedIn.size() == 0) {
            return "";
        }
        return StringUtils.toStringBuilder(interestedIn, ",").toString();
    }
}
