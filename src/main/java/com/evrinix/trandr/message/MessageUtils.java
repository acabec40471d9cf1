/*
 * Helpers that turn Smack XMPP stanzas into the app's chat model and build requests to the chat
 * server. An incoming chat stanza becomes a ChatMessage, which is archived, posted as a
 * NewMessageEvent on the EventBus and may raise a notification. When the sender is unknown, their
 * details are first fetched over HTTP and then fed back into the same path. Outgoing requests to
 * the server's friendship and archive namespaces are anonymous IQ subclasses that return a
 * prebuilt child element. Every IQ sender returns without sending when the connection is null or
 * not authenticated.
 */
package com.evrinix.trandr.message;

import android.content.Intent;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.event.NewMessageEvent;
import com.evrinix.trandr.model.ChatMessage;
import com.evrinix.trandr.model.Friend;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.ChatActivity;
import com.evrinix.trandr.presentation.activity.HomeActivity;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.fragment.ContactListFragment;
import com.evrinix.trandr.presentation.widget.dialog.VipUpgradeDialog;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.DateTimeUtil;
import com.evrinix.trandr.tool.ProfileHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.parts.Localpart;

public class MessageUtils {
    private static final String TAG = "MessageUtils";

    /**
     * The time starts as the current moment and is replaced only when a DelayInformation extension
     * is present, so late-delivered messages keep their original timestamp. Extensions are matched
     * by class and element name: an ext-info element supplies the type from its msg_type child,
     * and a messageid element supplies the numeric id, where a non-numeric value makes
     * Long.parseLong throw NumberFormatException.
     */
    public static ChatMessage getChatMessage(Message message) {
        ChatMessage cm = new ChatMessage();
        cm.setSender(getLocalpart(message.getFrom()));
        cm.setReceiver(getLocalpart(message.getTo()));
        cm.setMessage(message.getBody());
        cm.setTime(DateTimeUtil.getFormatTime(new Date(), DateTimeUtil.stdFullSdf));

        List<ExtensionElement> exts = message.getExtensions();
        for (int i = 0, size = exts.size(); i < size; i++) {
            ExtensionElement ee = exts.get(i);
            String elementName = ee.getElementName();
            if (ee instanceof StandardExtensionElement && elementName.equals("ext-info")) {
                cm.setType(((StandardExtensionElement) ee).getFirstElement("msg_type").getText());
            } else if (ee instanceof DefaultExtensionElement) {
                DefaultExtensionElement e = (DefaultExtensionElement) ee;
                if (elementName.equals("messageid")) {
                    cm.setId(Long.parseLong(e.getValue("value")));
                }
            } else if (ee instanceof DelayInformation) {
                DelayInformation e = (DelayInformation) ee;
                cm.setTime(DateTimeUtil.getFormatTime(e.getStamp(), DateTimeUtil.stdFullSdf));
            }
        }
        return cm;
    }

    /**
     * Sends one lastmsg IQ that lists every friend in the set as a userid child, so two friends
     * give one lastmsg element holding two userid elements. Send failures are only logged.
     */
    public static void reqLastMessageIQ(XMPPConnection connection, HashSet<Friend> friendSet) {
        if (connection == null || !connection.isAuthenticated()) {
            return;
        }
        DefaultExtensionElement lastMessageElement = new DefaultExtensionElement("lastmsg", "urn:xmpp:friendship");
        IQ.IQChildElementXmlStringBuilder userBuilder = new IQ.IQChildElementXmlStringBuilder(lastMessageElement);
        // Closes the opening tag so that the userid children written next go inside the element.
        userBuilder.rightAngleBracket();
        for (Friend friend : friendSet) {
            userBuilder.element("userid", friend.getId());
        }
        // The override ignores the builder Smack passes in and returns the one filled above, so
        // userBuilder must be complete before the IQ is serialized.
        IQ lastMessageIQ = new IQ("lastmsg") {
            @Override
            protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
                return userBuilder;
            }
        };

