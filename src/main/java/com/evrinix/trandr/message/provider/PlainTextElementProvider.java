/*
 * Parses an extension element into a DefaultExtensionElement that holds one "value" entry with its
 * text content, ignoring child start tags and attributes.
 */
package com.evrinix.trandr.message.provider;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlainTextElementProvider extends ExtensionElementProvider<DefaultExtensionElement> {

    /**
     * Stores the last text read under the "value" key on every end tag and returns the
     * element once the parser is back at the initial depth.
     */
    @Override
    public DefaultExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException,
            IOException, SmackException {
        String elementName = parser.getName();
        String namespace = parser.getNamespace();
        DefaultExtensionElement packetExtension = new DefaultExtensionElement(elementName, namespace);

        // An element with no text ends with "value" holding this initial value.
        String data = "";
        int eventType;
        while (true) {
            eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.TEXT:
                    data = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    // data is not reset after an end tag, so for <x><a>1</a></x> the value is
                    // written as "1" at the end of a and again at the end of x, keeping the last
                    // text seen.
                    packetExtension.setValue("value", data);
                    if (parser.getDepth() == initialDepth)
                        return packetExtension;
            }
        }
    }
}
