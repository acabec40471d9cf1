/*
 * Handles server IQ replies that carry chat messages, branching on the packet type the IQ
 * providers build. For a history reply of type result, every message is marked read and stored
 * through the database service. The messages are then appended to the Conversation for the reply's
 * peer, a ChatHistoryEvent is posted only if that conversation is being chatted in, and a
 * "history_mark" preference is set to "true" for that peer. For a last-message reply, result
 * messages are marked read and stored, and then a RefreshFriendDataTask is started.
 */
package com.evrinix.trandr.message.handler;

import android.util.Log;

import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.event.ChatHistoryEvent;
import com.evrinix.trandr.message.AppChatManager;
import com.evrinix.trandr.message.MessageService;
import com.evrinix.trandr.message.RefreshFriendDataTask;
import com.evrinix.trandr.message.packet.HistoryMessageItems;
import com.evrinix.trandr.message.packet.LastMessageItems;
import com.evrinix.trandr.model.ChatMessage;
import com.evrinix.trandr.model.Conversation;
import com.evrinix.trandr.tool.CommonUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class IQStanzaListener implements StanzaListener {

    private static final String TAG = IQStanzaListener.class.getSimpleName();
    private MessageService service;

    public IQStanzaListener(MessageService service) {
        this.service = service;
    }

    @Override
    public void processStanza(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException {
        if (stanza instanceof HistoryMessageItems) {
            HistoryMessageItems items = (HistoryMessageItems) stanza;
            if (items.getType() == IQ.Type.result) {
                List<ChatMessage> messages = items.getMessages();
                // When CommonUtil.empty reports the list empty, this returns before the
                // conversation, event and history_mark steps, so the peer is not marked as having
                // its history loaded.
                if (CommonUtil.empty(messages)) {
                    return;
                }

                for (ChatMessage message : messages) {

                    //set readed status for history messages.
                    message.setStatus(ChatMessage.Status.READED);
                    EvriNix.getDatabaseService().storeMessage(message);

                }

                // Messages are stored before they are added to the in-memory conversation, so the
                // database already holds them when the event below is posted.
                Conversation conversation = AppChatManager.getInstance().getConversation(items.getWith());
                conversation.addAllMessages(messages);

                if (conversation.isChatting()) {
                    EventBus.getDefault().post(new ChatHistoryEvent());
                }

                EvriNix.getSharedPreferenceUtils().updatePreference("history_mark", items.getWith(), "true");

            }
        } else if (stanza instanceof LastMessageItems) {
            LastMessageItems items = (LastMessageItems) stanza;
            if (items.getType() == IQ.Type.result) {
                List<ChatMessage> messages = items.getMessages();
                // Returning here also skips the friend data refresh. A reply whose type is not
                // result still reaches the refresh, because the refresh sits outside the type
                // check.
                if (CommonUtil.empty(messages)) {
                    return;
                }
                for (ChatMessage message : messages) {

                    //set readed status for last messages.
                    message.setStatus(ChatMessage.Status.READED);
                    EvriNix.getDatabaseService().storeMessage(message);
                }
            }

            Log.i(TAG, "Execute refresh friend data task after process last message IQ");
            //refresh friend data.
            new RefreshFriendDataTask().execute();
        }
    }

}
