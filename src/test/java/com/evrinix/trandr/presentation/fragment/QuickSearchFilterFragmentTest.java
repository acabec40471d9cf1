/*
 * Checks the quick-search grid shown under the home screen's second toolbar tab. It covers the
 * order on each filter tab, paging past the first 20 results, pull-to-refresh, and the position
 * sent for the nearby tab. It also covers what happens when location permission is denied. Users
 * are seeded straight on the test backend and their server fields are changed with Users.set
 * before home opens, and results are read back by nickname.
 */
package com.evrinix.trandr.presentation.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.Users;
import com.evrinix.trandr.presentation.activity.HomeActivity;
import com.evrinix.trandr.presentation.activity.UserDetailsActivity;
import com.google.android.material.tabs.TabLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickSearchFilterFragmentTest {
    @Test
    public void gridSearchesByFilterTypePagesRefreshesAndSendsTheLocation() {
        Users.User me = Users.add("Eli", "sexuality", "1", "birthday", "1990-01-01", "interested_in", "5");
        List<Users.User> seeded = new ArrayList<>();
        // 22 matching users, two more than the 20 on the first page, so a second page exists.
        for (int i = 0; i < 22; i++) {
            seeded.add(Users.add("S" + i, "sexuality", "5", "birthday", "1990-01-01"));
        }
        Object oldest = Users.onServer(seeded.get(0).id());
        // The oldest logs in after the others: first by last login, last of the newbies.
        Users.set(oldest, "loginTime", (Long) Users.field(Users.onServer(seeded.get(21).id()), "loginTime") + 1);
        // S5 and the oldest user are placed near the position simulated below: 0.06 and 0.01 away
        // in ly.
        Users.set(Users.onServer(seeded.get(5).id()), "lx", -21.94);
        Users.set(Users.onServer(seeded.get(5).id()), "ly", 64.20);
        Users.set(oldest, "lx", -21.94);
        Users.set(oldest, "ly", 64.15);
        // Home opens at another position first, so the nearby tab shows that the new position was
        // sent.
        HomeActivity home = Users.home(me, 51.5, -0.12);
        // Reykjavik, where the device moves while Home shows.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(Users.location(64.14, -21.94));

        ((TabLayout) home.findViewById(R.id.quick_match_toolbar_tabs)).getTabAt(1).select();
        // Users.grid is given 20, the size of the first page.
        RecyclerView grid = Users.grid(home, 20);
        assertEquals("S0", Users.nick(grid, 0));
        assertEquals("S21", Users.nick(grid, 1));

        // Scrolling to the last loaded row makes the next page load.
        grid.scrollToPosition(19);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Backend.waitFor("the next page", () -> grid.getAdapter().getItemCount() > 20);
        // Page two carries on the order of page one: S21 at position 1 and then one lower each row
        // gives S2 at 20 and S1 at 21.
        assertEquals("S2", Users.nick(grid, 20));
        assertEquals("S1", Users.nick(grid, 21));

        // Fresh is added after the first load, so it can only appear through a refresh.
        Users.add("Fresh", "sexuality", "5", "birthday", "1990-01-01");
        grid.scrollToPosition(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        SmartRefreshLayout layout = Users.shown(home, R.id.load_more_layout);
        // A drag from y 100 down to 900 at the top of the list acts as pull-to-refresh.
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 900},
                {MotionEvent.ACTION_UP, 900}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 100, touch[1], 0));
        }
        Backend.waitFor("the refreshed first page", () -> "Fresh".equals(Users.nick(grid, 0)));
        // The refresh replaces the list with a new first page of 20 rather than appending to it.
        assertEquals(20, grid.getAdapter().getItemCount());

        ((TabLayout) home.findViewById(R.id.quick_search_tabs)).getTabAt(1).select();
        assertEquals("Fresh", Users.nick(Users.grid(home, 20), 0));
        assertEquals("S21", Users.nick(Users.shown(home, R.id.load_more_grid_view), 1));

        ((TabLayout) home.findViewById(R.id.quick_search_tabs)).getTabAt(2).select();
        // The nearby tab lists two users, the closer one, S0, first.
        RecyclerView nearby = Users.grid(home, 2);
        assertEquals("S0", Users.nick(nearby, 0));
        assertEquals("S5", Users.nick(nearby, 1));
        // The simulated position reaches the server: lx holds the second coordinate given to
        // Users.location, ly the first.
        assertEquals(-21.94, (Double) Users.field(Users.onServer(me.id()), "lx"), 1e-9);
        assertEquals(64.14, (Double) Users.field(Users.onServer(me.id()), "ly"), 1e-9);

        RecyclerView.ViewHolder first = nearby.findViewHolderForAdapterPosition(0);
        first.itemView.findViewById(R.id.quick_search_result_avatar).performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(UserDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen gets the tapped user's id as the uid extra.
        assertEquals(seeded.get(0).id(), details.getStringExtra("uid"));
    }

    @Test
    public void nearbyWithoutPermissionOpensTheAppSettingsAndLoadsOnReturn() {
        Users.User me = Users.add("Ivo", "sexuality", "1", "birthday", "1990-01-01", "interested_in", "5");
        Users.User near = Users.add("Near", "sexuality", "5", "birthday", "1990-01-01");
        Users.set(Users.onServer(near.id()), "lx", 36.83);
        Users.set(Users.onServer(near.id()), "ly", -1.29);
        HomeActivity home = Users.home(me, -1.29, 36.82);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Both location permissions are denied before the search tab opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);

        ((TabLayout) home.findViewById(R.id.quick_match_toolbar_tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) home.findViewById(R.id.quick_search_tabs)).getTabAt(2).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Without permission, the nearby tab shows its no-location view.
        assertEquals(View.VISIBLE, Users.shown(home, R.id.quick_search_no_location).getVisibility());
        Users.shown(home, R.id.quick_search_go_settings).performClick();
        // The app details settings screen is started for a result, which is how the fragment hears
        // of the return.
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // Granted there; the settings screen gives no result, and the grid loads on return.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // A cancelled result still reloads the grid, now that the permission is granted.
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("Near", Users.nick(Users.grid(home, 1), 0));
    }
}
