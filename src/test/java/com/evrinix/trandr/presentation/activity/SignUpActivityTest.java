/*
 * Walks sign-up end to end and checks the refusals of its first step. The join test starts at the
 * entry screen and goes through the account form, the about-me step, the photo step, the height
 * and body type step and the headline step until home starts. It then checks through the server's
 * API that every choice was stored, that the password logs in and that the stored avatar is a
 * JPEG. The static helpers find the current step, started screens, popups and alerts.
 */
package com.evrinix.trandr.presentation.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.model.LocationNode;
import com.evrinix.trandr.presentation.fragment.AboutMoreFragment;
import com.evrinix.trandr.presentation.fragment.AddPhotoFragment;
import com.evrinix.trandr.presentation.fragment.CityFragment;
import com.evrinix.trandr.presentation.fragment.ProfileRegFragment;
import com.evrinix.trandr.presentation.fragment.ProfileRegMoreFragment;
import com.evrinix.trandr.presentation.fragment.SignUpFragment;
import com.evrinix.trandr.presentation.fragment.StateFragment;
import com.evrinix.trandr.tool.MD5Util;
import com.google.android.material.textfield.TextInputLayout;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
    @Before
    public void setUp() {
        Backend.server();
    }

    @Test
    public void joinsThroughAllStepsAndLandsHome() throws Exception {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        entry.findViewById(R.id.entry_join).performClick();
        // The join click starts SignUpActivity, and the screen is built from that very intent.
        SignUpActivity act = Robolectric.buildActivity(SignUpActivity.class, started(SignUpActivity.class)).setup().get();
        String email = Backend.newEmail("join");
        View view = step(act, SignUpFragment.class);
        type(view, R.id.sign_up_email_input, email);
        type(view, R.id.sign_up_nickname_input, "Joan");
        type(view, R.id.sign_up_password_input, "secret1");
        view.findViewById(R.id.sign_up_button).performClick();

        view = step(act, AboutMoreFragment.class);
        tap(field(view, R.id.sign_up_birthday_layout));
        // Drags the year wheel 2.1 rows up, toward later values; the server later reports
        // 1985-01-01 as the birthday.
        drag(shown(act, R.id.date_selector_year), -2.1f);
        shown(act, R.id.date_selector_ok).performClick();
        tap(field(view, R.id.sign_up_gender_layout));
        // Gender row 1 is stored as sexuality 2, per the check at the end.
        pick(act, 1);
        settle();
        tap(field(view, R.id.sign_up_interested_in_layout));
        // Interests are a multi-choice list closed by dialog_done; rows 0 and 2 are stored as
        // values 1 and 3.
        pick(act, 0);
        pick(act, 2);
        shown(act, R.id.dialog_done).performClick();
        settle();
        tap(field(view, R.id.sign_up_location_layout));
        ShadowActivity.IntentForResult location = shadowOf(act).getNextStartedActivityForResult();
        LocationActivity loc = Robolectric.buildActivity(LocationActivity.class, location.intent).setup().get();
        View sideBar = loc.findViewById(R.id.fragment_location_side_bar);
        // Integer division first: height / 26 is truncated, then times 20.5 is the middle of the
        // 21st of 26 slots, U. With 520 px that is 20 * 20.5 = 410 px, and 530 px gives the same.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, sideBar.getHeight() / 26 * 20.5f, 0));
        ListView countries = loc.findViewById(R.id.fragment_location_list);
        assertEquals("the side bar's U", "United Kingdom", ((LocationNode)
                countries.getItemAtPosition(countries.getSelectedItemPosition())).name);
        // Each choice swaps in the next level's list fragment, and the city choice finishes the
        // picker.
        row(loc, countries, "United States");
        row(loc, step(loc, StateFragment.class).findViewById(R.id.fragment_location_list), "California");
        row(loc, step(loc, CityFragment.class).findViewById(R.id.fragment_location_list), "San Francisco");
        assertTrue(loc.isFinishing());
        // Passes the picker's result back to the sign-up screen, whose field then shows the city
        // and a country code.
        shadowOf(act).receiveResult(location.intent, Activity.RESULT_OK, shadowOf(loc).getResultIntent());
        assertEquals("San Francisco, US", field(view, R.id.sign_up_location_layout).getText().toString());
        view.findViewById(R.id.about_more_next_button).performClick();

        view = step(act, AddPhotoFragment.class);
        view.findViewById(R.id.add_photo_pick).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        shadowOf(act.getApplication()).grantPermissions(asked.requestedPermissions);
        // The grant array has two entries, so this step expects the photo button to ask for two
        // permissions.
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult gallery = shadowOf(act).getNextStartedActivityForResult();
        // Answers the gallery request with a file URI of a freshly written JPEG; the screen then
        // starts the cropper.
        shadowOf(act).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(jpeg(act)));
        ShadowActivity.IntentForResult crop = shadowOf(act).getNextStartedActivityForResult();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        // The cropper is built from its own intent, and its result code and data go back to the
        // sign-up screen.
        shadowOf(act).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        shadowOf(act).clickMenuItem(R.id.action_next);

        view = step(act, ProfileRegFragment.class);
        tap(view.findViewById(R.id.sign_up_height_input));
        // Drags the height picker 1.1 rows up; the server later reports a height of 160.
        drag(shown(act, R.id.foot_pv), -1.1f);
        shown(act, R.id.tv_select).performClick();
        settle();
        tap(view.findViewById(R.id.sign_up_body_type_input));
        pick(act, 2);
        view.findViewById(R.id.profile_reg_save_button).performClick();

        view = step(act, ProfileRegMoreFragment.class);
        type(view, R.id.sign_up_headline_text, "Hello there");
        type(view, R.id.sign_up_about_me_text, "I like hiking");
        view.findViewById(R.id.profile_reg_save_button).performClick();
        // Waits for the home screen to start, passing over any screens started before it.
        started(HomeActivity.class);

        JSONObject user = api("user/overview", "token", SessionManager.getSessionId()).getJSONObject("user");
        assertEquals("Joan", user.getString("nickname"));
        assertEquals("1985-01-01", user.getString("birthday"));
        assertEquals(2, user.getInt("sexuality"));
        assertEquals("[{\"value\":1},{\"value\":3}]", user.getJSONArray("interested_in").toString());
        assertEquals("3", user.getJSONObject("city").getString("id"));
        assertEquals(160, user.getInt("height"));
        assertEquals(3, user.getInt("body_type"));
        assertEquals("Hello there", user.getString("headline"));
        assertEquals("I like hiking", user.getString("about_me"));
        assertEquals(1, api("user/login", "email", email, "pwd", MD5Util.getMD5_32("secret1")).getInt("code"));
        // The avatar path is built from uid and headimg_tmp and fetched over HTTP from the test
        // server's port.
        HttpURLConnection avatar = (HttpURLConnection) new URL("http://127.0.0.1:" + Backend.server().httpPort() + "/User/"
                + user.getString("uid") + "/userimg/" + user.getString("headimg_tmp") + ".jpg").openConnection();
        try (InputStream in = avatar.getInputStream()) {
            // 0xFF 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void refusesBadInputAndTakenEmail() {
        String email = Backend.newEmail("taken");
        Backend.addUser(email, "secret1", "nickname", "Taken");
        SignUpActivity act = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        View view = step(act, SignUpFragment.class);
        TextInputLayout emailLayout = view.findViewById(R.id.sign_up_email_layout);
        type(view, R.id.sign_up_email_input, "not-an-email");
        type(view, R.id.sign_up_nickname_input, "Joan");
        // With the email well formed, the five-character password is refused next, on the password
        // field.
        type(view, R.id.sign_up_password_input, "12345");
        view.findViewById(R.id.sign_up_button).performClick();
        assertEquals(act.getString(R.string.email_format_error), String.valueOf(emailLayout.getError()));

        type(view, R.id.sign_up_email_input, email);
        view.findViewById(R.id.sign_up_button).performClick();
        TextInputLayout passwordLayout = view.findViewById(R.id.sign_up_password_layout);
        assertEquals(act.getString(R.string.wrong_password), String.valueOf(passwordLayout.getError()));

        type(view, R.id.sign_up_password_input, "secret1");
        view.findViewById(R.id.sign_up_button).performClick();
        // The taken email is only reported after the server answers, so the test waits for the
        // error to appear.
        Backend.waitFor("the email refused", () -> emailLayout.getError() != null);
        assertEquals(act.getString(R.string.email_exists), emailLayout.getError().toString());
        settle();
        assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.fragment_registration) instanceof SignUpFragment);
    }

    /** Waits for the screen's step to be a fragment of the class, lets its animations end, and returns its view. */
    static View step(androidx.fragment.app.FragmentActivity act, Class<? extends Fragment> cls) {
        // LocationActivity keeps its steps in activity_location_frame, and other screens keep
        // theirs in fragment_registration.
        Backend.waitFor(cls.getSimpleName(), () -> cls.isInstance(act.getSupportFragmentManager()
                .findFragmentById(act instanceof LocationActivity ? R.id.activity_location_frame : R.id.fragment_registration)));
        // The fragment is looked up again after settling, so the returned view is the one in place
        // once transitions end.
        settle();
        return act.getSupportFragmentManager().findFragmentById(act instanceof LocationActivity
                ? R.id.activity_location_frame : R.id.fragment_registration).getView();
    }

    /** Waits for the app to start a screen of the class, passing over the others started before; returns its intent. */
    static Intent started(Class<? extends Activity> cls) {
        Intent[] found = new Intent[1];
        Backend.waitFor(cls.getSimpleName(), () -> {
            // Each try takes the next started intent off the queue, so intents for other screens,
            // and any with no component, are used up.
            found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return found[0] != null && found[0].getComponent() != null && found[0].getComponent().getClassName().equals(cls.getName());
        });
        return found[0];
    }

    static void settle() {
        // Moves the main looper's clock on by one second, running the work posted or due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static EditText field(View root, int layoutId) {
        return ((TextInputLayout) root.findViewById(layoutId)).getEditText();
    }

    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Drags a picker by rows (negative: up, to later values). */
    private static void drag(View picker, float rows) {
        // A row is 40 sp; at a scale of 1, rows = -2.1 gives dy = -84 px. The gesture starts at y
        // = 300, and every event has time 0.
        float dy = rows * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, picker.getResources().getDisplayMetrics());
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 300, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 300 + dy, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 300 + dy, 0));
    }

    /** The view of that id in the one popup (DialogPlus) showing over the screen. */
    static View shown(Activity act, int id) {
        ViewGroup content = act.findViewById(android.R.id.content);
        View found = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // A popup is told apart from the screen's own layout by a non-null tag; a second match
            // fails the test instead of picking one.
            if (child.getTag() != null && child.findViewById(id) != null) {
                assertNull("two popups showing", found);
                found = child.findViewById(id);
            }
        }
        assertTrue("no popup with the view", found != null);
        return found;
    }

    /** The message of the alert showing, or null. */
    static String alert(Activity act) {
        ViewGroup content = act.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            TextView tip = content.getChildAt(i).getTag() == null ? null : content.getChildAt(i).findViewById(R.id.alert_dialog_tip);
            if (tip != null) {
                return tip.getText().toString();
            }
        }
        return null;
    }

    private static void pick(Activity act, int position) {
        ListView list = (ListView) shown(act, R.id.dialog_plus_list_view);
        // Passes the list's child at that position as the clicked view, which is null if the row
        // is not laid out.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static void row(Activity act, ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            // Matches the adapter's LocationNode name over every item and throws an AssertionError
            // if none has it.
            if (name.equals(((LocationNode) list.getItemAtPosition(i)).name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static Uri jpeg(Activity act) throws Exception {
        File file = new File(act.getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank 300 x 200 ARGB bitmap, compressed at quality 90 and written to the cache
            // directory as the gallery's answer.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Posts a form straight to the replacement server, as the app's backend sees it, and returns its answer. */
    static JSONObject api(String path, String... fields) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(Backend.server().baseUrl() + path).openConnection();
        // Turning output on makes HttpURLConnection send a POST with the form as its body.
        http.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        // Fields come in key, value pairs, and only the values are URL-encoded; a trailing key
        // without a value is dropped. For ("email", "a@b", "pwd", "x") the body is
        // email=a%40b&pwd=x.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            // The whole answer is read as UTF-8 and parsed as one JSON object; an HTTP error
            // status makes getInputStream throw instead.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
