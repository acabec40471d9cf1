/*
 * Shows the verification photo the user picked, lets them choose whether it is private or
 * disclosed, and uploads it with that choice. newInstance stores the photo path in the arguments,
 * and onCreateView reads it back before initView wires the click targets and loads the photo. Each
 * click on an option sets the shared isDisclose flag and redraws both check icons. The submit
 * click runs uploadVerifyPhoto, which shrinks the file, attaches it with the token, type and
 * is_open fields, and posts it. On success it records status 2 and asks the host activity to
 * switch to the result fragment.
 */
package com.evrinix.trandr.presentation.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.VerifyPhotoActivity;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.tool.BitmapUtil;
import com.evrinix.trandr.tool.FileUtils;
import com.evrinix.trandr.tool.ToastUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class VerifyPhotoSubmitFragment extends Fragment implements View.OnClickListener {

    private ImageView verifyPrivateButton;
    private ImageView verifyDiscloseButton;

    private String photoPath;

    private static final String TAG = "VerifyPhoto";

    private static final String PHOTO_FILE = "verify_photo";

    /**
     * Starts true, so the disclose option is checked when the screen first opens. onClick writes
     * it, renderDiscloseOptions draws it, and uploadVerifyPhoto sends it as is_open.
     */
    boolean isDisclose = true;

    /**
     * The path is stored under the "photo" key, which onCreateView reads back.
     */
    public static VerifyPhotoSubmitFragment newInstance(String photo) {
        VerifyPhotoSubmitFragment fragment = new VerifyPhotoSubmitFragment();

        Bundle bundle = new Bundle();
        bundle.putString("photo", photo);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be read before initView, which uses photoPath to show the photo; getArguments() is
        // only set when the fragment comes from newInstance.
        photoPath = getArguments().getString("photo");

        View view = inflater.inflate(R.layout.fragment_verify_submit, null);

        initView(view);

        return view;
    }

    private void initView(View view) {
        verifyPrivateButton = view.findViewById(R.id.verify_submit_private);
        verifyPrivateButton.setOnClickListener(this);

        verifyDiscloseButton = view.findViewById(R.id.verify_submit_disclose);
        verifyDiscloseButton.setOnClickListener(this);

        // The text labels share this listener, so tapping a label works the same as tapping its
        // icon (see the paired cases in onClick).
        view.findViewById(R.id.verify_submit_private_text).setOnClickListener(this);
        view.findViewById(R.id.verify_submit_disclose_text).setOnClickListener(this);

        view.findViewById(R.id.verify_submit_button).setOnClickListener(this);

        ImageView photoView = view.findViewById(R.id.verify_submit_photo);
        // Passing true for disableCache turns off both memory and disk caching in
        // getDisplayOptions, so the current file at this path is shown rather than an earlier
        // cached image.
        ImageLoaderHelper.showRoundCornerImage(getActivity(), FileUtils.getFilePath(photoPath),
                photoView, 5, R.drawable.empty_image, true);

        // This must come after both check icons are assigned above, because it calls
        // setImageResource on each of them.
        renderDiscloseOptions();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.verify_submit_private:
            case R.id.verify_submit_private_text:
                isDisclose = false;
                renderDiscloseOptions();
                break;
            case R.id.verify_submit_disclose:
            case R.id.verify_submit_disclose_text:
                isDisclose = true;
                renderDiscloseOptions();
                break;
            case R.id.verify_submit_button:
                uploadVerifyPhoto(photoPath);
                break;
        }
    }

    /**
     * Exactly one icon shows checked_s at a time. When isDisclose is false the private icon is
     * checked; when it is true the disclose icon is checked.
     */
    private void renderDiscloseOptions() {
        verifyPrivateButton.setImageResource(isDisclose ? R.drawable.uncheck : R.drawable.checked_s);
        verifyDiscloseButton.setImageResource(!isDisclose ? R.drawable.uncheck : R.drawable.checked_s);
    }

    private void uploadVerifyPhoto(String filePath) {
        if (filePath == null) {
            ToastUtil.showLong(R.string.upload_image_inaccessible);
            return;
        }
        RequestParams requestParams = new RequestParams();
        requestParams.put("token", SessionManager.getSessionId());
        // PhotoUtils.VERIFICATION is 6; the server receives it as the photo category.
        requestParams.put("type", PhotoUtils.VERIFICATION);
        // The value matches the multipart key under which the file itself is attached further
        // down.
        requestParams.put("photo", PHOTO_FILE);
        requestParams.put("is_open", isDisclose ? "yes" : "no");

        File file = new File(filePath);

        // The file is handed to compressBitmapFileForUpload before it is attached, so the request
        // carries whatever that call leaves at the path.
        BitmapUtil.compressBitmapFileForUpload(file);

        try {
            // If the file cannot be read, a toast says so and nothing is sent.
            requestParams.put("verify_photo", file);
        } catch (IOException e) {
            Log.e(TAG, "Load verify photo failed.", e);
            ToastUtil.showLong(R.string.upload_image_inaccessible);
            return;
        }

        // The callback runs only after the server answers, so the fragment may already be detached
        // by then; showPending checks for this.
        NetworkService.getInstance().submitRequest(getActivity(), NetworkService.IMG_UPLOAD, requestParams, new NetworkService.OnJsonHttpResponseCallBack() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The status is written both to the in-memory profile and to stored preferences so
                // the two agree, then the result screen replaces this one if it is still up.
                UserInfoHolder.getInstance().getProfile().setVerifyStatus(2);
                EvriNix.getSharedPreferenceUtils().updatePreference("profile", "verify_status", 2);
                showPending();
            }

            @Override
            public void onFail(JSONObject errorJsonObject) {
                // A failure is only logged: no toast appears, the status is left unchanged, and
                // the screen stays so submit can be pressed again.
                Log.e(TAG, "Upload verify photo failed."+errorJsonObject);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Assumes the host is a VerifyPhotoActivity; any other host throws ClassCastException. Once the
     * screen is gone there is no host, and the stored status shows pending when it opens again.
     */
    private void showPending() {
        if (getActivity() != null) {
            ((VerifyPhotoActivity) getActivity()).showFragment(new VerifyPhotoResultFragment());
        }
    }
}
