// Replacement for the app's backend, which can't be had: the XMPP chat server (www.chatservice.example:5222, domain
// chatservice.example) with the app's archive, friendship and property extensions.
package backend;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import backend.Store.Msg;

/**
 * STARTTLS (required), SASL PLAIN with the user id and the MD5 password of the HTTP side, resource bind, an empty
 * roster, ping, chat routing with offline delivery, and the history, lastmsg and unread IQs of message.md §7.
 */
final class Xmpp {
    static final String DOMAIN = "chatservice.example";
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);

    private final Store store;
    private final SSLContext tls;
    private final ServerSocket server;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

    Xmpp(Store store, int port, File keyStore, char[] password) throws IOException, GeneralSecurityException {
        this.store = store;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(new Session(socket)::run);
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "xmpp");
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() throws IOException {
        // Sessions are closed without first sending the system-shutdown stream error that an XMPP
        // server sends when it stops.
        server.close();
        for (Session s : sessions) {
            s.close();
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    /** One parsed XML element; text of mixed content is kept together ahead of the children. */
    static final class Element {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Element> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();
        boolean empty;

        Element(String name) {
            this.name = name;
        }

        String attr(String key) {
            return attrs.get(key);
        }

        String childText(String childName) {
            for (Element c : children) {
                if (c.name.equals(childName)) {
                    return c.text.toString();
                }
            }
            return null;
        }

        void write(StringBuilder sb) {
            sb.append('<').append(name);
            attrs.forEach((k, v) -> sb.append(' ').append(k).append("='").append(esc(v)).append('\''));
            if (children.isEmpty() && text.length() == 0) {
                sb.append("/>");
                return;
            }
            sb.append('>').append(esc(text.toString()));
            for (Element c : children) {
                c.write(sb);
            }
            sb.append("</").append(name).append('>');
        }
    }

    /** Reads a stream: the stream header, then one whole top-level element at a time. */
    private static final class Parser {
        private final Reader in;

        Parser(InputStream stream) {
            in = new InputStreamReader(stream, StandardCharsets.UTF_8);
        }

        private char read() throws IOException {
            int c = in.read();
            if (c < 0) {
                throw new EOFException();
            }
            return (char) c;
        }

        /** The next top-level element (the stream header comes without content), or null at the stream's end. */
        Element next() throws IOException {
            while (true) {
                if (read() != '<') {
                    continue;
                }
                char c = read();
                if (c == '?' || c == '!') {
                    while (read() != '>') {
                        // skip the declaration or comment
                    }
                } else if (c == '/') {
                    return null;
                } else {
                    Element e = tag(c);
                    if (!e.empty && !e.name.equals("stream:stream")) {
                        content(e);
                    }
                    return e;
                }
            }
        }

        private Element tag(char first) throws IOException {
            StringBuilder name = new StringBuilder().append(first);
            char c = read();
            while (c != '>' && c != '/' && !Character.isWhitespace(c)) {
                name.append(c);
                c = read();
            }
            Element e = new Element(name.toString());
            while (true) {
                while (Character.isWhitespace(c)) {
                    c = read();
                }
                if (c == '>') {
                    return e;
                }
                if (c == '/') {
                    read();
                    e.empty = true;
                    return e;
                }
                StringBuilder key = new StringBuilder();
                while (c != '=') {
                    if (!Character.isWhitespace(c)) {
                        key.append(c);
                    }
                    c = read();
                }
                char quote = read();
                while (quote != '\'' && quote != '"') {
                    quote = read();
                }
                StringBuilder value = new StringBuilder();
                for (c = read(); c != quote; c = read()) {
                    value.append(c == '&' ? entity() : c);
                }
                e.attrs.put(key.toString(), value.toString());
                c = read();
            }
        }

        private void content(Element e) throws IOException {
            while (true) {
                char c = read();
                if (c == '&') {
                    e.text.append(entity());
                } else if (c != '<') {
                    e.text.append(c);
                } else if ((c = read()) == '/' || c == '!' || c == '?') {
                    while (read() != '>') {
                        // the end tag, a comment or an instruction
                    }
                    if (c == '/') {
                        return;
                    }
                } else {
                    Element child = tag(c);
                    if (!child.empty) {
                        content(child);
                    }
                    e.children.add(child);
                }
            }
        }

        private String entity() throws IOException {
            StringBuilder name = new StringBuilder();
            for (char c = read(); c != ';'; c = read()) {
                name.append(c);
            }
            String n = name.toString();
            switch (n) {
                case "lt": return "<";
                case "gt": return ">";
                case "amp": return "&";
                case "quot": return "\"";
                case "apos": return "'";
                default:
                    return new String(Character.toChars(n.startsWith("#x") ? Integer.parseInt(n.substring(2), 16)
                            : Integer.parseInt(n.substring(1))));
            }
        }
    }

    private final class Session {
        private Socket socket;
        private Parser parser;
        private Writer out;
        private boolean secure;
        private String uid, jid;
        private volatile boolean available;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                parser = new Parser(socket.getInputStream());
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                for (Element e = parser.next(); e != null; e = parser.next()) {
                    handle(e);
                }
                send("</stream:stream>");
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                // the connection broke or sent what this server does not read
            } finally {
                close();
            }
        }

        synchronized void send(String xml) throws IOException {
            out.write(xml);
            out.flush();
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        private void handle(Element e) throws IOException, GeneralSecurityException {
            switch (e.name) {
                case "stream:stream":
                    send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
                            + " xmlns:stream='http://etherx.jabber.org/streams' from='" + DOMAIN + "' id='"
                            + UUID.randomUUID() + "' version='1.0' xml:lang='en'><stream:features>" + (!secure
                            ? "<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'><required/></starttls>" : uid == null
                            ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                            : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
                            + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'><optional/></session>")
                            + "</stream:features>");
                    break;
                case "starttls":
                    send("<proceed xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
                    SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
                    ssl.setUseClientMode(false);
                    ssl.startHandshake();
                    socket = ssl;
                    parser = new Parser(ssl.getInputStream());
                    out = new OutputStreamWriter(ssl.getOutputStream(), StandardCharsets.UTF_8);
                    secure = true;
                    break;
                case "auth": {
                    String[] plain = new String(Base64.getDecoder().decode(e.text.toString().trim()),
                            StandardCharsets.UTF_8).split("\0", -1);
                    // Only the authentication identity and password of SASL PLAIN are checked; the
                    // authorization identity in plain[0] is never read, where XMPP uses it to ask
                    // to act as another user, and the identity is taken as a bare uid with no
                    // domain.
                    if (secure && "PLAIN".equals(e.attr("mechanism")) && plain.length == 3
                            && store.checkPassword(plain[1], plain[2])) {
                        uid = plain[1];
                        send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                    } else {
                        send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
                    }
                    break;
                }
                case "iq":
                    // An iq sent before authentication is dropped without a reply and the stream
                    // stays open, whereas an XMPP server answers a stanza on an unauthenticated
                    // stream with a not-authorized stream error.
                    if (uid != null) {
                        iq(e);
                    }
                    break;
                case "message":
                    if (jid != null) {
                        message(e);
                    }
                    break;
                case "presence":
                    // Presence with a to attribute, such as a subscription request or directed
                    // presence, is dropped, and no presence is ever sent to other users; only this
                    // session's own available flag changes, whereas an XMPP server routes directed
                    // presence and broadcasts available presence to subscribers.
                    if (jid != null && e.attr("to") == null) {
                        presence(e.attr("type"));
                    }
                    break;
                default:
            }
        }

        private void reply(Element iq, String type, String child) throws IOException {
            send("<iq type='" + type + "' id='" + esc(String.valueOf(iq.attr("id"))) + "'"
                    + (iq.attr("to") == null ? "" : " from='" + esc(iq.attr("to")) + "'")
                    + (jid == null ? "" : " to='" + esc(jid) + "'") + ">" + child + "</iq>");
        }

        private void iq(Element e) throws IOException {
            if (!"get".equals(e.attr("type")) && !"set".equals(e.attr("type")) || e.children.isEmpty()) {
                return;
            }
            // Every get or set iq is answered by this stub itself, whatever its to attribute says,
            // and only its first child is read; an XMPP server instead delivers an iq addressed to
            // another user's full JID to that client.
            Element q = e.children.get(0);
            // Namespaces are not resolved: an iq child is recognised only by its literal name and
            // an xmlns attribute written on that child, so a payload whose namespace is declared
            // with a prefix or inherited from a parent gets service-unavailable here, which an
            // XMPP server would not answer.
            switch (q.name + " " + q.attr("xmlns")) {
                case "bind urn:ietf:params:xml:ns:xmpp-bind": {
                    String resource = q.childText("resource");
                    jid = uid + "@" + DOMAIN + "/" + (resource == null || resource.isEmpty() ? UUID.randomUUID() : resource);
                    for (Session s : sessions) {
                        if (jid.equals(s.jid)) {
                            s.sendOrClose("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/>"
                                    + "</stream:error></stream:stream>");
                            s.close();
                        }
                    }
                    sessions.add(this);
                    reply(e, "result", "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + esc(jid) + "</jid></bind>");
                    break;
                }
                case "session urn:ietf:params:xml:ns:xmpp-session":
                case "ping urn:xmpp:ping":
                    reply(e, "result", "");
                    break;
                case "query jabber:iq:roster":
                    // A roster set is acknowledged but nothing is stored or pushed, and a roster
                    // get is always empty, whereas an XMPP server keeps each user's roster.
                    reply(e, "result", "get".equals(e.attr("type")) ? "<query xmlns='jabber:iq:roster'/>" : "");
                    break;
                case "history urn:xmpp:archive": {
                    String with = String.valueOf(q.attr("with"));
                    if ("1".equals(q.attr("clear"))) {
                        store.clear(uid, with);
                        reply(e, "result", "");
                        break;
                    }
                    List<Msg> list = store.conversation(uid, with);
                    StringBuilder sb = new StringBuilder("<history xmlns='urn:xmpp:archive' with='" + esc(with) + "'>");
                    int count = q.attr("count") == null ? 100 : Integer.parseInt(q.attr("count"));
                    for (Msg m : list.subList(Math.max(0, list.size() - count), list.size())) {
                        sb.append("<message><id>").append(m.id).append("</id><sender>").append(esc(m.from))
                                .append("</sender><body>").append(esc(m.body)).append("</body><time>")
                                .append(UTC.format(Instant.ofEpochMilli(m.time))).append("</time></message>");
                    }
                    reply(e, "result", sb.append("</history>").toString());
                    break;
                }
                case "lastmsg urn:xmpp:friendship": {
                    StringBuilder sb = new StringBuilder("<lastmsg xmlns='urn:xmpp:friendship'>");
                    for (Element peer : q.children) {
                        List<Msg> list = peer.name.equals("userid") ? store.conversation(uid, peer.text.toString()) : List.of();
                        if (!list.isEmpty()) {
                            Msg m = list.get(list.size() - 1);
                            sb.append("<last_message><id>").append(m.id).append("</id><sender>").append(esc(m.from))
                                    .append("</sender><userid>").append(esc(m.from)).append("</userid><userid>")
                                    .append(esc(m.to)).append("</userid><message>").append(esc(m.body))
                                    .append("</message><time>").append(UTC.format(Instant.ofEpochMilli(m.time)))
                                    .append("</time></last_message>");
                        }
                    }
                    reply(e, "result", sb.append("</lastmsg>").toString());
                    break;
                }
                case "unread urn:xmpp:archive":
                    store.markRead(uid, String.valueOf(q.attr("sender")),
                            q.attr("messageid") == null ? 0 : Long.parseLong(q.attr("messageid")));
                    reply(e, "result", "");
                    break;
                default:
                    reply(e, "error", "<error type='cancel'><service-unavailable"
                            + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>");
            }
        }

        /** Routes a message to the recipient's sessions; a chat message with a body is also archived and, while the
         * recipient has no available session, kept until its next available presence. */
        private void message(Element e) throws IOException {
            String to = e.attr("to");
            if (to == null || to.indexOf('@') < 0) {
                return;
            }
            // Routing reads only the part before '@', ignoring the domain and any resource, so a
            // message to a full JID reaches every available session of that uid, where XMPP
            // delivers it to that resource alone.
            String peer = to.substring(0, to.indexOf('@'));
            // Smack 4.2.4 can't parse an element with an empty namespace, such as the app's ext-info.
            e.children.removeIf(c -> "".equals(c.attr("xmlns")));
            String body = e.childText("body");
            List<Session> targets = new ArrayList<>();
            Msg m = null;
            synchronized (store) {
                if ("chat".equals(e.attr("type")) && body != null && !body.isEmpty()) {
                    StringBuilder xml = new StringBuilder();
                    for (Element c : e.children) {
                        c.write(xml);
                    }
                    m = store.addMessage(uid, peer, body, jid, xml.toString());
                    if (m == null) {
                        return;
                    }
                }
                for (Session s : sessions) {
                    if (s.available && peer.equals(s.uid)) {
                        targets.add(s);
                    }
                }
                if (m != null) {
                    m.delivered = !targets.isEmpty();
                }
            }
            StringBuilder forward = new StringBuilder();
            if (m == null) {
                e.attrs.put("from", jid);
                e.write(forward);
            }
            for (Session s : targets) {
                s.sendOrClose(m != null ? s.stanza(m, false) : forward.toString());
            }
        }

        private String stanza(Msg m, boolean delayed) {
            return ("<message from='" + esc(m.fromJid) + "' to='" + esc(jid) + "' type='chat' id='" + m.id + "'>" + m.xml
                    + "<messageid xmlns='urn:xmpp:property'>" + m.id + "</messageid>" + (delayed
                    ? "<delay xmlns='urn:xmpp:delay' from='" + DOMAIN + "' stamp='" + UTC.format(Instant.ofEpochMilli(m.time)) + "'/>"
                    : "") + "</message>");
        }

        /** Sends to this session from another session's thread, which a broken connection here must not end. */
        void sendOrClose(String xml) {
            try {
                send(xml);
            } catch (IOException e) {
                close();
            }
        }

        private void presence(String type) throws IOException {
            if ("unavailable".equals(type)) {
                available = false;
            } else if (type == null || "available".equals(type)) {
                List<Msg> queued;
                synchronized (store) {
                    available = true;
                    queued = store.takeUndelivered(uid);
                }
                for (Msg m : queued) {
                    send(stanza(m, true));
                }
            }
        }
    }
}
