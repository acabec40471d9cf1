/*
 * Runs photo verification against the in-process server, driving VerifyPhotoActivity from the
 * profile tab. The first test walks a photo through the statuses 2, 3 and 4: it is submitted from
 * the camera, rejected in review, resubmitted from the gallery, and then approved. Each review
 * reaches the app through a push. The other tests check that a submit answered after the screen is
 * destroyed still sets the status to pending, and that an unreadable gallery file leads to a toast
 * instead of an upload.
 */
package com.evrinix.trandr.presentation.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.MeKit;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.presentation.photo.PhotoManager;
import com.evrinix.trandr.tool.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerifyPhotoActivityTest {
    @Before
    public void setUp() {
        Backend.server();
    }

    @Test
    public void aSubmittedPhotoIsPendingThenFailedThenVerified() throws Exception {
        String[] me = MeKit.user("jon");
        HomeActivity home = MeKit.home(me[0], 4);
        MeKit.grantPhotoPermissions(home);
        VerifyPhotoActivity verify = open(home);
        verify.findViewById(R.id.verify_photo_verify_now).performClick();
        MeKit.clickInOverlay(verify, R.id.photo_options_take);
        Intent camera = shadowOf(verify).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent must carry this extra with the value 2; the default of 0 makes a
        // missing extra fail the check.
        assertEquals(2, camera.getIntExtra("camerasensortype", 0));
        // The result comes back with null data, so the app has to read the photo from the
        // take-photo file; it is written here before the result is delivered.
        MeKit.jpeg(FileUtils.getFile(PhotoManager.TAKE_PHOTO_FILE_NAME, verify));
        shadowOf(verify).receiveResult(camera, Activity.RESULT_OK, null);
        submit(verify);
        // While the status is pending, the "verify again" action is hidden.
        assertEquals(View.GONE, verify.findViewById(R.id.verify_result_verify_again).getVisibility());
        // Reads the status from the server's overview, not the local holder, to show that the
        // submit reached the backend.
        assertEquals(2, MeKit.overview(me[0]).getInt("verify_status"));

        review(me, false);
        // The screen is opened again so it reads the new failed status instead of the one it
        // showed earlier.
        verify = open(home);
        assertEquals(verify.getString(R.string.verify_failed_tip), text(verify, R.id.verify_result_tip));
        verify.findViewById(R.id.verify_result_verify_again).performClick();
        MeKit.later(100);
        verify.findViewById(R.id.verify_photo_verify_now).performClick();
        MeKit.clickInOverlay(verify, R.id.photo_options_choose);
        MeKit.pickPhoto(verify);
        submit(verify);

        review(me, true);
        assertEquals(verify.getString(R.string.verify_success), text(open(home), R.id.verify_result_text));
    }

    @Test
    public void aSubmitAnsweredAfterTheScreenIsGoneLeavesThePhotoPending() {
        ActivityController<VerifyPhotoActivity> verify = chooseInGallery(null);
        verify.get().findViewById(R.id.verify_submit_button).performClick();
        // The screen is torn down before the server's answer is handled; the status must still
        // become 2 in the shared holder.
        verify.pause().stop().destroy();
        Backend.waitFor("the pending status", () -> UserInfoHolder.getInstance().getProfile().getVerifyStatus() == 2);
    }

    @Test
    public void aGalleryPhotoThatCannotBeReadIsNotSubmitted() {
        VerifyPhotoActivity verify = chooseInGallery(Uri.fromFile(new File("/nonexistent/gone.jpg"))).get();
        verify.findViewById(R.id.verify_submit_button).performClick();
        // The unreadable path shows a toast at submit time, which is how the test detects that no
        // upload took place.
        assertEquals(verify.getString(R.string.upload_image_inaccessible), ShadowToast.getTextOfLatestToast());
    }

    /** A new user's verification screen with the photo picked in the gallery (null: a readable one), on the submit step. */
    private static ActivityController<VerifyPhotoActivity> chooseInGallery(Uri photo) {
        // Each call signs up and logs in a new user, so each test starts with no verification
        // status.
        Backend.logIn(MeKit.user("kim")[0], MeKit.PWD);
        ActivityController<VerifyPhotoActivity> verify = Robolectric.buildActivity(VerifyPhotoActivity.class).setup();
        MeKit.grantPhotoPermissions(verify.get());
        verify.get().findViewById(R.id.verify_photo_verify_now).performClick();
        MeKit.clickInOverlay(verify.get(), R.id.photo_options_choose);
        if (photo == null) {
            MeKit.pickPhoto(verify.get());
        } else {
            Intent pick = shadowOf(verify.get()).getNextStartedActivityForResult().intent;
            shadowOf(verify.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        }
        MeKit.later(100);
        return verify;
    }

    private static VerifyPhotoActivity open(HomeActivity home) {
        // Taps the verify entry on the active profile fragment, then builds the activity from the
        // intent that tap started.
        home.getActiveFragment().getView().findViewById(R.id.fragment_profile_verify_photo).performClick();
        VerifyPhotoActivity verify = Robolectric.buildActivity(VerifyPhotoActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        MeKit.later(100);
        return verify;
    }

    /** Keeps the photo private, submits it and waits for the pending result screen. */
    private static void submit(VerifyPhotoActivity verify) {
        MeKit.later(100);
        verify.findViewById(R.id.verify_submit_private).performClick();
        verify.findViewById(R.id.verify_submit_button).performClick();
        Backend.waitFor("the pending screen", () -> verify.findViewById(R.id.verify_result_text) != null
                && text(verify, R.id.verify_result_text).equals(verify.getString(R.string.pending_approval)));
    }

    /** The moderators' review, then the push that makes the app fetch user/overview. */
    private static void review(String[] user, boolean pass) {
        Backend.server().review(user[1], pass);
        MeKit.push(user[1], "album_request");
        // A pass leads to status 4 and a failure to status 3, as seen in the signed-in profile.
        Backend.waitFor("the new status", () -> UserInfoHolder.getInstance().getProfile().getVerifyStatus() == (pass ? 4 : 3));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
