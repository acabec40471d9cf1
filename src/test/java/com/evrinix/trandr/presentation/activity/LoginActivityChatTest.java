/*
 * Tests for chat login. In the first, Ann logs in to the app; her XMPP connection must be secure
 * and bound to the user id on chatservice.example with resource "android". The device token from
 * InstanceID must also reach the server's "device" field. The second captures standard output
 * during login and checks that no "<auth" stanza text was printed. Peers are logged out after each
 * test.
 */
package com.evrinix.trandr.presentation.activity;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.Peer;
import com.evrinix.trandr.Users;
import com.evrinix.trandr.message.XmppConnection;
import com.google.android.gms.iid.InstanceID;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityChatTest {
    @After
    public void tearDown() {
        Peer.logOutAll();
    }

    @Test
    public void logInSendsDeviceTokenAndLogsInToChatOverTls() throws Exception {
        Peer ann = new Peer("Ann");
        ann.logInToApp();
        AbstractXMPPConnection chat = XmppConnection.getInstance().getConnection();
        assertTrue(chat.isSecureConnection());
        assertEquals(ann.uid + "@chatservice.example/android", chat.getUser().toString());

        // The token is read from InstanceID for the app context, which is the value the server is
        // expected to hold.
        String token = InstanceID.getInstance(EvriNix.getContext()).getToken(null, null, null);
        Backend.waitFor("the device token on the server", () -> token.equals(Users.field(Users.onServer(ann.uid), "device")));
    }

    @Test
    public void chatLogInWritesNoRawTrafficToTheLog() {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The print stream autoflushes, so everything written during login is in the buffer before
        // the check.
        System.setOut(new PrintStream(log, true));
        try {
            new Peer("Ann").logInToApp();
        } finally {
            // Restoring stdout in finally keeps a failed login from leaving later tests with
            // redirected output.
            System.setOut(out);
        }
        assertFalse(log.toString().contains("<auth"));
    }
}
