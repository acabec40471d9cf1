/*
 * Holds one process-wide Smack TCP connection to the chat server. getConnection builds it lazily,
 * and openConnection connects and logs in when a profile and an auth token exist. A failed open or
 * a closeConnection drops the connection, so the next getConnection builds a fresh one. Presence
 * is not sent automatically at login, so callers must call sendOnlinePresence after
 * authenticating.
 */
package com.evrinix.trandr.message;

import android.util.Log;

import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.stringprep.XmppStringprepException;

public class XmppConnection {
    private static final String TAG = "XmppConnection";

    private static XmppConnection instance = new XmppConnection();

    /**
     * The trandr.xmpp.port and trandr.xmpp.host system properties override these. Otherwise port
     * 5222 and the default host are used.
     */
    private int SERVER_PORT = Integer.getInteger("trandr.xmpp.port", 5222);
    private String SERVER_HOST = System.getProperty("trandr.xmpp.host", "www.chatservice.example");
    private String XMPP_DOMAIN = "chatservice.example";
    private String SERVER_NAME = "chatservice";

    private AbstractXMPPConnection connection = null;

    public static XmppConnection getInstance() {
        return instance;
    }

    /**
     * Returns null when creation fails, for example when the host name cannot be resolved; the
     * error is only logged.
     */
    public AbstractXMPPConnection getConnection() {
        if (connection == null) {
            try {
                createConnection();
            } catch (Exception e) {
                Log.e(TAG, "Create xmpp connection failed.", e);
            }
        }
        return connection;
    }

    private void createConnection() throws UnknownHostException, XmppStringprepException {
        SmackConfiguration.DEBUG = false;
        // The host is resolved only once, here, so picking up a new address needs a new
        // connection. TLS is required and automatic presence is off.
        XMPPTCPConnectionConfiguration conf = XMPPTCPConnectionConfiguration.builder()
                .setHostAddress(InetAddress.getByName(SERVER_HOST))
                .setPort(SERVER_PORT)
                .setXmppDomain(XMPP_DOMAIN)
                .setResource("android")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setCompressionEnabled(false)
                .setSendPresence(false)
                .setCompressionEnabled(false)
                .setDebuggerEnabled(false).build();
        connection = new XMPPTCPConnection(conf);
        connection.setPacketReplyTimeout(60 * 1000); // Milliseconds
    }

    /**
     * Also returns true when no profile or auth token is present, in which case the socket is
     * connected but not logged in. If getConnection returned null, the resulting exception is
     * caught and false is returned.
     */
    public boolean openConnection() {
        try {
            getConnection().connect();

            if (UserInfoHolder.getInstance().getProfile() != null
                    && EvriNix.getAuthenManager().getAuthToken() != null) {
                return login(UserInfoHolder.getInstance().getProfile().getId(),
                        EvriNix.getAuthenManager().getAuthToken().getPwd());
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Open connection failed: " + e.getMessage(), e);
            // Clears the instance so the next getConnection builds a new connection instead of
            // reusing the failed one.
            this.connection = null;
            return false;
        }
    }

    /**
     * Never creates a connection, so with none in place it returns false.
     */
    public boolean login(String username, String password) {
        try {
            if (connection == null) {
                return false;
            }
            connection.login(username, password);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Xmpp Login failed, user: " + username, e);
            return false;
        }
    }


    public void closeConnection() {
        try {
            if (connection != null) {
                if (connection.isConnected()) {
                    connection.disconnect();
                }
                connection = null;
            }
            Log.i(TAG, "XMPP Connection is closed!");
        } catch (Exception e) {
        }
    }

    /**
     * Unlike getConnection, this never creates a connection, so nothing is sent until one exists.
     */
    public void sendOnlinePresence() {
        if (connection != null) {
            try {
                Log.i(TAG, "Sending online presence.");
                connection.sendStanza(new Presence(Presence.Type.available));
            } catch (Exception e) {
                Log.e(TAG, "Send online presence failed.", e);
            }
        }
    }
}
