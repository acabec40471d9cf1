/*
 * Receives incoming Message stanzas and routes each one by its sender's local id. Stanzas with no
 * body, no sender or no local part are dropped, and senders found blocked are ignored. Non-friends
 * go through MessageUtils.getAndSaveUserDetail with the current time as a formatted string, and
 * friends go through MessageUtils.receiveMessage.
 */
package com.evrinix.trandr.message.handler;

import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.message.MessageService;
import com.evrinix.trandr.message.MessageUtils;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.DateTimeUtil;

import java.util.Date;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.parts.Localpart;

public class MessageStanzaListener implements StanzaListener {

    private MessageService service;

    public MessageStanzaListener(MessageService service) {
        this.service = service;
    }

    @Override
    public void processStanza(Stanza packet) {
        //receive a message.
        if (packet instanceof Message) {
            Message message = (Message) packet;
            if (CommonUtil.empty(message.getBody())) {
                return;
            }

            Jid jid = message.getFrom();
            if (jid == null) {
                return;
            }
            // The local part is the user id used for the blocked and friend checks: a sender
            // "u1@host/res" gives "u1", while a server address with no local part gives null and
            // is dropped.
            Localpart localpart = jid.getLocalpartOrNull();
            if (localpart == null) {
                return;
            }

            //check if is a blocked user.
            if (!UserInfoHolder.getInstance().isBlockedUser(localpart.toString())) {
                //not a friend.
                if (!EvriNix.getDatabaseService().isFriend(localpart.toString())) {
                    // The arrival time is taken here, before the user detail lookup, and is passed
                    // along with the message.
                    String now = DateTimeUtil.getFormatTime(new Date(), DateTimeUtil.stdFullSdf);
                    //get user info and then store the message.
                    MessageUtils.getAndSaveUserDetail(localpart.toString(), message, now);
                } else {
                    MessageUtils.receiveMessage(localpart.toString(), message);
                }
            }
        }

    }
}
