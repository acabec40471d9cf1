/*
 * Robolectric tests that drive posting a moment from the home screen. The test taps the create
 * button and the choose-photo option, which starts a gallery pick. `pick` answers that pick with a
 * JPEG and returns the create screen's start request. `post` runs that screen, fills in the text,
 * presses post and waits for it to close. The test then reads the moment back from the server and
 * hands the create screen's result to home, so home's list shows the new moment on top. A backend
 * server is set up before each test.
 */
package com.evrinix.trandr.presentation.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.MomentSeed;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.evrinix.trandr.MomentSeed.await;
import static com.evrinix.trandr.MomentSeed.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateMomentActivityTest {
    @Before
    public void setUp() {
        Backend.server();
    }

    /** Picks a JPEG written here as the gallery's answer to the pick the screen started; returns the next started. */
    public static ShadowActivity.IntentForResult pick(Activity activity) throws Exception {
        // The JPEG is written under the activity's own files directory, so the `Uri.fromFile`
        // answer points at a real file the screen can open.
        File jpeg = new File(activity.getFilesDir(), "picked.jpg");
        Files.write(jpeg.toPath(), MomentSeed.jpeg());
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Asserts that the request is a GET_CONTENT pick, so a different intent fails here rather
        // than later in the flow.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        // Once the pick result arrives, home is expected to start the create screen for a result.
        // Returning that request lets the caller launch the screen with its intent and later route
        // the result back under the same request.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Runs the CreateMomentActivity that was started, posts the text with its photo and waits till it closes. */
    public static CreateMomentActivity post(ShadowActivity.IntentForResult create, String text) {
        assertEquals(CreateMomentActivity.class.getName(), create.intent.getComponent().getClassName());
        // The screen is built from the exact intent home started, so whatever home put there about
        // the picked photo reaches it.
        CreateMomentActivity screen = Robolectric.buildActivity(CreateMomentActivity.class, create.intent).setup().get();
        ((EditText) screen.findViewById(R.id.create_moment_content)).setText(text);
        shadowOf(screen).clickMenuItem(R.id.action_post);
        // Posting is asynchronous, so this polls until the screen starts finishing rather than
        // checking at once.
        await("the post", screen::isFinishing);
        return screen;
    }

    @Test
    public void postAPickedPhotoWithText() throws Exception {
        String me = MomentSeed.logIn("Poster");
        HomeActivity home = MomentSeed.openMoments();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        await("the create button", () -> home.findViewById(R.id.moment_create) != null);
        home.findViewById(R.id.moment_create).performClick();
        home.findViewById(R.id.photo_options_choose).performClick();
        ShadowActivity.IntentForResult create = pick(home);
        CreateMomentActivity screen = post(create, "fresh from the gallery");
        assertEquals("Your moment has been posted.", ShadowToast.getTextOfLatestToast());
        // Takes the first entry of this user's moment list as the moment just posted.
        JSONObject posted = MomentSeed.call("moment/user", SessionManager.getSessionId(), "uid", me)
                .optJSONArray("moments").optJSONObject(0);
        assertEquals("fresh from the gallery", posted.optString("text"));
        // The server's size fields, named weight and height as they stand, must read 64 and 48 for
        // the picked image.
        assertEquals(64, posted.optInt("weight"));
        assertEquals(48, posted.optInt("height"));

        // Replays what the framework does when the create screen returns: home receives its result
        // code and intent under the original request.
        shadowOf(home).receiveResult(create.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        RecyclerView list = home.findViewById(R.id.moment_moment_list);
        // A row may exist before it is bound, so the check guards the child count and the content
        // view before comparing the text.
        await("the new moment on top", () -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.moment_content) != null
                && "fresh from the gallery".equals(text(list.getChildAt(0), R.id.moment_content)));
        assertTrue(posted.optString("photo").length() > 0);
    }
}
