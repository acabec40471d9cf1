// Replacement for the app's backend, which can't be had: the in-memory state behind the HTTP API and the XMPP chat.
package backend;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * All state of the replacement backend. Callers hold the Store's lock while they read or change it.
 */
final class Store {
    static final class User {
        final String id;
        String email, pwd, device;
        /** Profile values as the app sends them (user/reg, user/profile). */
        final Map<String, String> fields = new HashMap<>();
        final List<String> album = new ArrayList<>(), privateAlbum = new ArrayList<>();
        /** Uploads awaiting review (the avatar awaiting review is the field headimg_tmp). */
        final List<String> albumTmp = new ArrayList<>(), privateAlbumTmp = new ArrayList<>();
        final Map<String, Integer> badge = new HashMap<>();
        final Map<String, String> setting = new HashMap<>(Map.of("match", "1", "message", "1", "moment", "1"));
        int verifyStatus = 1;
        String verifyOpen;
        byte[] verifyPhoto;
        long regTime, loginTime;
        Double lx, ly;

        User(String id) {
            this.id = id;
        }

        String get(String field) {
            return fields.getOrDefault(field, "");
        }
    }

    static final class Moment {
        final String id, author;
        final long time;
        String photo, text, city;
        int width, height;
        final Map<String, Long> likes = new LinkedHashMap<>();
        final List<Comment> comments = new ArrayList<>();

        Moment(String id, String author, long time) {
            this.id = id;
            this.author = author;
            this.time = time;
        }
    }

    static final class Comment {
        String id, user, content, at;
        long time;
    }

    static final class Msg {
        final int id;
        final String from, to, body, fromJid, xml;
        final long time;
        boolean read, delivered;
        final Set<String> clearedBy = new HashSet<>();

