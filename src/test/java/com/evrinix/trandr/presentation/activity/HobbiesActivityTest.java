/*
 * Opens the hobby picker with "2,3" preselected, taps three labels, presses done and checks the
 * returned ids as a set.
 */
package com.evrinix.trandr.presentation.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HobbiesActivityTest {

    @Test
    public void chosenLabelsGoBackOnDone() {
        Backend.server();
        // If each tap toggles a label and the label at position i carries id i+1, then tapping
        // positions 0, 1 and 4 adds 1, removes 2 and adds 5. Keeping 3 gives the expected {1, 3,
        // 5}.
        Intent intent = new Intent().putExtra("hobbies", "2,3");
        HobbiesActivity activity = Robolectric.buildActivity(HobbiesActivity.class, intent).setup().get();
        ViewGroup labels = activity.findViewById(R.id.profile_edit_hobbies_grid);

        labels.getChildAt(0).performClick();
        labels.getChildAt(1).performClick();
        labels.getChildAt(4).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_done);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String hobbies = shadowOf(activity).getResultIntent().getStringExtra("hobbies");
        // The ids are compared as sets, so the order in the returned comma-separated string does
        // not matter.
        assertEquals(new HashSet<>(Arrays.asList("1", "3", "5")), new HashSet<>(Arrays.asList(hobbies.split(","))));
    }
}
