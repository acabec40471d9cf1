package com.evrinix.trandr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evrinix.trandr.notification.GCMessageReceiver;
import com.evrinix.trandr.presentation.activity.HomeActivity;
import com.evrinix.trandr.tool.MD5Util;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Seeding and driving for the tests of the own profile, album, verification, notifications and links. */
public final class MeKit {
    public static final String PWD = "secret1";

    private MeKit() {
    }

    /** A new user with a nickname, gender 1 and a birthday; returns {email, uid, nickname}. */
    public static String[] user(String name) {
        String email = Backend.newEmail(name), nickname = name + email.substring(name.length(), email.indexOf('_'));
        return new String[] {email, Backend.addUser(email, PWD, "nickname", nickname, "sexuality", "1",
                "birthday", "1990-05-05", "interested_in", "2"), nickname};
    }

    /** Logs the user in through the app, opens Home and selects the tab at index. */
    public static HomeActivity home(String email, int index) {
        Backend.logIn(email, PWD);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tab(home, index);
        return home;
    }

    public static void tab(HomeActivity home, int index) {
        ((TabLayout) home.findViewById(R.id.home_foot_tabs)).getTabAt(index).select();
        Backend.waitFor("tab " + index, () -> home.getActiveFragment().getView() != null);
    }

    /** Posts a form to the API as the app does; returns the JSON answer. */
    public static JSONObject api(String path, String... keyValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                        .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection http = (HttpURLConnection) new URL(Backend.server().baseUrl() + path).openConnection();
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A session token of the user, from user/login. */
    public static String token(String email) {
        return api("user/login", "email", email, "pwd", MD5Util.getMD5_32(PWD)).optString("token");
    }

    /** Delivers a push of the type to the app's push receiver, which fetches user/overview. */
    public static void push(String uid, String type) {
        Intent push = new Intent().putExtra("alert", "{\"uid\":\"" + uid + "\",\"body\":\"news\",\"type\":\"" + type + "\"}");
        Robolectric.buildService(GCMessageReceiver.class, push).create().startCommand(0, 1);
    }

    /** The user's own data as user/overview answers it. */
    public static JSONObject overview(String email) {
        return api("user/overview", "token", token(email)).optJSONObject("user");
    }

    /** Grants camera and storage, then answers the gallery pick the activity started with a small real JPEG. */
    public static void pickPhoto(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File file = jpeg(new File(activity.getCacheDir(), "picked" + System.nanoTime() + ".jpg"));
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Writes a small real JPEG to the file. */
    public static File jpeg(File file) {
        try {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    public static void grantPhotoPermissions(Activity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Clicks the view with the id inside the DialogPlus overlay or popup shown on the activity. */
    public static void clickInOverlay(Activity activity, int id) {
        View content = activity.findViewById(android.R.id.content);
        Backend.waitFor("view " + id, () -> content.findViewById(id) != null);
        content.findViewById(id).performClick();
    }

    /** Runs the main looper's tasks due within the next ms milliseconds. */
    public static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Builds the screen the activity started for a result last, after checking its class. */
    public static <T extends Activity> T open(Activity from, Class<T> screen) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** Hands the result of the finished screen back to the activity that started it. */
    public static void back(Activity from, Activity finished) {
        Backend.waitFor("the screen to finish", finished::isFinishing);
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Drags a picker by rows, upwards (to later rows) for a positive count. */
    public static void drag(View picker, int rows) {
        float y = 500, row = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, picker.getResources().getDisplayMetrics());
        picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
        for (int i = 1; i <= Math.abs(rows); i++) {
            picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, y - Integer.signum(rows) * i * row, 0));
        }
        picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, y - rows * row, 0));
    }

    /** Clicks the row at position in the list of the ListDialog shown on the activity. */
    public static void clickListRow(Activity activity, int position) {
        View content = activity.findViewById(android.R.id.content);
        Backend.waitFor("a list dialog", () -> content.findViewById(R.id.dialog_plus_list_view) != null);
        ListView list = content.findViewById(R.id.dialog_plus_list_view);
        list.performItemClick(null, position, position);
    }
}
