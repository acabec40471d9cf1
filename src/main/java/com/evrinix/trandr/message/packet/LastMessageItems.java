/*
 * Result IQ that LastMessageIQProvider fills with one ChatMessage per last_message item, which
 * IQStanzaListener marks read and stores.
 */
package com.evrinix.trandr.message.packet;

import com.evrinix.trandr.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class LastMessageItems extends IQ {

    /**
     * Created lazily on the first non-null add, so getMessages returns null, not an empty list,
     * when the reply held no item.
     */
    private List<ChatMessage> mItems;

    public LastMessageItems(IQ iq) {
        super(iq);
    }

    public LastMessageItems(String childElementName, String childElementNamespace) {
        super(childElementName, childElementNamespace);
    }

    public void addLastMessage(ChatMessage msg) {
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

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        return null;
    }
}
