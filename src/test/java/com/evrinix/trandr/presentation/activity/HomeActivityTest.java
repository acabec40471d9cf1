/*
 * Home screen tests using the Users helpers. In the first, an account without a sexuality field
 * opens home and is asked for its gender. Picking the second label and submitting saves the value
 * 2 both locally and on the server, and the picker disappears. The second test recreates a home
 * activity and checks that restoring it does not leave two QuickMatchFragment instances.
 */
package com.evrinix.trandr.presentation.activity;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.Users;
import com.evrinix.trandr.presentation.fragment.QuickMatchFragment;
import com.evrinix.trandr.presentation.widget.WrappedLabelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void firstOpenWithoutGenderAsksForIt() {
        // The account has a birthday and interested_in but no sexuality field.
        Users.User me = Users.add("Noa", "birthday", "1990-05-01", "interested_in", "1");
        HomeActivity home = Users.home(me, 48.85, 2.35);

        WrappedLabelLayout genders = home.findViewById(R.id.gender_select_list);
        // The label at index 1 is expected to stand for sexuality value 2.
        genders.getChildAt(1).performClick();
        home.findViewById(R.id.gender_select_submit).performClick();
        Backend.waitFor("the gender saved", () -> UserInfoHolder.getInstance().getProfile().getSexuality() == 2);

        // On the server the value sits in the user's "fields" map as the string "2".
        assertEquals("2", Users.<Map<String, String>>field(Users.onServer(me.id()), "fields").get("sexuality"));
        assertNull(home.findViewById(R.id.gender_select_list));
    }

    @Test
    public void aRecreatedHomeKeepsOneFragmentPerTab() {
        Users.User me = Users.add("Ren", "sexuality", "1", "birthday", "1990-01-01", "interested_in", "2");
        Users.home(me, 48.85, 2.35);
        // `recreate()` destroys the activity and rebuilds it from saved state. Counting
        // QuickMatchFragment instances catches a fresh fragment added beside the restored one.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().recreate().get();

        assertEquals(1, home.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof QuickMatchFragment).count());
    }
}
