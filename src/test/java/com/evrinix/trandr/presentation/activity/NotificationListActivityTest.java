package com.evrinix.trandr.presentation.activity;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.MeKit;
import com.evrinix.trandr.R;
import com.evrinix.trandr.model.Badge;
import com.evrinix.trandr.UserInfoHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationListActivityTest {
    @Before
    public void setUp() {
        Backend.server();
    }

    @Test
    public void notificationsArePagedAndClearedAndOpeningResetsTheirBadge() throws Exception {
        String[] me = MeKit.user("kim"), fan = null;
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
        home.getActiveFragment().getView().findViewById(R.id.fragment_profile_top_notification_icon).performClick();
        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Backend.waitFor("the badge reset", () -> badge.getNotificationCount() == 0);
        assertEquals(0, MeKit.overview(me[0]).getJSONObject("badge").getInt("notification"));

        RecyclerView rows = list.findViewById(R.id.notification_list);
        MeKit.later(200);
        Backend.waitFor("the first page", () -> rows.getAdapter().getItemCount() == 15);
        MeKit.later(1000);
        String newest = ((TextView) rows.getChildAt(0).findViewById(R.id.notification_item_content)).getText().toString();
        assertTrue(newest, newest.startsWith(fan[2] + " asked to see"));
        rows.scrollBy(0, 100000);
        Backend.waitFor("the second page", () -> rows.getAdapter().getItemCount() == 18);
        MeKit.later(1000);

        shadowOf(list).clickMenuItem(R.id.action_empty);
        MeKit.clickInOverlay(list, R.id.alert_dialog_ok);
        Backend.waitFor("the empty list", () -> rows.getAdapter().getItemCount() == 0
                && list.findViewById(R.id.notification_list_no_data).getVisibility() == View.VISIBLE);
        assertEquals(0, MeKit.api("notification/list", "token", MeKit.token(me[0])).getJSONArray("items").length());
    }
}
