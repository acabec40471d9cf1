/*
 * Shows and edits the current user's profile: avatar, name line, verification state, free-text
 * sections, single- and multi-choice attributes, and the public and private photo albums. Each
 * onStart reloads everything from the profile held by UserInfoHolder through initProfile. Every
 * edit first changes that in-memory profile and its view, then posts the one changed field to
 * "user/profile", and writes it to the profile preferences only after the server call succeeds.
 * Photos come from PhotoManager into the two-argument onActivityResult, are sent by uploadImage,
 * and are recorded as pending by updateLocalProfile. Text edits run in other activities and return
 * through the three-argument onActivityResult, while two RecyclerView adapters rebuild their rows
 * from the fragment's pending and approved photo lists.
 */
package com.evrinix.trandr.presentation.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ArrayRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.event.BadgeChangeEvent;
import com.evrinix.trandr.model.AlbumData;
import com.evrinix.trandr.model.Profile;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.AlbumManageActivity;
import com.evrinix.trandr.presentation.activity.HobbiesActivity;
import com.evrinix.trandr.presentation.activity.NotificationListActivity;
import com.evrinix.trandr.presentation.activity.PersonalInfoActivity;
import com.evrinix.trandr.presentation.activity.PhotoRequestListActivity;
import com.evrinix.trandr.presentation.activity.ProfileAboutEditActivity;
import com.evrinix.trandr.presentation.activity.SettingActivity;
import com.evrinix.trandr.presentation.activity.UserMomentListActivity;
import com.evrinix.trandr.presentation.activity.VerifyPhotoActivity;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.activity.base.OnActivityResultCallback;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoManager;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.presentation.widget.PendingImageView;
import com.evrinix.trandr.presentation.widget.WrappedLabelLayout;
import com.evrinix.trandr.presentation.widget.dialog.ListDialog;
import com.evrinix.trandr.presentation.widget.dialog.PopupMenuFactory;
import com.evrinix.trandr.presentation.widget.dialog.VipUpgradeDialog;
import com.evrinix.trandr.presentation.widget.dialog.plus.DialogPlus;
import com.evrinix.trandr.tool.BitmapUtil;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.Constants;
import com.evrinix.trandr.tool.FileUtils;
import com.evrinix.trandr.tool.GalleryUtil;
import com.evrinix.trandr.tool.ProfileHelper;
import com.evrinix.trandr.tool.ToastUtil;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * Serves as the click listener for every clickable view wired in initToolbar and initView, and as
 * the OnActivityResultCallback handed to PhotoManager for camera, gallery and crop results.
 */
public class ProfileFragment extends ToolbarFragment implements View.OnClickListener, OnActivityResultCallback {
    private static final String TAG = "ProfileFragment";
    /**
     * Used twice by uploadImage: as the value of the "photo" field and as the key under which the
     * image file itself is attached.
     */
    private static final String PHOTO_FILE = "photo_file";

    /**
     * Profile being edited, assigned from UserInfoHolder in initProfile, so it is null until the
     * first onStart. Every edit changes it and its view before the matching server request is
     * sent.
     */
    private Profile profileEdit;

    private ImageView avatarView;
    private TextView avatarStatusView;
    private TextView nameView;
    private View vipIcon;
    private TextView shortDescView;
    private TextView upgradeButton;
    private TextView verifyStateView;
    private TextView headlineView;
    private TextView aboutMeView;
    private TextView aboutMyMatchView;
    private TextView heightView;
    private TextView bodyTypeView;
    private TextView ethnicityView;
    private TextView eyeColorView;
    private TextView hairColorView;
    private TextView occupationView;
    private TextView educationView;
    private WrappedLabelLayout interestedInView;
    private TextView relationshipView;
    private TextView childrenView;
    private TextView smokingView;
    private TextView drinkingView;
    private WrappedLabelLayout hobbiesView;
    private TextView safeSexView;
    private TextView sexualOrientationView;
    private TextView hivTestView;
    private WrappedLabelLayout sexualRoleView;

    private RecyclerView publicPhotoListView;
    private PublicAlbumAdapter publicAlbumAdapter;
    private TextView publicPhotoCountView;
    /**
     * Approved public photo ids. initProfile replaces this with the profile's list, and
     * deletePhoto removes ids from it after a successful delete.
     */
    private LinkedList<String> publicPhotoList = new LinkedList<>();
    /**
     * Public photo ids still awaiting approval. updateLocalProfile adds new uploads at the head,
     * and the adapter shows these before the approved ones.
     */
    private LinkedList<String> publicPendingPhotoList = new LinkedList<>();

    private RecyclerView privatePhotoListView;
    private PrivateAlbumAdapter privateAlbumAdapter;
    private TextView privatePhotoCountView;
    private TextView albumRequestIndicator;
    /**
     * Private counterparts of the two public lists above, kept in step by the same methods with
     * the private album type.
     */
    private LinkedList<String> privatePhotoList = new LinkedList<>();
    private LinkedList<String> privatePendingPhotoList = new LinkedList<>();

    private ImageView topNotificationIcon;

    //Height
    private int heightFt;
    /**
     * Current height split into feet and inches, used to seed the height selector. When the
     * profile has no height, initProfile sets 4 ft 3 in here only as the selector's starting
     * point; it is neither shown nor sent.
     */
    private int heightInch;

    //Interested In
    private List<Integer> interestedInList;

    //Sexual Role
    private List<Integer> sexualRoleList;

    /**
     * Request codes given to PhotoManager. Each pairs a target (head image, public album or
     * private album) with a source (TAKE for camera, SELECT for gallery), so the two-argument
     * onActivityResult knows where the result goes.
     */
    private static final int REQ_HEAD_IMAGE_TAKE = 1010;
    private static final int REQ_HEAD_IMAGE_SELECT = 1011;
    private static final int REQ_PUBLIC_PHOTO_TAKE = 1012;
    private static final int REQ_PUBLIC_PHOTO_SELECT = 1013;
    private static final int REQ_PRIVATE_PHOTO_TAKE = 1014;
    private static final int REQ_PRIVATE_PHOTO_SELECT = 1015;

    /**
     * Keys for showSingleSelector's switch, which picks the profile setter, label view, server key
     * and option array that a pick updates.
     */
    private static final int TYPE_HEIGHT = 1;
    private static final int TYPE_BODY_TYPE = 2;
    private static final int TYPE_ETHNICITY = 3;
    private static final int TYPE_EYE_COLOR = 4;
    private static final int TYPE_HAIR_COLOR = 5;
    private static final int TYPE_OCCUPATION = 6;
    private static final int TYPE_EDUCATION = 7;
    private static final int TYPE_RELATIONSHIP = 8;
    private static final int TYPE_CHILDREN = 9;
    private static final int TYPE_SMOKING = 10;
    private static final int TYPE_DRINKING = 11;
    private static final int TYPE_SAFE_SEX = 12;
    private static final int TYPE_SEXUAL_ORIENTATION = 13;
    private static final int TYPE_HIV_TEST = 14;