        try {
            Log.i(TAG, "Send last msg IQ: " + lastMessageIQ.toXML());
            connection.sendStanza(lastMessageIQ);
        } catch (Exception e) {
            Log.e(TAG, "Send last_message IQ failed: " + e.getMessage());
        }
    }

    /**
     * Asks the server to clear the archive kept with one user. Nothing is sent when there is no
     * authenticated connection or when CommonUtil.empty reports userId as empty, and send errors
     * are only logged.
     */
    public static void clearMessageHistory(XMPPConnection connection, String userId) {
        if (connection == null || !connection.isAuthenticated()) {
            return;
        }
        if (CommonUtil.empty(userId)) {
            return;
        }
        DefaultExtensionElement clearElement = new DefaultExtensionElement("history", "urn:xmpp:archive");
        IQ.IQChildElementXmlStringBuilder userBuilder = new IQ.IQChildElementXmlStringBuilder(clearElement);
        userBuilder.attribute("with", userId);
        // clear="1" is the only thing that tells this request apart from the query in
        // getMessageHistory, which uses the same element and namespace.
        userBuilder.attribute("clear", "1");
        userBuilder.rightAngleBracket();

        IQ clearHistoryIQ = new IQ("history") {
            @Override
            protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
                return userBuilder;
            }
        };

        try {
            Log.i(TAG, "Send clear history IQ: " + clearHistoryIQ.toXML());
            connection.sendStanza(clearHistoryIQ);
        } catch (Exception e) {
            Log.e(TAG, "Send clear history IQ failed: " + e.getMessage());
        }
    }

    /**
     * Sends an unread IQ for messages from userId. When messageId is null the attribute is left
     * out, so the request names only the sender. Failures are logged and not reported to the
     * caller.
     */
    public static void markMessageAsRead(XMPPConnection connection, String userId, String messageId) {
        if (connection == null || !connection.isAuthenticated()) {
            return;
        }
        DefaultExtensionElement markElement = new DefaultExtensionElement("unread", "urn:xmpp:archive");
        IQ.IQChildElementXmlStringBuilder userBuilder = new IQ.IQChildElementXmlStringBuilder(markElement);
        userBuilder.attribute("sender", userId);
        if (messageId != null) {
            userBuilder.attribute("messageid", messageId);
        }
        userBuilder.rightAngleBracket();

        IQ markAsReadIQ = new IQ("unread") {
            @Override
            protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
                return userBuilder;
            }
        };

        // The other IQs here keep Smack's default type, but this one is sent as a set request.
        markAsReadIQ.setType(IQ.Type.set);
        try {
            connection.sendStanza(markAsReadIQ);
        } catch (Exception e) {
            Log.e(TAG, "Send message mark as read IQ failed: " + e.getMessage());
        }
    }

    /**
     * Requests up to 100 archived messages exchanged with userId. The result only says whether the
     * stanza was handed to the connection: false when there is no authenticated connection or the
     * send throws, true otherwise. No reply is awaited here.
     */
    public static boolean getMessageHistory(XMPPConnection connection, String userId) {
        if (connection == null || !connection.isAuthenticated()) {
            return false;
        }
        DefaultExtensionElement historyElement = new DefaultExtensionElement("history", "urn:xmpp:archive");
        IQ.IQChildElementXmlStringBuilder userBuilder = new IQ.IQChildElementXmlStringBuilder(historyElement);
        userBuilder.attribute("with", userId);
        userBuilder.attribute("count", 100);
        userBuilder.rightAngleBracket();

        IQ queryHistoryIQ = new IQ("history") {
            @Override
            protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
                return userBuilder;
            }
        };

        try {
            connection.sendStanza(queryHistoryIQ);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Send history load IQ failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Handles only chat-type stanzas and ignores all others. The message is stored and posted as a
     * NewMessageEvent before the notification decision, so listeners see it whether or not a
     * notification appears.
     */
    public static void receiveMessage(String userId, Message message) {
        if (message.getType() == Message.Type.chat) {
            ChatMessage chatMessage = MessageUtils.getChatMessage(message);

            EvriNix.getMessageArchiveManager().storeMessage(chatMessage);
            EventBus.getDefault().post(new NewMessageEvent(chatMessage.getId(), userId, chatMessage.getMessage(), chatMessage.getTime()));

            if (UserInfoHolder.getInstance().getNotificationSettings().isNewMessageNotification()) {
                // The notification starts on and is turned off when the user is already looking at
                // chats, meaning the contact list tab of HomeActivity or ChatActivity. It is
                // turned back on whenever the app is in the background. For example, with
                // ChatActivity on top but the app backgrounded, it still notifies.
                boolean showNotification = true;
                if (EvriNix.getTopActivity() instanceof HomeActivity) {
                    HomeActivity homeActivity = (HomeActivity) EvriNix.getTopActivity();
                    if (homeActivity.getActiveFragment() instanceof ContactListFragment) {
                        showNotification = false;
                    }
                } else if (EvriNix.getTopActivity() instanceof ChatActivity) {
                    showNotification = false;
                }

                if (EvriNix.isAppInBackend()) {
                    showNotification = true;
                }

                if (showNotification) {
                    EvriNix.getNotificationManager().sendNotification("You got a new message.", "message");
                }
            }
        }
    }

    /**
     * Announces a match that has no message: the id is -1, the body is empty, and the match time
     * stands in the time slot.
     */
    public static void dispatchMatchMessage(String userId, String matchTime) {
        EventBus.getDefault().post(new NewMessageEvent(-1L, userId, "", matchTime));
    }

    /**
     * Fetches the user's profile before the message is handled, so the friend row and the
     * conversation exist first. The work finishes in the callback, after this method has already
     * returned.
     */
    public static void getAndSaveUserDetail(String userId, Message message, String matchTime) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("token", SessionManager.getSessionId());
        requestParams.put("uid", userId);

        NetworkService.getInstance().submitRequest("user/detail", requestParams, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject userJson = response.optJSONObject("user");
                // A response without a user object does nothing, and so does a failed or cancelled
                // request; in those cases the passed message is not processed.
                if (userJson != null) {
                    Friend friend = new Friend();
                    ProfileHelper.initProfile(friend, userJson);
                    friend.setMatchTime(matchTime);
                    EvriNix.getDatabaseService().storeFriend(friend);

                    AppChatManager.getInstance().getConversation(friend);
                    // A null message means the call came from a match, so only a match event is
                    // posted.
                    if (message != null) {
                        MessageUtils.receiveMessage(friend.getId(), message);
                    } else {
                        MessageUtils.dispatchMatchMessage(friend.getId(), matchTime);
                    }
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFail(JSONObject response) {

            }
        });
    }

    /**
     * Only VIP profiles open a chat, and everyone else sees the upgrade dialog. The Friend is
     * built from the People fields with the match time set to now, and it is passed to
     * ChatActivity under the "user" extra.
     */
    public static void showChatPage(BaseActivity activity, People people) {
        if (UserInfoHolder.getInstance().getProfile().isVip()) {
            Friend friend = new Friend(people.getId(), people.getNickname(), people.getHeadImage(), people.getSexuality());
            friend.setMatchTime(DateTimeUtil.getFormatTime(new Date(), DateTimeUtil.stdFullSdf));
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.putExtra("user", friend);
            activity.startNextActivity(intent);
        } else {
            VipUpgradeDialog.create(activity).show();
        }
    }

    public static String getLocalpart(Jid jid) {
        if (jid == null) {
            return "";
        }

        Localpart localpart = jid.getLocalpartOrNull();
        if (localpart != null) {
            return localpart.toString();
        }
        return "";
    }
}
