// Replacement for the app's backend, which can't be had: the HTTP API (https://api.datingapp.example/v3/), the upload
// host (img_upload) and the image host (https://cdn.photo-service.example/User/).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import backend.Store.Comment;
import backend.Store.Moment;
import backend.Store.User;

/**
 * Every endpoint the app calls, answering HTTP 200 with {"code":1,...} or {"error_code":N,"error_message":...}
 * (codes of the app's network/ErrorCode; 110 stands for a request the backend refuses).
 */
final class Api implements HttpHandler {
    private static final Set<String> REG = Set.of("sexuality", "nickname", "birthday", "country", "state", "city", "interested_in");
    private static final List<String> STRINGS = List.of("nickname", "birthday", "about_me", "about_my_match", "headline",
            "sexual_role");
    private static final List<String> INTS = List.of("sexuality", "height", "have_children", "relationship", "body_type",
            "eye_color", "hair_color", "ethnicity", "occupation", "education", "smoking", "drinking", "safe_sex",
            "sexual_orientation", "hiv_test");
    /** What user/profile may change: the plain fields, and the lists and places the app sends as comma lists and ids. */
    private static final Set<String> EDITABLE = Stream.of(STRINGS, INTS,
            List.of("interested_in", "hobbies", "country", "state", "city")).flatMap(List::stream).collect(Collectors.toSet());
    private static final Map<String, String> BADGES = Map.of("2", "moment", "3", "match", "5", "likeme", "6", "rose",
            "7", "fav", "8", "viewedme", "9", "gift", "10", "album_request", "12", "notification");
    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\""), FILE = Pattern.compile(";\\s*filename=\"");

    /** The places the app bundles in res/raw/trandr.zip, each kind in id order from 1; a country as "name|iso". */
    private static final Map<String, List<String>> PLACES = Map.of(
            "country", List.of("United States|US", "United Kingdom|GB", "Canada|CA", "Australia|AU"),
            "state", List.of("California", "New York", "Texas", "England", "Scotland", "Wales", "British Columbia",
                    "Ontario", "Quebec", "New South Wales", "Queensland", "Victoria"),
            "city", List.of("Los Angeles", "San Diego", "San Francisco", "Albany", "Buffalo", "New York", "Austin",
                    "Dallas", "Houston", "Birmingham", "London", "Manchester", "Edinburgh", "Glasgow", "Cardiff", "Swansea",
                    "Vancouver", "Victoria", "Ottawa", "Toronto", "Montreal", "Quebec City", "Newcastle", "Sydney",
                    "Brisbane", "Gold Coast", "Geelong", "Melbourne"));

    private final Store store;

    Api(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/User/")) {
                String key = path.substring(6).replaceFirst("(_s)?\\.jpg$", "");
                byte[] image;
                synchronized (store) {
                    // The verified moments list asks for a moment's photo under userimg/.
                    image = store.images.getOrDefault(key, store.images.get(key.replace("/userimg/", "/moment/")));
                }
                send(ex, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
                return;
            }
            if (!path.startsWith("/v3/")) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            form(p, ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                multipart(p, files, body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            } else {
                form(p, new String(body, StandardCharsets.UTF_8));
            }
            String json;
            try {
                synchronized (store) {
                    json = Json.write(call(path.substring(4), p, files));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void form(Map<String, String> p, String data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        for (String pair : data.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts go to p and parts with a filename to files, each under its part name. */
    private static void multipart(Map<String, String> p, Map<String, byte[]> files, byte[] body, String boundary) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0 && pos + delim.length + 1 < data.length && data[pos + delim.length] != '-') {
            int start = pos + delim.length + 2;
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, delim, headerEnd);
            if (headerEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headerEnd + 4, next);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                if (FILE.matcher(headers).find()) {
                    files.put(name.group(1), content);
                } else {
                    p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> json = Json.obj("code", 1);
        json.putAll(Json.obj(keyValues));
        return json;
    }

    private static Map<String, Object> error(int code, String message) {
        return Json.obj("error_code", code, "error_message", message);
    }

    private static int num(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private Map<String, Object> call(String api, Map<String, String> p, Map<String, byte[]> files) {
        String email = p.getOrDefault("email", "");
        switch (api) {
            case "user/email_check":
                return email.isEmpty() ? error(111, "email empty") : store.byEmail(email) != null
                        ? error(104, "email exists") : ok();
            case "user/reg": {
                if (email.isEmpty()) {
                    return error(111, "email empty");
                }
                if (store.byEmail(email) != null) {
                    return error(104, "email exists");
                }
                Map<String, String> profile = new HashMap<>(p);
                profile.keySet().retainAll(REG);
                User u = store.register(email, p.get("pwd"), profile);
                byte[] avatar = files.get(p.get("photo"));
                return ok("uid", u.id, "token", store.newToken(u), "headimg_tmp", avatar == null ? "" : savePhoto(u, 1, avatar));
            }
            case "user/login": {
                User u = store.byEmail(email);
                if (u == null) {
                    return error(101, "no such user");
                }
                if (!u.pwd.equals(p.get("pwd"))) {
                    return error(102, "wrong password");
                }
                u.loginTime = store.now();
                return ok("token", store.newToken(u), "user", self(u), "contact_count", store.list("contact", u.id, false).size());
            }
            case "user/forgot_pwd":
                return store.byEmail(email) == null ? error(101, "no such user") : ok();
            case "setting/version":
                return store.release == null ? ok() : ok("version", store.release);
            default:
        }
        User me = store.session(p.get("token"));
        if (me == null) {
            return error(106, "session expired");
        }
        User other = store.users.get(p.getOrDefault("uid", p.getOrDefault("user_id", "")));
        switch (api) {
            case "user/logout":
                store.tokens.remove(p.get("token"));
                return ok();
            case "user/delete_account":
                store.delete(me);
                return ok();
            case "setting/resetpwd":
                if (!me.pwd.equals(p.get("old_pwd"))) {
                    return error(102, "wrong password");
                }
                me.pwd = p.get("new_pwd");
                return ok();
            case "user/profile":
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (EDITABLE.contains(e.getKey())) {
                        me.fields.put(e.getKey(), e.getValue());
                    }
                }
                return ok();
            case "user/overview":
                return ok("user", self(me), "contact_count", store.list("contact", me.id, false).size());
            case "user/detail": {
                if (other == null) {
                    return error(101, "no such user");
                }
                if (other != me) {
                    store.put("view", me.id, other.id);
                    store.bump(other.id, "viewedme");
                }
                Map<String, Object> user = person(other, me);
                user.put("favd", store.has("fav", me.id, other.id) ? 1 : 0);
                user.put("album_is_requested", store.has("access_req", other.id, me.id) ? 1 : 0);
                user.put("album_is_allowed", store.has("access_ok", other.id, me.id) ? 1 : 0);
                return ok("user", user);
            }
            case "user/img_update": {
                String id = p.getOrDefault("photo_id", "");
                boolean tmp = "delete_tmp".equals(p.get("action"));
                (num(p.get("type")) == 4 ? (tmp ? me.privateAlbumTmp : me.privateAlbum) : (tmp ? me.albumTmp : me.album)).remove(id);
                store.images.remove(me.id + "/userimg/" + id);
                return ok();
            }
            case "user/img_upload": {
                byte[] photo = files.get(p.get("photo"));
                if (photo == null) {
                    return error(110, "no photo");
                }
                if (num(p.get("type")) == 6) {
                    me.verifyPhoto = photo;
                    me.verifyOpen = p.get("is_open");
                    me.verifyStatus = 2;
                    return ok();
                }
                return ok("photo_id", savePhoto(me, num(p.get("type")), photo));
            }
            case "setting/push":
                for (String key : List.of("match", "message", "moment")) {
                    if (p.containsKey(key)) {
                        me.setting.put(key, p.get(key));
                    }
                }
                return ok();
            case "user/android_verify_receipt":
                // Google Play receipts can't be checked here, so a purchase is never taken as paid.
                return ok("vip_status", 0);
            case "msg/device":
                me.device = p.get("device_token");
                return ok();
            case "im/sync": {
                List<Object> items = new ArrayList<>();
                for (Map.Entry<User, Long> e : store.list("contact", me.id, false)) {
                    items.add(Json.obj("uid", e.getKey().id, "nickname", e.getKey().get("nickname"),
                            "headimg", e.getKey().get("headimg"),
                            "sexuality", num(e.getKey().fields.get("sexuality")),
                            "date", Store.TIME.format(Instant.ofEpochMilli(e.getValue())).substring(0, 10)));
                }
                return ok("items", items);
            }
            case "user/temporary_chat": {
                User to = store.users.get(p.getOrDefault("to", ""));
                if (to == null) {
                    return error(101, "no such user");
                }
                for (String[] pair : new String[][] {{me.id, to.id}, {to.id, me.id}}) {
                    if (!store.has("contact", pair[0], pair[1])) {
                        store.put("contact", pair[0], pair[1]);
                    }
                }
                return ok();
            }
            case "user/defriend":
                store.del("contact", me.id, p.getOrDefault("del_uid", ""));
                return ok();
            case "user/badge":
                if ("1".equals(p.get("action"))) {
                    me.badge.remove(BADGES.getOrDefault(p.getOrDefault("type", ""), ""));
                }
                return ok();
            case "match/play":
                return play(me, p);
            case "match/action": {
                if (other == null) {
                    return error(101, "no such user");
                }
                boolean like = "like".equals(p.get("option"));
                if (like) {
                    store.del("pass", me.id, other.id);
                    store.put("like", me.id, other.id);
                    store.bump(other.id, "likeme");
                    if (store.has("like", other.id, me.id) && !store.has("match", me.id, other.id)) {
                        for (User[] pair : new User[][] {{me, other}, {other, me}}) {
                            store.put("match", pair[0].id, pair[1].id);
                            store.put("contact", pair[0].id, pair[1].id);
                            store.bump(pair[0].id, "match");
                            store.notify(pair[0].id, pair[1], "match", pair[1].get("nickname") + " and you like each other");
                        }
                    }
                } else {
                    store.del("like", me.id, other.id);
                    store.put("pass", me.id, other.id);
                }
                long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                return ok("match", like && store.has("like", other.id, me.id) ? 1 : 0,
                        "like_limit", store.list("like", me.id, false).stream().filter(e -> e.getValue() >= today).count());
            }
            case "connection/fav":
                if (other == null) {
                    return error(101, "no such user");
                }
                if (!store.has("fav", me.id, other.id)) {
                    store.put("fav", me.id, other.id);
                    store.bump(other.id, "fav");
                    store.notify(other.id, me, "fav", me.get("nickname") + " added you to favorites");
                }
                return ok();
            case "connection/send_rose":
                if (other == null) {
                    return error(101, "no such user");
                }
                if (store.has("rose", me.id, other.id)) {
                    return error(201, "rose already sent");
                }
                store.put("rose", me.id, other.id);
                store.bump(other.id, "rose");
                store.notify(other.id, me, "rose", me.get("nickname") + " sent you a rose");
                return ok();
            case "connection/myfav_list":
                return people(store.list("fav", me.id, false), p, me);
            case "connection/followed_list":
                return people(store.list("fav", me.id, true), p, me);
            case "connection/viewed_me_list":
                return people(store.list("view", me.id, true), p, me);
            case "connection/myrose_list":
                return people(store.list("rose", me.id, true), p, me);
            case "user/history": {
                String type = p.getOrDefault("type", "");
                return people(store.list(type.equals("1") ? "match" : "like", me.id, type.equals("3")), p, me);
            }
            case "user/block_user":
            case "user/unblock": {
                String id = p.getOrDefault("block_user_id", "");
                if (!store.users.containsKey(id)) {
                    return error(101, "no such user");
                }
                if (api.equals("user/block_user")) {
                    store.put("block", me.id, id);
                } else {
                    store.del("block", me.id, id);
                }
                return ok();
            }
            case "user/block_list": {
                List<Object> items = new ArrayList<>();
                for (Map.Entry<User, Long> e : page(store.list("block", me.id, false), p)) {
                    Map<String, Object> item = person(e.getKey(), me);
                    item.put("add_time", String.valueOf(e.getValue()));
                    items.add(item);
                }
                return ok("items", items);
            }
            case "msg/block_check":
                return ok("is_block", store.has("block", p.getOrDefault("check_id", ""), me.id) ? 1 : 0);
            case "user/access":
                return access(me, other, p.get("action"));
            case "user/album_access_list": {
                List<Object> list = new ArrayList<>();
                for (Map.Entry<User, Long> e : page(store.list("1".equals(p.get("type")) ? "access_ok" : "access_req", me.id, false), p)) {
                    list.add(person(e.getKey(), me));
                }
                return ok("list", list);
            }
            case "moment/post": {
                Moment m = new Moment(store.nextId(), me.id, store.now());
                m.photo = p.getOrDefault("photo", "");
                m.text = p.getOrDefault("content", "");
                m.width = num(p.get("weight"));
                m.height = num(p.get("height"));
                m.city = p.get("city");
                store.moments.put(m.id, m);
                return ok("id", m.id);
            }
            case "moment/moment_list":
            case "moment/user": {
                List<Moment> list = new ArrayList<>();
                for (Moment m : store.moments.values()) {
                    User author = store.users.get(m.author);
                    if (!store.blocked(me.id, m.author) && (api.equals("moment/user") ? m.author.equals(p.get("uid"))
                            : !"verified".equals(p.get("type")) || author.verifyStatus == 4)) {
                        list.add(0, m);
                    }
                }
                List<Object> moments = new ArrayList<>();
                for (Moment m : page(list, p)) {
                    moments.add(moment(m, me));
                }
                return ok("moments", moments);
            }
            default:
        }
        return moreCalls(api, p, files, me);
    }

    private Map<String, Object> moreCalls(String api, Map<String, String> p, Map<String, byte[]> files, User me) {
        Moment m = store.moments.get(p.getOrDefault("moment_id", ""));
        switch (api) {
            case "moment/like":
            case "moment/unlike":
            case "moment/like_list":
            case "moment/comment":
            case "moment/comment_list":
            case "moment/delete_moment":
                if (m == null) {
                    return error(110, "no such moment");
                }
                break;
            case "notification/list":
                return ok("items", page(store.notifications.getOrDefault(me.id, List.of()), p));
            case "notification/clear":
                store.notifications.remove(me.id);
                return ok();
            case "msg/report": {
                List<byte[]> photos = new ArrayList<>();
                for (String name : p.getOrDefault("photo", "").split(",")) {
                    if (files.containsKey(name)) {
                        photos.add(files.get(name));
                    }
                }
                store.reports.add(Json.obj("from", me.id, "report_uid", p.get("report_uid"), "type", p.get("type"),
                        "content", p.get("content"), "photos", photos));
                return ok();
            }
            case "setting/feedback":
                store.feedback.add(Json.obj("from", me.id, "content", p.get("content"), "time", store.now()));
                return ok();
            default:
                return error(110, "unknown call " + api);
        }
        switch (api) {
            case "moment/like":
                if (!m.likes.containsKey(me.id)) {
                    m.likes.put(me.id, store.now());
                    store.bump(m.author, "moment");
                    store.notify(m.author, me, "like", me.get("nickname") + " liked your moment");
                }
                return ok();
            case "moment/unlike":
                m.likes.remove(me.id);
                return ok();
            case "moment/like_list": {
                List<Object> items = new ArrayList<>();
                List<Map.Entry<String, Long>> likes = new ArrayList<>(m.likes.entrySet());
                Collections.reverse(likes);
                for (Map.Entry<String, Long> e : page(likes, p)) {
                    User liker = store.users.get(e.getKey());
                    if (liker != null) {
                        Map<String, Object> item = person(liker, me);
                        item.put("add_time", Store.TIME.format(Instant.ofEpochMilli(e.getValue())));
                        items.add(item);
                    }
                }
                return ok("items", items);
            }
            case "moment/comment": {
                Comment c = new Comment();
                c.id = store.nextId();
                c.user = me.id;
                c.content = p.getOrDefault("content", "");
                c.at = p.getOrDefault("at", "");
                c.time = store.now();
                store.bump(m.author, "moment");
                store.notify(m.author, me, "moment", me.get("nickname") + " commented on your moment");
                for (Comment earlier : m.comments) {
                    User to = store.users.get(earlier.user);
                    if (!c.at.isEmpty() && to != null && c.at.equals(to.get("nickname"))) {
                        store.notify(to.id, me, "at", me.get("nickname") + " replied to you");
                        break;
                    }
                }
                m.comments.add(c);
                return ok("id", c.id);
            }
            case "moment/comment_list": {
                List<Comment> comments = new ArrayList<>(m.comments);
                Collections.reverse(comments);
                List<Object> list = new ArrayList<>();
                for (Comment c : page(comments, p)) {
                    User u = store.users.get(c.user);
                    list.add(Json.obj("id", c.id, "user_id", c.user, "nickname", u == null ? "" : u.get("nickname"),
                            "content", c.content, "add_time", c.time / 1000, "at", c.at,
                            "headimg", u == null ? "" : u.get("headimg")));
                }
                return ok("comments", list);
            }
            default:
                if (!m.author.equals(me.id)) {
                    return error(110, "not your moment");
                }
                store.moments.remove(m.id);
                return ok();
        }
    }

    private String savePhoto(User u, int type, byte[] photo) {
        String id = store.nextId();
        store.images.put(u.id + (type == 2 ? "/moment/" : "/userimg/") + id, photo);
        if (type == 1) {
            u.fields.put("headimg_tmp", id);
        } else if (type == 3 || type == 4) {
            (type == 4 ? u.privateAlbumTmp : u.albumTmp).add(0, id);
        }
        return id;
    }

    private Map<String, Object> access(User me, User other, String action) {
        if (other == null) {
            return error(101, "no such user");
        }
        switch (String.valueOf(action)) {
            case "add":
                if (!store.has("access_ok", other.id, me.id) && !store.has("access_req", other.id, me.id)) {
                    store.put("access_req", other.id, me.id);
                    store.bump(other.id, "album_request");
                    store.notify(other.id, me, "album_request", me.get("nickname") + " asked to see your private photos");
                }
                return ok();
            case "allow":
                store.del("access_req", me.id, other.id);
                store.put("access_ok", me.id, other.id);
                store.notify(other.id, me, "album_request", me.get("nickname") + " let you see the private photos");
                return ok();
            case "object":
                store.del("access_req", me.id, other.id);
                store.del("access_ok", me.id, other.id);
                return ok();
            default:
                return error(110, "unknown action");
        }
    }

    /** match/play: the card stack (num) or, with filter_type, a search page keyed by uid. */
    private Map<String, Object> play(User me, Map<String, String> p) {
        try {
            double lx = Double.parseDouble(p.get("lx")), ly = Double.parseDouble(p.get("ly"));
            me.lx = lx;
            me.ly = ly;
        } catch (RuntimeException e) {
            // no position sent
        }
        String filter = p.get("filter_type");
        List<User> found = new ArrayList<>();
        for (User u : store.users.values()) {
            if (u != me && !store.blocked(me.id, u.id) && fits(u, me, p) && (filter != null
                    || !store.has("like", me.id, u.id) && !store.has("pass", me.id, u.id))
                    && (!"nearby".equals(filter) || distance(me, u) != null)) {
                found.add(u);
            }
        }
        if ("nearby".equals(filter)) {
            found.sort(Comparator.comparing(u -> distance(me, u)));
        } else {
            found.sort(Comparator.comparingLong((User u) -> "newbies".equals(filter) ? u.regTime : u.loginTime).reversed());
        }
        if (filter == null) {
            List<Object> cards = new ArrayList<>();
            for (User u : found.subList(0, Math.min(found.size(), num(p.getOrDefault("num", "20"))))) {
                cards.add(person(u, me));
            }
            return ok("match", cards);
        }
        Map<String, Object> match = new LinkedHashMap<>();
        for (User u : page(found, p)) {
            match.put(u.id, person(u, me));
        }
        return ok("match", match);
    }

    private static boolean fits(User u, User me, Map<String, String> p) {
        String gender = p.getOrDefault("gender", "");
        if (!gender.isEmpty() && !Arrays.asList(gender.split(",")).contains(String.valueOf(num(u.fields.get("sexuality"))))) {
            return false;
        }
        String[] age = p.getOrDefault("age", "").split(",");
        int years = Store.age(u.get("birthday"));
        if (age.length == 2 && (years < num(age[0]) || years > num(age[1]))) {
            return false;
        }
        for (String key : List.of("country", "state", "city")) {
            if (!empty(p.get(key)) && !p.get(key).equals(u.fields.get(key))) {
                return false;
            }
        }
        if (num(p.get("body_type")) > 0 && num(p.get("body_type")) != num(u.fields.get("body_type"))) {
            return false;
        }
        if ("1".equals(p.get("verify")) && u.verifyStatus != 4) {
            return false;
        }
        Double km = distance(me, u);
        return empty(p.get("distance")) || km == null || km <= num(p.get("distance"));
    }

    /** Kilometres between the last positions of a and b, null when either is unknown. */
    private static Double distance(User a, User b) {
        if (a.lx == null || b.lx == null) {
            return null;
        }
        double dLat = Math.toRadians(b.ly - a.ly), dLon = Math.toRadians(b.lx - a.lx);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.ly)) * Math.cos(Math.toRadians(b.ly)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int page = Math.max(num(p.getOrDefault("page", "1")), 1), per = num(p.getOrDefault("per_page", "20"));
        int from = Math.min((page - 1) * per, all.size());
        return all.subList(from, Math.min(from + per, all.size()));
    }

    /** A history or connection list: num items after the cursor (index: a uid, time_index: an add_time). */
    private Map<String, Object> people(List<Map.Entry<User, Long>> list, Map<String, String> p, User me) {
        List<Object> items = new ArrayList<>();
        boolean after = !p.containsKey("index");
        long before;
        try {
            before = Long.parseLong(p.get("time_index"));
        } catch (NumberFormatException e) {
            before = Long.MAX_VALUE;
        }
        for (Map.Entry<User, Long> e : list) {
            if (items.size() < num(p.getOrDefault("num", "20")) && after && e.getValue() < before
                    && !store.blocked(me.id, e.getKey().id)) {
                Map<String, Object> item = person(e.getKey(), me);
                item.put("add_time", String.valueOf(e.getValue()));
                items.add(item);
            }
            after |= e.getKey().id.equals(p.get("index"));
        }
        return ok("items", items);
    }

    /** The profile object the app's ProfileHelper.initProfile reads. */
    private static Map<String, Object> profile(User u) {
        Map<String, Object> json = Json.obj("uid", u.id, "headimg", u.get("headimg"));
        for (String key : STRINGS) {
            json.put(key, u.get(key));
        }
        for (String key : INTS) {
            json.put(key, num(u.fields.get(key)));
        }
        // Fixed at 0 for every user in this stub, whereas the real backend reports each account's
        // own VIP state; the same holds for is_vip on moment authors.
        json.put("vip_status", 0);
        json.put("verify_status", u.verifyStatus);
        List<Object> interested = new ArrayList<>(), hobbies = new ArrayList<>();
        for (String value : u.get("interested_in").split(",")) {
            if (!value.isEmpty()) {
                interested.add(Json.obj("value", num(value)));
            }
        }
        for (String value : u.get("hobbies").split(",")) {
            if (!value.isEmpty()) {
                hobbies.add(num(value));
            }
        }
        json.put("interested_in", interested);
        json.put("hobbies", hobbies);
        String country = u.fields.get("country"), state = u.fields.get("state"), city = u.fields.get("city");
        if (!empty(country)) {
            json.put("country", place("country", country));
        }
        if (!empty(state)) {
            json.put("state", place("state", state, "country_id", country));
        }
        if (!empty(city)) {
            json.put("city", place("city", city, "state_id", state));
        }
        json.put("common_album", u.album);
        json.put("private_album", u.privateAlbum);
        return json;
    }

    /** A place as the API gives it: the id, the name (a country's also its iso) and the given parent id. */
    private static Map<String, Object> place(String kind, String id, String... parent) {
        Map<String, Object> json = Json.obj((Object[]) parent);
        json.put("id", id);
        List<String> names = PLACES.get(kind);
        if (num(id) > 0 && num(id) <= names.size()) {
            String[] name = names.get(num(id) - 1).split("\\|");
            json.put("name", name[0]);
            if (name.length > 1) {
                json.put("iso", name[1]);
            }
        }
        return json;
    }

    /** The own profile of login and overview, with the notification setting, the badge counters and the uploads awaiting review. */
    private Map<String, Object> self(User u) {
        Map<String, Object> json = profile(u);
        Map<String, Object> setting = new LinkedHashMap<>(), badge = Json.obj("message", store.unread(u.id));
        u.setting.forEach((key, value) -> setting.put(key, num(value)));
        for (String key : BADGES.values()) {
            badge.put(key, u.badge.getOrDefault(key, 0));
        }
        json.put("setting", setting);
        json.put("badge", badge);
        json.put("headimg_tmp", u.get("headimg_tmp"));
        json.put("common_album_tmp", u.albumTmp);
        json.put("private_album_tmp", u.privateAlbumTmp);
        return json;
    }

    /** Another user as lists and cards show them: the profile with age, rose state and distance. */
    private Map<String, Object> person(User u, User me) {
        Map<String, Object> json = profile(u);
        json.put("age", Store.age(u.get("birthday")));
        json.put("can_send_rose", store.has("rose", me.id, u.id) ? 0 : 1);
        Double km = distance(me, u);
        if (km != null) {
            json.put("distance", km);
        }
        return json;
    }

    private Map<String, Object> moment(Moment m, User me) {
        User u = store.users.get(m.author);
        Map<String, Object> author = profile(u);
        author.put("_id", u.id);
        author.put("is_vip", 0);
        List<Object> likers = new ArrayList<>();
        for (String id : m.likes.keySet()) {
            User liker = store.users.get(id);
            if (liker != null) {
                likers.add(Json.obj("_id", id, "nickname", liker.get("nickname"), "headimg", liker.get("headimg"),
                        "sexuality", num(liker.fields.get("sexuality"))));
            }
        }
        return Json.obj("id", m.id, "photo", m.photo, "weight", m.width, "height", m.height, "text", m.text,
                "liked_count", m.likes.size(), "liked", m.likes.containsKey(me.id) ? 1 : 0,
                "comment_count", m.comments.size(), "create_time", Store.TIME.format(Instant.ofEpochMilli(m.time)),
                "create_time_stamp", m.time / 1000, "status", 1, "author", author, "liked_list", likers);
    }
}
