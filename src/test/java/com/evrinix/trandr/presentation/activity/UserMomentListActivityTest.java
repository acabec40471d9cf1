/*
 * Checks the moment list screen in two cases, using the seeding helpers in MomentSeed. For another
 * user, only that user's post is listed, the toolbar shows their nickname and the create button is
 * hidden. For the signed-in user, the screen starts with the empty-state tip, and after a moment
 * is posted through the create screen, the new post appears in the list.
 */
package com.evrinix.trandr.presentation.activity;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.evrinix.trandr.MomentSeed.await;
import static com.evrinix.trandr.MomentSeed.logIn;
import static com.evrinix.trandr.MomentSeed.photo;
import static com.evrinix.trandr.MomentSeed.post;
import static com.evrinix.trandr.MomentSeed.row;
import static com.evrinix.trandr.MomentSeed.text;
import static com.evrinix.trandr.MomentSeed.user;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserMomentListActivityTest {
    @Before
    public void setUp() {
        // Starts the in-process server before each test, so that seeding and login have a backend
        // to talk to.
        Backend.server();
    }

    /**
     * Passes the same uid and nickname extras that other screens use to open the list.
     */
    private static UserMomentListActivity open(String uid, String nickname) {
        return Robolectric.buildActivity(UserMomentListActivity.class,
                new Intent().putExtra("uid", uid).putExtra("nickname", nickname)).setup().get();
    }

    @Test
    public void anotherUsersMomentsAndPostingOnOnesOwn() throws Exception {
        // Element 0 of each returned array is the id that the screen takes as "uid"; element 1 is
        // what the post helpers take.
        String[] ann = user("Ann"), bob = user("Bob");
        post(ann[1], photo(ann[1]), "ann's only");
        post(bob[1], photo(bob[1]), "bob's");
        String me = logIn("Me");

        UserMomentListActivity anns = open(ann[0], "Ann");
        row(anns, "ann's only");
        // Bob's post exists too, so a count of 1 shows that the list is limited to the uid it was
        // opened with.
        assertEquals(1, ((RecyclerView) anns.findViewById(R.id.moment_moment_list)).getAdapter().getItemCount());
        assertEquals("Ann", text(anns.getWindow().getDecorView(), R.id.toolbar_title));
        assertEquals(View.GONE, anns.findViewById(R.id.moment_create).getVisibility());

        UserMomentListActivity mine = open(me, "Me");
        // The tip view exists only after the empty result has been shown, so the test waits for it
        // before reading its text.
        await("the empty own list", () -> mine.findViewById(R.id.no_topic_tip) != null);
        assertEquals("Share your first moment!", text(mine.getWindow().getDecorView(), R.id.no_topic_tip));
        shadowOf(mine.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mine.findViewById(R.id.moment_create).performClick();
        mine.findViewById(R.id.photo_options_choose).performClick();
        // Hands the pick intent to the create-screen helpers, then returns that screen's result
        // code and data to the list, as the system would.
        ShadowActivity.IntentForResult create = CreateMomentActivityTest.pick(mine);
        CreateMomentActivity screen = CreateMomentActivityTest.post(create, "my first");
        shadowOf(mine).receiveResult(create.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        row(mine, "my first");
    }
}
