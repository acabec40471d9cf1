/*
 * Parses a history IQ into HistoryMessageItems, with the root's "with" attribute naming the peer.
 * Each "message" child becomes a ChatMessage whose id, sender, body and time come from the text of
 * its child elements. Parsing ends when the root "history" element closes at the starting depth.
 */
package com.evrinix.trandr.message.provider;

import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.message.packet.HistoryMessageItems;
import com.evrinix.trandr.model.ChatMessage;
import com.evrinix.trandr.tool.DateTimeUtil;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HistoryMessageIQProvider extends IQProvider<HistoryMessageItems> {

    @Override
    public HistoryMessageItems parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
            SmackException {
        HistoryMessageItems response = new HistoryMessageItems(parser.getName(), parser.getNamespace());
        ChatMessage msg = null;
        int eventType;
        String data = "";
        // Read while the parser is still on the root start tag, since attributes are only
        // available at a start tag.
        String with = parser.getAttributeValue(null, "with");
        response.setWith(with);
        while (true) {
            eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.TEXT:
                    data = parser.getText();
                    break;
                case XmlPullParser.START_TAG:
                    String startTag = parser.getName();
                    switch (startTag) {
                        case "message":
                            msg = new ChatMessage();
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTag = parser.getName();
                    switch (endTag) {
                        // Long.parseLong throws NumberFormatException for a non-numeric id, and
                        // that exception ends the parse.
                        case "id":
                            msg.setId(Long.parseLong(data));
                            break;
                        case "sender":
                            msg.setSender(data);
                            // The receiver is the other side of the sender: with own id "a" and
                            // with="b", sender "a" gives receiver "b", and sender "b" gives
                            // receiver "a".
                            if (data.equals(UserInfoHolder.getInstance().getProfile().getId())) {
                                msg.setReceiver(with);
                            } else {
                                msg.setReceiver(UserInfoHolder.getInstance().getProfile().getId());
                            }
                            break;
                        case "body":
                            msg.setMessage(data);
                            break;
                        case "time":
                            msg.setTime(DateTimeUtil.formatGMTTime(data));
                            break;
                        case "message":
                            // msg is added at its end tag and replaced at the next message start
                            // tag, so each message gets its own ChatMessage.
                            response.addMessage(msg);
                            break;
                        case "history":
                            if (parser.getDepth() == initialDepth) {
                                return response;
                            }
                            break;
                    }
                    data = parser.getText();
                    break;
            }
        }
    }
}
