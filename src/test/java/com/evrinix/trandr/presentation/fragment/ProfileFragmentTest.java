package com.evrinix.trandr.presentation.fragment;

import android.view.View;
import android.widget.TextView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.MeKit;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.presentation.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    @Before
    public void setUp() {
        Backend.server();
    }

    @Test
    public void meTabShowsTheLogInProfileAndTheOverviewBadges() {
        String[] me = MeKit.user("ann"), other = MeKit.user("bob");
        HomeActivity home = MeKit.home(me[0], 4);
        View tab = home.getActiveFragment().getView();
        assertEquals(me[2], text(tab, R.id.fragment_profile_nickname));
        assertEquals(ageNow() + ", Man", text(tab, R.id.fragment_profile_short_desc));
        assertEquals(View.GONE, tab.findViewById(R.id.fragment_profile_album_request_new).getVisibility());

        String token = MeKit.token(other[0]);
        MeKit.api("user/access", "token", token, "user_id", me[1], "action", "add");
        MeKit.api("connection/send_rose", "token", token, "uid", me[1]);
        MeKit.api("user/temporary_chat", "token", token, "to", me[1]);
        MeKit.push(me[1], "album_request");
        Backend.waitFor("the overview", () -> UserInfoHolder.getInstance().getBadge().getNotificationCount() == 2);
        assertEquals("1", text(tab, R.id.fragment_profile_album_request_new));
        assertEquals(1, UserInfoHolder.getInstance().getBadge().getNewRoseMeCount());
        assertEquals(1, EvriNix.getSharedPreferenceUtils().getIntData("contact_info", "contact_count"));
        View meTabIcon = ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.home_foot_tabs)).getTabAt(4)
                .getCustomView().findViewById(R.id.home_foot_tab_icon_indicator);
        assertEquals(View.VISIBLE, meTabIcon.getVisibility());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int ageNow() {
        return java.time.Period.between(java.time.LocalDate.of(1990, 5, 5), java.time.LocalDate.now()).getYears();
    }
}
