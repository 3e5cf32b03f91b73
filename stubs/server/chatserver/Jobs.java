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
    /** The reply RequestTask reads: one m per Handler Message, an Integer value going as t="i". */
    static final class Reply {
        final StringBuilder xml = new StringBuilder("<r>");

        Reply m(Object... pairs) {
            xml.append("<m>");
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                xml.append("<p k=\"").append(esc(pairs[i])).append(pairs[i + 1] instanceof Integer ? "\" t=\"i\">" : "\">")
                        .append(esc(pairs[i + 1])).append("</p>");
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
        String id, key, token, nick = "", photo, message = "", loginType, device = "", email = "", fcm = "";
        int sex, age, subject, points = START_POINTS, level;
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
    final List<Msg> msgs = new ArrayList<>();
    final List<Report> reports = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Set<String> certifiedDevices = new HashSet<>(), orders = new HashSet<>();
    int userSeq = 100, postSeq, msgSeq, reportSeq, fileSeq;
    Map<String, String> q;

    Jobs(String base) {
        this.base = base;
    }

    Object answer(String path, Map<String, String> params, byte[] file) {
        q = params;
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals(configPath())) return config();
        if (path.equals(Staticsu.C)) return certCheck();
        if (path.equals(Staticsu.c)) return login();
        if (path.equals(Staticsu.b)) return pushToken();
        if (path.equals(Staticsu.a)) return location();
        if (path.equals(Staticsu.accountLoginPath)) return accountLogin();
        if (path.equals(Staticsu.endpoint143)) return withdraw();
        if (path.equals(Staticsu.endpoint104)) return board();
        if (path.equals(Staticsu.boardWritePath)) return boardWrite();
        if (path.equals(Staticsu.boardDeletePage)) return boardDelete();
        if (path.equals(Staticsu.uploadPhotoPath) || path.equals(Staticsu.urlUploadPhoto)) return photo(file);
        if (path.equals(Staticsu.talkWritePath) || path.equals(Staticsu.endpoint152)) return talk();
        if (path.equals(Staticsu.nearListPath)) return near();
        if (path.equals(Staticsu.endpoint131) || path.equals(Staticsu.reportPath)) return report();
        if (path.equals(Staticsu.endpoint141)) return block();
        if (path.equals(Staticsu.reportListUrl)) return reportList();
        if (path.equals(Staticsu.messageListPath)) return conversations();
        if (path.equals(Staticsu.deleteMessagePath)) return deleteConversation();
        if (path.equals(Staticsu.readAllPath)) return readAll();
        if (path.equals(Staticsu.endpoint124) || path.equals(Staticsu.urlSendMessage)) return send();
        if (path.equals(Staticsu.urlLoadMessages)) return load();
        if (path.equals(Staticsu.urlConfirmMessages)) return confirm();
        if (path.equals(Staticsu.urlReadMessages)) return read();
        if (path.equals(Staticsu.urlDeleteChat)) return deleteChat();
        if (path.equals(Staticsu.urlFriend) || path.equals(Staticsu.userActionPage)) return friend();
        if (path.equals(Staticsu.urlVideoCheck)) return videoCheck();
        if (path.equals(Staticsu.urlUploadVideo)) return video(file);
        if (path.equals(Staticsu.videoApi)) return videoSave();
        if (path.equals(Staticsu.endpoint142)) return points();
        if (path.equals(Staticsu.endpoint126)) return purchase();
        if (path.equals(Staticsu.eventListPath)) return events();
        if (path.equals(Staticsu.endpoint109)) return page("Help", "");
        if (path.equals(Staticsu.endpoint108)) return page("Terms", q("num"));
        if (files.containsKey(name)) return files.get(name);
        // Run as its own process, the server can't know the config path the app was given: it is the rest.
        return !Statics.encodedKeyLowerK.startsWith("http") && q.isEmpty() && !path.contains("/") ? config() : null;
    }

    String configPath() {
        return Statics.encodedKeyLowerK.substring(Statics.encodedKeyLowerK.indexOf('/', 8) + 1);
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

    static Reply loginRequired(String actionKey, String action, String resultKey, String value) {
        return new Reply().m(actionKey, action, resultKey, value);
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
        Reply r = new Reply();
        List<Object> m = new ArrayList<>(List.of(chatCode202, chatCode228, chatCode238, String.valueOf(REQUIRED_VERSION), chatCode239, "1",
                chatCode241, "1", chatCode242, "1", chatCode243, "1", chatCode244, "1", chatCode249, "0", chatCode393, "0", chatCode394, "0",
                c3, "0", d3, "0", i3, "1", y3, "1", z3, "1", g3, "1", h3, "1", j3, "0", l3, "0", m3, String.valueOf(SUBJECTS.length),
                chatCode250, String.valueOf(MESSAGE_COST), chatCode251, "0", chatCode252, "0", chatCode253, "0", chatCode254, "0",
                chatCode255, String.valueOf(VIDEO_MAX), chatCode256, String.valueOf(SIZE_HIGH), chatCode257, String.valueOf(SIZE_MID),
                chatCode258, String.valueOf(SIZE_LOW), chatCode259, String.valueOf(COST_HIGH), chatCode260, String.valueOf(COST_LOW),
                chatCode261, String.valueOf(COST_MID), chatCode262, "0",
                chatCode263, base, chatCode264, base, chatCode265, base, chatCode266, base));
        for (int i = 0; i < SUBJECTS.length; i++) {
            m.add("talk_subject_" + i);
            m.add(SUBJECTS[i]);
        }
        return r.m(m.toArray());
    }

    User byToken(String token) {
        for (User u : users.values()) {
            if (u.token.equals(token)) return u;
        }
        return null;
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

    /** The login by the stored token; an unknown token ends the session. */
    Reply login() {
        User u = byToken(q(chatCode229));
        if (u == null) return new Reply().m(chatCode202, chatCode279);
        u.seen = System.currentTimeMillis();
        u.device = q(chatCode230);
        locate(u, chatCode223, chatCode224);
        return new Reply().m(chatCode202, chatCode267, chatCode268, u.id, chatCode269, u.key, chatCode270, u.nick,
                chatCode215, String.valueOf(u.sex), chatCode216, String.valueOf(u.age), chatCode271, String.valueOf(u.subject),
                chatCode272, u.message, chatCode273, String.valueOf(u.points), chatCode275, u.loginType, r3, u.certified ? "1" : "0");
    }

    Reply pushToken() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return loginRequired(chatCode202, chatCode203, chatCode287, chatCode288);
        u.fcm = q(chatCode204);
        return new Reply().m(chatCode202, chatCode278, chatCode287, u.fcm);
    }

    Reply location() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return loginRequired(chatCode202, chatCode203, chatCode287, chatCode288);
        locate(u, chatCode223, chatCode224);
        return new Reply();
    }

    /** The account login of the certification notice: the account this Google account certified before. */
    Reply accountLogin() {
        for (User u : users.values()) {
            if (u.certified && !u.email.isEmpty() && u.email.equals(q(keyUserValue))) {
                certifiedDevices.add(q(keyAndroidId));
                return new Reply().m(keyCommand, cmdTokenReceived, keyToken, u.token, keyPrivacyAgree, "1", keyReceiveMessage, "1")
                        .m(keyCommand, cmdCertCheck, keyResult, resultSuccess);
            }
        }
        return new Reply().m(keyCommand, cmdError, keyResult, errorLogin);
    }

    Reply withdraw() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return loginRequired(chatCode202, chatCode203, chatCode287, chatCode288);
        users.remove(u.id);
        posts.values().removeIf(t -> t.uid.equals(u.id));
        return new Reply().m(chatCode202, codeSuccess);
    }

    // ---- board

    /** How far (km) the board's categories reach: local, town, near; the rest reach everywhere. */
    static final Map<String, Double> RANGE = Map.of("1", 100.0, "2", 20.0, "3", 5.0);

    Reply board() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return loginRequired(chatCode202, chatCode203, chatCode287, chatCode288);
        locate(u, chatCode223, chatCode224);
        String category = q(chatCode318);
        List<Post> list = new ArrayList<>();
        for (Post t : posts.values()) {
            User a = users.get(t.uid);
            boolean mine = t.uid.equals(u.id);
            if (category.equals("10") ? mine : mine || state(u, t.uid) != 2 && state(a, u.id) != 2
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

    Reply boardWrite() {
        User u = user(paramUserId, paramAuthKey);
        if (u == null) return loginRequired(keyMode, modeError, keyResult, resultNeedLogin);
        locate(u, paramLatitude, paramLongitude);
        Post t = new Post();
        t.id = String.valueOf(++postSeq);
        t.uid = u.id;
        t.content = q(paramContent);
        t.photo = q(paramPhoto).isEmpty() ? emptyPhoto : q(paramPhoto);
        t.where = q(paramLoginType);
        t.lat = u.lat;
        t.lng = u.lng;
        posts.put(t.id, t);
        return new Reply().m(keyMode, modeBoardWrite, keyResult, resultOk).m(keyMode, modeStatus, keyResult, String.valueOf(u.points));
    }

    Reply boardDelete() {
        User u = user(chatCode212, paramAuth);
        Post t = posts.get(q(paramBoardOwner));
        if (u != null && t != null && (t.uid.equals(u.id) || u.level >= 5)) posts.remove(t.id);
        return new Reply();
    }

    /** The photo upload: kept under a name of its own, which the reply gives back. */
    Reply photo(byte[] file) {
        if (file == null || file.length == 0) return new Reply().m(action, actionPhotoUploaded, result, resultFail);
        String name = "p" + ++fileSeq + ".jpg";
        files.put(name, file);
        return new Reply().m(action, actionPhotoUploaded, result, name);
    }

    /** Approval talks: written ("w") and deleted ("d") like posts of the board; anything else lists the caller's. */
    Reply talk() {
        User u = user(keyUserId, keyUserKey);
        if (u == null) return loginRequired(keyService, eventToast, keyMessage, loginRequiredMessage);
        Reply r = new Reply();
        if (q("target").equals("w")) {
            locate(u, keyLatitude, keyLongitude);
            Post t = new Post();
            t.id = String.valueOf(++postSeq);
            t.uid = u.id;
            t.content = q(keyContent);
            t.photo = emptyPhoto;
            t.where = u.loginType;
            t.lat = u.lat;
            t.lng = u.lng;
            posts.put(t.id, t);
            return r.m(keyService, serviceTalkWrite, keyResult, resultSuccess);
        }
        if (q("target").equals("d")) {
            Post t = posts.get(q("target_param"));
            if (t != null && t.uid.equals(u.id)) posts.remove(t.id);
            return r;
        }
        for (Post t : posts.values()) {
            if (t.uid.equals(u.id)) r.m(keyService, "talk_item", keyLastIndex, t.id, keyContent, t.content);
        }
        return r;
    }

    // ---- people nearby and reports

    Reply near() {
        User u = user(keyUserId, keyAuth);
        if (u == null) return loginRequired(keyWhat, whatError, keyResult, resultNeedLogin);
        locate(u, keyLatitude, keyLongitude);
        String sex = q("list_sex");
        boolean byTime = q("list_time").equals("1");
        List<User> list = new ArrayList<>();
        for (User o : users.values()) {
            if (o != u && state(u, o.id) != 2 && state(o, u.id) != 2 && (sex.equals("-1") || sex.equals(String.valueOf(o.sex)))) list.add(o);
        }
        list.sort(byTime ? (x, y) -> Long.compare(y.seen, x.seen) : (x, y) -> Double.compare(km(u, x.lat, x.lng), km(u, y.lat, y.lng)));
        String[] next = new String[1];
        Reply r = new Reply();
        for (User o : page(list, q(keyCursor), next, false)) {
            r.m(keyWhat, whatListItem, keyUserId, o.id, keySubject, String.valueOf(o.subject), keyMessage, o.message,
                    keyAge, String.valueOf(o.age), keySex, String.valueOf(o.sex), keyDistance, String.valueOf(Math.round(km(u, o.lat, o.lng))),
                    keyDetail, o.photo, keyNickname, o.nick, keyTime, time(o.seen), keyPriority, o.certified ? "1" : "0");
        }
        return r.m(keyWhat, whatListEnd, keyResult, next[0]);
    }

    /** Reports of a user, from the board, the people nearby or a chat (that one carries a text and wants its own action). */
    Reply report() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return loginRequired(chatCode202, chatCode203, chatCode287, chatCode288);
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

    Reply block() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return loginRequired(chatCode202, chatCode203, chatCode287, chatCode288);
        if (q(chatCode202).equals("block")) u.state.put(q(chatCode301), 2);
        return new Reply();
    }

    /** The caller's own reports: listed, or one or all deleted. */
    Reply reportList() {
        User u = user(keyUserId, keyUserToken);
        if (u == null) return loginRequired(keyAction, typeMessage, keyResult, valueLoginRequired);
        if (q(keyMode).equals(modeDelete) || q(keyMode).equals(modeDeleteAll)) {
            boolean all = q(keyMode).equals(modeDeleteAll);
            boolean done = reports.removeIf(p -> p.by.equals(u.id) && (all || p.id.equals(q(keyReportList))));
            return new Reply().m(keyAction, typeDeleteResult, keyResult, done ? valueSuccess : "0");
        }
        List<Report> mine = new ArrayList<>();
        for (Report p : reports) {
            if (p.by.equals(u.id)) mine.add(p);
        }
        String[] next = new String[1];
        Reply r = new Reply();
        for (Report p : page(mine, q(keyReportList), next, true)) {
            User t = users.get(p.target);
            r.m(keyAction, typeReportItem, keyUserId, p.target, keyNickname, p.id, keyLocation, t == null ? p.target : t.nick,
                    keyUserIndex, t == null ? "0" : String.valueOf(t.sex), keyCount, t == null ? "0" : String.valueOf(t.age),
                    keyDistance, p.content, keyTime, time(p.time));
        }
        return r.m(keyAction, keyReportList, keyResult, next[0]);
    }

    // ---- conversations and chat

    boolean mine(User u, Msg m) {
        return m.from.equals(u.id) ? !m.fromGone : m.to.equals(u.id) && !m.toGone;
    }

    static String other(User u, Msg m) {
        return m.from.equals(u.id) ? m.to : m.from;
    }

    Reply conversations() {
        User u = user(keyUserId, keyToken);
        if (u == null) return loginRequired(keyAction, actionNotice, keyResult, resultNeedLogin);
        Map<String, Msg> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new HashMap<>();
        int total = 0;
        for (Msg m : msgs) {
            if (!mine(u, m)) continue;
            String o = other(u, m);
            last.remove(o);
            last.put(o, m);
            if (m.to.equals(u.id) && !m.read) {
                unread.merge(o, 1, Integer::sum);
                total++;
            }
        }
        List<Msg> rows = new ArrayList<>();
        for (Msg m : last.values()) {
            if (!q(keyListMode).equals("1") || state(u, other(u, m)) == 1) rows.add(0, m);
        }
        String[] next = new String[1];
        Reply r = new Reply();
        for (Msg m : page(rows, q(keyLastId), next, true)) {
            String id = other(u, m);
            User o = users.get(id);
            r.m(keyAction, actionListItem, keyUserId, id, keyName, o == null ? id : o.nick, keyProfileImage, o == null ? noImage : o.photo,
                    keyGender, String.valueOf(o == null ? 0 : o.sex), keyAge, String.valueOf(o == null ? 0 : o.age), keyTime, time(m.time),
                    keyMessage, m.content, keyExtraFlag, String.valueOf(state(u, id)), keyUnreadCount, String.valueOf(unread.getOrDefault(id, 0)),
                    "deleted_63", String.valueOf(o == null), keyDistance, o == null ? "" : String.format("%.1fkm", km(u, o.lat, o.lng)),
                    keyLevel, String.valueOf(o == null ? 0 : o.level), keyMessageSeq, String.valueOf(m.id),
                    keySingleMessage, o != null && o.certified ? "1" : "0");
        }
        return r.m(keyAction, keyUnreadCount, keyResult, String.valueOf(total)).m(keyAction, actionMessageCount, keyResult, String.valueOf(last.size()))
                .m(keyAction, actionListEnd, keyResult, next[0]);
    }

    Reply deleteConversation() {
        User u = user(keyUserId, keyToken);
        if (u == null) return loginRequired(keyAction, actionNotice, keyResult, resultNeedLogin);
        String target = q(keyDeleteTarget);
        boolean done = false;
        for (Msg m : msgs) {
            if (mine(u, m) && (target.equals("-1") || other(u, m).equals(target))) {
                if (m.from.equals(u.id)) m.fromGone = true; else m.toGone = true;
                done = true;
            }
        }
        return new Reply().m(keyAction, actionDeleteResult, keyResult, done || target.equals("-1") ? target : "0");
    }

    Reply readAll() {
        User u = user(keyUserId, keyToken);
        if (u == null) return loginRequired(keyAction, actionNotice, keyResult, resultNeedLogin);
        for (Msg m : msgs) {
            if (m.to.equals(u.id)) m.read = true;
        }
        return new Reply().m(keyAction, actionReadAllResult, keyResult, "end");
    }

    /** A message: the first ones (from the board or the people nearby) cost points, those of a chat don't. */
    Reply send() {
        User u = user(userIndex, authKey);
        if (u == null) return loginRequired(action, actionServerMessage, result, resultNeedLogin);
        boolean chat = q(source).equals("chat");
        String answer = chat ? actionSendOnce : chatCode342;
        User to = users.get(q(receiver));
        if (to == null || to == u || state(to, u.id) == 2) return new Reply().m(action, answer, result, "0");
        int cost = chat ? 0 : MESSAGE_COST;
        if (u.points < cost) return new Reply().m(action, answer, result, resultNotice);
        u.points -= cost;
        Msg m = new Msg();
        m.id = ++msgSeq;
        m.from = u.id;
        m.to = to.id;
        m.kind = Integer.parseInt(q(isImage));
        m.content = q(content);
        msgs.add(m);
        Reply r = new Reply();
        if (cost > 0) r.m(action, chatCode273, result, String.valueOf(u.points));
        r.m(action, answer, result, resultOk);
        return chat ? r.m(action, actionSaveMessage, messageId, String.valueOf(m.id), userIndex, to.id, date, time(m.time), content, m.content,
                read, "0", type, "1", isImage, String.valueOf(m.kind), send, "1", display, displayShow) : r;
    }

    /** Opening a chat: the messages of it this device has not confirmed yet, to keep; the partner's are read now. */
    Reply load() {
        User u = user(userIndex, authKey);
        if (u == null) return loginRequired(action, actionServerMessage, result, resultNeedLogin);
        String partner = q(targetUser);
        Reply r = new Reply();
        for (Msg m : msgs) {
            if (!mine(u, m) || !other(u, m).equals(partner)) continue;
            boolean sent = m.from.equals(u.id);
            if (!sent) m.read = true;
            if (sent ? m.fromGot : m.toGot) continue;
            r.m(action, actionSaveMessage, messageId, String.valueOf(m.id), userIndex, partner, date, time(m.time), content, m.content,
                    read, sent && !m.read ? "0" : "1", type, "1", isImage, String.valueOf(m.kind), send, sent ? "1" : "0", display, "0");
        }
        return r.m(action, actionSaveDone);
    }

    Reply confirm() {
        User u = user(userIndex, authKey);
        if (u == null) return loginRequired(action, actionServerMessage, result, resultNeedLogin);
        int first = Integer.parseInt(q(firstMessageId)), last = Integer.parseInt(q(lastMessageId));
        for (Msg m : msgs) {
            if (m.id >= first && m.id <= last && other(u, m).equals(q(targetUser))) {
                if (m.from.equals(u.id)) m.fromGot = true; else if (m.to.equals(u.id)) m.toGot = true;
            }
        }
        return new Reply();
    }

    Reply read() {
        User u = user(userIndex, authKey);
        if (u == null) return loginRequired(action, actionServerMessage, result, resultNeedLogin);
        for (Msg m : msgs) {
            if (m.to.equals(u.id) && m.from.equals(q(readUser))) m.read = true;
        }
        return new Reply();
    }

    Reply deleteChat() {
        User u = user(userIndex, authKey);
        if (u == null) return loginRequired(action, actionServerMessage, result, resultNeedLogin);
        for (Msg m : msgs) {
            if (mine(u, m) && other(u, m).equals(q(receiver))) {
                if (m.from.equals(u.id)) m.fromGone = true; else m.toGone = true;
            }
        }
        return new Reply().m(action, actionDeleteChat, result, resultOk);
    }

    /** Like (1), block (2) or neither (0) towards the partner; 4372 asks whether media may go to them: once they have written back. */
    Reply friend() {
        User u = user(userIndex, authKey);
        if (u == null) return loginRequired(action, actionServerMessage, result, resultNeedLogin);
        String target = q(targetUser), value = q(friendState);
        int answer;
        if (value.equals("4372")) {
            answer = 0;
            for (Msg m : msgs) {
                if (m.from.equals(target) && m.to.equals(u.id) && state(users.getOrDefault(target, u), u.id) != 2) answer = 1;
            }
        } else {
            answer = Integer.parseInt(value);
            u.state.put(target, answer);
        }
        return new Reply().m(action, actionFriendState, result, String.valueOf(answer));
    }

    Reply videoCheck() {
        User u = user(userIndex, authKey);
        if (u == null) return loginRequired(action, actionServerMessage, result, resultNeedLogin);
        User to = users.get(q(receiver));
        return new Reply().m(action, actionVideoCheck, result, to != null && state(to, u.id) != 2 ? "OK" : "0");
    }

    /** The video upload answers as UploadTask reads it. */
    Reply video(byte[] file) {
        if (file == null || file.length == 0) return new Reply().tag("video_fail", "format_err");
        if (file.length / (1024 * 1024) >= VIDEO_MAX) return new Reply().tag("video_fail", "too_big");
        String name = "v" + ++fileSeq + ".mp4";
        files.put(name, file);
        return new Reply().tag(videoUploaded, name);
    }

    /** Saving a received video: "video_save" tells the price, "video_cost" takes it. */
    Reply videoSave() {
        User u = user(keyUserId, keyUserToken);
        if (u == null) return loginRequired(keyResult, eventToast, keyMessage, loginRequiredMessage);
        Msg video = null;
        for (Msg m : msgs) {
            if (String.valueOf(m.id).equals(q(keyVideoId)) && m.kind == 2 && mine(u, m)) video = m;
        }
        int mb = (int) (Long.parseLong("0" + q("video_size").replaceAll("\\D", "")) / (1024 * 1024));
        int cost = mb >= SIZE_HIGH ? COST_HIGH : mb >= SIZE_MID ? COST_MID : mb >= SIZE_LOW ? COST_LOW : 0;
        if (q(keyAction).equals("video_cost")) {
            u.points -= Math.min(cost, u.points);
            return new Reply().m(keyResult, eventStatusCode, keyMessage, String.valueOf(u.points));
        }
        String code = video == null ? "not_found" : System.currentTimeMillis() - video.time > 7L * 24 * 3600 * 1000 ? "FAIL"
                : u.points < cost ? codeNoCash : "OK";
        return new Reply().m(keyResult, "video_save", keyCode, code);
    }

    // ---- points, events and pages

    Reply points() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return loginRequired(chatCode202, chatCode203, chatCode287, chatCode288);
        return new Reply().m(chatCode202, chatCode273, chatCode287, String.valueOf(u.points));
    }

    /** A Play purchase the app records: points by product, once per order; the order id tells the app to consume it. */
    Reply purchase() {
        User u = user(chatCode212, chatCode213);
        if (u == null) return loginRequired(chatCode202, chatCode203, chatCode287, chatCode288);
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

    Reply events() {
        return new Reply()
                .m(keyCmd, cmdEventInfo, keyIcon, noImage, keyTitle, "Points", keyContent, users.size() + " members", keyType, eventTypeRequest, keyValue, Staticsu.endpoint142)
                .m(keyCmd, cmdEventInfo, keyIcon, noImage, keyTitle, "Buy points", keyContent, "", keyType, eventTypeEvent, keyValue, eventValueBilling)
                .m(keyCmd, cmdEventInfo, keyIcon, noImage, keyTitle, "Certification", keyContent, "", keyType, eventTypeEvent, keyValue, eventValueCert)
                .m(keyCmd, cmdEventInfo, keyIcon, noImage, keyTitle, "Help", keyContent, "", keyType, eventTypeWeb, keyValue, base + Staticsu.endpoint109);
    }

    String page(String title, String num) {
        return "<html><body><h3>" + title + " " + Reply.esc(num) + "</h3><p>" + users.size() + " members, " + posts.size() + " posts.</p></body></html>";
    }
}
