/*
 * Lets the user edit a search filter for the preference type named by the "type" extra. onCreate
 * loads the stored SearchPreference and works on a clone of it. The age range, distance bar,
 * verified switch and gender labels write straight into that clone, while location comes back from
 * LocationActivity and body type from a single-select dialog. Save hands the clone back to
 * UserInfoHolder and returns RESULT_OK. VIP status gates location, body type, distance and the
 * verified switch, so for non-VIP users those controls open the upgrade dialog instead.
 */
package com.evrinix.trandr.presentation.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.evrinix.trandr.R;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.model.LocationNode;
import com.evrinix.trandr.model.SearchPreference;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.widget.DoubleSeekBar;
import com.evrinix.trandr.presentation.widget.WrappedLabelLayout;
import com.evrinix.trandr.presentation.widget.dialog.ListDialog;
import com.evrinix.trandr.presentation.widget.dialog.PopupMenuFactory;
import com.evrinix.trandr.presentation.widget.dialog.VipUpgradeDialog;
import com.evrinix.trandr.presentation.widget.dialog.plus.OnHolderListener;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.Constants;
import com.evrinix.trandr.tool.ProfileHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class PreferenceActivity extends ToolbarActivity implements View.OnClickListener {

  /**
   * Key used both to load and to save, so the saved preference replaces the one the screen was
   * opened with.
   */
  private String           prefType;
  private DoubleSeekBar    doubleSeekBar;
  private TextView         minAge;
  private TextView         maxAge;
  private Switch           verifySw;
  private WrappedLabelLayout genderSelector;
  /**
   * Working copy that every listener writes to; it reaches UserInfoHolder only when save is
   * clicked, so leaving any other way drops the edits.
   */
  private SearchPreference newPreference;
  private SeekBar distanceSelector;
  private TextView preferenceSave;
  private TextView locationView;
  private TextView bodyTypeView;
  private TextView distanceView;
  private RelativeLayout bodyTypePref;
  private View           locationPref;
  /**
   * Upgrade tip that is visible only to non-VIP users; it is refreshed when a membership result
   * comes back.
   */
  private View           vipLabel;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_preferences);
    toolbarId = R.id.main_toolbar;
    rightMenuId = R.menu.menu_reset;
    toolbarTitleId = R.id.toolbar_title;
    initToolbar(R.string.filter);
    prefType = this.getIntent().getStringExtra("type");
    // Edits go to the clone, and only the save click passes it back to UserInfoHolder.
    newPreference = UserInfoHolder.getInstance().getSearchPreference(prefType).clone();
    initView();
  }

  @SuppressLint("ClickableViewAccessibility") private void initView() {
    doubleSeekBar = findViewById(R.id.preference_age_seekbar);
    vipLabel = findViewById(R.id.preference_vip_tip_fr);
    vipLabel.setVisibility(UserInfoHolder.getInstance().getProfile().isVip() ? View.GONE : View.VISIBLE);
    minAge = findViewById(R.id.preference_min_age);
    minAge.setText(Integer.valueOf(newPreference.getMinAge()).toString());
    maxAge = findViewById(R.id.preference_max_age);
    maxAge.setText(Integer.valueOf(newPreference.getMaxAge()).toString());
    // Each slider move updates both the label and the working copy, so the text always shows the
    // stored min and max.
    doubleSeekBar.setRangeSliderListener(new DoubleSeekBar.RangeSliderListener() {
      @Override public void onMinChanged(int value) {
        minAge.setText(Integer.valueOf(value).toString());
        newPreference.setMinAge(value);
      }

      @Override public void onMaxChanged(int value) {
        maxAge.setText(Integer.valueOf(value).toString());
        newPreference.setMaxAge(value);
      }
    });
    doubleSeekBar.setStartingMinMax(newPreference.getMinAge(), newPreference.getMaxAge());
    locationPref = findViewById(R.id.preference_location_frame);
    locationPref.setOnClickListener(this);
    locationView = findViewById(R.id.preference_location);
    renderLocationView();
    bodyTypePref = findViewById(R.id.preference_body_type_frame);
    bodyTypePref.setOnClickListener(this);
    bodyTypeView = findViewById(R.id.preference_body_type);
    bodyTypeView.setText(newPreference.getBodyTypeText());
    preferenceSave = findViewById(R.id.preference_save);
    preferenceSave.setOnClickListener(this);
    genderSelector = findViewById(R.id.preference_gender_selector);
    genderSelector.setRadioMode(false);
    // A filter with no gender yet falls back to the profile's interested-in value, so the first
    // visit preselects what the profile says.
    renderGenderOptions(ProfileHelper.getInterestedInList(
        CommonUtil.empty(newPreference.getGender()) ? UserInfoHolder.getInstance()
            .getProfile()
            .getInterestedIn() : newPreference.getGender()));
    verifySw = findViewById(R.id.preference_verify_switch);
    // Verified is stored as an int, and only exactly 1 shows as checked; the listener below writes
    // back 1 or 0.
    verifySw.setChecked(newPreference.getVerified() == 1);
    verifySw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton compoundButton, boolean onOff) {
        newPreference.setVerified(onOff ? 1 : 0);
      }
    });
    // Non-VIP users get the upgrade dialog instead of toggling the switch
    verifySw.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        // Consuming ACTION_DOWN stops the switch from toggling for non-VIP users; VIP users get
        // false and normal switch handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN
            && !UserInfoHolder.getInstance().getProfile().isVip()) {
          showVipDialog();
          return true;
        }
        return false;
      }
    });
    distanceView = findViewById(R.id.preference_distance_text);
    distanceView.setText(getDistanceText(newPreference.getDistance()));
    distanceSelector = findViewById(R.id.preference_distance_seekbar);
    distanceSelector.setProgress(newPreference.getDistance());
    distanceSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is stored unchanged as the distance; 100 is the top value, which
        // getDistanceText shows with a "+".
        newPreference.setDistance(progress);
        distanceView.setText(getDistanceText(progress));
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
    // Non-VIP users cannot drag the distance bar; touching it offers the upgrade
    distanceSelector.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        // Unlike the switch, every event is consumed for non-VIP users, so the bar cannot be
        // dragged at all; the dialog opens once per touch, on ACTION_DOWN.
        if (!UserInfoHolder.getInstance().getProfile().isVip()) {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            showVipDialog();
          }
          return true;
        }
        return false;
      }
    });
    (findViewById(R.id.preference_upgrade_button)).setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.preference_save: {
        // With nothing selected, the stored gender keeps its old value. Otherwise indices {0, 2}
        // are saved as "1,3".
        HashSet<Integer> selected = genderSelector.getSelectedList();
        if (!CommonUtil.empty(selected)) {
          // Selector indices are 0-based, stored gender values are 1-based
          List<Integer> gendersToSave = new ArrayList<>();
          for (Integer index : selected) {
            gendersToSave.add(index + 1);
          }
          newPreference.setGender(StringUtils.toStringBuilder(gendersToSave, ",").toString());
        }
        // Replaces the stored preference for prefType with the working copy.
        UserInfoHolder.getInstance().setSearchPreference(prefType, newPreference);
        setResult(RESULT_OK, new Intent());
        finishAndBack();
        break;
      }
      case R.id.preference_location_frame: {
        if (UserInfoHolder.getInstance().getProfile().isVip()) {
          Intent intent = new Intent(PreferenceActivity.this, LocationActivity.class);
          intent.putExtra("country", newPreference.getCountry());
          intent.putExtra("state", newPreference.getArea());
          intent.putExtra("city", newPreference.getCity());
          intent.putExtra("preferenceMode", true);
          // Request code REQ_LOCATION must match the case in onActivityResult that reads the chosen
          // location.
          startNextActivityForResult(intent, Constants.REQ_LOCATION, 1);
        } else {
          showVipDialog();
        }
        break;
      }
      case R.id.preference_body_type_frame: {
        if (UserInfoHolder.getInstance().getProfile().isVip()) {
          // The current body type is passed as the preselected index, and the picked index is
          // stored back, so positions in body_type_with_no_preference are the stored values.
          showSingleSelector(R.array.body_type_with_no_preference, newPreference.getBodyType());
        } else {
          showVipDialog();
        }
        break;
      }
      case R.id.preference_upgrade_button: {
        VipUpgradeDialog.create(this).show();
        break;
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled or failed results change nothing.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case Constants.REQ_LOCATION: {
          LocationNode country = (LocationNode) data.getSerializableExtra("country");
          LocationNode state = (LocationNode) data.getSerializableExtra("state");
          LocationNode city = (LocationNode) data.getSerializableExtra("city");
          // A missing node becomes an empty id, which renderLocationView treats as not set, so the
          // label stops at that level.
          newPreference.setCountry(country == null ? "" : country.id);
          newPreference.setArea(state == null ? "" : state.id);
          newPreference.setCity(city == null ? "" : city.id);
          renderLocationView();
          break;
        }
        case Constants.REQ_MEMBERSHIP: {
          // Re-reads VIP status so that the tip hides once the user has upgraded.
          vipLabel.setVisibility(UserInfoHolder.getInstance().getProfile().isVip() ? View.GONE : View.VISIBLE);
          break;
        }
      }
    }
  }

  /**
   * Restores defaults in the working copy and the widgets without saving; the user still has to
   * press save. Gender and age are reset for everyone. Location, body type, distance and verified
   * are reset only for VIP users, since only they can change those fields.
   */
  private void resetAllPreferences() {
    String gender = UserInfoHolder.getInstance().getProfile().getInterestedIn();
    newPreference.setGender(gender);
    renderGenderOptions(ProfileHelper.getInterestedInList(gender));
    newPreference.setMinAge(SearchPreference.MIN_AGE_VALUE);
    newPreference.setMaxAge(SearchPreference.MAX_AGE_VALUE);
    minAge.setText(Integer.valueOf(newPreference.getMinAge()).toString());
    maxAge.setText(Integer.valueOf(newPreference.getMaxAge()).toString());
    doubleSeekBar.reset();
    if (UserInfoHolder.getInstance().getProfile().isVip()) {
      newPreference.setCountry("");
      newPreference.setArea("");
      newPreference.setCity("");
      renderLocationView();
      newPreference.setBodyType(0);
      bodyTypeView.setText(newPreference.getBodyTypeText());
      // 100 is the top distance, shown as "100km+".
      newPreference.setDistance(100);
      distanceSelector.setProgress(100);
      distanceView.setText(getDistanceText(100));
      newPreference.setVerified(0);
      verifySw.setChecked(false);
    }
  }

  /**
   * Builds the label from the most specific level outward. With country, area and city all set it
   * reads "city - state - country". Area is checked only inside the country branch, so an area
   * without a country shows nothing. An empty country gives blank text.
   */
  private void renderLocationView() {
    String filterByName = "";
    // Country "-1" stands for "nearby"
    if ("-1".equals(newPreference.getCountry())) {
      filterByName = getResources().getString(R.string.nearby);
    } else if (!"".equals(newPreference.getCountry())) {
      filterByName = EvriNix.getDatabaseService().getNameById(newPreference.getCountry(), "country");
      if (!"".equals(newPreference.getArea())) {
        filterByName =
            EvriNix.getDatabaseService().getNameById(newPreference.getArea(), "state") + " - "
                + filterByName;
        if (!"".equals(newPreference.getCity())) {
          filterByName =
              EvriNix.getDatabaseService().getNameById(newPreference.getCity(), "city") + " - "
                  + filterByName;
        }
      }
    }
    locationView.setText(filterByName);
    // A marquee scrolls only on a single-line view that is selected and focusable; together these
    // steps let long names scroll instead of being cut off.
    locationView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    locationView.setSingleLine(true);
    locationView.setSelected(true);
    locationView.setFocusable(true);
    locationView.setFocusableInTouchMode(true);
  }

  /**
   * Turns the 1-based stored gender values into 0-based selector indices, for example [1, 3]
   * becomes {0, 2}; this is the reverse of the save step.
   */
  private void renderGenderOptions(List<Integer> option) {
    HashSet<Integer> target = new HashSet<>();
    for (int i = 0; i < option.size(); i++) {
      target.add(option.get(i) - 1);
    }
    genderSelector.setSelectedList(target);
    genderSelector.setLabels(getResources().getStringArray(R.array.gender_option));
  }

  private String getDistanceText(int distance) {
    StringBuffer sb = new StringBuffer();
    sb.append(distance);
    sb.append("km");
    // For example, 50 gives "50km" and 100 gives "100km+".
    if (distance == 100) {
      sb.append("+");
    }
    return sb.toString();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The reset item comes from menu_reset, which onCreate set as rightMenuId.
    if (id == R.id.action_reset) {
      resetAllPreferences();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void setBackTransition() {
    setNextActivityTransition(3);
  }

  /**
   * The selected index is written back only for body_type_with_no_preference; for any other array
   * a click just closes the dialog.
   */
  private void showSingleSelector(final int resourceId, int defaultIndex) {
    final ListDialog dialog = PopupMenuFactory.createSingleSelectPopupMenu(this,
        getResources().getStringArray(resourceId), defaultIndex);
    dialog.setOnItemClickListener(new OnHolderListener() {
      @Override public void onItemClick(Object obj, View v, int index) {
        if (resourceId == R.array.body_type_with_no_preference) {
          newPreference.setBodyType(index);
          bodyTypeView.setText(newPreference.getBodyTypeText());
        }
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  private void showVipDialog() {
    VipUpgradeDialog.create(this).show();
  }
}
