/*
 * Tests the Chat tab of the home screen through simulated peers connected to the in-process
 * server. One test checks that matched contacts are listed with their last message, per-row unread
 * markers and the tab badge, whether messages arrived while offline or while the app was open. The
 * other swipes a row to clear its history and then delete the contact, and checks the local
 * database, the chat manager and the server after each step. The public static helpers are written
 * to be reused by other tests.
 */
package com.evrinix.trandr.presentation.fragment;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.Peer;
import com.evrinix.trandr.R;
import com.evrinix.trandr.Touch;
import com.evrinix.trandr.Users;
import com.evrinix.trandr.message.AppChatManager;
import com.evrinix.trandr.presentation.activity.HomeActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactListFragmentTest {
    @After
    public void tearDown() {
        // Logs out every peer, so connections from one test do not deliver messages into the next.
        Peer.logOutAll();
    }

    /** Opens the Chat tab and waits until it lists count rows; returns the list. */
    public static RecyclerView chatTab(HomeActivity home, int count) {
        ((TabLayout) home.findViewById(R.id.home_foot_tabs)).getTabAt(2).select();
        Backend.waitFor(count + " chat rows", () -> home.findViewById(R.id.fragment_contact_list_list) != null
                && ((RecyclerView) home.findViewById(R.id.fragment_contact_list_list)).getChildCount() == count);
        return home.findViewById(R.id.fragment_contact_list_list);
    }

    /** The list row of the named contact. */
    public static View row(RecyclerView list, String nickname) {
        // Only rows that are attached are searched, so a contact scrolled off screen is reported
        // as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (nickname.equals(((TextView) list.getChildAt(i).findViewById(R.id.contact_item_nickname)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + nickname);
    }

    /**
     * Returns the visibility of the unread marker on the Chat tab icon, for comparison with View
     * constants.
     */
    public static int chatBadge(HomeActivity home) {
        return ((TabLayout) home.findViewById(R.id.home_foot_tabs)).getTabAt(2).getCustomView()
                .findViewById(R.id.home_foot_tab_icon_indicator).getVisibility();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void chatTabListsMatchesWithLastMessageAndUnread() throws Exception {
        Peer ann = new Peer("Ann").connect(), bob = new Peer("Bob").connect(), carl = new Peer("Carl").connect();
        ann.match(bob);
        ann.match(carl);
        // Ann's peer takes Carl's message live before disconnecting, while Bob's "hello" is sent
        // once she is offline.
        carl.send(ann.uid, "see you");
        assertEquals("see you", ann.receive().getBody());
        ann.disconnect();
        bob.send(ann.uid, "hello");

        HomeActivity home = ann.logInToApp().get();
        // A total of 1 means only Bob's offline message is counted as unread after login, not
        // Carl's.
        Backend.waitFor("Bob's first message", () -> AppChatManager.getInstance().getTotalUnreadMessageNumber() == 1);
        RecyclerView list = chatTab(home, 2);
        bob.send(ann.uid, "are you there?");
        // Bob's second message arrives while the app is open, which raises the total to 2 and must
        // show the badge and update Bob's row.
        Backend.waitFor("Bob's second message", () -> AppChatManager.getInstance().getTotalUnreadMessageNumber() == 2
                && chatBadge(home) == View.VISIBLE
                && "are you there?".equals(text(row(list, "Bob"), R.id.contact_item_last_message)));
        assertEquals("see you", text(row(list, "Carl"), R.id.contact_item_last_message));
        assertEquals(View.GONE, row(list, "Carl").findViewById(R.id.contact_item_new_msg_indicator).getVisibility());
        assertEquals("are you there?", text(row(list, "Bob"), R.id.contact_item_last_message));
        assertEquals(View.VISIBLE, row(list, "Bob").findViewById(R.id.contact_item_new_msg_indicator).getVisibility());
    }

    @Test
    public void swipedRowClearsHistoryAndDeletesContact() throws Exception {
        // Ann is not connected, so Bob's message waits on the server until she logs in to the app.
        Peer ann = new Peer("Ann"), bob = new Peer("Bob").connect();
        ann.match(bob);
        bob.send(ann.uid, "hello");
        HomeActivity home = ann.logInToApp().get();
        RecyclerView list = chatTab(home, 1);
        Backend.waitFor("Bob's message", () -> "hello".equals(text(row(list, "Bob"), R.id.contact_item_last_message)));

        swipeAndConfirm(home, row(list, "Bob"), R.id.contact_item_btn_clear);
        Backend.waitFor("history cleared", () -> text(row(list, "Bob"), R.id.contact_item_last_message).isEmpty());
        assertTrue(EvriNix.getDatabaseService().getChatMessageHistory(bob.uid).isEmpty());
        // On the server, every message from Bob must record Ann in its cleared-by set, as well as
        // being gone from the local database.
        Backend.waitFor("history cleared on the server", () -> Users.<List<?>>field(null, "messages").stream()
                .filter(m -> bob.uid.equals(Users.field(m, "from"))).allMatch(m -> Users.<Set<?>>field(m, "clearedBy").contains(ann.uid)));

        swipeAndConfirm(home, row(list, "Bob"), R.id.contact_item_btn_delete);
        Backend.waitFor("row removed", () -> list.getChildCount() == 0);
        assertTrue(AppChatManager.getInstance().getAllFriends().isEmpty());
        assertFalse(EvriNix.getDatabaseService().isFriend(bob.uid));
        Backend.waitFor("contact removed on the server",
                () -> Peer.post("im/sync", "token", ann.token).optJSONArray("items").length() == 0);
    }

    /** Swipes the row left to reveal its menu, taps the button and confirms the dialog. */
    private static void swipeAndConfirm(HomeActivity home, View row, int button) {
        View swipe = row.findViewById(R.id.contact_item_swipe_menu);
        // Drags from x=600 at half the row's height, 400 px to the left; a positive scroll offset
        // shows that the menu was revealed.
        Touch.drag(swipe, 600, swipe.getHeight() / 2f, -400, 0);
        assertTrue(swipe.getScrollX() > 0);
        row.findViewById(button).performClick();
        home.findViewById(R.id.alert_dialog_ok).performClick();
        // Runs the main looper for a second so the dialog closes and the clear or delete work is
        // posted before the waits begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
