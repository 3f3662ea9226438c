/*
 * GameServer: a stand-in for the MauMau game server, for local runs and tests. It keeps everything
 * in memory (accounts, sessions, tables, buddies, scores) and forgets it all when it stops.
 *
 * Start:  java stubs/GameServer.java [port [rules]]    (port 8642, rules DE,BR by default)
 * The emulator reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>; the requests then
 * carry the game's fixed absolute URL, so every POST on any path is a game request. GET /update
 * answers the update check with "rules=<codes>", the score-table codes (a third one is a tournament).
 *
 * Wire format and key numbers: unnamed.MessageKinds. A request is a
 * fixed header, the channel byte and a table of (key byte, tagged value); a reply is a false boolean
 * and such a table, always with key 0, the Integer status. Events travel in reply key 30 (a Vector of
 * Hashtables with String keys and a Byte "Code"): login and join replies carry their own (50/71, 53);
 * table events and invitations wait in the session's queue for its next poll (channel 22).
 * Requests are handled one at a time on the server's dispatcher thread.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer implements HttpHandler {
    static final byte[] HEADER = {69, 71, 78, 1, 3, 1, 4, 0, 0, 6};
    // Status codes, as the client's handlers read them.
    static final int OK = 0, NO_USER = 101, NAME_TAKEN = 102, WRONG_PASSWORD = 103, NO_SESSION = 108,
            INVALID_USER = 119, PASSWORD_IS_NAME = 120, FAILED = 123, UNSUPPORTED = 124;
    static final int POLL_MS = 2000;            // PollFreq handed out with every table join (event 53)
    static final long IDLE_MS = 5 * 60 * 1000;  // a session without requests for this long is ended

    static class Account {
        final String name, password;            // name as registered; it is also the UserID
        String a0 = "0", a1 = "";               // avatar and phone (channel 41, read by 58)
        final List<String> buddies = new ArrayList<>();
        final Map<String, Long> scores = new HashMap<>();
        long token;                             // 0 = logged out
        long lastSeen;
        final List<Event> events = new ArrayList<>();
        Table table;
        Account(String name, String password) { this.name = name; this.password = password; }
    }

    static class Table {
        final String id, name;
        final int slots, min;
        boolean started;
        int lastActor;
        final TreeMap<Integer, Account> seats = new TreeMap<>();     // actor number -> account
        final Set<Account> invited = new LinkedHashSet<>();
        Table(String id, String name, int slots, int min) { this.id = id; this.name = name; this.slots = slots; this.min = min; }
    }

    /** A queued event; tag is the table id for table events and "inv:" + table id for invitations. */
    static class Event {
        final String tag;
        final Map<String, Object> data;
        Event(String tag, Map<String, Object> data) { this.tag = tag; this.data = data; }
    }

    final String[] rules;
    final Map<String, Account> accounts = new HashMap<>();      // lower-case name -> account
    final Map<Long, Account> sessions = new HashMap<>();
    final Map<String, Table> tables = new LinkedHashMap<>();
    final SecureRandom random = new SecureRandom();
    int tableCount;

    GameServer(String[] rules) { this.rules = rules; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        String[] rules = (args.length > 1 ? args[1] : "DE,BR").split(",");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new GameServer(rules));
        server.start();
        System.out.println("GameServer on 127.0.0.1:" + port + ", rules " + String.join(",", rules));
    }

    // ---- HTTP ----

    public synchronized void handle(HttpExchange http) throws IOException {
        try {
            String method = http.getRequestMethod();
            byte[] body = http.getRequestBody().readAllBytes();
            if (method.equals("GET") && http.getRequestURI().getPath().endsWith("/update")) {
                send(http, 200, ("rules=" + String.join(",", rules) + "\n").getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST")) {
                int channel;
                Map<Byte, Object> request = new HashMap<>();
                try {
                    channel = decode(body, request);
                } catch (Exception e) {
                    System.out.println("bad request: " + e);
                    send(http, 400, new byte[0]);
                    return;
                }
                byte[] reply;
                try {
                    reply = encode(serve(channel, request));
                } catch (RuntimeException e) {     // a request the operations did not expect
                    e.printStackTrace();
                    reply = encode(status(new LinkedHashMap<>(), FAILED));
                }
                send(http, 200, reply);
            } else {
                send(http, 404, new byte[0]);
            }
        } finally {
            http.close();
        }
    }

    static void send(HttpExchange http, int code, byte[] body) throws IOException {
        http.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) http.getResponseBody().write(body);
    }

    /** Reads a request (MessageKinds.serializeMessage) into request and returns its channel. */
    static int decode(byte[] body, Map<Byte, Object> request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        byte[] head = new byte[HEADER.length];
        in.readFully(head);
        if (!Arrays.equals(head, HEADER)) throw new IOException("unknown header");
        in.readShort();     // header value
        in.readByte();      // 4
        in.readShort();     // sequence number
        in.readByte();      // 0xFF
        int channel = in.readByte() & 0xFF;
        for (int n = in.readShort(); n > 0; n--) {
            byte key = in.readByte();
            request.put(key, read(in, in.readByte()));
        }
        return channel;
    }

    static Object read(DataInputStream in, int tag) throws IOException {
        switch (tag) {
            case 's': return in.readUTF();
            case 'a': { String[] a = new String[in.readShort()]; for (int i = 0; i < a.length; i++) a[i] = in.readUTF(); return a; }
            case 'x': { byte[] b = new byte[in.readInt()]; in.readFully(b); return b; }
            case 'n': { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case 'b': return in.readByte();
            case 'k': return in.readShort();
            case 'i': return in.readInt();
            case 'l': return in.readLong();
            case 'o': return in.readBoolean();
            case 'h': {
                Map<Object, Object> m = new LinkedHashMap<>();
                for (int n = in.readShort(); n > 0; n--) m.put(read(in, in.readByte()), read(in, in.readByte()));
                return m;
            }
            case 'v': {
                int n = in.readShort();
                List<Object> l = new ArrayList<>();
                int elementTag = n > 0 ? in.readByte() : 0;    // one tag for all elements
                for (int i = 0; i < n; i++) l.add(read(in, elementTag));
                return l;
            }
            default: throw new IOException("unknown tag " + tag);
        }
    }

    /** Writes a reply as MessageKinds.readHashtableInto reads it: a false "null" flag, then the table. */
    static byte[] encode(Map<Byte, Object> reply) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);
        out.writeShort(reply.size());
        for (Map.Entry<Byte, Object> e : reply.entrySet()) {
            out.writeByte(e.getKey());
            write(out, e.getValue(), true);
        }
        return bytes.toByteArray();
    }

    static void write(DataOutputStream out, Object v, boolean tagged) throws IOException {
        if (v instanceof String) { tag(out, 's', tagged); out.writeUTF((String) v); }
        else if (v instanceof String[]) { String[] a = (String[]) v; tag(out, 'a', tagged); out.writeShort(a.length); for (String s : a) out.writeUTF(s); }
        else if (v instanceof byte[]) { byte[] b = (byte[]) v; tag(out, 'x', tagged); out.writeInt(b.length); out.write(b); }
        else if (v instanceof int[]) { int[] a = (int[]) v; tag(out, 'n', tagged); out.writeInt(a.length); for (int i : a) out.writeInt(i); }
        else if (v instanceof Byte) { tag(out, 'b', tagged); out.writeByte((Byte) v); }
        else if (v instanceof Short) { tag(out, 'k', tagged); out.writeShort((Short) v); }
        else if (v instanceof Integer) { tag(out, 'i', tagged); out.writeInt((Integer) v); }
        else if (v instanceof Long) { tag(out, 'l', tagged); out.writeLong((Long) v); }
        else if (v instanceof Boolean) { tag(out, 'o', tagged); out.writeBoolean((Boolean) v); }
        else if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            tag(out, 'h', tagged);
            out.writeShort(m.size());
            for (Map.Entry<?, ?> e : m.entrySet()) { write(out, e.getKey(), true); write(out, e.getValue(), true); }
        } else if (v instanceof List) {
            List<?> l = (List<?>) v;
            tag(out, 'v', tagged);
            out.writeShort(l.size());
            for (int i = 0; i < l.size(); i++) write(out, l.get(i), i == 0);     // only the first is tagged
        } else throw new IllegalArgumentException("cannot encode " + v);
    }

    static void tag(DataOutputStream out, char tag, boolean tagged) throws IOException {
        if (tagged) out.writeByte(tag);
    }

    // ---- operations ----

    Map<Byte, Object> serve(int channel, Map<Byte, Object> q) {
        long now = System.currentTimeMillis();
        for (Account x : new ArrayList<>(accounts.values()))
            if (x.token != 0 && now - x.lastSeen > IDLE_MS) logout(x);
        Map<Byte, Object> r = new LinkedHashMap<>();
        r.put((byte) 0, OK);
        Account a = null;
        if (channel != 47 && channel != 62) {
            byte[] token = (byte[]) q.get((byte) 3);
            a = token != null && token.length == 8 ? sessions.get(ByteBuffer.wrap(token).getLong()) : null;
            if (a == null) return log(channel, null, status(r, NO_SESSION));
            a.lastSeen = now;
        }
        Table t = a == null ? null : a.table;
        switch (channel) {
            case 47:    // login
            case 62: {  // register
                String name = text(q, 5).trim(), password = text(q, 6);
                a = accounts.get(name.toLowerCase());
                if (channel == 47) {
                    if (a == null) return log(channel, name, status(r, NO_USER));
                    if (!a.password.equals(password)) return log(channel, name, status(r, WRONG_PASSWORD));
                } else {
                    if (name.isEmpty() || password.isEmpty()) return log(channel, name, status(r, INVALID_USER));
                    if (a != null) return log(channel, name, status(r, NAME_TAKEN));
                    if (password.equalsIgnoreCase(name)) return log(channel, name, status(r, PASSWORD_IS_NAME));
                    a = new Account(name, password);
                    accounts.put(name.toLowerCase(), a);
                }
                logout(a);  // a new login replaces the account's old session
                do a.token = random.nextLong(); while (a.token == 0 || sessions.containsKey(a.token));
                sessions.put(a.token, a);
                a.lastSeen = now;
                r.put((byte) 1, a.name);
                r.put((byte) 3, ByteBuffer.allocate(8).putLong(a.token).array());
                if (channel == 47) {
                    r.put((byte) 56, (byte) 0);
                    r.put((byte) 30, List.of(event(50, "UserID", a.name)));
                } else {
                    r.put((byte) 30, List.of(event(71, "UserID", a.name, "Username", a.name)));
                }
                break;
            }
            case 20:    // logout
                logout(a);
                break;
            case 22: {  // poll: drain the queue, with at most one invitation and none during a game
                List<Object> events = new ArrayList<>();
                boolean invitation = false, playing = t != null && t.started;
                for (Iterator<Event> it = a.events.iterator(); it.hasNext(); ) {
                    Event e = it.next();
                    if (e.tag.startsWith("inv:")) {
                        if (invitation || playing) continue;
                        invitation = true;
                    }
                    events.add(e.data);
                    it.remove();
                }
                if (!events.isEmpty()) r.put((byte) 30, events);
                break;
            }
            case 58: {  // note: a user's avatar, and the phone for the user himself
                Account who = accounts.get(text(q, 5).toLowerCase());
                Map<String, String> fields = new HashMap<>();
                fields.put("a0", who == null ? "0" : who.a0);
                fields.put("a1", who == a ? a.a1 : "");
                r.put((byte) 58, fill(text(q, 23), fields));
                break;
            }
            case 41: {  // save account fields {a0, a1}
                String[] fields = (String[]) q.get((byte) 39);
                if (fields != null && fields.length > 0) a.a0 = fields[0];
                if (fields != null && fields.length > 1) a.a1 = fields[1];
                break;
            }
            case 16: {  // pending invitations, 4 fields each
                List<String> rows = new ArrayList<>();
                for (Table x : tables.values()) {
                    if (!x.invited.contains(a)) continue;
                    Map<String, String> fields = new HashMap<>();
                    fields.put("a", x.id);
                    fields.put("n", x.name);
                    fields.put("gs", joinable(x) ? "1" : "2");
                    fields.put("p", String.valueOf(x.seats.size()));
                    rows.addAll(Arrays.asList(fill(text(q, 23), fields)));
                }
                r.put((byte) 33, rows.toArray(new String[0]));
                break;
            }
            case 65: {  // auto match (type 2) or a new private table with invitations (type 0)
                int slots = number(q, 29), min = number(q, 31), type = number(q, 38);
                String name = text(q, 32);
                String[] invitees = q.get((byte) 28) instanceof String[] ? (String[]) q.get((byte) 28) : new String[0];
                if (slots < 1 || min < 1 || min > slots || name.isEmpty()) return log(channel, a.name, status(r, FAILED));
                List<String> unknown = new ArrayList<>();
                int known = 0;
                for (String invitee : invitees) {
                    Account b = accounts.get(invitee.toLowerCase());
                    if (b == null) { unknown.add(invitee); unknown.add(String.valueOf(NO_USER)); }
                    else if (b != a) known++;
                }
                if (type != 2 && known == 0) {
                    r.put((byte) 63, unknown.toArray(new String[0]));
                    return log(channel, a.name, status(r, FAILED));
                }
                leave(a);
                Table match = null;
                if (type == 2)
                    for (Table x : tables.values())
                        if (match == null && x.name.equals(name) && x.slots == slots && x.min == min && joinable(x)) match = x;
                if (match == null) {
                    match = new Table("T" + (++tableCount), name, slots, min);
                    tables.put(match.id, match);
                }
                seat(match, a);
                invite(match, a, invitees);
                r.put((byte) 53, (short) 0);
                r.put((byte) 56, (byte) 0);
                tableReply(r, match, text(q, 23));
                break;
            }
            case 18: {  // accept an invitation
                Table x = tables.get(text(q, 27));
                boolean invited = x != null && x.invited.remove(a);
                a.events.removeIf(e -> e.tag.equals("inv:" + text(q, 27)));
                if (!invited || !joinable(x)) return log(channel, a.name, status(r, FAILED));
                leave(a);
                seat(x, a);
                tableReply(r, x, text(q, 23));
                break;
            }
            case 31: {  // leave the table (key 4) or decline an invitation (key 27): both unseat
                Table x = tables.get(text(q, 27));
                if (x != null) x.invited.remove(a);
                a.events.removeIf(e -> e.tag.equals("inv:" + text(q, 27)));
                leave(a);
                break;
            }
            case 30: {  // the host starts the game
                if (t == null || (!t.started && (t.seats.firstEntry().getValue() != a || t.seats.size() < t.min)))
                    return log(channel, a.name, status(r, FAILED));
                if (!t.started) {
                    t.started = true;
                    t.invited.clear();
                    for (Account x : accounts.values()) x.events.removeIf(e -> e.tag.equals("inv:" + t.id));
                    toOthers(t, a, event(4));
                }
                break;
            }
            case 29:    // game message
            case 12:    // chat line
                if (t == null) return log(channel, a.name, status(r, FAILED));
                toOthers(t, a, event(channel == 29 ? 8 : 7, "ActorNr", actorOf(t, a), "Data", text(q, channel == 29 ? 69 : 23)));
                break;
            case 73: {  // invite more players to the own table
                String[] names = (String[]) q.get((byte) 42);
                if (t == null || t.started || names == null) return log(channel, a.name, status(r, FAILED));
                r.put((byte) 63, invite(t, a, names).toArray(new String[0]));
                break;
            }
            case 44: {  // buddy list
                int n = a.buddies.size();
                String[] titles = new String[n];
                byte[] flags = new byte[n];
                for (int i = 0; i < n; i++) {
                    titles[i] = "";
                    flags[i] = (byte) (0x10 | (accounts.get(a.buddies.get(i).toLowerCase()).token != 0 ? 0x02 : 0));
                }
                r.put((byte) 54, (byte) 0);
                r.put((byte) 55, (byte) 0);
                r.put((byte) 11, a.buddies.toArray(new String[0]));
                r.put((byte) 73, a.buddies.toArray(new String[0]));
                r.put((byte) 74, titles);
                r.put((byte) 56, flags);
                break;
            }
            case 45: {  // add (flag 0x7F, name + "@") or remove (flag 0x80) a buddy
                String name = text(q, 5);
                if (name.indexOf('@') >= 0) name = name.substring(0, name.indexOf('@'));
                Account b = accounts.get(name.toLowerCase());
                if (b == null || b == a) {
                    r.put((byte) 63, new String[] {name, String.valueOf(b == null ? NO_USER : UNSUPPORTED)});
                    return log(channel, a.name, status(r, FAILED));
                }
                Byte flag = (Byte) q.get((byte) 25);
                a.buddies.remove(b.name);
                if (flag != (byte) 0x80) a.buddies.add(b.name);
                r.put((byte) 56, flag);
                r.put((byte) 44, b.name);
                break;
            }
            case 8:     // Hall of Fame: top rows of a score table
            case 10: {  // rows around a user (key 5) from his rank + key 48
                String code = text(q, 42);
                List<Account> ranking = new ArrayList<>();
                for (Account x : accounts.values()) if (x.scores.containsKey(code)) ranking.add(x);
                ranking.sort(Comparator.comparing((Account x) -> -x.scores.get(code)).thenComparing(x -> x.name.toLowerCase()));
                int from = number(q, 47);
                if (channel == 10) {
                    int own = ranking.indexOf(accounts.get(text(q, 5).toLowerCase()));
                    from = own < 0 ? ranking.size() : Math.max(0, own + number(q, 48));
                }
                List<String> rows = new ArrayList<>();
                for (int i = Math.max(0, from); i < Math.min(ranking.size(), from + number(q, 49)); i++) {
                    Map<String, String> fields = new HashMap<>();
                    fields.put("p", String.valueOf(i + 1));
                    fields.put("i", String.valueOf(i + 1));
                    fields.put("un", ranking.get(i).name);
                    fields.put("ui", ranking.get(i).name);
                    fields.put("s", String.valueOf(ranking.get(i).scores.get(code)));
                    rows.addAll(Arrays.asList(fill(text(q, 23), fields)));
                }
                r.put((byte) 41, rows.toArray(new String[0]));
                break;
            }
            case 53: {  // a winner's points, added to each named score table
                String[] codes = (String[]) q.get((byte) 42);
                long points = q.get((byte) 40) instanceof Long ? (Long) q.get((byte) 40) : 0;
                if (codes != null) for (String code : codes) a.scores.merge(code, points, Long::sum);
                break;
            }
            default:
                status(r, UNSUPPORTED);
        }
        return log(channel, a.name, r);
    }

    // ---- state changes ----

    boolean joinable(Table t) {
        return !t.started && t.seats.size() < t.slots;
    }

    int actorOf(Table t, Account a) {
        for (Map.Entry<Integer, Account> e : t.seats.entrySet()) if (e.getValue() == a) return e.getKey();
        return -1;
    }

    void seat(Table t, Account a) {
        int actor = ++t.lastActor;      // actor numbers are never reused
        t.seats.put(actor, a);
        a.table = t;
        t.invited.remove(a);
        a.events.removeIf(e -> e.tag.equals("inv:" + t.id));
        toOthers(t, a, event(5, "ActorNr", actor, "Username", a.name, "Status", "1", "Skill", "0", "UserID", a.name, "Lobby", ""));
    }

    /** Unseats a; the others get event 2, and an empty table is closed with its invitations. */
    void leave(Account a) {
        Table t = a.table;
        if (t == null) return;
        int actor = actorOf(t, a);
        t.seats.remove(actor);
        a.table = null;
        a.events.removeIf(e -> e.tag.equals(t.id));
        if (!t.seats.isEmpty()) {
            toOthers(t, null, event(2, "ActorNr", actor));
            return;
        }
        tables.remove(t.id);
        for (Account x : accounts.values()) x.events.removeIf(e -> e.tag.equals(t.id) || e.tag.equals("inv:" + t.id));
    }

    void logout(Account a) {
        leave(a);
        sessions.remove(a.token);
        a.token = 0;
        a.events.clear();
    }

    /** Invites the named accounts to t; returns {name, "101"} pairs for unknown names. */
    List<String> invite(Table t, Account from, String[] names) {
        List<String> unknown = new ArrayList<>();
        for (String name : names) {
            Account b = accounts.get(name.toLowerCase());
            if (b == null) { unknown.add(name); unknown.add(String.valueOf(NO_USER)); continue; }
            if (b == from || b.table == t || !t.invited.add(b)) continue;
            if (b.token != 0) b.events.add(new Event("inv:" + t.id, event(51, "ASID", t.id, "Username", from.name)));
        }
        return unknown;
    }

    void toOthers(Table t, Account except, Map<String, Object> data) {
        for (Account x : t.seats.values()) if (x != except) x.events.add(new Event(t.id, data));
    }

    /** The table keys of a join reply, with one seat row per player and the poll settings (event 53). */
    void tableReply(Map<Byte, Object> r, Table t, String template) {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<Integer, Account> e : t.seats.entrySet()) {
            Map<String, String> fields = new HashMap<>();
            fields.put("n", String.valueOf(e.getKey()));
            fields.put("un", e.getValue().name);
            fields.put("s", "1");
            fields.put("k", "0");
            fields.put("ui", e.getValue().name);
            fields.put("ul", "");
            rows.addAll(Arrays.asList(fill(template, fields)));
        }
        r.put((byte) 4, t.id);
        r.put((byte) 8, t.name);
        r.put((byte) 60, (byte) (t.started ? 2 : 1));
        r.put((byte) 62, t.slots);
        r.put((byte) 66, t.min);
        r.put((byte) 67, 0);
        r.put((byte) 42, rows.toArray(new String[0]));
        r.put((byte) 30, List.of(event(53, "PollFreq", POLL_MS, "PollIdle", -1, "PollMult", -1)));
    }

    // ---- helpers ----

    static final Pattern FIELD = Pattern.compile("\\{(\\w+)[^}]*\\}");

    /** The client's result templates: "$$" separates the fields, "{name}" (or "{name,..}") a value. */
    static String[] fill(String template, Map<String, String> values) {
        String[] parts = template.split("\\$\\$", -1);
        for (int i = 0; i < parts.length; i++) {
            Matcher m = FIELD.matcher(parts[i]);
            parts[i] = m.replaceAll(match -> Matcher.quoteReplacement(values.getOrDefault(match.group(1), "")));
        }
        return parts;
    }

    static Map<String, Object> event(int code, Object... pairs) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("Code", (byte) code);
        for (int i = 0; i < pairs.length; i += 2) e.put((String) pairs[i], pairs[i + 1]);
        return e;
    }

    static String text(Map<Byte, Object> q, int key) {
        Object v = q.get((byte) key);
        return v instanceof String ? (String) v : "";
    }

    static int number(Map<Byte, Object> q, int key) {
        Object v = q.get((byte) key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    static Map<Byte, Object> status(Map<Byte, Object> r, int status) {
        r.put((byte) 0, status);
        return r;
    }

    static Map<Byte, Object> log(int channel, String user, Map<Byte, Object> r) {
        System.out.println("ch " + channel + " " + (user == null ? "-" : user) + " -> " + r.get((byte) 0));
        return r;
    }
}
