package com.evrinix.trandr.presentation.activity;

import com.evrinix.trandr.Peer;
import com.evrinix.trandr.message.XmppConnection;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @After
    public void tearDown() {
        Peer.logOutAll();
    }

    @Test
    public void logsInOverHttpAndToTheChatServerOverTls() {
        Peer ann = new Peer("Ann");
        ann.logInToApp();
        AbstractXMPPConnection chat = XmppConnection.getInstance().getConnection();
        assertTrue(chat.isSecureConnection());
        assertEquals(ann.uid + "@chatservice.example/android", chat.getUser().toString());
    }
}
