/*
 * Parses a last-message IQ into LastMessageItems, one ChatMessage per "last_message" child, with
 * the id, sender, message text and time taken from child element text. The reply's "userid"
 * elements may come before or after "sender", so the receiver is worked out from both. A sender
 * other than the current user makes the user the receiver, while for the user's own messages a
 * userid that differs from the sender becomes the receiver. Parsing ends when the root "lastmsg"
 * closes at the starting depth.
 */
package com.evrinix.trandr.message.provider;

import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.message.packet.LastMessageItems;
import com.evrinix.trandr.model.ChatMessage;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.DateTimeUtil;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LastMessageIQProvider extends IQProvider<LastMessageItems> {

    @Override
    public LastMessageItems parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
            SmackException {
        LastMessageItems response = new LastMessageItems(parser.getName(), parser.getNamespace());
        ChatMessage msg = null;
        int eventType;
        String data = "";
        // the last "userid" value seen in the current last_message
        String lastUserId = "";
        // The sender of the current last_message, kept so that a "userid" read after it can be
        // compared with it; it stays empty until the sender end tag.
        String lastSender = "";
        while (true) {
            eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.TEXT:
                    data = parser.getText();
                    break;
                case XmlPullParser.START_TAG:
                    String startTag = parser.getName();
                    switch (startTag) {
                        case "last_message":
                            msg = new ChatMessage();
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTag = parser.getName();
                    switch (endTag) {
                        case "id":
                            msg.setId(Long.parseLong(data));
                            break;
                        case "sender":
                            msg.setSender(data);
                            // When someone else sent it, for example own id "a" and sender "b",
                            // the receiver becomes "a", though a later userid other than "b" still
                            // overrides it.
                            if (!data.equals(UserInfoHolder.getInstance().getProfile().getId())) {
                                msg.setReceiver(UserInfoHolder.getInstance().getProfile().getId());
                            } else {
                                if (!CommonUtil.empty(lastUserId)) {
                                    msg.setReceiver(lastUserId);
                                }
                            }
                            lastSender = data;
                            break;
                        // Here "message" is the body text element inside a last_message, not the
                        // item itself.
                        case "message":
                            msg.setMessage(data);
                            break;
                        case "time":
                            msg.setTime(DateTimeUtil.formatGMTTime(data));
                            break;
                        case "last_message":
                            // Both trackers are cleared when an item closes, so a sender or userid
                            // from one item never decides the receiver of the next.
                            lastUserId = "";
                            lastSender = "";
                            response.addLastMessage(msg);
                            break;
                        case "lastmsg":
                            if (parser.getDepth() == initialDepth) {
                                return response;
                            }
                            break;
                        case "userid":
                            // Covers a "userid" that comes after "sender": any userid that differs
                            // from the sender becomes the receiver. E.g. self "a": sender "a",
                            // then userid "a" (skipped), then "b" gives receiver "b". The same ids
                            // placed before the sender also give "b", through lastUserId.
                            if (!CommonUtil.empty(lastSender) && !lastSender.equals(data)) {
                                msg.setReceiver(data);
                            }
                            lastUserId = data;
                            break;
                    }
                    data = parser.getText();
                    break;
            }
        }
    }
}
