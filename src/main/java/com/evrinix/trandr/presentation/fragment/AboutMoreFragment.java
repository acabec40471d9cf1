/*
 * Collects the second sign-up page (birthday, gender, location and the genders the user is
 * interested in) through read-only fields that open pickers on touch instead of a keyboard. Chosen
 * values are kept in public fields, and AddPhotoFragment later reads them through its
 * parentFragment reference, so this instance must stay alive after navigation moves on. Location
 * comes either from the device address lookup started in onCreateView or from LocationActivity's
 * result. The Next button validates the fields, copies email, nickname and password from the
 * preceding SignUpFragment, then switches to the photo step.
 */
package com.evrinix.trandr.presentation.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.evrinix.trandr.R;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.location.LocalLocationManager;
import com.evrinix.trandr.model.Location;
import com.evrinix.trandr.model.LocationNode;
import com.evrinix.trandr.presentation.activity.LocationActivity;
import com.evrinix.trandr.presentation.activity.SignUpActivity;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.widget.dialog.ListDialog;
import com.evrinix.trandr.presentation.widget.dialog.PopupMenuFactory;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.Constants;
import com.evrinix.trandr.tool.ProfileHelper;

import java.util.ArrayList;
import java.util.List;

public class AboutMoreFragment extends ToolbarFragment implements LocalLocationManager.LocationCallback {

    public static final String TAG = "AboutMoreFragment";
    private TextInputLayout interestedInLayout;
    private TextInputLayout locationLayout;
    private TextInputLayout genderLayout;
    private TextInputLayout birthdayLayout;

    private EditText birthdayInput;
    private EditText genderInput;
    private EditText interestedInput;
    private EditText locationInput;

    /**
     * Copied from the SignUpFragment parent in storeInfoAndGoNext; they stay null until Next
     * passes validation.
     */
    public String email;
    public String nickname;
    public String password;

    /**
     * One-based position in the gender_option array (dialog position 0 becomes 1); 0 means nothing
     * has been picked yet.
     */
    public int gender;
    /**
     * Holds the date string returned by the date selector, such as 1983-01-01, and stays empty
     * until the picker is first opened.
     */
    public String birthday;
    /**
     * Set by the device location callback or by LocationActivity; district corresponds to the
     * "state" extra and the "state" request key.
     */
    public LocationNode country;
    public LocationNode district;
    public LocationNode city;
    /**
     * Holds one-based option values with no duplicates, because each tap toggles a value in or
     * out.
     */
    public List<Integer> interestedInList = new ArrayList<Integer>();

    private TextView nextButton;

    /**
     * Public no-argument constructor the framework uses to re-create the fragment; it leaves
     * parentFragment and nextFragment unset.
     */
    public AboutMoreFragment() {
    }

    @SuppressLint("ValidFragment")
    public AboutMoreFragment(Fragment callerFragment) {
        parentFragment = callerFragment;
        nextFragment = new AddPhotoFragment(this);
    }

