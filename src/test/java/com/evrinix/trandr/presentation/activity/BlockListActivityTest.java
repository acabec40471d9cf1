/*
 * Checks that a logged-in, freshly registered user's BlockListActivity, once recreated, holds
 * exactly one fragment rather than a restored one plus a new copy.
 */
package com.evrinix.trandr.presentation.activity;

import com.evrinix.trandr.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BlockListActivityTest {
    @Test
    public void recreatedScreenKeepsOneList() {
        String email = Backend.newEmail("blocker");
        Backend.addUser(email, "secret1", "nickname", "Blocker");
        Backend.logIn(email, "secret1");
        // recreate() rebuilds the activity from its saved state, and the fragment manager restores
        // the fragments it already held from that state.
        BlockListActivity blocks = Robolectric.buildActivity(BlockListActivity.class).setup().recreate().get();
        assertEquals(1, blocks.getSupportFragmentManager().getFragments().size());
    }
}
