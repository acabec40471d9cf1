package com.evrinix.trandr;

import android.widget.EditText;

import com.evrinix.trandr.message.AppChatManager;
import com.evrinix.trandr.message.MessageService;
import com.evrinix.trandr.message.XmppConnection;
import com.evrinix.trandr.presentation.activity.HomeActivity;
import com.evrinix.trandr.presentation.activity.LoginActivity;
import com.evrinix.trandr.tool.MD5Util;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user of the replacement server with its own HTTP session and, once connected, its own XMPP client set up like
 * the app's XmppConnection: the other side of the app's chats.
 */
public final class Peer {
    public final String email, uid, token;
    private static final List<Peer> online = new ArrayList<>();
    private XMPPTCPConnection xmpp;
    private StanzaCollector inbox;

    public Peer(String nickname) {
        Users.User user = Users.add(nickname, "sexuality", "1", "birthday", "1990-01-01");
        email = user.email();
        uid = user.id();
        token = post("user/login", "email", email, "pwd", MD5Util.getMD5_32(Users.PASSWORD)).optString("token");
    }

    /** Calls the HTTP API as the app does (a form POST) and returns the JSON answer. */
    public static JSONObject post(String api, String... params) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(Backend.server().baseUrl() + api).openConnection();
            http.setDoOutput(true);
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < params.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
                return new JSONObject(in.useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Likes each other through match/action, which makes the two a match. */
    public void match(Peer other) {
        post("match/action", "token", token, "uid", other.uid, "option", "like");
        assertEquals(1, post("match/action", "token", other.token, "uid", uid, "option", "like").optInt("match"));
    }

    /**
     * Logs this user in to the app through LoginActivity, opens Home (Login closes, as Home's intent clears the task)
     * and waits for the app's chat login.
     */
    public ActivityController<HomeActivity> logInToApp() {
        resetChat();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.sign_in_email)).setText(email);
        ((EditText) login.get().findViewById(R.id.sign_in_password)).setText(Users.PASSWORD);
        login.get().findViewById(R.id.sign_in_button).performClick();
        Backend.waitFor("Home after log-in", () -> shadowOf(login.get()).peekNextStartedActivity() != null);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(login.get()).getNextStartedActivity()).setup();
        login.pause().stop().destroy();
        Backend.waitFor("the app's chat login", () -> XmppConnection.getInstance().getConnection() != null
                && XmppConnection.getInstance().getConnection().isAuthenticated());
        return home;
    }

    /**
     * Earlier tests in this JVM leave their chat state in the app's singletons, and their screens and running message
     * services on the one EventBus: stop and drop them, as a log-out would.
     */
    private static void resetChat() {
        for (Object subscriber : new ArrayList<>(Users.<Map<?, ?>>field(EventBus.getDefault(), "typesBySubscriber").keySet())) {
            if (subscriber instanceof MessageService) {
                ((MessageService) subscriber).stop();
            } else {
                EventBus.getDefault().unregister(subscriber);
            }
        }
        XmppConnection.getInstance().closeConnection();
        UserInfoHolder.getInstance().getMatcherList().clear();
        AppChatManager.getInstance().clearAllConversations();
        EvriNix.getDatabaseService().clearDatabase();
    }

    public Peer connect() throws Exception {
        xmpp = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(Backend.server().xmppPort())
                .setXmppDomain("chatservice.example").setResource("android")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        inbox = xmpp.createStanzaCollector(new StanzaTypeFilter(Message.class));
        xmpp.connect().login(uid, MD5Util.getMD5_32(Users.PASSWORD));
        online.add(this);
        return this;
    }

    public void send(String to, String body) throws Exception {
        Message message = new Message(JidCreate.entityBareFrom(to + "@chatservice.example"), body);
        message.setType(Message.Type.chat);
        xmpp.sendStanza(message);
    }

    /** The next chat message delivered to this user, waiting up to ten seconds. */
    public Message receive() throws Exception {
        return inbox.nextResult(10000);
    }

    public void disconnect() {
        xmpp.disconnect();
        online.remove(this);
    }

    /** Logs the app out as the user does (which closes its chat connection) and disconnects every peer. */
    public static void logOutAll() {
        EvriNix.getAuthenManager().onLogout(true);
        for (Peer peer : new ArrayList<>(online)) {
            peer.disconnect();
        }
    }
}
