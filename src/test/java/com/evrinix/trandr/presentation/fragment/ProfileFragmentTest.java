/*
 * Drives the profile ("me") tab of HomeActivity end to end against the test backend. Each test
 * clicks the tab's views and follows the editor activities they open. It then checks both the
 * tab's text and the user record that MeKit.overview reads back from the server. The array from
 * MeKit.user is used as login at index 0, user id at index 1 and nickname at index 2. Server
 * answers arrive asynchronously, so results are polled with Backend.waitFor or given looper time
 * with MeKit.later. The UserInfoHolder singleton carries the profile and badge state that those
 * waits read.
 */
package com.evrinix.trandr.presentation.fragment;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.MeKit;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.Users;
import com.evrinix.trandr.model.LocationNode;
import com.evrinix.trandr.presentation.activity.AlbumManageActivity;
import com.evrinix.trandr.presentation.activity.HobbiesActivity;
import com.evrinix.trandr.presentation.activity.HomeActivity;
import com.evrinix.trandr.presentation.activity.LocationActivity;
import com.evrinix.trandr.presentation.activity.PersonalInfoActivity;
import com.evrinix.trandr.presentation.activity.ProfileAboutEditActivity;
import com.evrinix.trandr.presentation.photo.PhotoManager;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.FileUtils;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.time.LocalDate;
import java.time.Period;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    @Before
    public void setUp() {
        // Reaches the backend server before each test, ahead of any user creation, login or API
        // call made below.
        Backend.server();
    }

    @Test
    public void meTabShowsTheLogInProfileAndTheOverviewBadges() {
        // Two users: ann owns the tab, while bob only acts on her through the API with his own
        // token.
        String[] me = MeKit.user("ann"), other = MeKit.user("bob");
        HomeActivity home = MeKit.home(me[0], 4);
        View tab = home.getActiveFragment().getView();
        assertEquals(me[2], text(tab, R.id.fragment_profile_nickname));
        // age() turns the birth year into whole years as of today, so this expectation holds on
        // whatever day the test runs.
        assertEquals(age(1990) + ", Man", text(tab, R.id.fragment_profile_short_desc));
        // Before any album request arrives, the request badge is hidden.
        assertEquals(View.GONE, tab.findViewById(R.id.fragment_profile_album_request_new).getVisibility());

        String token = MeKit.token(other[0]);
        // Four events come from the other user: access granted, a rose, a temporary chat and a
        // pushed album request.
        MeKit.api("user/access", "token", token, "user_id", me[1], "action", "add");
        MeKit.api("connection/send_rose", "token", token, "uid", me[1]);
        MeKit.api("user/temporary_chat", "token", token, "to", me[1]);
        MeKit.push(me[1], "album_request");
        // The other badges are compared only after the notification count has reached 2.
        Backend.waitFor("the overview", () -> UserInfoHolder.getInstance().getBadge().getNotificationCount() == 2);
        assertEquals("1", text(tab, R.id.fragment_profile_album_request_new));
        assertEquals(1, UserInfoHolder.getInstance().getBadge().getNewRoseMeCount());
        // The contact count is read back from the client's shared preferences, not from a view.
        assertEquals(1, EvriNix.getSharedPreferenceUtils().getIntData("contact_info", "contact_count"));
        // Tab index 4 is the me tab opened by MeKit.home above; its icon indicator must show once
        // there are badges.
        View meTabIcon = ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.home_foot_tabs)).getTabAt(4)
                .getCustomView().findViewById(R.id.home_foot_tab_icon_indicator);
        assertEquals(View.VISIBLE, meTabIcon.getVisibility());
    }

    @Test
    public void personalInfoIsSavedThroughUserProfileAndShownOnTheMeTab() throws Exception {
        String[] me = MeKit.user("cat");
        HomeActivity home = MeKit.home(me[0], 4);
        View tab = home.getActiveFragment().getView();
        // The location edit control opens the personal info screen, where all of these fields are
        // edited together.
        tab.findViewById(R.id.fragment_profile_location_edit).performClick();
        PersonalInfoActivity info = MeKit.open(home, PersonalInfoActivity.class);
        ((EditText) info.findViewById(R.id.personal_info_nickname)).setText("Catherine");
        info.findViewById(R.id.personal_info_gender).performClick();
        // Gender is picked from a list; row 1 later shows as Woman on the tab and is stored on the
        // server as sexuality 2.
        MeKit.clickListRow(info, 1);
        info.findViewById(R.id.personal_info_birthday).performClick();
        // One step back on the year wheel turns 1990 into 1989, the year in the birthday that the
        // server reports below.
        MeKit.drag(info.findViewById(R.id.date_selector_year), -1);
        MeKit.clickInOverlay(info, R.id.date_selector_ok);
        info.findViewById(R.id.personal_info_location).performClick();
        LocationActivity place = MeKit.open(info, LocationActivity.class);
        // Country, region and city are picked in turn; each pick waits for its list, and the city
        // id is kept to compare with the server's city.
        pick(place, "Canada");
        pick(place, "Ontario");
        String city = pick(place, "Toronto");
        MeKit.back(info, place);
        // Saving from the action bar sends the edits; the tab is checked only after returning
        // home.
        shadowOf(info).clickMenuItem(R.id.action_save);
        MeKit.back(home, info);

        assertEquals("Catherine", text(tab, R.id.fragment_profile_nickname));
        // With a city set, the short description is age, gender and city name.
        assertEquals(age(1989) + ", Woman, Toronto", text(tab, R.id.fragment_profile_short_desc));
        JSONObject user = MeKit.overview(me[0]);
        assertEquals("Catherine", user.getString("nickname"));
        assertEquals(2, user.getInt("sexuality"));
        assertEquals("1989-05-05", user.getString("birthday"));
        assertEquals(city, user.getJSONObject("city").getString("id"));
    }

    @Test
    public void aboutTextsHobbiesHeightAndOptionListsAreSavedThroughUserProfile() throws Exception {
        String[] me = MeKit.user("dan");
        // Writes the height straight into the server-side user fields, so the tab loads 180 cm on
        // its first display.
        Users.<Map<String, String>>field(Users.onServer(me[1]), "fields").put("height", "180");
        HomeActivity home = MeKit.home(me[0], 4);
        View tab = home.getActiveFragment().getView();
        // 180 cm is about 70.9 in, that is 5 ft 10.9 in, shown as 5 ft 11 in, so the inches are
        // rounded rather than cut off.
        assertEquals("5 ft 11 in", text(tab, R.id.fragment_profile_height));
        // Each row pairs an edit button with the text view it fills.
        int[][] edits = {{R.id.fragment_profile_headline_edit, R.id.fragment_profile_headline},
                {R.id.fragment_profile_about_me_edit, R.id.fragment_profile_about_me},
                {R.id.fragment_profile_about_my_match_edit, R.id.fragment_profile_about_my_match}};
        for (int[] edit : edits) {
            tab.findViewById(edit[0]).performClick();
            ProfileAboutEditActivity about = MeKit.open(home, ProfileAboutEditActivity.class);
            EditText input = about.findViewById(R.id.profile_edit_about_input);
            // This first text holds a blocked word; the editor must refuse it, stay open and show
            // the unwanted-word tip.
            input.setText("Pay me by PayPal");
            shadowOf(about).clickMenuItem(R.id.action_done);
            assertFalse(about.isFinishing());
            assertEquals(about.getString(R.string.content_include_unwanted_word), text(about.findViewById(android.R.id.content), R.id.alert_dialog_tip));
            // The accepted text embeds the target view id, so each field gets a distinct value
            // that can be matched on the server.
            input.setText("Text " + edit[1]);
            shadowOf(about).clickMenuItem(R.id.action_done);
            MeKit.back(home, about);
            assertEquals("Text " + edit[1], text(tab, edit[1]));
        }
        tab.findViewById(R.id.fragment_profile_hobbies_select).performClick();
        HobbiesActivity hobbies = MeKit.open(home, HobbiesActivity.class);
        ViewGroup grid = hobbies.findViewById(R.id.profile_edit_hobbies_grid);
        // Grid positions 1 and 4 are picked; the server is expected to store the ids 2 and 5.
        grid.getChildAt(1).performClick();
        grid.getChildAt(4).performClick();
        shadowOf(hobbies).clickMenuItem(R.id.action_done);
        MeKit.back(home, hobbies);
        tab.findViewById(R.id.fragment_profile_height_select).performClick();
        // Height is set on the feet and inch wheels of a dialog hosted by home.
        MeKit.drag(home.findViewById(R.id.foot_pv), 1);
        MeKit.drag(home.findViewById(R.id.inch_pv), 2);
        MeKit.clickInOverlay(home, R.id.tv_select);
        // Gives the height update a second of looper time before the next picker opens.
        MeKit.later(1000);
        tab.findViewById(R.id.fragment_profile_body_type_select).performClick();
        // Body type row 2 is expected back from the server as body_type 3.
        MeKit.clickListRow(home, 2);
        MeKit.later(1000);
        tab.findViewById(R.id.fragment_profile_interested_in_select).performClick();
        // Interested-in takes rows until the done button applies them; the server then holds two
        // values.
        MeKit.clickListRow(home, 0);
        MeKit.clickInOverlay(home, R.id.dialog_done);

        assertEquals("6 ft 2 in", text(tab, R.id.fragment_profile_height));
        // Polls until the last two edits reach the server before reading the whole record.
        Backend.waitFor("the edits on the server", () -> MeKit.overview(me[0]).optInt("body_type") == 3
                && MeKit.overview(me[0]).optJSONArray("interested_in").length() == 2);
        JSONObject user = MeKit.overview(me[0]);
        assertEquals("Text " + R.id.fragment_profile_headline, user.getString("headline"));
        assertEquals("Text " + R.id.fragment_profile_about_me, user.getString("about_me"));
        assertEquals("Text " + R.id.fragment_profile_about_my_match, user.getString("about_my_match"));
        assertEquals("[2,5]", user.getJSONArray("hobbies").toString());
        // Height is compared in centimetres through the app's own conversion rather than as a
        // literal.
        assertEquals(CommonUtil.footInch2cm(6, 2), user.getInt("height"));
        assertEquals("[{\"value\":2},{\"value\":1}]", user.getJSONArray("interested_in").toString());
    }

    @Test
    public void aTakenPhotoIsCroppedUploadedAndShownAsThePendingAvatar() throws Exception {
        String[] me = MeKit.user("eve");
        HomeActivity home = MeKit.home(me[0], 4);
        View tab = home.getActiveFragment().getView();
        // Permissions are granted up front so the photo options do not stop at a permission
        // request.
        MeKit.grantPhotoPermissions(home);
        tab.findViewById(R.id.fragment_profile_avatar).performClick();
        MeKit.clickInOverlay(home, R.id.photo_options_take);
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a JPEG at the file the app reads after the camera returns, so the OK result below
        // has an image to crop.
        MeKit.jpeg(FileUtils.getFile(PhotoManager.TAKE_PHOTO_FILE_NAME, home));
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        // The crop screen opens next; going back from it returns control to home.
        MeKit.back(home, MeKit.open(home, UCropActivity.class));

        // Right after the crop the status reads removed; it turns to pending once the upload is
        // answered.
        assertEquals(home.getString(R.string.removed), text(tab, R.id.fragment_profile_avatar_status));
        Backend.waitFor("the pending avatar", () -> text(tab, R.id.fragment_profile_avatar_status).equals(home.getString(R.string.pending)));
        JSONObject user = MeKit.overview(me[0]);
        // The new avatar is held in headimg_tmp while headimg stays empty.
        assertEquals("", user.getString("headimg"));
        assertEquals(user.getString("headimg_tmp"), UserInfoHolder.getInstance().getProfile().getHeadImagePending());
        // The pending image must be fetchable at the URL the app builds from it with size argument
        // 1 and the owner's id.
        URL image = new URL(PhotoUtils.getImageUrl(user.getString("headimg_tmp"), 1, me[1]));
        assertTrue(image.openStream().readAllBytes().length > 0);
    }

    @Test
    public void albumPhotosAreUploadedShownPendingBrowsedAndDeleted() throws Exception {
        String[] me = MeKit.user("fay");
        HomeActivity home = MeKit.home(me[0], 4);
        MeKit.grantPhotoPermissions(home);
        // First public upload; it sits in the public pending list until the backend review.
        addPhoto(home, R.id.fragment_profile_add_common_album);
        Backend.waitFor("the upload", () -> UserInfoHolder.getInstance().getProfile().getPublicPendingPhotoList().size() == 1);
        // The backend approves the photo, and a pushed album_request makes the app reload the
        // profile, moving the photo into the public list.
        Backend.server().review(me[1], true);
        MeKit.push(me[1], "album_request");
        Backend.waitFor("the overview", () -> UserInfoHolder.getInstance().getProfile().getPublicPhotoList().size() == 1);
        MeKit.tab(home, 2);
        MeKit.tab(home, 4);
        addPhoto(home, R.id.fragment_profile_add_common_album);
        addPhoto(home, R.id.fragment_profile_add_private_photo);
        Backend.waitFor("the uploads", () -> UserInfoHolder.getInstance().getProfile().getPrivatePendingPhotoList().size() == 1
                && UserInfoHolder.getInstance().getProfile().getPublicPendingPhotoList().size() == 1);
        // Gives the strips time to redraw after the pending lists change.
        MeKit.later(100);
        View tab = home.getActiveFragment().getView();
        ViewGroup publicStrip = tab.findViewById(R.id.fragment_profile_common_album_list);
        ViewGroup privateStrip = tab.findViewById(R.id.fragment_profile_private_photo_list);
        // The public strip holds the pending upload first and the approved photo second; the
        // private strip holds only its pending upload.
        assertEquals(2, publicStrip.getChildCount());
        assertNotNull(publicStrip.getChildAt(0).findViewWithTag("pending"));
        assertNull(publicStrip.getChildAt(1).findViewWithTag("pending"));
        assertNotNull(privateStrip.getChildAt(0).findViewWithTag("pending"));

        publicStrip.getChildAt(0).findViewById(R.id.pending_image_img).performClick();
        // The started intent is built into a real AlbumManageActivity so that its pager can be
        // checked.
        AlbumManageActivity album = Robolectric.buildActivity(AlbumManageActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ViewPager pager = album.findViewById(R.id.image_browse_pager);
        // Both public photos, pending and approved, can be browsed.
        assertEquals(2, pager.getAdapter().getCount());
        pager.arrowScroll(View.FOCUS_RIGHT);
        MeKit.later(1000);
        assertEquals(1, pager.getCurrentItem());

        // Deletes the approved public photo and the pending private one, leaving only the pending
        // public upload.
        publicStrip.getChildAt(1).findViewById(R.id.pending_image_delete_icon).performClick();
        privateStrip.getChildAt(0).findViewById(R.id.pending_image_delete_icon).performClick();
        Backend.waitFor("the deletes", () -> UserInfoHolder.getInstance().getProfile().getPublicPhotoList().isEmpty()
                && UserInfoHolder.getInstance().getProfile().getPrivatePendingPhotoList().isEmpty());
        JSONObject user = MeKit.overview(me[0]);
        assertEquals(0, user.getJSONArray("common_album").length());
        assertEquals(0, user.getJSONArray("private_album_tmp").length());
        assertEquals(1, user.getJSONArray("common_album_tmp").length());
        // The remaining pending photo is also stored in the profile shared preferences under
        // public_photo_tmp_0.
        assertEquals(UserInfoHolder.getInstance().getProfile().getPublicPendingPhotoList().get(0),
                EvriNix.getSharedPreferenceUtils().getData("profile").get("public_photo_tmp_0"));
        MeKit.later(100);
        // After the redraw, the public strip is down to one child.
        assertEquals(1, publicStrip.getChildCount());
    }

    @Test
    public void anAlbumUploadAnsweredAfterTheScreenIsGoneKeepsThePendingPhoto() {
        Backend.logIn(MeKit.user("gus")[0], MeKit.PWD);
        // Builds HomeActivity with a controller so the test can take it through pause, stop and
        // destroy itself.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        MeKit.tab(home.get(), 4);
        MeKit.grantPhotoPermissions(home.get());
        home.get().getActiveFragment().getView().findViewById(R.id.fragment_profile_add_common_album).performClick();
        MeKit.clickInOverlay(home.get(), R.id.photo_options_choose);
        MeKit.pickPhoto(home.get());
        // The activity is gone before the upload can be answered; the pending list lives in the
        // UserInfoHolder singleton and must still receive the photo.
        home.pause().stop().destroy();
        Backend.waitFor("the upload", () -> UserInfoHolder.getInstance().getProfile().getPublicPendingPhotoList().size() == 1);
    }

    /**
     * Uploads through the choose option: opens the photo options from the given button, picks a
     * photo and gives one second of looper time for the upload to start. Photo permissions must
     * already be granted.
     */
    private static void addPhoto(HomeActivity home, int button) {
        home.getActiveFragment().getView().findViewById(button).performClick();
        MeKit.clickInOverlay(home, R.id.photo_options_choose);
        MeKit.pickPhoto(home);
        MeKit.later(1000);
    }

    /**
     * Waits half a second for the list to load, clicks the row whose name matches and returns that
     * node's id; a name not in the list fails the test with an AssertionError.
     */
    private static String pick(LocationActivity activity, String name) {
        MeKit.later(500);
        ListView list = activity.findViewById(R.id.fragment_location_list);
        for (int i = 0; i < list.getCount(); i++) {
            LocationNode node = (LocationNode) list.getItemAtPosition(i);
            if (name.equals(node.name)) {
                list.performItemClick(null, i, i);
                return node.id;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Throws ClassCastException if the view under that id is not a TextView, and
     * NullPointerException if no such view exists.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Counts whole years from the month and day of the birthday that these tests expect on the
     * server, up to today. Period counts only completed years, so a run one day before that
     * anniversary gives one year fewer than subtracting the years.
     */
    private static int age(int year) {
        return Period.between(LocalDate.of(year, 5, 5), LocalDate.now()).getYears();
    }
}