        Msg(int id, String from, String to, String body, String fromJid, String xml, long time) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.body = body;
            this.fromJid = fromJid;
            this.xml = xml;
            this.time = time;
        }
    }

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    /** kind (like, pass, match, fav, rose, view, block, contact, access_req, access_ok) → from → to → time. */
    private final Map<String, Map<String, Map<String, Long>>> relations = new HashMap<>();
    /** "uid/folder/photoId" → JPEG bytes, served by the image host. */
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, Moment> moments = new LinkedHashMap<>();
    final Map<String, List<Map<String, Object>>> notifications = new HashMap<>();
    final List<Msg> messages = new ArrayList<>();
    final List<Map<String, Object>> reports = new ArrayList<>(), feedback = new ArrayList<>();
    /** The newest app release setting/version reports (title, version, min_version, url), or null while none is known. */
    Map<String, Object> release;
    private long lastTime, seq = 1000;
    private int nextUser = 10000, nextMsg;

    /** Milliseconds, strictly increasing so that times can serve as list cursors. */
    long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    String nextId() {
        return String.valueOf(++seq);
    }

    /** Creates the account user/reg creates: the caller has checked that the email is free. */
    synchronized User register(String email, String pwd, Map<String, String> profile) {
        User u = new User(String.valueOf(++nextUser));
        u.email = email;
        u.pwd = pwd;
        u.fields.putAll(profile);
        u.regTime = u.loginTime = now();
        users.put(u.id, u);
        return u;
    }

    User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equals(email)) {
                return u;
            }
        }
        return null;
    }

    String newToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return token;
    }

    User session(String token) {
        return token == null ? null : users.get(tokens.get(token));
    }

    void delete(User u) {
        users.remove(u.id);
        tokens.values().removeIf(u.id::equals);
        moments.values().removeIf(m -> m.author.equals(u.id));
    }

    private Map<String, Long> rel(String kind, String from) {
        return relations.computeIfAbsent(kind, k -> new HashMap<>()).computeIfAbsent(from, k -> new LinkedHashMap<>());
    }

    boolean has(String kind, String from, String to) {
        return rel(kind, from).containsKey(to);
    }

    void put(String kind, String from, String to) {
        rel(kind, from).put(to, now());
    }

    void del(String kind, String from, String to) {
        rel(kind, from).remove(to);
    }

    /** Existing users related to uid, newest first, with the time of the relation. */
    List<Map.Entry<User, Long>> list(String kind, String uid, boolean incoming) {
        Map<User, Long> found = new HashMap<>();
        for (Map.Entry<String, Map<String, Long>> e : relations.computeIfAbsent(kind, k -> new HashMap<>()).entrySet()) {
            for (Map.Entry<String, Long> to : e.getValue().entrySet()) {
                String mine = incoming ? to.getKey() : e.getKey(), other = incoming ? e.getKey() : to.getKey();
                if (mine.equals(uid) && users.containsKey(other)) {
                    found.put(users.get(other), to.getValue());
                }
            }
        }
        List<Map.Entry<User, Long>> list = new ArrayList<>(found.entrySet());
        list.sort(Map.Entry.<User, Long>comparingByValue(Comparator.reverseOrder()));
        return list;
    }

    /** The moderators' review: passes or refuses the uploads and the photo verification awaiting it. */
    synchronized void review(String uid, boolean pass) {
        User u = users.get(uid);
        String avatar = u.fields.remove("headimg_tmp");
        if (pass && avatar != null) {
            u.fields.put("headimg", avatar);
        }
        if (pass) {
            u.album.addAll(0, u.albumTmp);
            u.privateAlbum.addAll(0, u.privateAlbumTmp);
        }
        u.albumTmp.clear();
        u.privateAlbumTmp.clear();
        if (u.verifyStatus == 2) {
            u.verifyStatus = pass ? 4 : 3;
        }
    }

    boolean blocked(String a, String b) {
        return has("block", a, b) || has("block", b, a);
    }

    void bump(String uid, String badge) {
        User u = users.get(uid);
        if (u != null) {
            u.badge.merge(badge, 1, Integer::sum);
        }
    }

    /** Adds a notification/list item for uid about an action of from, unless uid is from itself. */
    void notify(String uid, User from, String type, String content) {
        if (!users.containsKey(uid) || uid.equals(from.id)) {
            return;
        }
        notifications.computeIfAbsent(uid, k -> new ArrayList<>()).add(0, Json.obj("id", nextId(), "type", type,
                "uid", from.id, "nickname", from.get("nickname"), "headimg", from.get("headimg"), "content", content,
                "create_time", TIME.format(Instant.ofEpochMilli(now()))));
        bump(uid, "notification");
    }

    static int age(String birthday) {
        try {
            LocalDate date = birthday.indexOf('/') > 0
                    ? LocalDate.parse(birthday, DateTimeFormatter.ofPattern("MM/dd/yyyy")) : LocalDate.parse(birthday, DAY);
            return Period.between(date, LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // XMPP side

    synchronized boolean checkPassword(String uid, String pwd) {
        User u = users.get(uid);
        return u != null && u.pwd.equals(pwd);
    }

    /** Stores a chat message; null if the recipient does not exist or either side blocked the other. */
    synchronized Msg addMessage(String from, String to, String body, String fromJid, String xml) {
        if (!users.containsKey(to) || blocked(from, to)) {
            return null;
        }
        Msg m = new Msg(++nextMsg, from, to, body, fromJid, xml, now());
        messages.add(m);
        if (!has("contact", from, to)) {
            put("contact", from, to);
        }
        if (!has("contact", to, from)) {
            put("contact", to, from);
        }
        return m;
    }

    /** The messages between me and with that me has not cleared, oldest first. */
    synchronized List<Msg> conversation(String me, String with) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages) {
            if (!m.clearedBy.contains(me) && (m.from.equals(me) && m.to.equals(with) || m.from.equals(with) && m.to.equals(me))) {
                list.add(m);
            }
        }
        return list;
    }

    synchronized void clear(String me, String with) {
        for (Msg m : conversation(me, with)) {
            m.clearedBy.add(me);
        }
    }

    /** Marks read the messages sender sent to me: the one with id msgId, or all when msgId is 0. */
    synchronized void markRead(String me, String sender, long msgId) {
        for (Msg m : messages) {
            if (m.to.equals(me) && m.from.equals(sender) && (msgId == 0 || m.id == msgId)) {
                m.read = true;
            }
        }
    }

    synchronized int unread(String uid) {
        int n = 0;
        for (Msg m : messages) {
            if (m.to.equals(uid) && !m.read) {
                n++;
            }
        }
        return n;
    }

    /** The messages to uid not delivered yet, now marked delivered. */
    synchronized List<Msg> takeUndelivered(String uid) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages) {
            if (m.to.equals(uid) && !m.delivered) {
                m.delivered = true;
                list.add(m);
            }
        }
        return list;
    }
}
