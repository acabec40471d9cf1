/*
 * Shows another member's profile, or the signed-in user's own, as a screen with an album pager,
 * profile rows and action buttons for rose, chat, favourite, moments, block and report. onCreate
 * reads the target id from the intent and binds views. It then either takes the cached own profile
 * or fetches the profile from "user/detail", and both routes end in updateView, which fills every
 * row and builds the album pages. The flags canSendRose, isFavd, isAlbumRequested and
 * isAlbumAllowed come from the server response. The button handlers and the request callbacks read
 * and update these flags, and the pager adapter serves the page views that updateView
 * pre-inflates.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.message.MessageUtils;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.model.Profile;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.presentation.widget.CircleIndicator;
import com.evrinix.trandr.presentation.widget.SimpleViewPager;
import com.evrinix.trandr.presentation.widget.WrappedLabelLayout;
import com.evrinix.trandr.presentation.widget.dialog.PopupMenuFactory;
import com.evrinix.trandr.presentation.widget.dialog.plus.DialogPlus;
import com.evrinix.trandr.presentation.widget.dialog.plus.OnClickListener;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.ProfileHelper;
import com.evrinix.trandr.tool.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserDetailsActivity extends ToolbarActivity implements View.OnClickListener {

    /**
     * Log tag, also passed as the label to showErrorMessage for the load and private-access
     * requests.
     */
    private static final String TAG = "UserDetails";

    // Marks private photos in the album list
    private static final String PRIVATE_PHOTO_PREFIX = "pp#";

    /**
     * Target user's id, nickname and avatar key from the launching intent's "uid", "nickname" and
     * "headimg" extras. Only uid is required.
     */
    private String uid;
    private String nickname;
    private String headImage;

    /**
     * Profile being shown, null until loaded. The click handlers and updateView test it before
     * use.
     */
    private Profile userDetails;
    /**
     * Server-driven state. It defaults to allowing a rose, and the own-profile branch of onCreate
     * overrides every flag.
     */
    private boolean canSendRose = true;
    private boolean isFavd = false;
    private boolean isAlbumRequested = false;
    private boolean isAlbumAllowed = false;
    /**
     * Number of approved private photos, shown on each locked page. Pending private photos are not
     * counted.
     */
    private int privatePhotoCount = 0;

    private ImageView roseButton;
    private ImageView chatButton;
    private ImageView addFavButton;

    private ImageView avatarView;

    private SimpleViewPager albumPageView;
    private AlbumPagerAdapter albumAdapter;
    private CircleIndicator albumIndicator;

    private TextView nicknameView;
    private ImageView vipIcon;
    private ImageView verifyIcon;
    private TextView shortDescription;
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
    private TextView interestedInPlaceHolder;
    private WrappedLabelLayout interestedInView;
    private TextView relationshipView;
    private TextView childrenView;
    private TextView smokingView;
    private TextView drinkingView;
    private TextView hobbiesPlaceHolder;
    private WrappedLabelLayout hobbiesView;
    private TextView safeSexView;
    private TextView sexualOrientationView;
    private TextView hivTestView;
    private TextView sexualRolePlaceHolder;
    private WrappedLabelLayout sexualRoleView;

    /**
     * Album entries in page order, with private approved photos prefixed by PRIVATE_PHOTO_PREFIX.
     * photoViewList holds one inflated page view per entry at the same index.
     */
    private List<String> albumList = new ArrayList<>();
    private List<View> photoViewList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_details);

        // These ids are assigned before initToolbar() so that the base toolbar setup can use them.
        toolbarId = R.id.main_toolbar;
        rightMenuId = R.menu.menu_more;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar();

        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        nickname = intent.getStringExtra("nickname");
        headImage = intent.getStringExtra("headimg");

        // Without a uid there is nothing to load. The method returns after the toast, leaving the
        // views unbound and making no request.
        if (CommonUtil.empty(uid)) {
            ToastUtil.showShort("Error occurred on show user details");
            return;
        }

        initView();

        // For the signed-in user's own id, no network call is made. Rose is disabled and private
        // photos are shown unblurred.
        if (isOwnerUser()) {
            userDetails = UserInfoHolder.getInstance().getProfile();
            canSendRose = false;
            isFavd = false;
            isAlbumRequested = false;
            isAlbumAllowed = true;
            updateView();
        } else {
            loadUserDetails();
        }
    }

    /**
     * Binds every view field and wires the moments row. It pre-fills the avatar and title from the
     * intent extras so the screen shows something while the details load.
     */
    private void initView() {
        roseButton = findViewById(R.id.user_details_send_rose);
        chatButton = findViewById(R.id.user_details_chat);
        addFavButton = findViewById(R.id.user_details_add_fav);
        avatarView = findViewById(R.id.user_details_avatar);
        albumPageView = findViewById(R.id.user_details_album);
        albumPageView.setViewPagerScrollerDuration(500);
        albumAdapter = new AlbumPagerAdapter();
        albumIndicator = findViewById(R.id.user_details_album_indicator);
        nicknameView = findViewById(R.id.user_details_nickname);
        vipIcon = findViewById(R.id.user_details_vip_icon);
        verifyIcon = findViewById(R.id.user_details_verify_icon);
        shortDescription = findViewById(R.id.user_details_short_desc);
        heightView = findViewById(R.id.user_details_height);
        headlineView = findViewById(R.id.user_details_headline);
        aboutMeView = findViewById(R.id.user_details_about_me);
        aboutMyMatchView = findViewById(R.id.user_details_about_my_match);
        bodyTypeView = findViewById(R.id.user_details_body_type);
        ethnicityView = findViewById(R.id.user_details_ethnicity);
        eyeColorView = findViewById(R.id.user_details_eye_color);
        hairColorView = findViewById(R.id.user_details_hair_color);
        occupationView = findViewById(R.id.user_details_occupation);
        educationView = findViewById(R.id.user_details_education);
        interestedInPlaceHolder = findViewById(R.id.user_details_interested_in_placeholder);
        interestedInView = findViewById(R.id.user_details_interested_in);
        relationshipView = findViewById(R.id.user_details_relationship);
        childrenView = findViewById(R.id.user_details_children);
        smokingView = findViewById(R.id.user_details_smoking);
        drinkingView = findViewById(R.id.user_details_drinking);
        hobbiesPlaceHolder = findViewById(R.id.user_details_hobbies_placeholder);
        hobbiesView = findViewById(R.id.user_details_hobbies);
        safeSexView = findViewById(R.id.user_details_safe_sex);
        sexualOrientationView = findViewById(R.id.user_details_sexual_orientation);
        hivTestView = findViewById(R.id.user_details_hiv_test);
        sexualRolePlaceHolder = findViewById(R.id.user_details_sexual_role_placeholder);
        sexualRoleView = findViewById(R.id.user_details_sexual_role);

        // This listener is attached before any profile exists, which is why onClick checks
        // userDetails for the moments case.
        findViewById(R.id.user_details_moments).setOnClickListener(this);

        if (!CommonUtil.empty(headImage)) {
            ImageLoaderHelper.showRoundCornerImage(this, PhotoUtils.getImageUrl(headImage, PhotoUtils.AVATAR, uid), avatarView, 0, R.drawable.default_image, false);
        }

        if (!CommonUtil.empty(nickname)) {
            setToolbarTitle(nickname);
            nicknameView.setText(nickname);
        }
    }

    /**
     * Posts the session token and uid to "user/detail". On success it builds a Profile from the
     * "user" object and reads the four flags. A response without "user" shows an error and closes
     * the screen, and a cancel also closes it. A failure only shows the error and leaves the
     * screen open.
     */
    private void loadUserDetails() {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("uid", uid);

        NetworkService.getInstance().submitRequest(this, "user/detail", params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onFail(JSONObject errorResponse) {
                showErrorMessage(TAG, "Load user details failed", errorResponse);
            }

            @Override
            public void onSuccess(JSONObject response) {
                JSONObject json = response.optJSONObject("user");
                if (json != null) {
                    userDetails = new Profile();
                    ProfileHelper.initProfile(userDetails, json);
                    // Missing keys fall back to the defaults given here. A response without
                    // can_send_rose still allows a rose, while favd, album_is_requested and
                    // album_is_allowed default to false. For example, {"can_send_rose":0} makes
                    // canSendRose false.
                    canSendRose = json.optInt("can_send_rose", 1) > 0;
                    isFavd = json.optInt("favd", 0) > 0;
                    isAlbumRequested = json.optInt("album_is_requested", 0) > 0;
                    isAlbumAllowed = json.optInt("album_is_allowed", 0) > 0;
                    updateView();
                } else {
                    showErrorMessage(TAG, "Load user details failed", response);
                    finishAndBack();
                }
            }

            @Override
            public void onCancel() {
                finishAndBack();
            }
        });
    }

    /**
     * Only the overflow item is handled here; everything else goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_more){
            showReportPopupMenu();
            return  true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showReportPopupMenu() {

        // The popup is dismissed before acting. A tap on any other view in the layout just closes
        // it.
        PopupMenuFactory.createPopupMenu(this, R.layout.popmenu_report_options, new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View v) {
                dialog.dismiss();

                switch (v.getId()) {
                    case R.id.report_options_block:
                        CommonUtil.blockUser(UserDetailsActivity.this, uid, nickname); break;
                    case R.id.report_options_report:
                        CommonUtil.openReportAbuse(UserDetailsActivity.this, uid); break;
                }
            }
        }, true).show();
    }

    /**
     * Fills the screen from userDetails once it is known. Optional single-value fields are shown
     * only when ProfileHelper.checkProfileValue accepts them against their array resource;
     * otherwise their row container ("_fr") is hidden. Multi-value fields replace their
     * placeholder with label chips or hide both title and value containers.
     */
    private void updateView() {
        if (CommonUtil.empty(userDetails)) {
            return;
        }

        // The profile's nickname is used only when the intent gave none, so an intent nickname
        // always stays on screen.
        if (CommonUtil.empty(nickname)) {
            setToolbarTitle(userDetails.getNickname());
            nicknameView.setText(userDetails.getNickname());
        }
        nicknameView.setTextColor(getResources().getColor(userDetails.isVip() ? R.color.vip_f : R.color.black_333333));
        vipIcon.setVisibility(userDetails.isVip() ? View.VISIBLE : View.GONE);
        verifyIcon.setVisibility(userDetails.isVerified() ? View.VISIBLE : View.GONE);
        shortDescription.setText(getShortDescription());

        // A rose that cannot be sent gets the dimmed icon and no listener. The listener set here
        // stays attached after a successful send, so onClick checks canSendRose again.
        if (canSendRose) {
            roseButton.setOnClickListener(this);
        } else {
            roseButton.setImageResource(R.drawable.rose_d);
        }

        // The chat listener is registered only here, after userDetails is set, so the chat case in
        // onClick can dereference it.
        chatButton.setOnClickListener(this);

        // A user already favourited gets the filled icon and no listener, so addFavorite cannot
        // run for them.
        if (isFavd) {
            addFavButton.setImageResource(R.drawable.favorite_black);
        } else {
            addFavButton.setOnClickListener(this);
        }

        // Free-text fields are written only when non-empty; otherwise whatever text the layout
        // supplies stays.
        if (!CommonUtil.empty(userDetails.getHeadLine())) {
            headlineView.setText(userDetails.getHeadLine());
        }
        if (!CommonUtil.empty(userDetails.getAboutMe())) {
            aboutMeView.setText(userDetails.getAboutMe());
        }
        if (!CommonUtil.empty(userDetails.getAboutMyMatch())) {
            aboutMyMatchView.setText(userDetails.getAboutMyMatch());
        }
        // The height row is shown only for a positive centimetre value. Feet and inches come from
        // separate CommonUtil conversions of that same value and fill the height_ft_inch format
        // string.
        findViewById(R.id.user_details_height_fr).setVisibility(userDetails.getHeight() > 0 ? View.VISIBLE : View.GONE);
        if (userDetails.getHeight() > 0) {
            int ft = CommonUtil.cm2foot(userDetails.getHeight());
            int inch = CommonUtil.cm2inch(userDetails.getHeight());
            heightView.setText(getResources().getString(R.string.height_ft_inch, ft, inch));
        }
        if (ProfileHelper.checkProfileValue(userDetails.getBodyType(), R.array.body_type)) {
            bodyTypeView.setText(ProfileHelper.getBodyTypeText(userDetails.getBodyType()));
        } else {
            findViewById(R.id.user_details_body_type_fr).setVisibility(View.GONE);
        }
        if (ProfileHelper.checkProfileValue(userDetails.getEthnicity(), R.array.ethnicity_list)) {
            ethnicityView.setText(ProfileHelper.getEthnicityText(userDetails.getEthnicity()));
        } else {
            findViewById(R.id.user_details_ethnicity_fr).setVisibility(View.GONE);
        }
        if (ProfileHelper.checkProfileValue(userDetails.getEyeColor(), R.array.eye_color)) {
            eyeColorView.setText(ProfileHelper.getEyeColorText(userDetails.getEyeColor()));
        } else {
            findViewById(R.id.user_details_eye_color_fr).setVisibility(View.GONE);
        }
        if (ProfileHelper.checkProfileValue(userDetails.getHairColor(), R.array.hair_color)) {
            hairColorView.setText(ProfileHelper.getHairColorText(userDetails.getHairColor()));
        } else {
            findViewById(R.id.user_details_hair_color_fr).setVisibility(View.GONE);
        }
        if (ProfileHelper.checkProfileValue(userDetails.getOccupation(), R.array.occupation_list)) {
            occupationView.setText(ProfileHelper.getOccupationText(userDetails.getOccupation()));
        } else {
            findViewById(R.id.user_details_occupation_fr).setVisibility(View.GONE);
        }
        if (ProfileHelper.checkProfileValue(userDetails.getEducation(), R.array.education_list)) {
            educationView.setText(ProfileHelper.getEducationText(userDetails.getEducation()));
        } else {
            findViewById(R.id.user_details_education_fr).setVisibility(View.GONE);
        }
        // Multi-value fields use a placeholder TextView until labels exist. Two containers, the
        // title and the value, are hidden when the field is empty.
        if (!CommonUtil.empty(userDetails.getInterestedIn())) {
            interestedInPlaceHolder.setVisibility(View.GONE);
            interestedInView.setStaticLabels(ProfileHelper.getInterestedInStringArray(userDetails.getInterestedIn()));
        } else {
            findViewById(R.id.user_details_interested_in_fr).setVisibility(View.GONE);
            findViewById(R.id.user_details_interested_in_value_fr).setVisibility(View.GONE);
        }
        if (ProfileHelper.checkProfileValue(userDetails.getRelationship(), R.array.relationship_status)) {
            relationshipView.setText(ProfileHelper.getRelationshipText(userDetails.getRelationship()));
        } else {
            findViewById(R.id.user_details_relationship_fr).setVisibility(View.GONE);
        }
        if (ProfileHelper.checkProfileValue(userDetails.getChildren(), R.array.has_children)) {
            childrenView.setText(ProfileHelper.getChildrenText(userDetails.getChildren()));
        } else {
            findViewById(R.id.user_details_children_fr).setVisibility(View.GONE);
        }
        if (ProfileHelper.checkProfileValue(userDetails.getSmoking(), R.array.smoking_list)) {
            smokingView.setText(ProfileHelper.getSmokingText(userDetails.getSmoking()));
        } else {
            findViewById(R.id.user_details_smoking_fr).setVisibility(View.GONE);
        }
        if (ProfileHelper.checkProfileValue(userDetails.getDrinking(), R.array.drinking_list)) {
            drinkingView.setText(ProfileHelper.getDrinkingText(userDetails.getDrinking()));
        } else {
            findViewById(R.id.user_details_drinking_fr).setVisibility(View.GONE);
        }
        if (!CommonUtil.empty(userDetails.getHobbies())) {
            Log.i(TAG, "hobbies: " + userDetails.getHobbies());
            hobbiesPlaceHolder.setVisibility(View.GONE);
            hobbiesView.setStaticLabels(ProfileHelper.getHobbyStringArray(userDetails.getHobbies()));
        } else {
            findViewById(R.id.user_details_hobbies_fr).setVisibility(View.GONE);
            findViewById(R.id.user_details_hobbies_value_fr).setVisibility(View.GONE);
        }
        if (ProfileHelper.checkProfileValue(userDetails.getSafeSex(), R.array.safe_sex)) {
            safeSexView.setText(ProfileHelper.getSafeSexText(userDetails.getSafeSex()));
        } else {
            findViewById(R.id.user_details_safe_sex_fr).setVisibility(View.GONE);
        }
        if (ProfileHelper.checkProfileValue(userDetails.getSexualOrientation(), R.array.sexual_orientation)) {
            sexualOrientationView.setText(ProfileHelper.getSexualOrientationText(userDetails.getSexualOrientation()));
        } else {
            findViewById(R.id.user_details_sexual_orientation_fr).setVisibility(View.GONE);
        }
        if (ProfileHelper.checkProfileValue(userDetails.getHivTest(), R.array.hiv_test)) {
            hivTestView.setText(ProfileHelper.getHivTestText(userDetails.getHivTest()));
        } else {
            findViewById(R.id.user_details_hiv_test_fr).setVisibility(View.GONE);
        }
        if (!CommonUtil.empty(userDetails.getSexualRole())) {
            sexualRolePlaceHolder.setVisibility(View.GONE);
            sexualRoleView.setStaticLabels(ProfileHelper.getSexualRoleStringArray(userDetails.getSexualRole()));
        } else {
            findViewById(R.id.user_details_sexual_role_fr).setVisibility(View.GONE);
            findViewById(R.id.user_details_sexual_role_value_fr).setVisibility(View.GONE);
        }

        // The album is built only when at least one of the four photo lists is non-empty.
        // Otherwise the single avatar image remains.
        if (!CommonUtil.empty(userDetails.getPublicPhotoList())
            || !CommonUtil.empty(userDetails.getPublicPendingPhotoList())
            || !CommonUtil.empty(userDetails.getPrivatePhotoList())
            || !CommonUtil.empty(userDetails.getPrivatePendingPhotoList())) {
            // The owner sees the wrapped head image, while visitors see the plain head image key.
            // In both cases it is page one.
            if (isOwnerUser()) {
                albumList.add(userDetails.getWrappedHeadImage());
            } else {
                albumList.add(userDetails.getHeadImage());
            }
            // Order is head image, public photos, then (for the owner only) pending public, then
            // prefixed private photos, then (for the owner only) pending private photos without
            // the prefix. A visitor viewing 2 public and 1 private photo gets [head, p1, p2,
            // "pp#"+x], which makes four pages.
            for (String photo : userDetails.getPublicPhotoList()) {
                albumList.add(photo);
            }
            if (isOwnerUser()) {
                for (String photo : userDetails.getPublicPendingPhotoList()) {
                    albumList.add(photo);
                }
            }
            for (String photo : userDetails.getPrivatePhotoList()) {
                albumList.add(PRIVATE_PHOTO_PREFIX + photo);
            }
            if (isOwnerUser()) {
                for (String photo : userDetails.getPrivatePendingPhotoList()) {
                    albumList.add(photo);
                }
            }
            privatePhotoCount = userDetails.getPrivatePhotoList().size();

            // Each entry becomes one page view. A prefixed entry is locked only when the album is
            // not allowed, so the owner and permitted visitors see private photos normally.
            for (String photo : albumList) {
                if (photo.startsWith(PRIVATE_PHOTO_PREFIX) && !isAlbumAllowed) {
                    View photoView = LayoutInflater.from(this).inflate(R.layout.layout_album_private_photo, null);
                    ImageView privatePhotoView = photoView.findViewById(R.id.album_private_photo);
                    TextView privatePhotoCountView = photoView.findViewById(R.id.album_private_photo_count);
                    TextView privatePhotoRequestTipView = photoView.findViewById(R.id.album_private_photo_request_tip);
                    View privatePhotoRequestView = photoView.findViewById(R.id.album_private_photo_request);

                    // substring(3) drops the three-character private prefix. The locked page shows
                    // a blurred copy of the photo and the private photo count.
                    ImageLoaderHelper.showBlurRoundCornerImage(this, PhotoUtils.getImageUrl(photo.substring(3), 1, uid), privatePhotoView, 0, R.drawable.default_image, false);
                    privatePhotoCountView.setText(getResources().getString(R.string.private_photo_count, privatePhotoCount));
                    // If access was already requested, the tip text changes and the request button
                    // becomes invisible while still taking up space. Otherwise a tap sends the
                    // access request.
                    if (isAlbumRequested) {
                        privatePhotoRequestTipView.setText(R.string.access_requested);
                        privatePhotoRequestView.setVisibility(View.INVISIBLE);
                    } else {
                        privatePhotoRequestView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestAccessForPrivatePhoto();
                            }
                        });
                    }

                    photoViewList.add(photoView);
                } else {
                    View photoView = LayoutInflater.from(this).inflate(R.layout.layout_image_pager, null);
                    ImageView photoImageView = photoView.findViewById(R.id.pf_image);

                    // Here the private prefix is stripped so that the photo URL is built from the
                    // bare key.
                    if (photo.startsWith(PRIVATE_PHOTO_PREFIX)) {
                        photo = photo.substring(3);
                    }

                    ImageLoaderHelper.showRoundCornerImage(this, PhotoUtils.getImageUrl(photo, 1, uid), photoImageView, 0, R.drawable.default_image, false);
                    photoViewList.add(photoView);
                }
            }

            // All pages except the current one are kept off-screen, so the pre-inflated views are
            // never detached while swiping.
            albumPageView.setOffscreenPageLimit(photoViewList.size() - 1);
            albumPageView.setAdapter(albumAdapter);
            albumIndicator.setViewPager(albumPageView);
            albumPageView.setVisibility(View.VISIBLE);
            // The pager takes the avatar's place once album pages exist.
            avatarView.setVisibility(View.GONE);
        }

    }

    /**
     * After a successful access request, every locked page is switched to the "requested" state.
     * Only locked pages contain these two ids, so findViewById returns null on normal photo pages
     * and they are skipped.
     */
    private void updatePhotoPager() {
        for (View view : photoViewList) {
            TextView privatePhotoRequestTipView = view.findViewById(R.id.album_private_photo_request_tip);
            View privatePhotoRequestView = view.findViewById(R.id.album_private_photo_request);
            if (privatePhotoRequestTipView != null && privatePhotoRequestView != null & isAlbumRequested) {
                privatePhotoRequestTipView.setText(R.string.access_requested);
                privatePhotoRequestView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Joins age, sexuality text and location description with ", ", for example "29, " + sexuality
     * + ", " + location. It returns an empty string before a profile is loaded.
     */
    private String getShortDescription() {
        return CommonUtil.empty(userDetails) ? "" :
                ProfileHelper.getAge(userDetails.getBirthday()) + ", "
                + ProfileHelper.getSexualityText(userDetails.getSexuality()) + ", "
                + ProfileHelper.getLocationDescription(userDetails);
    }

    @Override
    public void onClick(View view) {
        // The rose and favourite cases recheck their flags because their listeners can outlive the
        // state that enabled them.
        switch (view.getId()) {
            case R.id.user_details_send_rose:
                if (canSendRose) {
                    sendRose();
                }
                break;
            case R.id.user_details_chat:
                // The chat page receives a People built from the loaded profile's id, nickname,
                // head image and sexuality.
                MessageUtils.showChatPage(this, new People(userDetails.getId(), userDetails.getNickname(), userDetails.getHeadImage(), userDetails.getSexuality()));
                break;
            case R.id.user_details_add_fav:
                if (!isFavd) {
                    addFavorite();
                }
                break;
            case R.id.user_details_moments:
                // The moments row is clickable from initView onward, so a tap before the profile
                // loads does nothing.
                if (!CommonUtil.empty(userDetails)) {
                    Intent intent = new Intent(this, UserMomentListActivity.class);
                    intent.putExtra("uid", userDetails.getId());
                    intent.putExtra("nickname", userDetails.getNickname());
                    startNextActivity(intent);
                }
                break;
        }
    }

    /**
     * Sends "user/access" with action "add" for this uid under the key "user_id". On success the
     * flag is set and the locked pages are updated in place. A cancel changes nothing.
     */
    private void requestAccessForPrivatePhoto() {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("user_id", uid);
        params.put("action", "add");

        NetworkService.getInstance().submitRequest(this, "user/access", params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onFail(JSONObject errorResponse) {
                showErrorMessage(TAG, "Request access for private photo failed", errorResponse);
            }

            @Override
            public void onSuccess(JSONObject response) {
                isAlbumRequested = true;
                updatePhotoPager();
                // The adapter serves the same view instances that updatePhotoPager just edited.
                // This call only refreshes the pager, and the edits are visible without recreating
                // pages.
                albumAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * POSTs to "connection/send_rose" through the overload that takes a dialog theme and an
     * animation layout. On success the rose is disabled and its icon dimmed, and on failure the
     * flag is left as it was.
     */
    private void sendRose() {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("uid", uid);

        NetworkService.getInstance().submitRequest(this, R.style.Theme_Light_FullScreenDialogAct, R.layout.dialog_send_rose_anim, "connection/send_rose", "POST", params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onFail(JSONObject errorResponse) {
                showErrorMessage("Send rose", "Rose sent failed", errorResponse);
            }

            @Override
            public void onSuccess(JSONObject response) {
                canSendRose = false;
                roseButton.setImageResource(R.drawable.rose_d);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * POSTs to "connection/fav" with the same dialog-and-animation overload. Success marks the
     * user as favourited and fills the icon; the listener stays attached, but onClick ignores
     * later taps.
     */
    private void addFavorite() {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("uid", uid);

        NetworkService.getInstance().submitRequest(this, R.style.Theme_Light_FullScreenDialogAct, R.layout.dialog_add_fav_anim, "connection/fav", "POST", params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onFail(JSONObject errorResponse) {
                showErrorMessage("Add favorite", "Add favorite failed", errorResponse);
            }

            @Override
            public void onSuccess(JSONObject response) {
                isFavd = true;
                addFavButton.setImageResource(R.drawable.favorite_black);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    protected void setBackTransition() {
        setNextActivityTransition(8);
    }

    /**
     * Compares the target uid with the signed-in profile's id. A null uid is never the owner.
     */
    private boolean isOwnerUser() {
        return uid != null && uid.equals(UserInfoHolder.getInstance().getProfile().getId());
    }

    /**
     * Pager over the pre-inflated views in photoViewList. Page count and position map directly to
     * that list, and each page object is its own view, so isViewFromObject is an identity check.
     */
    private class AlbumPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photoViewList.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The same view instance is added on each instantiation. destroyItem removes it from
            // the container so it can be attached again later.
            View view = photoViewList.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(photoViewList.get(position));
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }
    }
}
