/*
 * Drives the location picker through three levels: country, then state, then city. The `pick`
 * helper idles the main looper so the list reflects the previous click, finds the row by name and
 * clicks it. The test checks that each level's parent id links to the level above. It also checks
 * that, after the city, the screen finishes with all three nodes' names in its result extras.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.evrinix.trandr.R;
import com.evrinix.trandr.model.LocationNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {
    @Test
    public void picksACountryThenOneOfItsStatesThenOneOfItsCities() {
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class, new Intent()).setup().get();
        LocationNode country = pick(activity, "United States");
        LocationNode state = pick(activity, "California");
        // The state's parent being the country's id shows the second list held that country's
        // states.
        assertEquals(country.id, state.parent);
        LocationNode city = pick(activity, "Los Angeles");
        assertEquals(state.id, city.parent);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        Intent result = shadow.getResultIntent();
        assertEquals(country.name, ((LocationNode) result.getSerializableExtra("country")).name);
        assertEquals(state.name, ((LocationNode) result.getSerializableExtra("state")).name);
        assertEquals(city.name, ((LocationNode) result.getSerializableExtra("city")).name);
    }

    /** Clicks the row named so in the list shown now, after checking the list holds more than it. */
    private static LocationNode pick(LocationActivity activity, String name) {
        // Running pending main-thread work lets the list update after the previous click before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.fragment_location_list);
        // Requiring more than one row makes a list reduced to a single entry fail here.
        assertTrue(list.getCount() > 1);
        for (int i = 0; i < list.getCount(); i++) {
            LocationNode node = (LocationNode) list.getItemAtPosition(i);
            if (name.equals(node.name)) {
                // The click passes no view, and uses the row index as both position and id.
                list.performItemClick(null, i, i);
                return node;
            }
        }
        // If no row has the name, the failure names what was missing.
        throw new AssertionError(name + " not listed");
    }
}
