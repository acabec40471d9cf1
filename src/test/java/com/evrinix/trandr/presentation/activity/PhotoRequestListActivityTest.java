/*
 * Follows the photo-access flow for a user who is asked by two others. Both requests raise the
 * user's badge count to 2, and opening the request list from the profile zeroes it in the app and
 * on the server. Accepting one request and rejecting the other empties the list, and the
 * album_is_allowed flag that user/detail returns to each asker follows those choices. The
 * who-has-access list then shows the accepted user with only the reject control, which revokes
 * access.
 */
package com.evrinix.trandr.presentation.activity;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.MeKit;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoRequestListActivityTest {
    @Before
    public void setUp() {
        Backend.server();
    }

    @Test
    public void requestsAreAcceptedOrRejectedAndAnAccessIsRevoked() throws Exception {
        // Index 0 of each array is what MeKit.token and MeKit.home take, index 1 is the user id
        // sent to the server, and index 2 is the nickname matched against list rows.
        String[] me = MeKit.user("gus"), friend = MeKit.user("hal"), stranger = MeKit.user("ida");
        for (String[] asker : new String[][] {friend, stranger}) {
            MeKit.api("user/access", "token", MeKit.token(asker[0]), "user_id", me[1], "action", "add");
        }
        HomeActivity home = MeKit.home(me[0], 4);
        assertEquals(2, UserInfoHolder.getInstance().getBadge().getPhotoRequestCount());
        PhotoRequestListActivity requests = open(home, R.id.fragment_profile_request_private_photo);
        Backend.waitFor("the badge reset", () -> UserInfoHolder.getInstance().getBadge().getPhotoRequestCount() == 0);
        assertEquals(0, MeKit.overview(me[0]).getJSONObject("badge").getInt("album_request"));
        row(requests, friend[2], R.id.requester_item_accept).performClick();
        row(requests, stranger[2], R.id.requester_item_reject).performClick();
        Backend.waitFor("both handled", () -> rows(requests).getAdapter().getItemCount() == 0);
        assertEquals(1, allowed(friend, me));
        assertEquals(0, allowed(stranger, me));

        PhotoRequestListActivity access = open(home, R.id.fragment_profile_who_access);
        View revoke = row(access, friend[2], R.id.requester_item_reject);
        assertEquals(View.GONE, row(access, friend[2], R.id.requester_item_accept).getVisibility());
        revoke.performClick();
        Backend.waitFor("the revoke", () -> rows(access).getAdapter().getItemCount() == 0);
        assertEquals(0, allowed(friend, me));
    }

    /**
     * Clicks the button on the home screen's current fragment and builds the screen from the
     * intent that click started; getNextStartedActivity takes that intent off the queue, so each
     * call reads the next start in turn.
     */
    private static PhotoRequestListActivity open(HomeActivity home, int button) {
        home.getActiveFragment().getView().findViewById(button).performClick();
        return Robolectric.buildActivity(PhotoRequestListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static RecyclerView rows(PhotoRequestListActivity activity) {
        return activity.findViewById(R.id.fragment_requester_list_list);
    }

    /** The view with the id in the row of the user with the nickname, once the list shows it. */
    private static View row(PhotoRequestListActivity activity, String nickname, int id) {
        View[] found = new View[1];
        // Each try scans only the rows the RecyclerView currently holds as child views; if two
        // rows share the nickname, the later one wins.
        Backend.waitFor(nickname + "'s row", () -> {
            MeKit.later(100);
            for (int i = 0; i < rows(activity).getChildCount(); i++) {
                View row = rows(activity).getChildAt(i);
                if (nickname.equals(((TextView) row.findViewById(R.id.requester_item_nickname)).getText().toString())) {
                    found[0] = row.findViewById(id);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Whether the viewer may see the owner's private album, as user/detail tells the viewer. */
    private static int allowed(String[] viewer, String[] owner) throws Exception {
        JSONObject detail = MeKit.api("user/detail", "token", MeKit.token(viewer[0]), "uid", owner[1]);
        // Read from the viewer's side, so it shows what the owner's choice gave that viewer: 1
        // after accept, and 0 after reject or revoke, as the test asserts.
        return detail.getJSONObject("user").getInt("album_is_allowed");
    }
}
