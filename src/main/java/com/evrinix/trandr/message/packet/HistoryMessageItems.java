/*
 * Result IQ that HistoryMessageIQProvider fills with the parsed history messages and with the peer
 * id from the "with" attribute, and that IQStanzaListener reads.
 */
package com.evrinix.trandr.message.packet;

import com.evrinix.trandr.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class HistoryMessageItems extends IQ {

    /**
     * Created on the first non-null add, so getMessages returns null when no message was added;
     * null messages are never stored.
     */
    private List<ChatMessage> mItems;
    private String with;

    public HistoryMessageItems(IQ iq) {
        super(iq);
    }

    public HistoryMessageItems(String childElementName, String childElementNamespace) {
        super(childElementName, childElementNamespace);
    }

    public void addMessage(ChatMessage msg) {
        if (msg == null) {
            return;
        }
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        mItems.add(msg);
    }

    public List<ChatMessage> getMessages() {
        return mItems;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public String getWith() {
        return with;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        return null;
    }
}
