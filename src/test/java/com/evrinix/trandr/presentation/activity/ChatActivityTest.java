/*
 * Drives chat end to end between the app, logged in as one Peer, and other Peers that talk to the
 * server directly. Most tests match two peers and let one send messages. The other is then logged
 * into the app and opens the conversation by tapping its row in the Chat tab. The messages are
 * then checked on screen, in the local database, on the server and in the unread counters. Other
 * tests cover a contact who has blocked the user, a first message to someone who is not yet a
 * contact, a recreated chat screen, and a report from the chat menu. Peer.logOutAll runs after
 * each test.
 */
package com.evrinix.trandr.presentation.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.Peer;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.Users;
import com.evrinix.trandr.message.AppChatManager;
import com.evrinix.trandr.message.MessageUtils;
import com.evrinix.trandr.model.ChatMessage;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.presentation.fragment.ContactListFragmentTest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    @After
    public void tearDown() {
        Peer.logOutAll();
    }

    /** Opens the chat with the one contact of the Chat tab by tapping its row. */
    private static ChatActivity openChat(HomeActivity home, String nickname) {
        ContactListFragmentTest.row(ContactListFragmentTest.chatTab(home, 1), nickname)
                .findViewById(R.id.contact_item_content).performClick();
        // The row click only records the start request; the chat is built from it so it opens with
        // the extras the app chose.
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The texts of the conversation's rows, sorted: messages sent within one second may show in either order. */
    private static List<String> shown(ChatActivity chat) {
        // Reads only the rows the ListView has as children, so it reflects what is laid out on
        // screen, not the whole adapter.
        ListView list = chat.findViewById(R.id.chat_message_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.chat_message_content)).getText().toString());
        }
        Collections.sort(texts);
        return texts;
    }

    /**
     * The messages the local database holds for that conversation, sorted as the screen's are so
     * the two lists compare equal.
     */
    private static List<String> stored(String with) {
        List<String> texts = new ArrayList<>();
        for (ChatMessage message : EvriNix.getDatabaseService().getChatMessageHistory(with)) {
            texts.add(message.getMessage());
        }
        Collections.sort(texts);
        return texts;
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_send_text)).setText(text);
        chat.findViewById(R.id.message_send_button).performClick();
    }

    /**
     * The server's own unread message count for peer, read from the message badge of
     * user/overview.
     */
    private static int serverUnread(Peer peer) {
        return Peer.post("user/overview", "token", peer.token).optJSONObject("user").optJSONObject("badge").optInt("message");
    }

    @Test
    public void openingChatLoadsHistoryFromServer() throws Exception {
        // Ann exchanges messages while connected directly, then disconnects, so when the app opens
        // the messages can only come from the server's history.
        Peer ann = new Peer("Ann").connect(), bob = new Peer("Bob").connect();
        ann.match(bob);
        ann.send(bob.uid, "hi Bob");
        bob.receive();
        bob.send(ann.uid, "hi Ann");
        ann.receive();
        ann.disconnect();

        ChatActivity chat = openChat(ann.logInToApp().get(), "Bob");
        List<String> both = Arrays.asList("hi Ann", "hi Bob");
        Backend.waitFor("the history", () -> shown(chat).equals(both));
        // Loading the history marks Bob's conversation with "true".
        assertEquals("true", UserInfoHolder.getInstance().getMessageHistoryMark(bob.uid));
        assertEquals(both, stored(bob.uid));
    }

    @Test
    public void sentAndReceivedMessagesAreShownDeliveredAndStored() throws Exception {
        Peer ann = new Peer("Ann"), bob = new Peer("Bob").connect();
        ann.match(bob);
        bob.send(ann.uid, "hello");
        ChatActivity chat = openChat(ann.logInToApp().get(), "Bob");
        Backend.waitFor("the history", () -> shown(chat).equals(Arrays.asList("hello")));

        send(chat, "hi Bob");
        // The input is cleared when send is pressed, before Bob has received anything.
        assertEquals("", ((EditText) chat.findViewById(R.id.message_send_text)).getText().toString());
        assertEquals("hi Bob", bob.receive().getBody());
        bob.send(ann.uid, "how are you?");
        List<String> all = Arrays.asList("hello", "hi Bob", "how are you?");
        Backend.waitFor("the reply", () -> shown(chat).equals(all));
        // Storing can lag behind the screen, so this waits instead of asserting.
        Backend.waitFor("all stored", () -> stored(bob.uid).equals(all));
    }

    @Test
    public void readingConversationMarksItRead() throws Exception {
        Peer ann = new Peer("Ann"), bob = new Peer("Bob").connect();
        ann.match(bob);
        bob.send(ann.uid, "one");
        bob.send(ann.uid, "two");
        HomeActivity home = ann.logInToApp().get();
        Backend.waitFor("two unread", () -> AppChatManager.getInstance().getTotalUnreadMessageNumber() == 2);
        // Counts Bob's rows among the friends, so a second insert for his second message would
        // give 2.
        assertEquals(1, EvriNix.getDatabaseService().getAllFriends().stream().filter(f -> bob.uid.equals(f.getId())).count());
        bob.send(ann.uid, "three");
        // Waits for both the counter and the badge, since the badge is checked on its own view and
        // may update later.
        Backend.waitFor("three unread", () -> AppChatManager.getInstance().getTotalUnreadMessageNumber() == 3
                && ContactListFragmentTest.chatBadge(home) == View.VISIBLE);
        assertEquals(3, serverUnread(ann));

        ChatActivity chat = openChat(home, "Bob");
        // Opening the chat clears the local count at once; the badge, the server and the database
        // catch up afterwards, hence the waits.
        assertEquals(0, AppChatManager.getInstance().getTotalUnreadMessageNumber());
        Backend.waitFor("badge gone", () -> ContactListFragmentTest.chatBadge(home) == View.GONE);
        Backend.waitFor("read on the server", () -> serverUnread(ann) == 0);
        Backend.waitFor("read in the database", () -> EvriNix.getDatabaseService().getChatMessageHistory(bob.uid).stream()
                .allMatch(m -> m.getStatus() == ChatMessage.Status.READED));

        // A message that arrives while the chat is open must show, leave zero unread on the server
        // and add nothing to the local count.
        bob.send(ann.uid, "four");
        Backend.waitFor("the new message", () -> shown(chat).contains("four"));
        Backend.waitFor("read on the server", () -> serverUnread(ann) == 0);
        assertEquals(0, AppChatManager.getInstance().getTotalUnreadMessageNumber());
    }

    @Test
    public void chatWithUserWhoBlockedYouAlertsAndCloses() throws Exception {
        Peer ann = new Peer("Ann"), bob = new Peer("Bob").connect(), carl = new Peer("Carl").connect();
        ann.match(bob);
        bob.send(ann.uid, "bye");
        HomeActivity home = ann.logInToApp().get();
        Backend.waitFor("Bob's message", () -> AppChatManager.getInstance().getTotalUnreadMessageNumber() == 1);
        // Bob blocks Ann on the server after her app has loaded his message, so the app learns of
        // the block only when the chat opens.
        Peer.post("user/block_user", "token", bob.token, "block_user_id", ann.uid);
        ChatActivity chat = openChat(home, "Bob");

        Backend.waitFor("the alert", () -> chat.findViewById(R.id.alert_dialog_tip) != null);
        assertEquals(chat.getString(R.string.have_blocked_by, "Bob"),
                ((TextView) chat.findViewById(R.id.alert_dialog_tip)).getText().toString());
        // By the time the alert shows, Bob is no longer a friend in the local database.
        assertFalse(EvriNix.getDatabaseService().isFriend(bob.uid));
        chat.findViewById(R.id.alert_dialog_ok).performClick();
        assertTrue(chat.isFinishing());
        // The conversation is dropped as well, which is what removes Bob's row from the Chat tab.
        assertFalse(AppChatManager.getInstance().isConversationExists(bob.uid));

        // Bob's row goes, and the next message lists Carl alone, with no nameless row for Bob.
        ContactListFragmentTest.chatTab(home, 0);
        ann.match(carl);
        carl.send(ann.uid, "hi Ann");
        ContactListFragmentTest.row(ContactListFragmentTest.chatTab(home, 1), "Carl");
    }

    @Test
    public void firstMessageToNewContactStoresFriendAndRelationship() throws Exception {
        Peer ann = new Peer("Ann"), dave = new Peer("Dave").connect();
        HomeActivity home = ann.logInToApp().get();
        // Ann and Dave are never matched; VIP status 1 is set on the local profile before the chat
        // with Dave is opened.
        UserInfoHolder.getInstance().getProfile().setVipStatus(1);
        MessageUtils.showChatPage(home, new People(dave.uid, "Dave", "", 1));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        send(chat, "hi Dave");
        assertEquals("hi Dave", dave.receive().getBody());
        // The first message sent is what stores Dave as a friend locally.
        assertTrue(EvriNix.getDatabaseService().isFriend(dave.uid));
        ContactListFragmentTest.chatTab(home, 1);
        // Dave's im/sync then lists exactly one item, Ann, so the relationship exists on the
        // server from her first message.
        Backend.waitFor("the relationship", () -> {
            JSONArray items = Peer.post("im/sync", "token", dave.token).optJSONArray("items");
            return items.length() == 1 && ann.uid.equals(items.optJSONObject(0).optString("uid"));
        });
    }

    @Test
    public void firstMessageAfterRecreationStillStoresFriend() throws Exception {
        Peer ann = new Peer("Ann"), dave = new Peer("Dave").connect();
        HomeActivity home = ann.logInToApp().get();
        UserInfoHolder.getInstance().getProfile().setVipStatus(1);
        MessageUtils.showChatPage(home, new People(dave.uid, "Dave", "", 1));
        // recreate() destroys and rebuilds the activity as a configuration change would, so the
        // first send runs on the new instance.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().recreate().get();

        send(chat, "hi Dave");
        assertEquals("hi Dave", dave.receive().getBody());
        assertTrue(EvriNix.getDatabaseService().isFriend(dave.uid));
    }

    @Test
    public void reportFromChatMenu() throws Exception {
        Peer ann = new Peer("Ann"), bob = new Peer("Bob").connect();
        ann.match(bob);
        bob.send(ann.uid, "spam");
        HomeActivity home = ann.logInToApp().get();
        ChatActivity chat = openChat(home, "Bob");

        // clickMenuItem fires the report item as a tap would; the report screen is built from the
        // request it started.
        shadowOf(chat).clickMenuItem(R.id.action_report);
        ReportAbuseActivity report = Robolectric.buildActivity(ReportAbuseActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        report.findViewById(R.id.report_abuse_reason_option).performClick();
        ((ListView) report.findViewById(R.id.dialog_plus_list_view)).performItemClick(null, 2, 2);
        ((EditText) report.findViewById(R.id.report_abuse_content)).setText("ads in every message");
        report.findViewById(R.id.report_abuse_done).performClick();

        // The success toast is the sign that the server has taken the report.
        Backend.waitFor("the report", () -> report.getString(R.string.report_success).equals(ShadowToast.getTextOfLatestToast()));
        // Reads the server's reports list by reflection; the newest is last and must hold Ann as
        // sender, Bob as subject, the type and the text.
        List<?> reports = Users.field(null, "reports");
        Map<?, ?> last = (Map<?, ?>) reports.get(reports.size() - 1);
        assertEquals(Arrays.asList(ann.uid, bob.uid, "3", "ads in every message"),
                Arrays.asList(last.get("from"), last.get("report_uid"), last.get("type"), last.get("content")));
    }
}
