// Stands in for the work of the chat app's server scripts (see ChatServer): accounts and their login,
// certification, the board, people nearby, reports, conversations and chat, points and purchases,
// events and pages. Each script, parameter, action and value is the app's own Staticsu or Staticskw
// field, read when the request comes, so the server speaks whatever the native library gives them.
package chatserver;

import static com.tortedex.chat.Staticskw.*;

import com.tortedex.chat.Statics;
import com.tortedex.chat.Staticsu;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Jobs {
    /** The reply RequestTask reads: one m per Handler Message (every value a handler reads is a String). */
    static final class Reply {
        final StringBuilder xml = new StringBuilder("<r>");

        Reply m(Object... pairs) {
            xml.append("<m>");
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                xml.append("<p k=\"").append(esc(pairs[i])).append("\">").append(esc(pairs[i + 1])).append("</p>");
            }
            xml.append("</m>");
            return this;
        }

        /** An element of its own, as UploadTask reads its reply. */
        Reply tag(String name, String text) {
            xml.append('<').append(name).append('>').append(esc(text)).append("</").append(name).append('>');
            return this;
        }

        static String esc(Object o) {
            return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        @Override
        public String toString() {
            return xml + "</r>";
        }
    }

    static final class User {
        String id, key, token, nick = "", photo, message = "", loginType, email = "", fcm = "";
        String account, password; // the account login's id and password, set only from outside the app (ChatServer.account)
        int sex, age, subject, points = START_POINTS;
        long warned; // how many reports of this user its login has already shown
        double lat, lng;
        long seen = System.currentTimeMillis();
        boolean certified;
        final Map<String, Integer> state = new HashMap<>(); // 1 like, 2 block, towards another user
    }

    static final class Post {
        String id, uid, content, photo, where;
        double lat, lng;
        long time = System.currentTimeMillis();
    }

    static final class Msg {
        int id, kind;
        String from, to, content;
        long time = System.currentTimeMillis();
        boolean read, fromGot, toGot, fromGone, toGone;
        boolean readGot; // the read state the sender's device last got
    }

    static final class Report {
        String id, by, target, content;
        long time = System.currentTimeMillis();
    }

    static final int START_POINTS = 100, MESSAGE_COST = 10, PAGE = 20, REQUIRED_VERSION = 3400;
    /** Video sizes in MiB and what saving one of them costs. */
    static final int VIDEO_MAX = 50, SIZE_HIGH = 30, SIZE_MID = 10, SIZE_LOW = 3, COST_HIGH = 30, COST_MID = 20, COST_LOW = 10;
    static final String[] SUBJECTS = {"Talk", "Meet", "Ask"};

    final String base;
    final SecureRandom random = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Post> posts = new LinkedHashMap<>();
    final List<Post> talks = new ArrayList<>();
    final List<Msg> msgs = new ArrayList<>();
    final List<Report> reports = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Set<String> certifiedDevices = new HashSet<>(), orders = new HashSet<>();
    int userSeq = 100, postSeq, msgSeq, reportSeq, fileSeq, talkSeq;
    Map<String, String> q;

    Jobs(String base) {
        this.base = base;
    }

    Object answer(String path, Map<String, String> params, byte[] file) {
        q = params;
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals(configPath())) return config();
        if (path.equals(Staticsu.endpoint153)) return profile();
        if (path.equals(Staticsu.endpoint154)) return certify();
        if (path.equals(Staticsu.endpoint150)) return q.containsKey(chatCode376) ? accountLogin() : certCheck();
        if (path.equals(Staticsu.endpoint103)) return login();
        if (path.equals(Staticsu.endpoint102)) return pushToken();
        if (path.equals(Staticsu.endpoint101)) return location();
        if (path.equals(Staticsu.endpoint143)) return withdraw();
        if (path.equals(Staticsu.endpoint104)) return board();
        if (path.equals(Staticsu.endpoint122)) return boardWrite();
        if (path.equals(Staticsu.endpoint140)) return boardDelete();
        if (path.equals(Staticsu.endpoint107)) return photo(file);
        if (path.equals(Staticsu.endpoint152)) return talk();
        if (path.equals(Staticsu.endpoint121)) return near();
        if (path.equals(Staticsu.endpoint131)) return report();
        if (path.equals(Staticsu.endpoint141)) return friend();
        if (path.equals(Staticsu.endpoint138)) return reportList();
        if (path.equals(Staticsu.endpoint117)) return conversations();
        if (path.equals(Staticsu.endpoint118)) return deleteConversation();
        if (path.equals(Staticsu.endpoint120)) return readAll();
        if (path.equals(Staticsu.endpoint124)) return send();
        if (path.equals(Staticsu.endpoint111)) return load();
        if (path.equals(Staticsu.endpoint105)) return confirm();
        if (path.equals(Staticsu.endpoint116)) return read();
        if (path.equals(Staticsu.endpoint115)) return deleteChat();
        if (path.equals(Staticsu.endpoint106)) return videoCheck();
        if (path.equals(Staticsu.endpoint110)) return video(file);
        if (path.equals(Staticsu.endpoint139)) return videoSave();
        if (path.equals(Staticsu.endpoint142)) return points();
        if (path.equals(Staticsu.endpoint126)) return purchase();
        if (path.equals(Staticsu.endpoint123)) return events();
        if (path.equals(Staticsu.endpoint109)) return page("Help", "");
        if (path.equals(Staticsu.endpoint108)) return page("Terms", q("num"));
        return files.get(name);
    }

    String configPath() {
        return Statics.configUrl.substring(Statics.configUrl.indexOf('/', 8) + 1);
    }

    String q(String key) {
        String v = q.get(key);
        return v == null ? "" : v;
    }

    /** The caller, if the id and key it sent belong together. */
    User user(String idKey, String authKey) {
        User u = users.get(q(idKey));
        if (u == null || !u.key.equals(q(authKey))) return null;
        u.seen = System.currentTimeMillis();
        return u;
    }

    /** A missing or wrong login: the error action with the login-required value, which every handler turns into its login text. */
    static Reply denied() {
        return new Reply().m(chatCode202, chatCode203, chatCode287, chatCode288);
    }

    void locate(User u, String latKey, String lngKey) {
        try {
            double lat = Double.parseDouble(q(latKey)), lng = Double.parseDouble(q(lngKey));
            if (lat != 0 || lng != 0) {
                u.lat = lat;
                u.lng = lng;
            }
        } catch (NumberFormatException ignored) {
        }
    }

    static double km(User u, double lat, double lng) {
        double dLat = Math.toRadians(lat - u.lat), dLng = Math.toRadians(lng - u.lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(u.lat)) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    static String time(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    int state(User from, String to) {
        return from.state.getOrDefault(to, 0);
    }

    /** A page of a list from a cursor: "0" first, then the offset; next is "0" for one page only, "-1" at the end. */
    <T> List<T> page(List<T> all, String cursor, String[] next, boolean onePage) {
        int from = 0;
        try {
            from = Math.max(0, Math.min(all.size(), Integer.parseInt(cursor)));
        } catch (NumberFormatException ignored) {
        }
        int to = Math.min(all.size(), from + PAGE);
        next[0] = to < all.size() ? String.valueOf(to) : from == 0 && onePage ? "0" : "-1";
        return all.subList(from, to);
    }

    // ---- start-up, accounts, certification

    Reply config() {
        // The server's settings: the app versions it asks for, its ads (all off unless chat.ads=1), whether the board is open,
        // whether posts take a subject (chat.subject=1) or approved talks (chat.approve=1), and the points route (chat.pay).
        String ads = System.getProperty("chat.ads", "0");
        List<Object> m = new ArrayList<>(List.of(chatCode202, chatCode228, chatCode238, System.getProperty("chat.version", String.valueOf(REQUIRED_VERSION)), chatCode239, "1",
                chatCode241, "1", chatCode242, "1", chatCode243, "1", chatCode244, "1", chatCode249, ads, chatCode393, ads, chatCode394, ads,
                chatSlot21, ads, chatSlot22, ads, chatSlot42, "1", chatSlot44, "1", chatSlot45, "1", chatSlot25, System.getProperty("chat.board", "1"), chatSlot26, "1",
                chatSlot27, System.getProperty("chat.subject", "0"), chatSlot29, System.getProperty("chat.approve", "0"), chatSlot30, String.valueOf(SUBJECTS.length),
                chatCode250, String.valueOf(MESSAGE_COST), chatCode251, "0", chatCode252, "0", chatCode253, "0", chatCode254, "0",
                chatCode255, String.valueOf(VIDEO_MAX), chatCode256, "0", chatCode257, String.valueOf(SIZE_HIGH), chatCode258, String.valueOf(SIZE_MID),
                chatCode259, String.valueOf(SIZE_LOW), chatCode260, String.valueOf(COST_HIGH), chatCode261, String.valueOf(COST_MID),
                chatCode262, String.valueOf(COST_LOW), chatCode263, base, chatCode264, base, chatCode265, base, chatCode266, base));
        for (int i = 0; i < SUBJECTS.length; i++) {
            m.add("talk_subject_" + i);
            m.add(SUBJECTS[i]);
        }
        if (System.getProperty("chat.pay") != null) m.addAll(List.of(chatCode391, System.getProperty("chat.pay")));
        return new Reply().m(m.toArray());
    }

    User byToken(String token) {
        for (User u : users.values()) {
            if (u.token.equals(token)) return u;
        }
        return null;
    }

    /** Sign-up (no token yet: a new account) and profile edit (the account of the token). */
    Reply profile() {
        User u = byToken(q(chatCode229));
        if (u == null && !q(chatCode229).equals(chatCode308)) return denied();
        if (u == null) {
            u = new User();
            u.id = String.valueOf(++userSeq);
            u.key = token();
            u.token = token();
            u.photo = chatCode308;
            u.loginType = chatCode308;
            users.put(u.id, u);
        }
        u.nick = q(chatCode270);
        u.sex = Integer.parseInt(q(chatCode215));
        u.age = Integer.parseInt(q(chatCode216));
        u.subject = Integer.parseInt(q(chatCode271));
        u.message = q(chatCode272);
        if (!q(chatCode304).isEmpty()) u.photo = q(chatCode304);
        return new Reply().m(chatCode202, chatCode267, chatCode268, u.id, chatCode269, u.key, chatCode270, u.nick, chatCode215, String.valueOf(u.sex),
                chatCode216, String.valueOf(u.age), chatCode271, String.valueOf(u.subject), chatCode272, u.message, chatCode229, u.token);
    }

    /** The identity certification of cert_activity: this device and this Google account. */
    Reply certify() {
        String device = q(chatCode233);
        boolean already = !certifiedDevices.add(device);
        User u = byToken(q(chatCode229));
        if (u != null) {
            u.certified = true;
            u.email = q(chatCode232);
        }
        return new Reply().m(chatCode202, chatCode390, chatCode287, already ? chatCode378 : chatCode327);
    }

    /** The device check at start-up: certified when this device or the account has been. */
    Reply certCheck() {
        User u = byToken(q(chatCode229));
        String device = q(chatCode233);
        if (u != null) {
            u.email = q(chatCode232);
            if (u.certified) certifiedDevices.add(device);
        }
        boolean ok = certifiedDevices.contains(device);
        if (ok && u != null) u.certified = true;
        return new Reply().m(chatCode202, chatCode390, chatCode287, ok ? chatCode327 : "0");
    }

    /**
     * The account login of the certification notice: the account whose id and password these are, each AES under encryptKey in
     * Base64 that the app sends unencoded (so a "+" arrives as a space).
     */
    Reply accountLogin() {
        String account = Statics.decryptAes(q(chatCode376).replace(' ', '+'), Statics.encryptKey);
        String password = Statics.decryptAes(q(chatCode377).replace(' ', '+'), Statics.encryptKey);
        for (User u : users.values()) {
            if (u.account != null && u.account.equals(account) && u.password.equals(password)) {
                certifiedDevices.add(q(chatCode233));
                return new Reply().m(chatCode202, chatCode379, chatCode229, u.token, chatCode380, "1", chatCode381, "1")
                        .m(chatCode202, chatCode390, chatCode287, chatCode327);
            }
        }
        return denied();
    }

    /** The login by the stored token; an unknown token ends the session. */
    Reply login() {
        User u = byToken(q(chatCode229));
        if (u == null) return new Reply().m(chatCode202, chatCode279);
        u.seen = System.currentTimeMillis();
        locate(u, chatCode223, chatCode224);
        List<Object> m = new ArrayList<>(List.of(chatCode202, chatCode267, chatCode268, u.id, chatCode269, u.key, chatCode270, u.nick,
                chatCode215, String.valueOf(u.sex), chatCode216, String.valueOf(u.age), chatCode271, String.valueOf(u.subject),
                chatCode272, u.message, chatCode273, String.valueOf(u.points), chatCode275, u.loginType, chatSlot35, u.certified ? "1" : "0",
                chatCode277, String.valueOf(level(u))));
        // The setting chat.event: the event's points, which the board's event dialog shows.
        if (System.getProperty("chat.event") != null) m.addAll(List.of(chatCode274, System.getProperty("chat.event")));
        Reply r = new Reply().m(m.toArray());
        // Reported since its last login: the rules (terms page) in a web popup, 300 dp high, loaded by GET for the logged-in user.
        long reported = reports.stream().filter(p -> p.target.equals(u.id)).count();
        if (reported > u.warned) r.m(chatCode202, chatSlot11, chatSlot12, "Reported " + (u.warned = reported) + " times", chatSlot13, "300",
                chatSlot18, base + Staticsu.endpoint108, chatSlot17, "");
        return r;
    }

    /** The setting chat.admin names the user of level 5 (blocks and deletes on the board); the others are 0. */
    static int level(User u) {
        return u.nick.equals(System.getProperty("chat.admin")) ? 5 : 0;
    }

    Reply pushToken() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        u.fcm = q(chatCode204);
        return new Reply().m(chatCode202, chatCode278, chatCode287, u.fcm);
    }

    Reply location() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        locate(u, chatCode223, chatCode224);
        return new Reply();
    }

    Reply withdraw() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        users.remove(u.id);
        posts.values().removeIf(t -> t.uid.equals(u.id));
        talks.removeIf(t -> t.uid.equals(u.id));
        return new Reply().m(chatCode202, chatSlot41, chatCode287, chatSlot7);
    }

    // ---- board

    /** How far (km) the board's categories reach: local, town, near; all (0) reaches everywhere, mine (10) holds the caller's. */
    static final Map<String, Double> RANGE = Map.of("1", 100.0, "2", 20.0, "3", 5.0);

    Reply board() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        locate(u, chatCode223, chatCode224);
        String category = q(chatCode318);
        List<Post> list = new ArrayList<>();
        for (Post t : posts.values()) {
            boolean mine = t.uid.equals(u.id);
            if (category.equals("10") ? mine : mine || state(u, t.uid) != 2 && state(users.get(t.uid), u.id) != 2
                    && km(u, t.lat, t.lng) <= RANGE.getOrDefault(category, Double.MAX_VALUE)) {
                list.add(0, t);
            }
        }
        String[] next = new String[1];
        Reply r = new Reply();
        for (Post t : page(list, q(chatCode319), next, true)) {
            User a = users.get(t.uid);
            r.m(chatCode202, chatCode320, chatCode212, t.uid, chatCode312, t.id, chatCode221, t.content, chatCode305, time(t.time),
                    chatCode270, a.nick, chatCode215, String.valueOf(a.sex), chatCode216, String.valueOf(a.age), chatCode304, t.photo,
                    chatCode321, String.format("%.1fkm", km(u, t.lat, t.lng)), chatCode275, t.where,
                    chatCode223, String.valueOf(t.lat), chatCode224, String.valueOf(t.lng), chatSlot37, a.certified ? "1" : "0");
        }
        return r.m(chatCode202, chatCode322, chatCode287, next[0]);
    }

    /** A post, with the name of a photo uploaded before it (board_write_subject_activity's subject is not kept: nothing reads it back). */
    Reply boardWrite() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        locate(u, chatCode223, chatCode224);
        Post t = new Post();
        t.id = String.valueOf(++postSeq);
        t.uid = u.id;
        t.content = q(chatCode221);
        t.photo = q(chatCode321);
        t.where = q(chatCode275);
        t.lat = u.lat;
        t.lng = u.lng;
        posts.put(t.id, t);
        return new Reply().m(chatCode202, chatCode273, chatCode287, String.valueOf(u.points)).m(chatCode202, chatCode375, chatCode287, chatCode327);
    }

    Reply boardDelete() {
        User u = user(chatCode212, chatCode213);
        Post t = posts.get(q(chatCode312));
        if (u != null && t != null && (t.uid.equals(u.id) || level(u) >= 5)) posts.remove(t.id);
        return new Reply();
    }

    /** The photo upload: kept under a name of its own, which the reply gives back. */
    Reply photo(byte[] file) {
        if (file == null || file.length == 0) return new Reply().m(chatCode202, chatCode209, chatCode287, chatCode225);
        String name = "p" + ++fileSeq + ".jpg";
        files.put(name, file);
        return new Reply().m(chatCode202, chatCode209, chatCode287, name);
    }

    /**
     * Approval talks: written ("w"), deleted ("d") and listed ("l"). A talk waits ("0") when written and is
     * approved ("1") by the next listing unless its writer has been reported since it was written ("2").
     * Each talk has an id of its own, which the write screen keys its new row by and a delete sends back.
     */
    Reply talk() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        String target = q("target");
        if (target.equals("w")) {
            Post t = new Post();
            t.id = String.valueOf(++talkSeq);
            t.uid = u.id;
            t.content = q(chatCode221);
            talks.add(t);
            return new Reply().m(chatCode202, "talk_item", chatSlot28, t.id, chatCode221, t.content, "approve", "0");
        }
        talks.removeIf(t -> target.equals("d") && t.uid.equals(u.id) && t.id.equals(q("target_param")));
        Reply r = new Reply();
        for (Post t : talks) {
            boolean reported = reports.stream().anyMatch(p -> p.target.equals(u.id) && p.time >= t.time);
            if (t.uid.equals(u.id) && target.equals("l")) r.m(chatCode202, "talk_item", chatSlot28, t.id, chatCode221, t.content, "approve", reported ? "2" : "1");
        }
        return r;
    }

    // ---- people nearby and reports

    Reply near() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        locate(u, chatCode223, chatCode224);
        String sex = q("list_sex");
        List<User> list = new ArrayList<>();
        for (User o : users.values()) {
            if (o != u && state(u, o.id) != 2 && state(o, u.id) != 2 && (sex.equals("-1") || sex.equals(String.valueOf(o.sex)))) list.add(o);
        }
        list.sort(q("list_time").equals("1") ? (x, y) -> Long.compare(y.seen, x.seen) : (x, y) -> Double.compare(km(u, x.lat, x.lng), km(u, y.lat, y.lng)));
        String[] next = new String[1];
        Reply r = new Reply();
        for (User o : page(list, q(chatCode319), next, false)) {
            r.m(chatCode202, chatCode320, chatCode212, o.id, chatCode371, o.message, chatCode221, "",
                    chatCode216, String.valueOf(o.age), chatCode215, String.valueOf(o.sex), chatCode321, String.valueOf(Math.round(km(u, o.lat, o.lng))),
                    chatCode275, o.photo, chatCode270, o.nick, chatCode305, time(o.seen), chatCode372, o.certified ? "1" : "0");
        }
        return r.m(chatCode202, chatCode322, chatCode287, next[0]);
    }

    /** Reports of a user, from the board, the people nearby or a chat (that one carries a text and has its own action). */
    Reply report() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        boolean ok = users.containsKey(q(chatCode314));
        if (ok) {
            Report p = new Report();
            p.id = String.valueOf(++reportSeq);
            p.by = u.id;
            p.target = q(chatCode314);
            p.content = q(chatCode221);
            reports.add(0, p);
        }
        return new Reply().m(chatCode202, q.containsKey(chatCode221) ? "report" : chatCode325, chatCode287, ok ? chatCode327 : "0");
    }

    /**
     * The caller's own reports: listed, or one (by its id) or all deleted. A row carries the report's id (read into the
     * row's nickname, which a delete sends back), the reported user's nickname, sex and age (read into location, userIndex
     * and count). The cursor is the last report sent ("0" first); a page holds the reports older than it.
     */
    Reply reportList() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        String mode = q(chatCode202), cursor = q(chatCode322);
        if (mode.equals(chatSlot8) || mode.equals(chatSlot10)) {
            boolean done = reports.removeIf(p -> p.by.equals(u.id) && (mode.equals(chatSlot10) || p.id.equals(cursor)));
            return new Reply().m(chatCode202, chatSlot6, chatCode287, done ? chatCode327 : "0");
        }
        int before = cursor.equals("0") ? Integer.MAX_VALUE : Integer.parseInt(cursor);
        List<Report> older = new ArrayList<>();
        for (Report p : reports) {
            if (p.by.equals(u.id) && Integer.parseInt(p.id) < before) older.add(p);
        }
        Reply r = new Reply();
        for (Report p : older.subList(0, Math.min(PAGE, older.size()))) {
            User t = users.get(p.target);
            r.m(chatCode202, chatCode320, chatCode212, p.target, chatCode270, p.id, chatCode275, t == null ? p.target : t.nick,
                    chatCode312, t == null ? "0" : String.valueOf(t.sex), chatSlot37, t == null ? "0" : String.valueOf(t.age),
                    chatCode321, p.content, chatCode305, time(p.time));
        }
        String next = older.size() > PAGE ? older.get(PAGE - 1).id : cursor.equals("0") ? "0" : "-1";
        return r.m(chatCode202, chatCode322, chatCode287, next);
    }

    // ---- conversations and chat

    boolean mine(User u, Msg m) {
        return m.from.equals(u.id) ? !m.fromGone : m.to.equals(u.id) && !m.toGone;
    }

    static String other(User u, Msg m) {
        return m.from.equals(u.id) ? m.to : m.from;
    }

    Reply conversations() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        Map<String, Msg> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new HashMap<>();
        int total = 0;
        for (Msg m : msgs) {
            if (!mine(u, m)) continue;
            last.remove(other(u, m));
            last.put(other(u, m), m);
            if (m.to.equals(u.id) && !m.read) {
                unread.merge(m.from, 1, Integer::sum);
                total++;
            }
        }
        // Back from a chat (its partner in chatCode364): that conversation's row alone, which the list puts on top.
        String current = q(chatCode364);
        boolean one = !current.isEmpty() && !current.equals("0");
        List<Msg> rows = new ArrayList<>();
        for (Msg m : last.values()) {
            if (one ? other(u, m).equals(current) : !q(chatCode362).equals("1") || state(u, other(u, m)) == 1) rows.add(0, m);
        }
        String[] next = new String[1];
        Reply r = new Reply();
        for (Msg m : one ? rows : page(rows, q(chatCode319), next, true)) {
            String id = other(u, m);
            User o = users.get(id);
            r.m(chatCode202, chatCode320, chatCode212, id, chatCode270, o == null ? id : o.nick, chatCode304, o == null ? chatCode308 : o.photo,
                    chatCode215, String.valueOf(o == null ? 0 : o.sex), chatCode216, String.valueOf(o == null ? 0 : o.age), chatCode305, time(m.time),
                    chatCode221, m.content, chatCode344, String.valueOf(state(u, id)), chatCode282, String.valueOf(unread.getOrDefault(id, 0)),
                    "deleted_63", String.valueOf(o == null), chatCode321, o == null ? "" : String.format("%.1fkm", km(u, o.lat, o.lng)),
                    chatCode366, "0", chatCode222, String.valueOf(m.id), chatCode341, o != null && o.certified ? "1" : "0");
        }
        r.m(chatCode202, chatCode282, chatCode287, String.valueOf(total));
        return one ? r : r.m(chatCode202, chatCode367, chatCode287, String.valueOf(last.size())).m(chatCode202, chatCode322, chatCode287, next[0]);
    }

    /** The caller's messages with a partner ("-1": all) gone for the caller; whether there were any. */
    boolean gone(User u, String partner) {
        boolean any = false;
        for (Msg m : msgs) {
            if (mine(u, m) && (partner.equals("-1") || other(u, m).equals(partner))) {
                if (m.from.equals(u.id)) m.fromGone = true; else m.toGone = true;
                any = true;
            }
        }
        return any;
    }

    Reply deleteConversation() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        String target = q(chatCode365);
        boolean known = gone(u, target) || target.equals("-1");
        return new Reply().m(chatCode202, chatCode368, chatCode287, known ? target : "0");
    }

    Reply readAll() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        for (Msg m : msgs) {
            if (m.to.equals(u.id)) m.read = true;
        }
        return new Reply().m(chatCode202, chatCode369, chatCode287, "end");
    }

    /** A message: the first ones (from the board or the people nearby) cost points, those of a chat don't. */
    Reply send() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        boolean chat = q(chatCode302).equals("chat");
        String answer = chat ? chatCode338 : chatCode342;
        User to = users.get(q(chatCode301));
        if (to == null || to == u || state(to, u.id) == 2) return new Reply().m(chatCode202, answer, chatCode287, "0");
        int cost = chat ? 0 : MESSAGE_COST;
        if (u.points < cost) return new Reply().m(chatCode202, answer, chatCode287, chatCode343);
        u.points -= cost;
        Msg m = new Msg();
        m.id = ++msgSeq;
        m.from = u.id;
        m.to = to.id;
        m.kind = Integer.parseInt(q(chatCode220));
        m.content = q(chatCode221);
        msgs.add(m);
        Reply r = new Reply();
        if (cost > 0) r.m(chatCode202, chatCode273, chatCode287, String.valueOf(u.points));
        r.m(chatCode202, answer, chatCode287, chatCode327);
        return chat ? r.m(chatCode202, chatCode227, chatCode234, String.valueOf(m.id), chatCode212, to.id, chatCode305, time(m.time),
                chatCode221, m.content, chatCode236, "0", chatCode219, "1", chatCode220, String.valueOf(m.kind), chatCode276, "1", chatCode290, chatCode291) : r;
    }

    /** The data the push host would deliver to a user's token (User.fcm) for the newest message to them, as fcm_service reads it. */
    Map<String, String> push(String to) {
        for (int i = msgs.size() - 1; i >= 0; i--) {
            Msg m = msgs.get(i);
            User a = users.get(m.from);
            if (!m.to.equals(to) || a == null) continue;
            Map<String, String> data = new HashMap<>(Map.of(chatSlot20, chatCode361, chatCode212, a.id, chatCode214, a.nick, chatCode215, String.valueOf(a.sex),
                    chatCode216, String.valueOf(a.age), chatCode217, a.photo, chatCode218, a.photo.equals(chatCode308) ? "0" : "1", chatCode219, "1"));
            data.putAll(Map.of(chatCode220, String.valueOf(m.kind), chatCode221, m.content, chatCode222, String.valueOf(m.id), chatSlot16, base));
            return data;
        }
        return null;
    }

    /** Opening a chat: the messages of it this device has not confirmed yet, to keep; the partner's are read now. */
    Reply load() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        String partner = q(chatCode301);
        Reply r = new Reply();
        // What the chat's owner should know on opening it: the partner gone or refusing, the points, the login type.
        User p = users.get(partner);
        if (p == null) r.m(chatCode202, chatCode356, chatCode287, "Notice@@Member " + partner + " has left");
        else if (state(p, u.id) == 2) r.m(chatCode202, chatCode345, chatCode287, p.nick + " takes no messages from you");
        r.m(chatCode202, chatCode273, chatCode287, String.valueOf(u.points)).m(chatCode202, chatSlot19, chatCode287, u.loginType);
        for (Msg m : msgs) {
            if (!mine(u, m) || !other(u, m).equals(partner)) continue;
            boolean sent = m.from.equals(u.id);
            if (!sent) m.read = true;
            if (sent ? m.fromGot && m.readGot == m.read : m.toGot) continue;
            if (sent) m.readGot = m.read;
            r.m(chatCode202, chatCode227, chatCode234, String.valueOf(m.id), chatCode212, partner, chatCode305, time(m.time), chatCode221, m.content,
                    chatCode236, m.read ? "1" : "0", chatCode219, "1", chatCode220, String.valueOf(m.kind), chatCode276, sent ? "1" : "0", chatCode290, "0");
        }
        return r.m(chatCode202, chatCode292);
    }

    Reply confirm() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        int first = Integer.parseInt(q(chatCode299)), last = Integer.parseInt(q(chatCode298));
        for (Msg m : msgs) {
            if (m.id >= first && m.id <= last && mine(u, m) && other(u, m).equals(q(chatCode301))) {
                if (m.from.equals(u.id)) m.fromGot = true; else m.toGot = true;
            }
        }
        return new Reply();
    }

    Reply read() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        for (Msg m : msgs) {
            if (m.to.equals(u.id) && m.from.equals(q(chatCode301))) m.read = true;
        }
        return new Reply();
    }

    Reply deleteChat() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        return new Reply().m(chatCode202, chatCode335, chatCode287, gone(u, q(chatCode301)) ? chatCode327 : "0");
    }

    /**
     * Like (1), block (2, or "block" from the board) or neither (0) towards another user; 4372 asks
     * whether photos and videos may go to them: once they have written back and don't block.
     */
    Reply friend() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        String target = q(chatCode301), value = q(chatCode202);
        int answer = value.equals("block") ? 2 : Integer.parseInt(value);
        if (answer == 4372) {
            User o = users.get(target);
            answer = o != null && state(o, u.id) != 2 && msgs.stream().anyMatch(m -> m.from.equals(target) && m.to.equals(u.id)) ? 1 : 0;
        } else {
            u.state.put(target, answer);
        }
        return new Reply().m(chatCode202, chatCode326, chatCode287, String.valueOf(answer));
    }

    Reply videoCheck() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        User to = users.get(q(chatCode301));
        return new Reply().m(chatCode202, chatCode336, chatCode287, to != null && state(to, u.id) != 2 ? "OK" : "0");
    }

    /** The video upload answers as UploadTask reads it. */
    Reply video(byte[] file) {
        if (file == null || file.length == 0) return new Reply().tag("video_fail", "format_err");
        if (file.length / (1024 * 1024) >= VIDEO_MAX) return new Reply().tag("video_fail", "too_big");
        String name = "v" + ++fileSeq + ".mp4";
        files.put(name, file);
        files.put("v" + fileSeq + ".png", poster(file));
        return new Reply().tag(chatCode226, name);
    }

    /** The still the chat shows for a video (its name with .png): a frame coloured from the video's bytes with a play mark. */
    static byte[] poster(byte[] video) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(160, 90, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(java.util.Arrays.hashCode(video) & 0x7f7f7f));
        g.fillRect(0, 0, 160, 90);
        g.setColor(java.awt.Color.WHITE);
        g.fillPolygon(new int[] {65, 65, 100}, new int[] {25, 65, 45}, 3);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Saving a received video: "video_save" tells whether it can be had at its price, "video_cost" takes the price. */
    Reply videoSave() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        int mb = (int) (Long.parseLong(q("video_size")) / (1024 * 1024));
        int cost = mb >= SIZE_HIGH ? COST_HIGH : mb >= SIZE_MID ? COST_MID : mb >= SIZE_LOW ? COST_LOW : 0;
        if (q(chatCode202).equals("video_cost")) {
            u.points -= Math.min(cost, u.points);
            return new Reply().m(chatCode202, chatCode273, chatCode287, String.valueOf(u.points));
        }
        Msg video = msgs.stream().filter(m -> String.valueOf(m.id).equals(q(chatSlot38)) && m.kind == 2 && mine(u, m)).findFirst().orElse(null);
        String code = video == null || !files.containsKey(video.content) ? "not_found"
                : System.currentTimeMillis() - video.time > 7L * 24 * 3600 * 1000 ? "FAIL" : u.points < cost ? chatCode343 : "OK";
        return new Reply().m(chatCode202, "video_save", chatCode287, code);
    }

    // ---- points, events and pages

    Reply points() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        return new Reply().m(chatCode202, chatCode273, chatCode287, String.valueOf(u.points));
    }

    /** A Play purchase the app records: points by product, once per order; the order id tells the app to consume it. */
    Reply purchase() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return denied();
        String sku = q(chatCode349), order = q(chatCode348);
        int amount = sku.equals(Statics.encodedKeyLowerN) ? 1000 : sku.equals(Statics.encodedKeyLowerO) ? 5000
                : sku.equals(Statics.encodedKeyLowerP) ? 10000 : sku.equals(Statics.encodedKeyQ) ? 30000 : sku.equals(Statics.encodedKeyR) ? 50000 : 0;
        if (amount == 0) return new Reply().m(chatCode202, chatCode352, chatCode287, "-1");
        Reply r = new Reply();
        if (orders.add(order)) {
            u.points += amount;
            r.m(chatCode202, chatCode351, chatCode287, String.valueOf(amount));
        }
        return r.m(chatCode202, chatCode273, chatCode287, String.valueOf(u.points)).m(chatCode202, chatCode355, chatCode287, order);
    }

    /** The More tab's rows: the points of the caller (a request), buying points, certification, the help page, the terms in the browser (a link). */
    Reply events() {
        return new Reply()
                .m(chatCode202, chatCode397, chatSlot1, chatCode308, chatSlot9, "Points", chatCode221, users.size() + " members", chatCode219, chatCode383, chatSlot2, Staticsu.endpoint142)
                .m(chatCode202, chatCode397, chatSlot1, chatCode308, chatSlot9, "Buy points", chatCode221, "", chatCode219, chatCode386, chatSlot2, chatCode387)
                .m(chatCode202, chatCode397, chatSlot1, chatCode308, chatSlot9, "Certification", chatCode221, certifiedDevices.size() + " certified", chatCode219, chatCode386, chatSlot2, chatCode389)
                .m(chatCode202, chatCode397, chatSlot1, chatCode308, chatSlot9, "Help", chatCode221, "", chatCode219, chatCode385, chatSlot2, base + Staticsu.endpoint109)
                .m(chatCode202, chatCode397, chatSlot1, chatCode308, chatSlot9, "Terms", chatCode221, "", chatCode219, chatCode384, chatSlot2, base + Staticsu.endpoint108);
    }

    String page(String title, String num) {
        return "<html><body><h3>" + title + " " + Reply.esc(num) + "</h3><p>" + users.size() + " members, " + posts.size() + " posts.</p></body></html>";
    }
}
