/*
 * Lets the user edit their own nickname, gender, birthday and location, then save them to the
 * server. initView copies the current profile from UserInfoHolder into working fields and views.
 * The gender picker, the date selector and the location screen's result then change only those
 * fields and their labels. The save menu item checks the nickname and posts every field to
 * "user/profile". Only after the server reports success are the fields written back into the held
 * profile and the screen finished with RESULT_OK; a failed or cancelled request leaves the profile
 * as it was and keeps the screen open.
 */
package com.evrinix.trandr.presentation.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.model.LocationNode;
import com.evrinix.trandr.model.Profile;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;
import com.evrinix.trandr.presentation.widget.dialog.ListDialog;
import com.evrinix.trandr.presentation.widget.dialog.PopupMenuFactory;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.Constants;
import com.evrinix.trandr.tool.ProfileHelper;

import org.json.JSONObject;

public class PersonalInfoActivity extends ToolbarActivity implements View.OnClickListener {
    private static final String TAG = "PersonInfoEdit";

    private EditText nickEditView;
    private TextView genderView;
    private TextView birthdayView;
    private TextView locationView;

    /**
     * Working copy of the edited values. A gender chosen in the picker is stored as the picker
     * position plus one, so the first option is 1. These values go into the request as they stand
     * and reach the held profile only after the server accepts them.
     */
    private int gender;
    private String birthday;
    private LocationNode country;
    private LocationNode district;
    private LocationNode city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        toolbarId = R.id.main_toolbar;
        rightMenuId = R.menu.menu_save;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.personal_information);
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item starts the upload; every other item is handled by the base class.
        switch (item.getItemId()) {
            case R.id.action_save:
                submitChange();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initView() {
        // The working fields start from the held profile, so saving without touching a picker
        // resends the current values.
        final Profile profile = UserInfoHolder.getInstance().getProfile();
        gender = profile.getSexuality();
        birthday = profile.getBirthday();
        country = profile.getCountry();
        district = profile.getDistrict();
        city = profile.getCity();

        nickEditView = findViewById(R.id.personal_info_nickname);
        nickEditView.setText(profile.getNickname());
        genderView = findViewById(R.id.personal_info_gender_text);
        genderView.setText(ProfileHelper.getSexualityText(profile.getSexuality()));
        birthdayView = findViewById(R.id.personal_info_birthday_text);
        birthdayView.setText(profile.getBirthday());
        locationView = findViewById(R.id.personal_info_location_text);
        locationView.setText(ProfileHelper.getLocationDescription(profile));

        findViewById(R.id.personal_info_gender).setOnClickListener(this);
        findViewById(R.id.personal_info_birthday).setOnClickListener(this);
        findViewById(R.id.personal_info_location).setOnClickListener(this);
    }

    private void submitChange() {
        // An empty nickname stops the save with an alert, and no request is made. No other field
        // is checked here.
        if (nickEditView.getText() == null || nickEditView.getText().toString().isEmpty()){
            DialogFactory.showAlertDialog(this,
                    getResources().getString(R.string.error), R.string.nickname_length_error);
            return;
        }
        // The session token and uid say whose profile changes. Gender and birthday are put in
        // every request. Each location level is added only when it is not null, so a cleared level
        // is simply left out.
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("uid", UserInfoHolder.getInstance().getProfile().getId());
        params.put("nickname", nickEditView.getText().toString());
        params.put("sexuality", gender);
        params.put("birthday", birthday);
        if (country != null) {
            params.put("country", country.id);
        }
        if (district != null) {
            params.put("state", district.id);
        }
        if (city != null) {
            params.put("city", city.id);
        }
        NetworkService.getInstance().submitRequest(this, "user/profile", params,
                new NetworkService.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The held profile is changed only here, after the server accepted the
                        // request, so a rejected save never alters it.
                        updateLocalProfile();
                        backAndFinish();
                    }

                    @Override
                    public void onFail(JSONObject response) {
                        // A failure is only logged. The user sees no message, and the edits stay
                        // on screen so the save can be tried again.
                        Log.e(TAG, "Update profile info failed" + response);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    private void updateLocalProfile() {
        // Every working field is written into the shared profile object before it goes to
        // saveProfile, including location levels that may now be null.
        Profile profile = UserInfoHolder.getInstance().getProfile();
        profile.setNickname(nickEditView.getText().toString());
        profile.setSexuality(gender);
        profile.setBirthday(birthday);
        profile.setCountry(country);
        profile.setDistrict(district);
        profile.setCity(city);
        UserInfoHolder.getInstance().saveProfile(profile);
    }

    private void backAndFinish() {
        // RESULT_OK tells the calling screen that the profile was saved.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.personal_info_gender:
                // The picker preselects index gender - 1 and stores position + 1. So gender 2
                // opens with the second option checked, and picking the first option sets gender
                // to 1.
                final ListDialog dialog = PopupMenuFactory.createSingleSelectPopupMenu(this,
                        getResources().getStringArray(R.array.gender_option), gender - 1);
                dialog.setOnItemClickListener((item, view1, position) -> {
                    gender = position + 1;
                    genderView.setText(ProfileHelper.getSexualityText(gender));
                    dialog.dismiss();
                });
                dialog.show();
                break;
            case R.id.personal_info_birthday:
                // The lambda parameter shadows the field, so this.birthday is needed to keep the
                // picked date.
                PopupMenuFactory.createDateSelector(this, birthday, birthday -> {
                    this.birthday = birthday;
                    birthdayView.setText(birthday);
                });
                break;
            case R.id.personal_info_location:
                // The current location ids are passed so the location screen can start from the
                // present choice. Levels that CommonUtil.empty treats as empty are not sent.
                Intent intent = new Intent(this, LocationActivity.class);
                if (!CommonUtil.empty(country)) {
                    intent.putExtra("country", country.id);
                }
                if (!CommonUtil.empty(district)) {
                    intent.putExtra("state", district.id);
                }
                if (!CommonUtil.empty(city)) {
                    intent.putExtra("city", city.id);
                }
                // Request code REQ_LOCATION must match the check in onActivityResult, or the picked
                // location is ignored.
                startNextActivityForResult(intent, Constants.REQ_LOCATION, 1);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful return from the location screen replaces the three levels. A level
        // missing from the result intent comes back null from getSerializableExtra and clears that
        // level, which then drops out of the next save.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REQ_LOCATION){
                country = (LocationNode) intent.getSerializableExtra("country");
                district = (LocationNode) intent.getSerializableExtra("state");
                city = (LocationNode) intent.getSerializableExtra("city");
                locationView.setText(ProfileHelper.getLocationDescription(country, district, city));
            }
        }
    }
}
