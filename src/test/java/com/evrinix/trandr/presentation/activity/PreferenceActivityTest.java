/*
 * Checks the search filter screen in two tests. The first seeds users who each miss one filter and
 * shows that a non-VIP user is turned away from the VIP-only filters. It then makes the user VIP
 * in the app, sets age, gender, location, body type, distance and verification, and saves. The
 * grid must then show only the one user who fits, and reopening the filters must show the saved
 * values. The second test drags both age thumbs to set 30 to 50.
 */
package com.evrinix.trandr.presentation.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.Touch;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.Users;
import com.evrinix.trandr.model.LocationNode;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.presentation.widget.WrappedLabelLayout;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {
    @Test
    public void filtersOfTheShownGridAreSavedAndUsedByItsNextSearch() {
        Users.User me = Users.add("Fay", "sexuality", "1", "birthday", "1990-01-01", "interested_in", "4");
        // Fit keeps every default in fit, so it matches all the filters set below; each of the
        // other six differs in one field, so each is left out by one filter and the grid ends with
        // Fit alone.
        fit("Fit", "sexuality", "3");
        fit("Gus", "sexuality", "4");
        fit("Yan", "birthday", "2000-01-01");
        fit("Ott", "city", "19");
        fit("Sli", "body_type", "1");
        fit("Una", "verifyStatus", 1);
        fit("Far", "ly", 49.0);
        HomeActivity home = Users.home(me, 43.65, -79.38);
        TabLayout tabs = home.findViewById(R.id.quick_match_toolbar_tabs);
        // The grid on tab 1 is loaded first; the filter icon on tab 0 opens the
        // "search_preference" type, while on tab 1 it opens "last_login_preference", which
        // openFilters checks.
        tabs.getTabAt(1).select();
        Users.grid(home, 1);
        tabs.getTabAt(0).select();
        home.findViewById(R.id.quick_match_filter_icon).performClick();
        assertEquals("search_preference", shadowOf(home).getNextStartedActivity().getStringExtra("type"));
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        PreferenceActivity filters = openFilters(home);
        // Before the VIP switch the tip shows. Each VIP-only control, touched with DOWN and UP at
        // (5, 5), opens a popup whose close button the loop presses. The two assertions after the
        // loop check that the controls kept their old values.
        assertEquals(View.VISIBLE, filters.findViewById(R.id.preference_vip_tip_fr).getVisibility());
        for (int id : new int[] {R.id.preference_location_frame, R.id.preference_body_type_frame, R.id.preference_distance_seekbar,
                R.id.preference_verify_switch}) {
            View part = filters.findViewById(id);
            part.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            part.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            filters.findViewById(R.id.dialog_vip_close).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertFalse(((Switch) filters.findViewById(R.id.preference_verify_switch)).isChecked());
        assertEquals("100km+", text(filters, R.id.preference_distance_text));

        View ages = filters.findViewById(R.id.preference_age_seekbar);
        // Two DOWN events at 40% and 80% of the width, with no UP; the values they leave are only
        // read back, so the later check is that the saved range reopens unchanged, not what it is.
        ages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ages.getWidth() * 0.4f, 5, 0));
        ages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ages.getWidth() * 0.8f, 5, 0));
        String minAge = text(filters, R.id.preference_min_age), maxAge = text(filters, R.id.preference_max_age);
        WrappedLabelLayout genders = filters.findViewById(R.id.preference_gender_selector);
        genders.getChildAt(3).performClick();
        genders.getChildAt(2).performClick();

        // The rest is for VIP users only: the test alone makes this one VIP.
        UserInfoHolder.getInstance().getProfile().setVipStatus(1);
        filters.findViewById(R.id.preference_location_frame).performClick();
        Intent picker = shadowOf(filters).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), picker.getComponent().getClassName());
        // Hands the screen the picker's answer directly. Each LocationNode takes an id, a name and
        // its parent's id, chaining Toronto to Ontario to Canada, and the label joins the names
        // city first.
        shadowOf(filters).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("country", new LocationNode("3", "Canada", ""))
                .putExtra("state", new LocationNode("8", "Ontario", "3")).putExtra("city", new LocationNode("20", "Toronto", "8")));
        assertEquals("Toronto - Ontario - Canada", text(filters, R.id.preference_location));
        // Picking list position 2 gives the body type shown as "Athletic", and progress 50 on the
        // distance bar reopens as "50km".
        filters.findViewById(R.id.preference_body_type_frame).performClick();
        ((ListView) filters.findViewById(R.id.dialog_plus_list_view)).performItemClick(null, 2, 2);
        ((SeekBar) filters.findViewById(R.id.preference_distance_seekbar)).setProgress(50);
        filters.findViewById(R.id.preference_verify_switch).performClick();
        filters.findViewById(R.id.preference_save).performClick();
        assertTrue(filters.isFinishing());
        // The filter screen was built on its own, so its result code and intent are handed to the
        // home screen here, after which the grid below holds the new search.
        shadowOf(home).receiveResult(filters.getIntent(), shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());

        RecyclerView grid = Users.grid(home, 1);
        Backend.waitFor("only the one who fits", () -> grid.getAdapter().getItemCount() == 1);
        assertEquals("Fit", Users.nick(grid, 0));

        PreferenceActivity again = openFilters(home);
        assertEquals(minAge, text(again, R.id.preference_min_age));
        assertEquals(maxAge, text(again, R.id.preference_max_age));
        assertEquals("Toronto - Ontario - Canada", text(again, R.id.preference_location));
        assertEquals("Athletic", text(again, R.id.preference_body_type));
        assertEquals("50km", text(again, R.id.preference_distance_text));
        assertTrue(((Switch) again.findViewById(R.id.preference_verify_switch)).isChecked());
    }

    /** Taps the filter icon over the search grid, which must edit the grid's own (last login) filters. */
    private static PreferenceActivity openFilters(HomeActivity home) {
        home.findViewById(R.id.quick_match_filter_icon).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("last_login_preference", intent.getStringExtra("type"));
        return Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A user who fits all filters the test sets, but for key: user/reg fields as strings, others the server's own. */
    private static void fit(String nickname, String key, Object value) {
        // Map.of gives an immutable map of at most ten pairs, exactly the ten here, so copying it
        // into a HashMap is what lets put replace one default.
        Map<String, Object> fields = new HashMap<>(Map.of("sexuality", "3", "birthday", "1965-01-01", "country", "3", "state", "8",
                "city", "20", "body_type", "2", "verifyStatus", 4, "lx", -79.38, "ly", 43.65));
        fields.put(key, value);
        List<String> reg = new ArrayList<>();
        // String values become key/value pairs for Users.add; HashMap order is not fixed, but each
        // key is added right before its own value.
        fields.forEach((k, v) -> {
            if (v instanceof String) {
                reg.add(k);
                reg.add((String) v);
            }
        });
        Object user = Users.onServer(Users.add(nickname, reg.toArray(new String[0])).id());
        // The remaining, non-string values are set on the stored user after it exists.
        fields.forEach((k, v) -> {
            if (!(v instanceof String)) {
                Users.set(user, k, v);
            }
        });
    }

    @Test
    public void ageSliderSetsMinAndMax() {
        String email = Backend.newEmail("sam");
        Backend.addUser(email, "secret1", "nickname", "Sam", "sexuality", "1", "birthday", "1990-05-20",
                "interested_in", "2");
        Backend.logIn(email, "secret1");
        Intent intent = new Intent().putExtra("type", "search_preference");
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        View slider = activity.findViewById(R.id.preference_age_seekbar);
        TextView min = activity.findViewById(R.id.preference_min_age);
        TextView max = activity.findViewById(R.id.preference_max_age);
        // The thumb positions below depend on the width, which is 0 until layout.
        Touch.settle("the slider laid out", () -> slider.getWidth() > 0);

        // The track runs from 18 at the left to 99 at the right, inset by the thumbs' 10dp radius.
        float left = CommonUtil.dip2px(activity, 10);
        // 81 steps span ages 18 to 99; with a width of 830 px and a 10 px inset, each step is (830
        // - 20) / 81 = 10 px.
        float step = (slider.getWidth() - 2 * left) / 81;
        float y = slider.getHeight() / 2f;
        // The left thumb goes from x = 0 to left + 12 steps, age 18 + 12 = 30; the right thumb
        // starts at the right edge and moves left to left + 32 steps, age 18 + 32 = 50.
        Touch.drag(slider, 0, y, left + step * 12, 0);
        Touch.drag(slider, slider.getWidth(), y, left + step * 32 - slider.getWidth(), 0);
        assertEquals("30", min.getText().toString());
        assertEquals("50", max.getText().toString());
    }
}
