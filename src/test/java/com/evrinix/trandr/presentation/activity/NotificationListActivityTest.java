/*
 * Tests for the notification list screen. The `post` helper sends form requests straight to the
 * backend as another user's app would. In the first test, Ann's first refresh ends empty. Bob then
 * logs in over raw HTTP and favourites Ann, and a pull-to-refresh drag loads the new notification
 * and lets the spinner end. In the second test, six fans each send a rose, a favourite and an
 * access request, for 18 notifications. Opening the list from the profile tab resets the badge
 * locally and on the server. Paging then shows 15 items and then all 18, and emptying the list
 * clears it both in the app and on the server.
 */
package com.evrinix.trandr.presentation.activity;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.MeKit;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.model.Badge;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationListActivityTest {

    /** Calls the server as another user's app would, with form fields given as name, value pairs. */
    private static JSONObject post(String api, String... fields) throws Exception {
        // Fields alternate name, value. Only values are URL-encoded, and an odd count throws at
        // `fields[i + 1]`.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            // An '&' goes before every pair but the first, for example "email=a&pwd=b".
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(Backend.server().baseUrl() + api).openConnection();
        // Requesting output makes HttpURLConnection send a POST with the form as its body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole response is read as UTF-8 and parsed as one JSON object. An error status makes
        // `getInputStream` throw instead.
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
        // Waits until the empty view shows and the list is back at rest, so the later drag starts
        // from a settled state.
        Touch.settle("the first refresh to end", () -> noData.getVisibility() == View.VISIBLE && list.getTranslationY() == 0);

        // Bob logs in with the hashed password, as the app sends it, and his token is kept for the
        // favourite call.
        String bob = post("user/login", "email", bobEmail, "pwd", MD5Util.getMD5_32("secret1")).getString("token");
        post("connection/fav", "token", bob, "uid", ann);

        // Drags inside the refresh layout from its horizontal middle, a quarter of the way down.
        Touch.drag(layout, layout.getWidth() / 2f, layout.getHeight() / 4f, 0, 400);
        // A positive translation shows the list has been pulled down to start a refresh.
        assertTrue(list.getTranslationY() > 0);

        Backend.waitFor("the new notification", () -> list.getAdapter().getItemCount() == 1);
        // The translation returning to zero marks the spinner's end after the new notification
        // arrived.
        Touch.settle("the spinner to end", () -> list.getTranslationY() == 0);
    }

    @Test
    public void notificationsArePagedAndClearedAndOpeningResetsTheirBadge() throws Exception {
        // From its use below, index 0 logs a user in, index 1 is the uid others target, and index
        // 2 is the name shown in notification text.
        String[] me = MeKit.user("kim"), fan = null;
        // Six fans times three actions each gives the 18 notifications checked on the badge.
        for (int i = 0; i < 6; i++) {
            fan = MeKit.user("fan");
            String token = MeKit.token(fan[0]);
            MeKit.api("connection/send_rose", "token", token, "uid", me[1]);
            MeKit.api("connection/fav", "token", token, "uid", me[1]);
            MeKit.api("user/access", "token", token, "user_id", me[1], "action", "add");
        }
        HomeActivity home = MeKit.home(me[0], 4);
        Badge badge = UserInfoHolder.getInstance().getBadge();
        assertEquals(18, badge.getNotificationCount());
        // The notification icon sits on the active fragment's view. The intent it starts is used
        // to build the list screen.
        home.getActiveFragment().getView().findViewById(R.id.fragment_profile_top_notification_icon).performClick();
        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Backend.waitFor("the badge reset", () -> badge.getNotificationCount() == 0);
        // The badge must be cleared on the server too, not just in the local Badge.
        assertEquals(0, MeKit.overview(me[0]).getJSONObject("badge").getInt("notification"));

        RecyclerView rows = list.findViewById(R.id.notification_list);
        MeKit.later(200);
        // The first page holds 15 items, so the last 3 of the 18 need a second page.
        Backend.waitFor("the first page", () -> rows.getAdapter().getItemCount() == 15);
        MeKit.later(1000);
        String newest = ((TextView) rows.getChildAt(0).findViewById(R.id.notification_item_content)).getText().toString();
        // The newest row comes from the last call made: the final fan's access request. That makes
        // it the "asked to see" text with that fan's name.
        assertTrue(newest, newest.startsWith(fan[2] + " asked to see"));
        // A scroll far past the end reaches the bottom, which is what loads the next page.
        rows.scrollBy(0, 100000);
        Backend.waitFor("the second page", () -> rows.getAdapter().getItemCount() == 18);
        MeKit.later(1000);

        shadowOf(list).clickMenuItem(R.id.action_empty);
        // Confirms the empty action in its dialog.
        MeKit.clickInOverlay(list, R.id.alert_dialog_ok);
        Backend.waitFor("the empty list", () -> rows.getAdapter().getItemCount() == 0
                && list.findViewById(R.id.notification_list_no_data).getVisibility() == View.VISIBLE);
        // The server's list must be empty as well, not just the adapter.
        assertEquals(0, MeKit.api("notification/list", "token", MeKit.token(me[0])).getJSONArray("items").length());
    }
}