    private Fragment nextFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_about_more, container, false);
        toolbarTitleId = R.id.toolbar_title;
        mToolbar = rootView.findViewById(R.id.main_toolbar);
        mToolbar.setNavigationOnClickListener(view -> {
            // Back returns to the caller fragment in the registration container, passing false
            // where forward navigation passes true.
            toFragment(R.id.fragment_registration, parentFragment, false);
        });
        initView(rootView);
        // Starts the current-address lookup; the answer arrives in onLocationReceived, possibly
        // after the user has already picked a location.
        EvriNix.getLocationManager().callGetAddressTask(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.join_us);
        ((SignUpActivity) getActivity()).setActiveFragment(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(View rootView) {
        birthdayLayout = rootView.findViewById(R.id.sign_up_birthday_layout);
        genderLayout = rootView.findViewById(R.id.sign_up_gender_layout);
        locationLayout = rootView.findViewById(R.id.sign_up_location_layout);
        interestedInLayout = rootView.findViewById(R.id.sign_up_interested_in_layout);

        nextButton = rootView.findViewById(R.id.about_more_next_button);

        birthdayInput = birthdayLayout.getEditText();
        if (birthdayInput != null) {
            // TYPE_NULL keeps the soft keyboard from opening, since these fields are filled only
            // by pickers.
            birthdayInput.setInputType(InputType.TYPE_NULL);
            birthdayInput.setOnTouchListener((v, motionEvent) -> {
                // Only ACTION_DOWN opens the picker; every other event is consumed by returning
                // true, so one tap opens one dialog and the field does no default touch handling.
                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                // Seeds the picker with 1983-01-01 when no date is held. The seed is written into
                // birthday itself, which is the value verifyInput checks, rather than into the
                // text field.
                if (CommonUtil.empty(birthday)) {
                    birthday = "1983-01-01";
                }
                PopupMenuFactory.createDateSelector(getActivity(), birthday, (selectedDate) -> {
                    birthday = selectedDate;
                    birthdayInput.setText(selectedDate);
                });
                return true;
            });
        }

        genderInput = genderLayout.getEditText();
        if (genderInput != null) {
            genderInput.setInputType(InputType.TYPE_NULL);
            genderInput.setOnTouchListener((v, motionEvent) -> {
                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                // Focuses the layout while the dialog is open; the dismiss listener clears the
                // focus again.
                genderLayout.requestFocusFromTouch();
                // Preselects position gender - 1, where the stored value appears in the list;
                // while gender is still 0 the index passed is -1.
                ListDialog dialog = PopupMenuFactory.createSingleSelectPopupMenu(getActivity(),
                        getResources().getStringArray(R.array.gender_option), gender - 1);
                dialog.setOnItemClickListener((item, view, position) -> {
                    // Position 0 is stored as 1, keeping the one-based convention used by the
                    // field above.
                    gender = position + 1;
                    genderInput.setText(ProfileHelper.getSexualityText(gender));
                    dialog.dismiss();
                });
                dialog.setOnDismissListener(state -> {
                    genderLayout.clearFocus();
                });
                dialog.show();
                return true;
            });
        }

        locationInput = locationLayout.getEditText();
        if (locationInput != null) {
            locationInput.setInputType(InputType.TYPE_NULL);
            locationInput.setOnTouchListener((v, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Intent intent = new Intent(getActivity(), LocationActivity.class);
                    // Passes the ids of any levels already held, under "country", "state" and
                    // "city", so LocationActivity can start from them; the result comes back
                    // through onActivityResult with REQ_LOCATION.
                    if (!CommonUtil.empty(country)) {
                        intent.putExtra("country", country.id);
                    }
                    if (!CommonUtil.empty(district)) {
                        intent.putExtra("state", district.id);
                    }
                    if (!CommonUtil.empty(city)) {
                        intent.putExtra("city", city.id);
                    }
                    ((BaseActivity) getActivity()).startNextActivityForResult(intent, Constants.REQ_LOCATION, 1);
                }
                return true;
            });
        }

        interestedInput = interestedInLayout.getEditText();
        if (interestedInput != null) {
            interestedInput.setInputType(InputType.TYPE_NULL);
            interestedInput.setOnTouchListener((v, motionEvent) -> {
                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                interestedInLayout.requestFocusFromTouch();
                // Opens a multi-select list preloaded with interestedInList. Taps change the list
                // directly, and the text field is updated only in the dialog's click listener
                // further down.
                ListDialog dialog = PopupMenuFactory.createMultiSelectPopupMenu(getActivity(),
                        getResources().getStringArray(R.array.gender_option), interestedInList);
                dialog.setOnItemClickListener((item, view, position) -> {
                    // Converts the position to its one-based value (position 1 becomes 2), then
                    // removes it if present or adds it if not.
                    int value = position + 1;
                    if (interestedInList.contains(value)) {
                        // Boxing to Integer makes List.remove delete the element equal to value
                        // rather than the element at index value.
                        interestedInList.remove(new Integer(value));
                    } else {
                        interestedInList.add(value);
                    }
                    // Refreshes the dialog's checked rows from the updated list.
                    dialog.setSelectedIndexList(interestedInList);
                });
                dialog.setOnDismissListener(state -> {
                    interestedInLayout.clearFocus();
                });
                dialog.setOnClickListener((dialogPlus, clickedView) -> {
                    // This listener alone writes the joined selection into interestedInput, which
                    // is the text verifyInput checks.
                    dialogPlus.dismiss();
                    interestedInput.setText(ProfileHelper.getInterestedInStringText(interestedInList));
                });
                dialog.show();
                return true;
            });
        }

        nextButton.setOnClickListener(view -> {
            // Validation must pass before storeInfoAndGoNext copies the credentials and navigates.
            if (verifyInput()) {
                storeInfoAndGoNext();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful REQ_LOCATION result replaces all three levels. Any missing extra comes
        // back null, and getLocationDescription builds the text from the levels that are present.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REQ_LOCATION) {
                country = (LocationNode) data.getSerializableExtra("country");
                district = (LocationNode) data.getSerializableExtra("state");
                city = (LocationNode) data.getSerializableExtra("city");
                locationInput.setText(ProfileHelper.getLocationDescription(country, district, city));

            }
        }
    }

    /**
     * Checks the fields in order and stops at the first empty one, setting an error on that layout
     * only. Birthday is checked through its field value; the other three are checked through their
     * displayed text.
     */
    private boolean verifyInput() {
        if (CommonUtil.empty(birthday)) {
            birthdayLayout.setError(getResources().getString(R.string.birthday_required));
            return false;
        }
        if (CommonUtil.empty(genderInput.getText().toString())) {
            genderLayout.setError(getResources().getString(R.string.gender_required));
            return false;
        }
        if (CommonUtil.empty(locationInput.getText().toString())) {
            locationLayout.setError(getResources().getString(R.string.location_required));
            return false;
        }
        if (CommonUtil.empty(interestedInput.getText().toString())) {
            interestedInLayout.setError(getResources().getString(R.string.interested_in_required));
            return false;
        }
        return true;
    }

    private void storeInfoAndGoNext() {
        // Casts the parent to SignUpFragment to read the credentials, even though the constructor
        // accepts any Fragment.
        email = ((SignUpFragment) parentFragment).email;
        nickname = ((SignUpFragment) parentFragment).nickname;
        password = ((SignUpFragment) parentFragment).password;
        // Navigates only while isShowing, so a click handled after the fragment is hidden does not
        // switch fragments.
        if (isShowing) {
            toFragment(R.id.fragment_registration, nextFragment, true);
        }
    }

    @Override
    public void onLocationReceived(Location location) {
        // Fills the location only when no country is held yet, so a choice already returned from
        // LocationActivity is not overwritten; a null location is ignored.
        if (location != null && CommonUtil.empty(country)) {
            country = location.getCountry();
            district = location.getState();
            city = location.getCity();
            locationInput.setText(ProfileHelper.getLocationDescription(country, district, city));
        }
    }
}
