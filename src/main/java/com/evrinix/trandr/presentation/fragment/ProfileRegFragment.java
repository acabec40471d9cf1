/*
 * Registration step where the user picks a height and a set of coded profile attributes from
 * dialogs, sends them to the server, and then moves on to the follow-up fragment. The text fields
 * cannot be typed into; a short tap opens a picker. Each single choice is written straight into
 * the shared profile from UserInfoHolder, stored as list position plus one, and the field text is
 * rebuilt from that code through ProfileHelper. Sexual roles stay in a local list and are copied
 * into the profile only on save. Saving sends only values above zero and advances only after the
 * server reports success; the skip menu item advances without sending anything.
 */
package com.evrinix.trandr.presentation.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.model.Profile;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.SignUpActivity;
import com.evrinix.trandr.presentation.widget.dialog.ListDialog;
import com.evrinix.trandr.presentation.widget.dialog.PopupMenuFactory;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.ProfileHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProfileRegFragment extends ToolbarFragment implements View.OnTouchListener, View.OnClickListener {
    public static final String TAG = "ProfileRegFragment";

    /**
     * Type codes passed to showSingleSelector so its one shared click handler knows which profile
     * field to update; they only need to be distinct from each other.
     */
    private static final int TYPE_BODY_TYPE = 1;
    private static final int TYPE_ETHNICITY = 2;
    private static final int TYPE_EYE_COLOR = 3;
    private static final int TYPE_HAIR_COLOR = 4;
    private static final int TYPE_SAFE_SEX = 5;
    private static final int TYPE_SEXUAL_ORIENTATION = 6;
    private static final int TYPE_HIV_TEST = 7;

    private TextInputLayout heightLayout;
    private TextInputLayout bodyTypeLayout;
    private TextInputLayout ethnicityLayout;
    private TextInputLayout eyeColorLayout;
    private TextInputLayout hairColorLayout;
    private TextInputLayout safeSexLayout;
    private TextInputLayout sexualOrientationLayout;
    private TextInputLayout sexualRoleLayout;
    private TextInputLayout hivTestLayout;

    private EditText heightInput;
    private EditText bodyTypeInput;
    private EditText ethnicityInput;
    private EditText eyeColorInput;
    private EditText hairColorInput;
    private EditText safeSexInput;
    private EditText sexualOrientationInput;
    private EditText sexualRoleInput;
    private EditText hivTestInput;

    /**
     * Position of the last ACTION_DOWN, compared in onTouch with the ACTION_UP position to tell a
     * tap from a drag.
     */
    private float touchX;
    private float touchY;
    /**
     * Current height in feet and inches, used to seed the height picker; initValues fills them
     * from the stored centimetres or falls back to 4 ft 3 in.
     */
    private int heightFt;
    private int heightInch;

    /**
     * Chosen sexual role codes, each a dialog position plus one. The list starts empty for every
     * new instance, so initValues does not prefill it, and it reaches the profile only in
     * saveProfileInfo.
     */
    private List<Integer> sexualRoleList = new ArrayList<>();

    /**
     * Built once per instance, so every move to the next step reuses the same follow-up fragment
     * object.
     */
    private Fragment nextFragment;

    /**
     * Still builds the follow-up fragment with this instance as its parent, so navigation works
     * after re-creation.
     */
    public ProfileRegFragment() {
        this.nextFragment = new ProfileRegMoreFragment(this);
    }

    /**
     * The system re-creates fragments through the no-argument constructor, which leaves
     * parentFragment unset.
     */
    @SuppressLint("ValidFragment")
    public ProfileRegFragment(Fragment parentFragment) {
        super();
        this.parentFragment = parentFragment;
        this.nextFragment = new ProfileRegMoreFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Toolbar fields are assigned before setMenu and initView run; the skip menu chosen here
        // is the one onOptionsItemSelected reacts to.
        View view = inflater.inflate(R.layout.fragment_register_profile, container, false);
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
        // The host must be a SignUpActivity, otherwise this cast throws ClassCastException.
        setTitle(R.string.profile);
        ((SignUpActivity) getActivity()).setActiveFragment(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(View view) {
        heightLayout = view.findViewById(R.id.sign_up_height_layout);
        bodyTypeLayout = view.findViewById(R.id.sign_up_body_type_layout);
        ethnicityLayout = view.findViewById(R.id.sign_up_ethnicity_layout);
        eyeColorLayout = view.findViewById(R.id.sign_up_eye_color_layout);
        hairColorLayout = view.findViewById(R.id.sign_up_hair_color_layout);
        safeSexLayout = view.findViewById(R.id.sign_up_safe_sex_layout);
        sexualOrientationLayout = view.findViewById(R.id.sign_up_sexual_orientation_layout);
        sexualRoleLayout = view.findViewById(R.id.sign_up_sexual_role_layout);
        hivTestLayout = view.findViewById(R.id.sign_up_hiv_test_layout);

        // The null checks only guard listener setup; initValues later calls setText on these
        // inputs unchecked, so the layout must supply an EditText in each field it prefills.
        heightInput = heightLayout.getEditText();
        if (heightInput != null) {
            heightInput.setInputType(InputType.TYPE_NULL);
            heightInput.setOnTouchListener(this);
        }
        bodyTypeInput = bodyTypeLayout.getEditText();
        if (bodyTypeInput != null) {
            bodyTypeInput.setInputType(InputType.TYPE_NULL);
            bodyTypeInput.setOnTouchListener(this);
        }
        ethnicityInput = ethnicityLayout.getEditText();
        if (ethnicityInput != null) {
            ethnicityInput.setInputType(InputType.TYPE_NULL);
            ethnicityInput.setOnTouchListener(this);
        }
        eyeColorInput = eyeColorLayout.getEditText();
        if (eyeColorInput != null) {
            eyeColorInput.setInputType(InputType.TYPE_NULL);
            eyeColorInput.setOnTouchListener(this);
        }
        hairColorInput = hairColorLayout.getEditText();
        if (hairColorInput != null) {
            hairColorInput.setInputType(InputType.TYPE_NULL);
            hairColorInput.setOnTouchListener(this);
        }
        safeSexInput = safeSexLayout.getEditText();
        if (safeSexInput != null) {
            safeSexInput.setInputType(InputType.TYPE_NULL);
            safeSexInput.setOnTouchListener(this);
        }
        sexualOrientationInput = sexualOrientationLayout.getEditText();
        if (sexualOrientationInput != null) {
            sexualOrientationInput.setInputType(InputType.TYPE_NULL);
            sexualOrientationInput.setOnTouchListener(this);
        }
        sexualRoleInput = sexualRoleLayout.getEditText();
        if (sexualRoleInput != null) {
            sexualRoleInput.setInputType(InputType.TYPE_NULL);
            sexualRoleInput.setOnTouchListener(this);
        }
        hivTestInput = hivTestLayout.getEditText();
        if (hivTestInput != null) {
            hivTestInput.setInputType(InputType.TYPE_NULL);
            hivTestInput.setOnTouchListener(this);
        }
        // initValues has to run after every input is bound, because it writes straight into them.
        view.findViewById(R.id.profile_reg_save_button).setOnClickListener(this);
        initValues();
    }

    /**
     * Prefills fields from the shared profile, treating zero or below as unset and leaving that
     * field blank.
     */
    private void initValues() {
        Profile profile = UserInfoHolder.getInstance().getProfile();
        if (profile.getHeight() > 0) {
            // Centimetres are split into whole feet and remaining inches by CommonUtil, and the
            // same pair is kept for the picker.
            heightFt = CommonUtil.cm2foot(profile.getHeight());
            heightInch = CommonUtil.cm2inch(profile.getHeight());
            heightInput.setText(getResources().getString(R.string.height_ft_inch, heightFt, heightInch));
        } else {
            // This default only seeds the picker: the field stays blank and the profile height
            // stays 0, so saveProfileInfo will not send a height unless one is picked.
            heightFt = 4;
            heightInch = 3;
        }
        if (profile.getBodyType() > 0) {
            bodyTypeInput.setText(ProfileHelper.getBodyTypeText(profile.getBodyType()));
        }
        if (profile.getEthnicity() > 0) {
            ethnicityInput.setText(ProfileHelper.getEthnicityText(profile.getEthnicity()));
        }
        if (profile.getEyeColor() > 0) {
            eyeColorInput.setText(ProfileHelper.getEyeColorText(profile.getEyeColor()));
        }
        if (profile.getHairColor() > 0) {
            hairColorInput.setText(ProfileHelper.getHairColorText(profile.getHairColor()));
        }
        if (profile.getSafeSex() > 0) {
            safeSexInput.setText(ProfileHelper.getSafeSexText(profile.getSafeSex()));
        }
        if (profile.getSexualOrientation() > 0) {
            sexualOrientationInput.setText(ProfileHelper.getSexualOrientationText(profile.getSexualOrientation()));
        }
        if (profile.getHivTest() > 0) {
            hivTestInput.setText(ProfileHelper.getHivTestText(profile.getHivTest()));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float currentX = event.getX();
                float currentY = event.getY();

                // treat as a tap only when the finger barely moved
                if (Math.abs(currentX - touchX) < 20 && Math.abs(currentY - touchY) < 20) {
                    invokeClickEvent(v);
                }
                break;
        }
        return true;
    }

    /**
     * Picks the selector by view id and passes the profile's current code as the preselection. Ids
     * not listed here do nothing.
     */
    private void invokeClickEvent(View v) {
        switch (v.getId()) {
            case R.id.sign_up_body_type_input:
                showSingleSelector(bodyTypeLayout, R.array.body_type, TYPE_BODY_TYPE, UserInfoHolder.getInstance().getProfile().getBodyType());
                break;
            case R.id.sign_up_ethnicity_input:
                showSingleSelector(ethnicityLayout, R.array.ethnicity_list, TYPE_ETHNICITY, UserInfoHolder.getInstance().getProfile().getEthnicity());
                break;
            case R.id.sign_up_eye_color_input:
                showSingleSelector(eyeColorLayout, R.array.eye_color, TYPE_EYE_COLOR, UserInfoHolder.getInstance().getProfile().getEyeColor());
                break;
            case R.id.sign_up_hair_color_input:
                showSingleSelector(hairColorLayout, R.array.hair_color, TYPE_HAIR_COLOR, UserInfoHolder.getInstance().getProfile().getHairColor());
                break;
            case R.id.sign_up_height_input:
                // The height picker callback updates the feet and inch fields, stores the
                // converted centimetres in the profile, and shows the ft/inch pair. The next open
                // starts from the new values.
                PopupMenuFactory.createHeightSelector(getActivity(), heightFt, heightInch, (ft, inch) -> {
                    heightFt = ft;
                    heightInch = inch;
                    UserInfoHolder.getInstance().getProfile().setHeight(CommonUtil.footInch2cm(ft, inch));
                    heightInput.setText(getResources().getString(R.string.height_ft_inch, ft, inch));
                });
                break;
            case R.id.sign_up_hiv_test_input:
                showSingleSelector(hivTestLayout, R.array.hiv_test, TYPE_HIV_TEST, UserInfoHolder.getInstance().getProfile().getHivTest());
                break;
            case R.id.sign_up_safe_sex_input:
                showSingleSelector(safeSexLayout, R.array.safe_sex, TYPE_SAFE_SEX, UserInfoHolder.getInstance().getProfile().getSafeSex());
                break;
            case R.id.sign_up_sexual_orientation_input:
                showSingleSelector(sexualOrientationLayout, R.array.sexual_orientation, TYPE_SEXUAL_ORIENTATION, UserInfoHolder.getInstance().getProfile().getSexualOrientation());
                break;
            case R.id.sign_up_sexual_role_input:
                showSexualRoleSelector();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_skip) {
            goNextStep();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Profile codes are 1-based and dialog indices 0-based, so the preselection is defaultValue -
     * 1; an unset code of 0 is passed as -1. A pick at position p is stored as p + 1: for example,
     * the third item, at position 2, is saved as code 3. The field text is then rebuilt from the
     * stored code, not from the dialog label. Focus is requested on the layout here and cleared
     * again by the dismiss listener.
     */
    private void showSingleSelector(TextInputLayout layout, int resId, int type, int defaultValue) {
        layout.requestFocusFromTouch();
        ListDialog dialog = PopupMenuFactory.createSingleSelectPopupMenu(getActivity(), getResources().getStringArray(resId), defaultValue - 1);
        dialog.setOnItemClickListener((item, view, position) -> {
            switch (type) {
                case TYPE_BODY_TYPE:
                    UserInfoHolder.getInstance().getProfile().setBodyType(position + 1);
                    bodyTypeInput.setText(ProfileHelper.getBodyTypeText(UserInfoHolder.getInstance().getProfile().getBodyType()));
                    break;
                case TYPE_ETHNICITY:
                    UserInfoHolder.getInstance().getProfile().setEthnicity(position + 1);
                    ethnicityInput.setText(ProfileHelper.getEthnicityText(UserInfoHolder.getInstance().getProfile().getEthnicity()));
                    break;
                case TYPE_EYE_COLOR:
                    UserInfoHolder.getInstance().getProfile().setEyeColor(position + 1);
                    eyeColorInput.setText(ProfileHelper.getEyeColorText(UserInfoHolder.getInstance().getProfile().getEyeColor()));
                    break;
                case TYPE_HAIR_COLOR:
                    UserInfoHolder.getInstance().getProfile().setHairColor(position + 1);
                    hairColorInput.setText(ProfileHelper.getHairColorText(UserInfoHolder.getInstance().getProfile().getHairColor()));
                    break;
                case TYPE_SAFE_SEX:
                    UserInfoHolder.getInstance().getProfile().setSafeSex(position + 1);
                    safeSexInput.setText(ProfileHelper.getSafeSexText(UserInfoHolder.getInstance().getProfile().getSafeSex()));
                    break;
                case TYPE_SEXUAL_ORIENTATION:
                    UserInfoHolder.getInstance().getProfile().setSexualOrientation(position + 1);
                    sexualOrientationInput.setText(ProfileHelper.getSexualOrientationText(UserInfoHolder.getInstance().getProfile().getSexualOrientation()));
                    break;
                case TYPE_HIV_TEST:
                    UserInfoHolder.getInstance().getProfile().setHivTest(position + 1);
                    hivTestInput.setText(ProfileHelper.getHivTestText(UserInfoHolder.getInstance().getProfile().getHivTest()));
                    break;
            }
            // Each pick closes the dialog, because only one value is allowed per field.
            dialog.dismiss();
        });
        dialog.setOnDismissListener(listPopupWindow -> layout.clearFocus());
        dialog.show();
    }

    private void showSexualRoleSelector() {
        // Each tap toggles the tapped position's code in sexualRoleList and refreshes the dialog's
        // checkmarks from that same list. The field text is rebuilt only in the dialog's button
        // listener.
        sexualRoleLayout.requestFocusFromTouch();
        ListDialog dialog = PopupMenuFactory.createMultiSelectPopupMenu(getActivity(), getResources().getStringArray(R.array.sexual_role), sexualRoleList);
        dialog.setOnItemClickListener((item, view, position) -> {
            if (sexualRoleList.contains(position + 1)) {
                // The Integer cast selects remove(Object), so the value is removed; with an int,
                // removing code 3 would remove whatever sits at index 3.
                sexualRoleList.remove((Integer) (position + 1));
            } else {
                sexualRoleList.add(position + 1);
            }
            dialog.setSelectedIndexList(sexualRoleList);
        });
        dialog.setOnDismissListener(listPopupWindow -> sexualRoleLayout.clearFocus());
        dialog.setOnClickListener((dialogPlus, which) -> {
            dialogPlus.dismiss();
            sexualRoleInput.setText(ProfileHelper.getSexualRoleStringText(sexualRoleList));
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.profile_reg_save_button) {
            saveProfileInfo();
        }
    }

    /**
     * Sends token and uid plus only those attributes above zero, and needUpload records whether
     * any attribute was added. If nothing is set, no request is made and the screen does not
     * change.
     */
    private void saveProfileInfo() {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("uid", UserInfoHolder.getInstance().getProfile().getId());
        boolean needUpload = false;
        if (UserInfoHolder.getInstance().getProfile().getHeight() > 0) {
            params.put("height", UserInfoHolder.getInstance().getProfile().getHeight());
            needUpload = true;
        }
        if (UserInfoHolder.getInstance().getProfile().getBodyType() > 0) {
            params.put("body_type", UserInfoHolder.getInstance().getProfile().getBodyType());
            needUpload = true;
        }
        if (UserInfoHolder.getInstance().getProfile().getEthnicity() > 0) {
            params.put("ethnicity", UserInfoHolder.getInstance().getProfile().getEthnicity());
            needUpload = true;
        }
        if (UserInfoHolder.getInstance().getProfile().getEyeColor() > 0) {
            params.put("eye_color", UserInfoHolder.getInstance().getProfile().getEyeColor());
            needUpload = true;
        }
        if (UserInfoHolder.getInstance().getProfile().getHairColor() > 0) {
            params.put("hair_color", UserInfoHolder.getInstance().getProfile().getHairColor());
            needUpload = true;
        }
        if (UserInfoHolder.getInstance().getProfile().getSafeSex() > 0) {
            params.put("safe_sex", UserInfoHolder.getInstance().getProfile().getSafeSex());
            needUpload = true;
        }
        if (UserInfoHolder.getInstance().getProfile().getSexualOrientation() > 0) {
            params.put("sexual_orientation", UserInfoHolder.getInstance().getProfile().getSexualOrientation());
            needUpload = true;
        }
        if (UserInfoHolder.getInstance().getProfile().getHivTest() > 0) {
            params.put("hiv_test", UserInfoHolder.getInstance().getProfile().getHivTest());
            needUpload = true;
        }
        if (sexualRoleList.size() > 0) {
            // The role list is turned into the profile's string form and written to the profile
            // before the request, so it stays in memory even if the request fails.
            String sexualRole = ProfileHelper.getSexualRoleFromList(sexualRoleList);
            UserInfoHolder.getInstance().getProfile().setSexualRole(sexualRole);
            params.put("sexual_role", sexualRole);
            needUpload = true;
        }
        if (needUpload) {
            // On failure an error is shown and the user stays on this step. On success the profile
            // is saved to shared preferences and the flow advances. Cancel does nothing.
            NetworkService.getInstance().submitRequest(getActivity(), "user/profile", params, new NetworkService.OnJsonHttpResponseCallBack() {
                @Override
                public void onFail(JSONObject response) {
                    showErrorMessage(TAG, R.string.update_profile_error, response);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    ProfileHelper.saveProfileToSharedPreference(UserInfoHolder.getInstance().getProfile());
                    goNextStep();
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    private void goNextStep() {
        // Navigation happens only while the base class's isShowing flag is true; toFragment then
        // puts nextFragment into the fragment_registration container.
        if (isShowing) {
            toFragment(R.id.fragment_registration, nextFragment, true);
        }
    }
}
