package com.evrinix.trandr;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.trandr.presentation.activity.HomeActivity;
import com.evrinix.trandr.tool.MD5Util;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Other users and their moments, made through the server's HTTP API as the app calls it, and the moments tab of the
 * app's own user.
 */
public final class MomentSeed {
    private static final String PASSWORD = "secret1";

    private MomentSeed() {
    }

    /** A new account with that nickname; returns its uid and email. */
    private static String[] account(String nickname) {
        String email = Backend.newEmail(nickname);
        return new String[]{Backend.addUser(email, PASSWORD, "nickname", nickname, "sexuality", "2",
                "birthday", "1990-05-01", "interested_in", "1"), email};
    }

    /** A new account logged in over HTTP; returns its uid and session token. */
    public static String[] user(String nickname) {
        String[] account = account(nickname);
        return new String[]{account[0], call("user/login", null, "email", account[1], "pwd", MD5Util.getMD5_32(PASSWORD))
                .optString("token")};
    }

    /** Uploads a small JPEG (type 2) as CreateMomentActivity does; returns the photo id. */
    public static String photo(String token) {
        String boundary = "b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token
                    + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n2\r\n--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"photo\"\r\n\r\nmoment_image\r\n--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"moment_image\"; filename=\"m.jpg\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            body.write(jpeg());
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return send("user/img_upload", "multipart/form-data; boundary=" + boundary, body.toByteArray()).optString("photo_id");
    }

    /** Posts a moment of that photo (64x48) and text as CreateMomentActivity does; returns the moment id. */
    public static String post(String token, String photo, String text) {
        return call("moment/post", token, "content", text, "photo", photo, "weight", "64", "height", "48").optString("id");
    }

    /** A form POST to the API; returns the answer, failing the test on an error answer. */
    public static JSONObject call(String path, String token, String... params) {
        StringBuilder form = new StringBuilder(token == null ? "" : "token=" + token);
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return send(path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject send(String path, String type, byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Backend.server().baseUrl() + path).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            if (answer.optInt("code") != 1) {
                fail(path + ": " + answer);
            }
            return answer;
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** A small real JPEG, 64x48. */
    public static byte[] jpeg() throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, x * 4 << 16 | y * 5 << 8 | 0x80);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Logs a new user into the app through LoginActivity; returns the uid. */
    public static String logIn(String nickname) {
        String[] me = account(nickname);
        Backend.logIn(me[1], PASSWORD);
        return me[0];
    }

    /** HomeActivity with its moments tab selected. */
    public static HomeActivity openMoments() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.home_foot_tabs)).getTabAt(1).select();
        return home;
    }

    /** Waits for the row of the activity's moment list that shows this text; returns it. */
    public static View row(Activity activity, String text) {
        View[] found = new View[1];
        await(text, () -> (found[0] = find(activity.findViewById(R.id.moment_moment_list), text)) != null);
        return found[0];
    }

    /** The row of the list that shows this text, or null. */
    public static View find(RecyclerView list, String text) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView content = list.getChildAt(i).findViewById(R.id.moment_content);
            if (content != null && content.getVisibility() == View.VISIBLE && text.equals(content.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Like Backend.waitFor, but the main looper's clock moves on, so delayed posts and animations run. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
