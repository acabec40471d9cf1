/*
 * Turns an extension element into a DefaultExtensionElement of key/value pairs by pull-parsing
 * until its own end tag. The action, uid and jid attributes of an "item" child are stored under
 * keys of the same names. The texts of the "nickname" and "create_time" children are stored the
 * same way, with create_time passed through DateTimeUtil.fullTime2Std.
 */
package com.evrinix.trandr.message.provider;

import com.evrinix.trandr.tool.DateTimeUtil;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActionElementProvider extends ExtensionElementProvider<DefaultExtensionElement> {

    /**
     * Reads the attributes of the "item" element and the "nickname" and "create_time" values
     * into a DefaultExtensionElement, returning it when the enclosing "x" element closes.
     */
    @Override
    public DefaultExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException,
            IOException, SmackException {
        String elementName = parser.getName();
        String namespace = parser.getNamespace();
        DefaultExtensionElement packetExtension = new DefaultExtensionElement(elementName, namespace);

        // Holds the last text seen, which an end tag uses as its element's content; for example,
        // <nickname>N1</nickname> leaves "N1" here when the nickname end tag arrives.
        String data = "";
        int eventType;
        while (true) {
            eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.TEXT:
                    data = parser.getText();
                    break;
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    switch (tagName) {
                        case "item":
                            packetExtension.setValue("action", parser.getAttributeValue("", "action"));
                            packetExtension.setValue("uid", parser.getAttributeValue("", "uid"));
                            packetExtension.setValue("jid", parser.getAttributeValue("", "jid"));
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTag = parser.getName();
                    switch (endTag) {
                        case "nickname":
                            packetExtension.setValue("nickname", data);
                            break;
                        case "create_time":
                            packetExtension.setValue("create_time", DateTimeUtil.fullTime2Std(data));
                            break;
                        case "x":
                            // An end tag reports the same depth as its start tag, so only the
                            // closing of the element where parsing began returns; a nested "x"
                            // deeper down is passed over.
                            if (parser.getDepth() == initialDepth)
                                return packetExtension;
                            break;
                    }
                    // Replacing data after each end tag keeps one element's text from being stored
                    // for a later end tag that has no text of its own.
                    data = parser.getText();
                    break;
            }
        }
    }
}