    /**
     * Inflates the layout, registers for EventBus (guarded so a recreated view does not register
     * twice) and binds the views. Profile data is not filled in here; onStart does that once the
     * views exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        initToolbar(view);
        initView(view);
        return view;
    }

    /**
     * The notification icon is kept in a field because its drawable follows the badge count. The
     * setting icon only needs a click listener.
     */
    private void initToolbar(View view) {
        topNotificationIcon = view.findViewById(R.id.fragment_profile_top_notification_icon);
        topNotificationIcon.setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_top_setting_icon).setOnClickListener(this);
    }

    /**
     * Sends back-navigation setup to setVipNavigation, so a call here refreshes the notification
     * icon.
     */
    @Override
    protected void setBackNavigation() {
        setVipNavigation();
    }

    /**
     * Shows the red-dot drawable when the badge's notification count is above zero, otherwise the
     * plain icon. The null check covers calls made before initToolbar has bound the icon.
     */
    @Override
    public void setVipNavigation() {
        if(topNotificationIcon != null){
            topNotificationIcon.setImageResource(UserInfoHolder.getInstance().getBadge().getNotificationCount() > 0 ? R.drawable.notification_red_dot : R.drawable.notification_icon);
        }
    }

    /**
     * Reloads the profile on every start, so values changed in UserInfoHolder while this fragment
     * was stopped appear when it starts again.
     */
    @Override
    public void onStart() {
        super.onStart();
        initProfile();
    }

    /**
     * Pairs with the registration in onCreateView, so badge events stop arriving once the views
     * are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Runs on the main thread because it touches albumRequestIndicator. It refreshes only the
     * photo request count; the notification icon is redrawn by setVipNavigation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeChange(BadgeChangeEvent event) {
        renderAlbumRequestIndicator();
    }

    /**
     * Binds every view and gives each horizontal photo list its own LinearLayoutManager, because
     * RecyclerView does not allow one layout manager to be attached to two lists. It routes every
     * edit and select row to onClick and draws the badge-driven parts once.
     */
    private void initView(View view) {
        avatarView = view.findViewById(R.id.fragment_profile_avatar);
        avatarStatusView = view.findViewById(R.id.fragment_profile_avatar_status);
        nameView = view.findViewById(R.id.fragment_profile_nickname);
        vipIcon = view.findViewById(R.id.fragment_profile_vip_icon);
        shortDescView = view.findViewById(R.id.fragment_profile_short_desc);
        upgradeButton = view.findViewById(R.id.fragment_profile_upgrade_vip_btn);
        verifyStateView = view.findViewById(R.id.fragment_profile_verify_state);
        headlineView = view.findViewById(R.id.fragment_profile_headline);
        aboutMeView = view.findViewById(R.id.fragment_profile_about_me);
        aboutMyMatchView = view.findViewById(R.id.fragment_profile_about_my_match);
        heightView = view.findViewById(R.id.fragment_profile_height);
        bodyTypeView = view.findViewById(R.id.fragment_profile_body_type);
        ethnicityView = view.findViewById(R.id.fragment_profile_ethnicity);
        eyeColorView = view.findViewById(R.id.fragment_profile_eye_color);
        hairColorView = view.findViewById(R.id.fragment_profile_hair_color);
        occupationView = view.findViewById(R.id.fragment_profile_occupation);
        educationView = view.findViewById(R.id.fragment_profile_education);
        interestedInView = view.findViewById(R.id.fragment_profile_interested_in);
        relationshipView = view.findViewById(R.id.fragment_profile_relationship);
        childrenView = view.findViewById(R.id.fragment_profile_children);
        smokingView = view.findViewById(R.id.fragment_profile_smoking);
        drinkingView = view.findViewById(R.id.fragment_profile_drinking);
        hobbiesView = view.findViewById(R.id.fragment_profile_hobbies);
        safeSexView = view.findViewById(R.id.fragment_profile_safe_sex);
        sexualOrientationView = view.findViewById(R.id.fragment_profile_sexual_orientation);
        hivTestView = view.findViewById(R.id.fragment_profile_hiv_test);
        sexualRoleView = view.findViewById(R.id.fragment_profile_sexual_role);
        publicPhotoListView = view.findViewById(R.id.fragment_profile_common_album_list);
        publicAlbumAdapter = new PublicAlbumAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        publicPhotoListView.setLayoutManager(layoutManager);
        publicPhotoListView.setAdapter(publicAlbumAdapter);
        publicPhotoCountView = view.findViewById(R.id.fragment_profile_common_album_count);

        privatePhotoListView = view.findViewById(R.id.fragment_profile_private_photo_list);
        privateAlbumAdapter = new PrivateAlbumAdapter();
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getActivity());
        layoutManager2.setOrientation(RecyclerView.HORIZONTAL);
        privatePhotoListView.setLayoutManager(layoutManager2);
        privatePhotoListView.setAdapter(privateAlbumAdapter);
        privatePhotoCountView = view.findViewById(R.id.fragment_profile_private_photo_count);

        albumRequestIndicator = view.findViewById(R.id.fragment_profile_album_request_new);

        avatarView.setOnClickListener(this);
        upgradeButton.setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_location_edit).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_add_common_album).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_add_private_photo).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_request_private_photo).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_who_access).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_verify_photo).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_headline_edit).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_about_me_edit).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_about_my_match_edit).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_height_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_body_type_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_ethnicity_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_eye_color_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_hair_color_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_occupation_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_education_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_relationship_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_children_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_smoking_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_drinking_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_hobbies_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_safe_sex_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_sexual_orientation_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_hiv_test_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_sexual_role_select).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_moment).setOnClickListener(this);
        view.findViewById(R.id.fragment_profile_interested_in_select).setOnClickListener(this);

        // Drawn once while binding. Later badge changes reach the request indicator only through
        // onBadgeChange.
        setVipNavigation();
        renderAlbumRequestIndicator();
    }

    /**
     * Copies the profile from UserInfoHolder into the views. Text and single-choice fields are
     * written only when set (non-empty text, value above zero), so an unset field keeps whatever
     * its view already shows. The album fields are replaced before the adapters are told to
     * rebuild, because the adapters read those fields.
     */
    public void initProfile(){
        profileEdit = UserInfoHolder.getInstance().getProfile();
        renderHeadImageView();
        nameView.setText(profileEdit.getNickname());
        shortDescView.setText(getShortDesc(profileEdit));
        // The upgrade button and the VIP icon are opposites, both driven by isVip: a VIP sees only
        // the icon, anyone else only the button.
        upgradeButton.setVisibility(profileEdit.isVip() ? View.GONE : View.VISIBLE);
        vipIcon.setVisibility(profileEdit.isVip() ? View.VISIBLE : View.GONE);
        renderVerifyView();
        if(!CommonUtil.empty(profileEdit.getHeadLine())){
            headlineView.setText(profileEdit.getHeadLine());
        }
        if(!CommonUtil.empty(profileEdit.getAboutMe())){
            aboutMeView.setText(profileEdit.getAboutMe());
        }
        if(!CommonUtil.empty(profileEdit.getAboutMyMatch())){
            aboutMyMatchView.setText(profileEdit.getAboutMyMatch());
        }
        // Height is stored in centimetres. cm2foot and cm2inch split it into feet and inches for
        // the label and for the selector's starting point.
        if(profileEdit.getHeight() > 0){
            heightFt = CommonUtil.cm2foot(profileEdit.getHeight());
            heightInch = CommonUtil.cm2inch(profileEdit.getHeight());
            heightView.setText(getResources().getString(R.string.height_ft_inch, heightFt, heightInch));
        }else{
            heightFt = 4;
            heightInch = 3;
        }
        // Single-choice values are 1-based indexes into their option arrays, with 0 meaning unset.
        // That is why each one is tested with > 0 before ProfileHelper turns it into text.
        if(profileEdit.getBodyType() > 0){
            bodyTypeView.setText(ProfileHelper.getBodyTypeText(profileEdit.getBodyType()));
        }
        if(profileEdit.getEthnicity() > 0){
            ethnicityView.setText(ProfileHelper.getEthnicityText(profileEdit.getEthnicity()));
        }
        if(profileEdit.getEyeColor() > 0){
            eyeColorView.setText(ProfileHelper.getEyeColorText(profileEdit.getEyeColor()));
        }
        if(profileEdit.getHairColor() > 0){
            hairColorView.setText(ProfileHelper.getHairColorText(profileEdit.getHairColor()));
        }
        if(profileEdit.getOccupation() > 0){
            occupationView.setText(ProfileHelper.getOccupationText(profileEdit.getOccupation()));
        }
        if(profileEdit.getEducation() > 0){
            educationView.setText(ProfileHelper.getEducationText(profileEdit.getEducation()));
        }
        if(profileEdit.getRelationship() > 0){
            relationshipView.setText(ProfileHelper.getRelationshipText(profileEdit.getRelationship()));
        }
        if(profileEdit.getChildren() > 0){
            childrenView.setText(ProfileHelper.getChildrenText(profileEdit.getChildren()));
        }
        if(profileEdit.getSmoking() > 0){
            smokingView.setText(ProfileHelper.getSmokingText(profileEdit.getSmoking()));
        }
        if(profileEdit.getDrinking() > 0){
            drinkingView.setText(ProfileHelper.getDrinkingText(profileEdit.getDrinking()));
        }
        if(profileEdit.getSafeSex() > 0){
            safeSexView.setText(ProfileHelper.getSafeSexText(profileEdit.getSafeSex()));
        }
        if(profileEdit.getSexualOrientation() > 0){
            sexualOrientationView.setText(ProfileHelper.getSexualOrientationText(profileEdit.getSexualOrientation()));
        }
        if(profileEdit.getHivTest() > 0){
            hivTestView.setText(ProfileHelper.getHivTestText(profileEdit.getHivTest()));
        }
        // Multi-choice fields are stored as strings. ProfileHelper turns them into label arrays
        // for display and, for sexual role and interested in, into the mutable index lists that
        // the multi-select dialogs toggle.
        interestedInView.setStaticLabels(ProfileHelper.getInterestedInStringArray(profileEdit.getInterestedIn()));
        hobbiesView.setStaticLabels(ProfileHelper.getHobbyStringArray(profileEdit.getHobbies()));
        sexualRoleList = ProfileHelper.getSexualRoleList(profileEdit.getSexualRole());
        sexualRoleView.setStaticLabels(ProfileHelper.getSexualRoleStringArray(profileEdit.getSexualRole()));
        interestedInList = ProfileHelper.getInterestedInList(profileEdit.getInterestedIn());

        // From here on, updateLocalProfile and deletePhoto change these fields and write them back
        // to the profile.
        publicPhotoList = profileEdit.getPublicPhotoList();
        publicPendingPhotoList = profileEdit.getPublicPendingPhotoList();
        renderPublicPhotoView();

        privatePhotoList = profileEdit.getPrivatePhotoList();
        privatePendingPhotoList = profileEdit.getPrivatePendingPhotoList();
        renderPrivatePhotoView();
    }

    /**
     * A pending head image takes precedence over the active one, so right after an upload the
     * avatar shows the pending image with a pending label. With neither, only the status label
     * changes to removed, and the image view keeps what it last showed.
     */
    private void renderHeadImageView(){
        if(!CommonUtil.empty(profileEdit.getHeadImagePending())){
            ImageLoaderHelper.showCircleImage(getActivity(), PhotoUtils.getImageUrl(profileEdit.getHeadImagePending(), PhotoUtils.AVATAR, profileEdit.getId(), true), avatarView, R.drawable.empty_avatar);
            avatarStatusView.setText(R.string.pending);
            avatarStatusView.setBackgroundResource(R.drawable.button_bg_vip);
        }else if(!CommonUtil.empty(profileEdit.getHeadImage())){
            ImageLoaderHelper.showCircleImage(getActivity(), PhotoUtils.getImageUrl(profileEdit.getHeadImage(), PhotoUtils.AVATAR, profileEdit.getId(), true), avatarView, R.drawable.empty_avatar);
            avatarStatusView.setText(R.string.active);
            avatarStatusView.setBackgroundResource(R.drawable.layout_button_main_color);
        }else{
            avatarStatusView.setText(R.string.removed);
            avatarStatusView.setBackgroundResource(R.drawable.layout_border_red);
        }
    }

    /**
     * The adapter is rebuilt first. The count adds approved and pending photos and serves both to
     * choose the plural form and as the number shown; for example, 2 approved and 1 pending give a
     * quantity of 3.
     */
    private void renderPublicPhotoView(){
        publicAlbumAdapter.notifyDataChanged();
        publicPhotoCountView.setText(getResources().getQuantityString(R.plurals.numberOfPublicPhoto, publicPhotoList.size() + publicPendingPhotoList.size(), publicPhotoList.size() + publicPendingPhotoList.size()));
    }

    /**
     * Same as renderPublicPhotoView, applied to the private album lists.
     */
    private void renderPrivatePhotoView(){
        privateAlbumAdapter.notifyDataChanged();
        privatePhotoCountView.setText(getResources().getQuantityString(R.plurals.numberOfPrivatePhoto, privatePhotoList.size() + privatePendingPhotoList.size(), privatePhotoList.size() + privatePendingPhotoList.size()));
    }

    /**
     * Shows the badge's photo request count, or hides the indicator when the count is zero or
     * below. It is called from initView and on every BadgeChangeEvent.
     */
    private void renderAlbumRequestIndicator(){
        int requestCount = UserInfoHolder.getInstance().getBadge().getPhotoRequestCount();
        if(requestCount > 0){
            albumRequestIndicator.setVisibility(View.VISIBLE);
            albumRequestIndicator.setText(requestCount + "");
        }else{
            albumRequestIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the verify status to a label and colour. Case 1 sets only the text and keeps the
     * current colour, and a status outside 1 to 4 leaves the view untouched.
     */
    private void renderVerifyView(){
        switch (profileEdit.getVerifyStatus()) {
            case 1:
                verifyStateView.setText(R.string.verification_no);
                break;
            case 2:
                verifyStateView.setText(R.string.pending_approval);
                verifyStateView.setTextColor(getResources().getColor(R.color.vip_bg));
                break;
            case 3:
                verifyStateView.setText(R.string.verify_failed);
                verifyStateView.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 4:
                verifyStateView.setText(R.string.photo_verified);
                verifyStateView.setTextColor(getResources().getColor(R.color.main_color));
                break;
        }
    }

    /**
     * Single dispatcher for every view registered in initToolbar and initView, keyed by view id.
     * Photo actions open a choose/take popup that forwards a request code. Text and hobby edits
     * start other activities for a result, single-choice attributes open a list dialog, and the
     * two multi-choice attributes open their own selectors. getActivity() is cast to BaseActivity
     * throughout, so the host must be one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The three photo popups differ only in their request codes. Each dismisses itself
            // before starting the gallery or camera flow.
            case R.id.fragment_profile_avatar:
                PopupMenuFactory.createPopupMenu(getActivity(), R.layout.popmenu_photo_options, (DialogPlus dialog, View view) -> {
                    dialog.dismiss();
                    switch (view.getId()){
                        case R.id.photo_options_choose:
                            pickPhotoFromGallery(REQ_HEAD_IMAGE_SELECT);
                            break;
                        case R.id.photo_options_take:
                            takePhoto(REQ_HEAD_IMAGE_TAKE);
                            break;
                    }
                }, true).show();
                break;
            case R.id.fragment_profile_add_common_album:
                PopupMenuFactory.createPopupMenu(getActivity(), R.layout.popmenu_photo_options, (DialogPlus dialog, View view) -> {
                    dialog.dismiss();
                    switch (view.getId()){
                        case R.id.photo_options_choose:
                            pickPhotoFromGallery(REQ_PUBLIC_PHOTO_SELECT);
                            break;
                        case R.id.photo_options_take:
                            takePhoto(REQ_PUBLIC_PHOTO_TAKE);
                            break;
                    }
                }, true).show();
                break;
            case R.id.fragment_profile_add_private_photo:
                PopupMenuFactory.createPopupMenu(getActivity(), R.layout.popmenu_photo_options, (DialogPlus dialog, View view) -> {
                    dialog.dismiss();
                    switch (view.getId()){
                        case R.id.photo_options_choose:
                            pickPhotoFromGallery(REQ_PRIVATE_PHOTO_SELECT);
                            break;
                        case R.id.photo_options_take:
                            takePhoto(REQ_PRIVATE_PHOTO_TAKE);
                            break;
                    }
                }, true).show();
                break;
            case R.id.fragment_profile_upgrade_vip_btn:
                VipUpgradeDialog.create((BaseActivity)getActivity()).show();
                break;
            case R.id.fragment_profile_location_edit:
                // The result of this screen comes back in the three-argument onActivityResult
                // under Constants.REQ_PERSONAL_INFO, which re-reads the name and short
                // description.
                Intent personalInfoIntent = new Intent(getActivity(), PersonalInfoActivity.class);
                ((BaseActivity) getActivity()).startNextActivityForResult(personalInfoIntent, Constants.REQ_PERSONAL_INFO, 1);
                break;
            case R.id.fragment_profile_top_notification_icon:
                ((BaseActivity) getActivity()).startNextActivity(getActivity(), NotificationListActivity.class, 10);
                break;
            case R.id.fragment_profile_request_private_photo:
                Intent privatePhotoIntent = new Intent(getActivity(), PhotoRequestListActivity.class);
                // PhotoRequestListActivity tells private-photo requests (TYPE_OPERATION) apart from
                // who accessed (TYPE_MANAGE) by this extra.
                privatePhotoIntent.putExtra("type", PhotoRequestListActivity.TYPE_OPERATION);
                ((BaseActivity) getActivity()).startNextActivity(privatePhotoIntent);
                break;
            case R.id.fragment_profile_who_access:
                Intent commonPhotoIntent = new Intent(getActivity(), PhotoRequestListActivity.class);
                commonPhotoIntent.putExtra("type", PhotoRequestListActivity.TYPE_MANAGE);
                ((BaseActivity) getActivity()).startNextActivity(commonPhotoIntent);
                break;
            case R.id.fragment_profile_verify_photo:
                ((BaseActivity) getActivity()).startNextActivity(getActivity(), VerifyPhotoActivity.class);
                break;
            case R.id.fragment_profile_top_setting_icon:
                ((BaseActivity) getActivity()).startNextActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.fragment_profile_headline_edit:
                // ProfileAboutEditActivity receives string resource ids for its title and tip,
                // plus the current text, and its result is read from "text". The headline,
                // about-me and about-my-match rows share it and differ only in these extras and
                // the request code.
                Intent headlineIntent = new Intent(getActivity(), ProfileAboutEditActivity.class);
                headlineIntent.putExtra("title", R.string.head_line);
                headlineIntent.putExtra("tip", R.string.write_head_line);
                headlineIntent.putExtra("text", profileEdit.getHeadLine());
                ((BaseActivity)getActivity()).startNextActivityForResult(headlineIntent, Constants.REQ_HEAD_LINE, 2);
                break;
            case R.id.fragment_profile_about_me_edit:
                Intent aboutMeIntent = new Intent(getActivity(), ProfileAboutEditActivity.class);
                aboutMeIntent.putExtra("title", R.string.about_me);
                aboutMeIntent.putExtra("tip", R.string.intro_you_self);
                aboutMeIntent.putExtra("text", profileEdit.getAboutMe());
                ((BaseActivity)getActivity()).startNextActivityForResult(aboutMeIntent, Constants.REQ_ABOUT_ME, 2);
                break;
            case R.id.fragment_profile_about_my_match_edit:
                Intent aboutMyMatchIntent = new Intent(getActivity(), ProfileAboutEditActivity.class);
                aboutMyMatchIntent.putExtra("title", R.string.about_my_match);
                aboutMyMatchIntent.putExtra("tip", R.string.intro_my_match);
                aboutMyMatchIntent.putExtra("text", profileEdit.getAboutMyMatch());
                ((BaseActivity)getActivity()).startNextActivityForResult(aboutMyMatchIntent, Constants.REQ_ABOUT_MY_MATCH, 2);
                break;
            case R.id.fragment_profile_hobbies_select:
                // The hobby string is passed as it is, and the edited one is read back from
                // "hobbies" in the three-argument onActivityResult.
                Intent hobbiesIntent = new Intent(getActivity(), HobbiesActivity.class);
                hobbiesIntent.putExtra("hobbies", profileEdit.getHobbies());
                ((BaseActivity)getActivity()).startNextActivityForResult(hobbiesIntent, Constants.REQ_HOBBIES, 2);
                break;
            case R.id.fragment_profile_sexual_role_select:
                showSexualRoleSelector();
                break;
            case R.id.fragment_profile_interested_in_select:
                showInterestedInSelector();
                break;
            case R.id.fragment_profile_moment:
                // The id and nickname are read from UserInfoHolder's profile here, not from
                // profileEdit.
                Intent momentIntent = new Intent(getActivity(), UserMomentListActivity.class);
                momentIntent.putExtra("uid", UserInfoHolder.getInstance().getProfile().getId());
                momentIntent.putExtra("nickname", UserInfoHolder.getInstance().getProfile().getNickname());
                ((BaseActivity) getActivity()).startNextActivity(momentIntent);
                break;
            //Single select
            case R.id.fragment_profile_height_select:
                // The selector starts at the current feet and inches. A pick is converted back to
                // centimetres with footInch2cm, then stored, shown and sent, with array id 0
                // passed to updateProfileIntItem's value check.
                PopupMenuFactory.createHeightSelector(getActivity(), heightFt, heightInch, (ft, inch) -> {
                    heightFt = ft;
                    heightInch = inch;
                    profileEdit.setHeight(CommonUtil.footInch2cm(heightFt, heightInch));
                    heightView.setText(getResources().getString(R.string.height_ft_inch, ft, inch));
                    updateProfileIntItem("height", CommonUtil.footInch2cm(heightFt, heightInch), 0);
                });
                break;
            case R.id.fragment_profile_body_type_select:
                // Each attribute passes its option array, its TYPE_ key and its current stored
                // value to showSingleSelector.
                showSingleSelector(R.array.body_type, TYPE_BODY_TYPE, profileEdit.getBodyType());
                break;
            case R.id.fragment_profile_ethnicity_select:
                showSingleSelector(R.array.ethnicity_list, TYPE_ETHNICITY, profileEdit.getEthnicity());
                break;
            case R.id.fragment_profile_eye_color_select:
                showSingleSelector(R.array.eye_color, TYPE_EYE_COLOR, profileEdit.getEyeColor());
                break;
            case R.id.fragment_profile_hair_color_select:
                showSingleSelector(R.array.hair_color, TYPE_HAIR_COLOR, profileEdit.getHairColor());
                break;
            case R.id.fragment_profile_occupation_select:
                showSingleSelector(R.array.occupation_list, TYPE_OCCUPATION, profileEdit.getOccupation());
                break;
            case R.id.fragment_profile_education_select:
                showSingleSelector(R.array.education_list, TYPE_EDUCATION, profileEdit.getEducation());
                break;
            case R.id.fragment_profile_relationship_select:
                showSingleSelector(R.array.relationship_status, TYPE_RELATIONSHIP, profileEdit.getRelationship());
                break;
            case R.id.fragment_profile_children_select:
                showSingleSelector(R.array.has_children, TYPE_CHILDREN, profileEdit.getChildren());
                break;
            case R.id.fragment_profile_smoking_select:
                showSingleSelector(R.array.smoking_list, TYPE_SMOKING, profileEdit.getSmoking());
                break;
            case R.id.fragment_profile_drinking_select:
                showSingleSelector(R.array.drinking_list, TYPE_DRINKING, profileEdit.getDrinking());
                break;
            case R.id.fragment_profile_safe_sex_select:
                showSingleSelector(R.array.safe_sex, TYPE_SAFE_SEX, profileEdit.getSafeSex());
                break;
            case R.id.fragment_profile_sexual_orientation_select:
                showSingleSelector(R.array.sexual_orientation, TYPE_SEXUAL_ORIENTATION, profileEdit.getSexualOrientation());
                break;
            case R.id.fragment_profile_hiv_test_select:
                showSingleSelector(R.array.hiv_test, TYPE_HIV_TEST, profileEdit.getHivTest());
                break;
        }
    }

    /**
     * The fragment is passed as the callback, and this request code is what onActivityResult(int,
     * Intent) later switches on.
     */
    private void takePhoto(int requestCode) {
        PhotoManager.getInstance().takePhoto((BaseActivity) getActivity(), requestCode, this);
    }

    /**
     * Gallery counterpart of takePhoto, with the same callback and request-code handling.
     */
    private void pickPhotoFromGallery(int requestCode) {
        PhotoManager.getInstance().selectPhoto((BaseActivity) getActivity(), requestCode, this);
    }

    /**
     * Stored values are 1-based and dialog rows 0-based, so the checked row is checked - 1 and a
     * tap stores position + 1. For example, a body type of 3 checks row 2, and tapping row 0
     * stores 1; an unset value of 0 is passed as -1.
     */
    private void showSingleSelector(int arrayRes, int type, int checked){
        ListDialog listDialog = PopupMenuFactory.createSingleSelectPopupMenu(getActivity(), getResources().getStringArray(arrayRes), checked - 1);
        listDialog.setOnItemClickListener((item, view, position) -> {
            // The type picks the setter, label, server key and option array. Children is the one
            // attribute sent under a different key name, have_children.
            switch (type){
                case TYPE_BODY_TYPE:
                    profileEdit.setBodyType(position + 1);
                    bodyTypeView.setText(ProfileHelper.getBodyTypeText(profileEdit.getBodyType()));
                    updateProfileIntItem("body_type", profileEdit.getBodyType(), R.array.body_type);
                    break;
                case TYPE_ETHNICITY:
                    profileEdit.setEthnicity(position + 1);
                    ethnicityView.setText(ProfileHelper.getEthnicityText(profileEdit.getEthnicity()));
                    updateProfileIntItem("ethnicity", profileEdit.getEthnicity(), R.array.ethnicity_list);
                    break;
                case TYPE_EYE_COLOR:
                    profileEdit.setEyeColor(position + 1);
                    eyeColorView.setText(ProfileHelper.getEyeColorText(profileEdit.getEyeColor()));
                    updateProfileIntItem("eye_color", profileEdit.getEyeColor(), R.array.eye_color);
                    break;
                case TYPE_HAIR_COLOR:
                    profileEdit.setHairColor(position + 1);
                    hairColorView.setText(ProfileHelper.getHairColorText(profileEdit.getHairColor()));
                    updateProfileIntItem("hair_color", profileEdit.getHairColor(), R.array.hair_color);
                    break;
                case TYPE_OCCUPATION:
                    profileEdit.setOccupation(position + 1);
                    occupationView.setText(ProfileHelper.getOccupationText(profileEdit.getOccupation()));
                    updateProfileIntItem("occupation", profileEdit.getOccupation(), R.array.occupation_list);
                    break;
                case TYPE_EDUCATION:
                    profileEdit.setEducation(position + 1);
                    educationView.setText(ProfileHelper.getEducationText(profileEdit.getEducation()));
                    updateProfileIntItem("education", profileEdit.getEducation(), R.array.education_list);
                    break;
                case TYPE_RELATIONSHIP:
                    profileEdit.setRelationship(position + 1);
                    relationshipView.setText(ProfileHelper.getRelationshipText(profileEdit.getRelationship()));
                    updateProfileIntItem("relationship", profileEdit.getRelationship(), R.array.relationship_status);
                    break;
                case TYPE_CHILDREN:
                    profileEdit.setChildren(position + 1);
                    childrenView.setText(ProfileHelper.getChildrenText(profileEdit.getChildren()));
                    updateProfileIntItem("have_children", profileEdit.getChildren(), R.array.has_children);
                    break;
                case TYPE_SMOKING:
                    profileEdit.setSmoking(position + 1);
                    smokingView.setText(ProfileHelper.getSmokingText(profileEdit.getSmoking()));
                    updateProfileIntItem("smoking", profileEdit.getSmoking(), R.array.smoking_list);
                    break;
                case TYPE_DRINKING:
                    profileEdit.setDrinking(position + 1);
                    drinkingView.setText(ProfileHelper.getDrinkingText(profileEdit.getDrinking()));
                    updateProfileIntItem("drinking", profileEdit.getDrinking(), R.array.drinking_list);
                    break;
                case TYPE_SAFE_SEX:
                    profileEdit.setSafeSex(position + 1);
                    safeSexView.setText(ProfileHelper.getSafeSexText(profileEdit.getSafeSex()));
                    updateProfileIntItem("safe_sex", profileEdit.getSafeSex(), R.array.safe_sex);
                    break;
                case TYPE_SEXUAL_ORIENTATION:
                    profileEdit.setSexualOrientation(position + 1);
                    sexualOrientationView.setText(ProfileHelper.getSexualOrientationText(profileEdit.getSexualOrientation()));
                    updateProfileIntItem("sexual_orientation", profileEdit.getSexualOrientation(), R.array.sexual_orientation);
                    break;
                case TYPE_HIV_TEST:
                    profileEdit.setHivTest(position + 1);
                    hivTestView.setText(ProfileHelper.getHivTestText(profileEdit.getHivTest()));
                    updateProfileIntItem("hiv_test", profileEdit.getHivTest(), R.array.hiv_test);
                    break;
            }
            // The dialog closes after any tap. Re-picking the current value still sets it again
            // and sends a request.
            listDialog.dismiss();
        });
        listDialog.show();
    }

    /**
     * Taps only toggle indexes in interestedInList and redraw the checks; nothing is stored or
     * sent until the dialog's confirm click. For example, with [1, 3] selected, tapping row 2
     * removes 3, and confirming stores "1".
     */
    private void showInterestedInSelector(){
        ListDialog listDialog = PopupMenuFactory.createMultiSelectPopupMenu(getActivity(), getResources().getStringArray(R.array.gender_option), interestedInList);
        listDialog.setOnItemClickListener((item, view, position) -> {
            int selectedIndex = position + 1;
            if(interestedInList.contains(selectedIndex)){
                // The Integer cast makes remove delete by value instead of by position. With [1,
                // 3], removing 3 by position would be out of range.
                interestedInList.remove((Integer)selectedIndex);
            }else{
                // Appended at the end, so the stored string follows the order in which options
                // were added, not their order in the array.
                interestedInList.add(selectedIndex);
            }
            // Hands the updated list back so the dialog redraws its checks after each toggle.
            listDialog.setSelectedIndexList(interestedInList);
        });
        listDialog.setOnClickListener((dialog, view) -> {
            dialog.dismiss();
            // The list is joined with commas, so [2, 1] becomes "2,1". The labels are then rebuilt
            // from that string, not from the list.
            profileEdit.setInterestedIn(StringUtils.toStringBuilder(interestedInList, ",").toString());
            interestedInView.setStaticLabels(ProfileHelper.getInterestedInStringArray(profileEdit.getInterestedIn()));
            updateProfileStringItem("interested_in", profileEdit.getInterestedIn());
        });
        listDialog.show();
    }

    /**
     * Works like showInterestedInSelector, except that on confirm
     * ProfileHelper.getSexualRoleFromList builds the stored string from sexualRoleList.
     */
    private void showSexualRoleSelector(){
        ListDialog listDialog = PopupMenuFactory.createMultiSelectPopupMenu(getActivity(), getResources().getStringArray(R.array.sexual_role), sexualRoleList);
        listDialog.setOnItemClickListener((item, view, position) -> {
            int selectedIndex = position + 1;
            if(sexualRoleList.contains(selectedIndex)){
                sexualRoleList.remove((Integer)selectedIndex);
            }else{
                sexualRoleList.add(selectedIndex);
            }
            listDialog.setSelectedIndexList(sexualRoleList);
        });
        listDialog.setOnClickListener((dialog, view) -> {
            dialog.dismiss();
            profileEdit.setSexualRole(ProfileHelper.getSexualRoleFromList(sexualRoleList));
            sexualRoleView.setStaticLabels(ProfileHelper.getSexualRoleStringArray(profileEdit.getSexualRole()));
            updateProfileStringItem("sexual_role", profileEdit.getSexualRole());
        });
        listDialog.show();
    }

    /**
     * Builds "age, sexuality" and appends the first place found, checking city, then district,
     * then country. A profile with a district and a country but no city gets the district's name,
     * and with none of them nothing is appended.
     */
    private String getShortDesc(Profile profile){
        String shortDesc = ProfileHelper.getAge(profile.getBirthday()) + ", " + ProfileHelper.getSexualityText(profile.getSexuality());
        if(profile.getCity() != null){
            shortDesc += ", " + profile.getCity().name;
        }else if(profile.getDistrict() != null){
            shortDesc += ", " + profile.getDistrict().name;
        }else if(profile.getCountry() != null){
            shortDesc += ", " + profile.getCountry().name;
        }
        return shortDesc;
    }

    /**
     * Handles PhotoManager results by request code. Both head-image sources lead to the cropper.
     * Album photos are uploaded directly: camera shots after rotating the fixed take_photo.jpg
     * file, gallery picks through the path GalleryUtil resolves from the returned Uri.
     */
    @Override
    public void onActivityResult(int code, Intent data) {//onPickPhotoResult
        switch (code){
            case REQ_HEAD_IMAGE_TAKE:
                // A taken head image goes to cropping first. Its upload happens only when the crop
                // result arrives as UCrop.REQUEST_CROP.
                PhotoManager.getInstance().cropImage((BaseActivity) getActivity(), PhotoManager.getTakePhotoUri(getActivity()), this);
                break;
            case REQ_HEAD_IMAGE_SELECT:
                PhotoManager.getInstance().cropImage((BaseActivity) getActivity(), data.getData(), this);
                break;
            case REQ_PUBLIC_PHOTO_TAKE:
                // Both album camera cases read the same take_photo.jpg file and rotate it with
                // BitmapUtil before uploading its path.
                File file = FileUtils.getFile("take_photo.jpg", getActivity());
                BitmapUtil.rotateBitmapFile(file);
                uploadImage(file.getPath(), PhotoUtils.ALBUM);
                break;
            case REQ_PUBLIC_PHOTO_SELECT:
                // If the Uri cannot be resolved to a path, uploadImage receives null and shows a
                // toast instead of uploading.
                String imagePath = GalleryUtil.getPath(getActivity(), data.getData());
                uploadImage(imagePath, PhotoUtils.ALBUM);
                break;
            case REQ_PRIVATE_PHOTO_TAKE:
                // Reuses the file variable declared in the public case, because all cases of a
                // switch share one scope.
                file = FileUtils.getFile("take_photo.jpg", getActivity());
                BitmapUtil.rotateBitmapFile(file);
                uploadImage(file.getPath(), PhotoUtils.PRIVATE_ALBUM);
                break;
            case REQ_PRIVATE_PHOTO_SELECT:
                imagePath = GalleryUtil.getPath(getActivity(), data.getData());
                uploadImage(imagePath, PhotoUtils.PRIVATE_ALBUM);
                break;
            case UCrop.REQUEST_CROP://cropped head image
                // Reads the fixed crop_image.jpg file and shows it in the avatar at once as a
                // local preview. After a successful upload, updateLocalProfile replaces the
                // preview through renderHeadImageView with the pending image and label.
                File cropFile = FileUtils.getFile("crop_image.jpg", getActivity());
                ImageLoaderHelper.showCircleImage(getActivity(), FileUtils.getFilePath(cropFile), avatarView, R.drawable.empty_avatar);
                uploadImage(cropFile.getPath(), PhotoUtils.AVATAR);
                break;
        }
    }

    /**
     * Handles results from the activities started in onClick. Only RESULT_OK is acted on, so
     * backing out leaves profileEdit and the views as they were. Text results change profileEdit
     * and the view before the server call is made.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case Constants.REQ_ABOUT_ME:
                    String aboutMe = data.getStringExtra("text");
                    profileEdit.setAboutMe(aboutMe);
                    aboutMeView.setText(aboutMe);
                    updateProfileStringItem("about_me", aboutMe);
                    break;
                case Constants.REQ_ABOUT_MY_MATCH:
                    String aboutMyMatch = data.getStringExtra("text");
                    profileEdit.setAboutMyMatch(aboutMyMatch);
                    aboutMyMatchView.setText(aboutMyMatch);
                    updateProfileStringItem("about_my_match", aboutMyMatch);
                    break;
                case Constants.REQ_HOBBIES:
                    // Hobbies come back as one string and are shown through ProfileHelper's label
                    // array.
                    profileEdit.setHobbies(data.getStringExtra("hobbies"));
                    hobbiesView.setStaticLabels(ProfileHelper.getHobbyStringArray(profileEdit.getHobbies()));
                    updateProfileStringItem("hobbies", profileEdit.getHobbies());
                    break;
                case Constants.REQ_HEAD_LINE:
                    String headline = data.getStringExtra("text");
                    profileEdit.setHeadLine(headline);
                    headlineView.setText(headline);
                    updateProfileStringItem("headline", headline);
                    break;
                // Nothing is sent from here. The name and short description are re-read from
                // UserInfoHolder's profile, not from profileEdit.
                case Constants.REQ_PERSONAL_INFO:
                    nameView.setText(UserInfoHolder.getInstance().getProfile().getNickname());
                    shortDescView.setText(getShortDesc(UserInfoHolder.getInstance().getProfile()));
                    break;
            }
        }
    }

    /**
     * Uploads one image to NetworkService.IMG_UPLOAD with the session token and the type code,
     * then records the returned photo id as pending. A null path ends with a toast and no request.
     * The views change only on success, through updateLocalProfile.
     */
    private void uploadImage(String imagePath, final int type){
        if(imagePath == null){
            ToastUtil.showLong(R.string.upload_image_inaccessible);
            return;
        }
        RequestParams requestParams = new RequestParams();
        requestParams.put("token", SessionManager.getSessionId());
        requestParams.put("type", type);
        Log.i(TAG, "image file path:" + imagePath);
        requestParams.put("photo", PHOTO_FILE);
        File file = new File(imagePath);
        BitmapUtil.compressBitmapFileForUpload(file);
        try {
            // If attaching the file throws IOException, the same toast as for a null path shows
            // and nothing is sent.
            requestParams.put(PHOTO_FILE, file);
        } catch (IOException e) {
            Log.e(TAG, "Load image file failed.", e);
            ToastUtil.showLong(R.string.upload_image_inaccessible);
            return;
        }
        NetworkService.getInstance().submitRequest(getActivity(), NetworkService.IMG_UPLOAD, requestParams, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onCancel() {}

            @Override
            public void onFail(JSONObject response) {
                // Only logged: the user sees no message and no local list changes.
                Log.e(TAG, "Upload image file failed." + response);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The type captured from the uploadImage call decides which pending slot or list
                // the returned id goes to.
                String photoId = response.optString("photo_id");
                updateLocalProfile(photoId, type);
            }
        });
    }

    /**
     * The type codes are 1 for the head image, 3 for public and 4 for private. Other values are
     * ignored. Once the screen is gone the albums are not redrawn; the next start reloads
     * them from the profile.
     */
    private void updateLocalProfile(String photoId, int type){
        switch (type){
            // The avatar id is also stored under headimg_tmp in the profile preferences, and the
            // avatar is redrawn right away, which is what shows the pending label.
            case PhotoUtils.AVATAR:
                profileEdit.setHeadImagePending(photoId);
                UserInfoHolder.getInstance().getProfile().setHeadImagePending(photoId);
                EvriNix.getSharedPreferenceUtils().updatePreference("profile", "headimg_tmp", photoId);
                renderHeadImageView();
                break;
            case PhotoUtils.ALBUM:
                // offerFirst puts the newest upload at the head, and because the adapter lists
                // pending photos first, it becomes the first cell. The list is written to
                // UserInfoHolder's profile, profileEdit and ProfileHelper's storage, so a later
                // initProfile sees it.
                publicPendingPhotoList.offerFirst(photoId);
                UserInfoHolder.getInstance().getProfile().setPublicPendingPhotoList(publicPendingPhotoList);
                profileEdit.setPublicPendingPhotoList(publicPendingPhotoList);
                ProfileHelper.savePublicPendingPhotos(publicPendingPhotoList);
                if(isAdded()){
                    renderPublicPhotoView();
                }
                break;
            case PhotoUtils.PRIVATE_ALBUM:
                privatePendingPhotoList.offerFirst(photoId);
                UserInfoHolder.getInstance().getProfile().setPrivatePendingPhotoList(privatePendingPhotoList);
                profileEdit.setPrivatePendingPhotoList(privatePendingPhotoList);
                ProfileHelper.savePrivatePendingPhotos(privatePendingPhotoList);
                if(isAdded()){
                    renderPrivatePhotoView();
                }
                break;
        }
    }

    /**
     * Posts one string field to user/profile with the token and user id. Only after success is the
     * same key and value written to the profile preferences, so those hold only values the server
     * accepted. A failure is only logged, and the view and profileEdit keep the new value.
     */
    private void updateProfileStringItem(final String key, String value){
        RequestParams requestParams = new RequestParams();
        requestParams.put("token", SessionManager.getSessionId());
        requestParams.put("uid", profileEdit.getId());
        requestParams.put(key, value);
        NetworkService.getInstance().submitRequest("user/profile", requestParams, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onCancel() {}

            @Override
            public void onFail(JSONObject response) {
                Log.e(TAG, "Failed update profile item " + key + response);
            }

            @Override
            public void onSuccess(JSONObject response) {
                EvriNix.getSharedPreferenceUtils().updatePreference("profile", key, value);
            }
        });
    }

    /**
     * Same request as updateProfileIntItem's string counterpart, but
     * ProfileHelper.checkProfileValue is asked first whether the value fits the given option
     * array, and nothing is sent if it does not. Height passes 0 as the array id.
     */
    private void updateProfileIntItem(final String key, int value, @ArrayRes int arrayId){
        if(!ProfileHelper.checkProfileValue(value, arrayId)){
            return;
        }
        RequestParams requestParams = new RequestParams();
        requestParams.put("token", SessionManager.getSessionId());
        requestParams.put("uid", profileEdit.getId());
        requestParams.put(key, value);
        NetworkService.getInstance().submitRequest("user/profile", requestParams, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onCancel() {}

            @Override
            public void onFail(JSONObject response) {
                Log.e(TAG, "Failed update profile item " + key + response);
            }

            @Override
            public void onSuccess(JSONObject response) {
                EvriNix.getSharedPreferenceUtils().updatePreference("profile", key, value);
            }
        });
    }

    /**
     * Deletes one album photo on the server, using action "delete" for an approved photo and
     * "delete_tmp" for a pending one, with type naming the album. Only after success is the id
     * removed from the matching local list. That list is then written to UserInfoHolder's profile,
     * profileEdit and ProfileHelper's storage before the album is redrawn.
     */
    private void deletePhoto(AlbumData albumData, int type){
        RequestParams requestParams = new RequestParams();
        requestParams.put("token", SessionManager.getSessionId());
        requestParams.put("type", type);
        requestParams.put("photo_id", albumData.photo);
        requestParams.put("action", albumData.isProcessed ? "delete" : "delete_tmp");
        NetworkService.getInstance().submitRequest(getActivity(), "user/img_update", requestParams, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onCancel() {}

            @Override
            public void onFail(JSONObject response) {
                // On failure the local lists and the view are left as they were.
                showErrorMessage(TAG, "Delete image failed", response);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // After a successful delete, any type other than the two album codes changes
                // nothing locally.
                if(type == PhotoUtils.ALBUM){
                    if(albumData.isProcessed){
                        // LinkedList.remove(Object) drops only the first matching id and keeps the
                        // rest in order.
                        publicPhotoList.remove(albumData.photo);
                        UserInfoHolder.getInstance().getProfile().setPublicPhotoList(publicPhotoList);
                        profileEdit.setPublicPhotoList(publicPhotoList);
                        ProfileHelper.savePublicPhotos(publicPhotoList);
                    }else{
                        publicPendingPhotoList.remove(albumData.photo);
                        UserInfoHolder.getInstance().getProfile().setPublicPendingPhotoList(publicPendingPhotoList);
                        profileEdit.setPublicPendingPhotoList(publicPendingPhotoList);
                        ProfileHelper.savePublicPendingPhotos(publicPendingPhotoList);
                    }
                    renderPublicPhotoView();
                }else if(type == PhotoUtils.PRIVATE_ALBUM){
                    if(albumData.isProcessed){
                        privatePhotoList.remove(albumData.photo);
                        UserInfoHolder.getInstance().getProfile().setPrivatePhotoList(privatePhotoList);
                        profileEdit.setPrivatePhotoList(privatePhotoList);
                        ProfileHelper.savePrivatePhotos(privatePhotoList);
                    }else{
                        privatePendingPhotoList.remove(albumData.photo);
                        UserInfoHolder.getInstance().getProfile().setPrivatePendingPhotoList(privatePendingPhotoList);
                        profileEdit.setPrivatePendingPhotoList(privatePendingPhotoList);
                        ProfileHelper.savePrivatePendingPhotos(privatePendingPhotoList);
                    }
                    renderPrivatePhotoView();
                }
            }
        });
    }

    /**
     * Wraps a PendingImageView that is itself the row view, and tags that view with this holder.
     */
    private static class AlbumPhotoHolder extends RecyclerView.ViewHolder{
        PendingImageView albumView;

        public AlbumPhotoHolder(View itemView) {
            super(itemView);
            albumView = (PendingImageView) itemView;
            itemView.setTag(this);
        }
    }

    /**
     * Row logic shared by both albums; subclasses supply only the lists that feed the rows and the
     * type code used for deletes. Rows come from getData, which both subclasses rebuild on every
     * call, so positions always match the current pending-then-approved order.
     */
    private abstract class AlbumPhotoAdapter extends RecyclerView.Adapter<AlbumPhotoHolder> implements View.OnClickListener {
        @Override
        public AlbumPhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are built in code as 80dp squares, with the image centre-cropped to fill the
            // square and a size-12 pending label.
            PendingImageView pendingImageView = new PendingImageView(getActivity());
            pendingImageView.setLayoutParams(new ViewGroup.LayoutParams(CommonUtil.dip2px(getActivity(), 80), CommonUtil.dip2px(getActivity(), 80)));
            pendingImageView.getContentImageView().setLayoutParams(new RelativeLayout.LayoutParams(CommonUtil.dip2px(getActivity(), 80), CommonUtil.dip2px(getActivity(), 80)));
            pendingImageView.getContentImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            pendingImageView.setPendingTextSize(12);
            pendingImageView.setPendingText(getResources().getString(R.string.pending));
            return new AlbumPhotoHolder(pendingImageView);
        }

        @Override
        public void onBindViewHolder(AlbumPhotoHolder holder, int position) {
            final AlbumData photoData = getData().get(position);
            String photo = photoData.photo;
            holder.albumView.getContentImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.albumView.setPendingStatus(photoData.isProcessed);
            ImageLoaderHelper.showRoundCornerImage(getActivity(), PhotoUtils.getImageUrl(photo, PhotoUtils.AVATAR, profileEdit.getId()),
                    holder.albumView.getContentImageView(), 0, R.drawable.default_image, false);
            // setTransitionName exists only from API 21, so older devices get no per-position
            // transition name.
            if (Build.VERSION.SDK_INT >= 21) {
                holder.albumView.getContentImageView().setTransitionName("AlbumPhoto" + position);
            }
            holder.albumView.getContentImageView().setTag(position);
            holder.albumView.getContentImageView().setOnClickListener(this);
            // The lambda captures this bind's AlbumData, so the delete acts on that row's photo
            // rather than on a position.
            holder.albumView.setDeleteIconClickListener((v -> deletePhoto(photoData, getViewType())));
        }

        @Override
        public int getItemCount() {
            return getData().size();
        }

        /**
         * Opens AlbumManageActivity on the tapped photo: the position tag becomes start_index, and
         * a new ArrayList of the current rows is passed as images, together with the user id.
         */
        @SuppressLint("RestrictedApi")
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            Intent intent = new Intent(getActivity(), AlbumManageActivity.class);
            intent.putExtra("images", new ArrayList<>(getData()));
            intent.putExtra("start_index", position);
            intent.putExtra("uid", profileEdit.getId());
            ((BaseActivity) getActivity()).startNextActivity(intent);
        }

        /**
         * Rebuilds the rows from the fragment's lists, then redraws every row; the render methods
         * call this after a list changes.
         */
        public void notifyDataChanged() {
            loadData();
            notifyDataSetChanged();
        }

        /**
         * Returns the current rows, pending photos first.
         */
        public abstract LinkedList<AlbumData> getData();

        protected abstract void loadData();

        /**
         * Type code sent with deletes of this album's photos.
         */
        protected abstract int getViewType();
    }

    /**
     * Adapter over the public lists; its deletes use PhotoUtils.ALBUM.
     */
    private class PublicAlbumAdapter extends AlbumPhotoAdapter{
        private LinkedList<AlbumData> data;

        /**
         * Rebuilds on every call instead of returning the cached list, so rows follow
         * publicPhotoList and publicPendingPhotoList even after initProfile replaces those fields.
         */
        @Override
        public LinkedList<AlbumData> getData() {
            loadData();
            return data;
        }

        /**
         * Pending ids come first, marked unprocessed, then approved ids, marked processed. For
         * example, pending [p1] and approved [a1, a2] give rows p1, a1, a2, and only row 0 shows
         * as pending.
         */
        @Override
        protected void loadData() {
            data = new LinkedList<>();
            for(String photo : publicPendingPhotoList){
                data.add(new AlbumData(photo, false));
            }
            for(String photo : publicPhotoList){
                data.add(new AlbumData(photo, true));
            }
        }

        @Override
        protected int getViewType() {
            return PhotoUtils.ALBUM;
        }
    }

    /**
     * Same as PublicAlbumAdapter over the private lists; its deletes use PhotoUtils.PRIVATE_ALBUM.
     */
    private class PrivateAlbumAdapter extends AlbumPhotoAdapter{
        private LinkedList<AlbumData> data;

        @Override
        public LinkedList<AlbumData> getData() {
            loadData();
            return data;
        }

        @Override
        protected void loadData() {
            // Built in the same order as the public rows: pending ids first, then approved ones.
            data = new LinkedList<>();
            for(String photo : privatePendingPhotoList){
                data.add(new AlbumData(photo, false));
            }
            for(String photo : privatePhotoList){
                data.add(new AlbumData(photo, true));
            }
        }

        @Override
        protected int getViewType() {
            return PhotoUtils.PRIVATE_ALBUM;
        }
    }
}
