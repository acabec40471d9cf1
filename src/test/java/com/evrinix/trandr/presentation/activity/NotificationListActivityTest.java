package com.evrinix.trandr.presentation.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.Touch;
import com.evrinix.trandr.tool.MD5Util;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationListActivityTest {

    /** Calls the server as another user's app would, with form fields given as name, value pairs. */
    private static JSONObject post(String api, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(Backend.server().baseUrl() + api).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void pullRefreshesAndFinishEndsSpinner() throws Exception {
        String annEmail = Backend.newEmail("ann");
        String bobEmail = Backend.newEmail("bob");
        String ann = Backend.addUser(annEmail, "secret1", "nickname", "Ann", "sexuality", "2", "birthday", "1990-01-01");
        Backend.addUser(bobEmail, "secret1", "nickname", "Bob", "sexuality", "1", "birthday", "1990-01-01");
        Backend.logIn(annEmail, "secret1");

        NotificationListActivity activity = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        SmartRefreshLayout layout = activity.findViewById(R.id.notification_layout);
        RecyclerView list = activity.findViewById(R.id.notification_list);
        View noData = activity.findViewById(R.id.notification_list_no_data);
        Touch.settle("the first refresh to end", () -> noData.getVisibility() == View.VISIBLE && list.getTranslationY() == 0);

        String bob = post("user/login", "email", bobEmail, "pwd", MD5Util.getMD5_32("secret1")).getString("token");
        post("connection/fav", "token", bob, "uid", ann);

        Touch.drag(layout, layout.getWidth() / 2f, layout.getHeight() / 4f, 0, 400);
        assertTrue(list.getTranslationY() > 0);

        Backend.waitFor("the new notification", () -> list.getAdapter().getItemCount() == 1);
        Touch.settle("the spinner to end", () -> list.getTranslationY() == 0);
    }
}
