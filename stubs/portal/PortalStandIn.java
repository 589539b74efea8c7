/*
 * Stand-in for the service portal's back end, which cannot be had here. It is used by the tests
 * and by the start command. It serves the JSON contract in DESIGN.md over HTTPS on localhost and
 * keeps all state (users, sign-in sessions, visits, tracking sessions, invoices) in memory, so
 * every answer is worked out from the requests. Only the JDK and org.json are used. The TLS key
 * is a PKCS12 keystore made by keytool at build time: system property stub.keystore (default
 * target/stub.p12), password stub.storepass (default changeit).
 */
package portal;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalStandIn {
    private static final Pattern KNOWN = Pattern.compile(
        "/(auth/(login|logout|me|password)|tech/overview|project-tracking/tasks"
        + "|(tracking|project-tracking)/([0-9]{1,10})/(start|points|stop|renew|auth-renew)"
        + "|visits/([0-9]{1,10})/action|tech/visits/([0-9]{1,10})/invoice/(options|quote|issue))");
    private static final Set<String> GETS = Set.of(
        "/auth/me", "/tech/overview", "/project-tracking/tasks");
    private static final long TRACK_SECONDS = 3600, AUTH_SECONDS = 1800;

    private static final class User { int id; String username, password, name, role; }
    private static final class Visit { int id, tech; String customer, address, status; Double lat, lon; }
    private static final class Task { int id, tech; String title, status; }
    private static final class Item { int id; String title, kind; long price; }
    private static final class Login { User user; String csrf; }
    private static final class Track {
        int id, user; String path; boolean ended; long started, authStarted;
        final Set<String> keys = new HashSet<>();
    }
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Visit> visits = new LinkedHashMap<>();
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private final Map<Integer, JSONArray> parts = new HashMap<>();
    private final Map<Integer, Long> balances = new HashMap<>();
    private final Map<Integer, JSONArray> entries = new HashMap<>();
    private final Map<Integer, Long> versions = new HashMap<>();
    private final Map<String, Login> logins = new HashMap<>();
    private final Map<Integer, Track> tracks = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextTrack = 5001, nextInvoice = 1001;
    private HttpsServer server;
    private ExecutorService executor;

    /** The only seed data: users, visits, project tasks, invoice items, parts and wallets. */
    private void seed() throws Exception {
        user(1, "ali", "ali-pass-1", "علی رضایی", "technician");
        user(2, "sara", "sara-pass-2", "سارا احمدی", "technician");
        user(3, "office", "office-pass-3", "دفتر", "manager");
        visit(101, 1, "مجتمع نگین", "تهران، خیابان ولیعصر ۱۲", "assigned", 35.7, 51.4);
        visit(102, 1, "خانه باغ", "کرج، گلشهر ۸", "enroute", 35.83, 50.97);
        visit(103, 1, "دفتر پارس", "تهران، آزادی ۳", "onsite", null, null);
        visit(201, 2, "کارگاه البرز", "تهران، ونک ۵", "enroute", 35.75, 51.41);
        task(7, 1, "نصب پکیج پروژه مهر");
        task(8, 1, "سرویس موتورخانه برج");
        task(9, 2, "لوله‌کشی پروژه سپید");
        item(1, "شیر فشارشکن", "part", 450000);
        item(2, "فیلتر", "part", 120000);
        item(3, "دستمزد سرویس", "labor", 600000);
        parts.put(1, new JSONArray().put(pair("title", "شیر فشارشکن", "qty", 2))
            .put(pair("title", "فیلتر", "qty", 5)));
        parts.put(2, new JSONArray().put(pair("title", "فیلتر", "qty", 3)));
        balances.put(1, 1250000L);
        entries.put(1, new JSONArray().put(pair("title", "دستمزد ۱۰۱", "amount", 900000))
            .put(pair("title", "پیش‌پرداخت", "amount", 350000)));
        balances.put(2, 400000L);
        entries.put(2, new JSONArray().put(pair("title", "دستمزد ۲۰۱", "amount", 400000)));
    }

    private void user(int id, String username, String password, String name, String role) {
        User u = new User();
        u.id = id; u.username = username; u.password = password; u.name = name; u.role = role;
        users.put(id, u);
    }

    private void visit(int id, int tech, String customer, String address, String status,
                       Double lat, Double lon) {
        Visit v = new Visit();
        v.id = id; v.tech = tech; v.customer = customer; v.address = address; v.status = status;
        v.lat = lat; v.lon = lon;
        visits.put(id, v);
    }

    private void task(int id, int tech, String title) {
        Task t = new Task();
        t.id = id; t.tech = tech; t.title = title; t.status = "open";
        tasks.put(id, t);
    }

    private void item(int id, String title, String kind, long price) {
        Item i = new Item();
        i.id = id; i.title = title; i.kind = kind; i.price = price;
        items.put(id, i);
    }

    public static PortalStandIn start(int port) throws Exception {
        PortalStandIn s = new PortalStandIn();
        s.seed();
        char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(
                System.getProperty("stub.keystore", "target/stub.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        s.server = HttpsServer.create(
            new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.server.createContext("/", s::exchange);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public String base() { return "https://localhost:" + port(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized int points(int sessionId) {
        Track t = tracks.get(sessionId);
        return t == null ? 0 : t.keys.size();
    }

    public synchronized boolean ended(int sessionId) {
        Track t = tracks.get(sessionId);
        return t != null && t.ended;
    }

    public static void main(String[] args) throws Exception {
        PortalStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        StringBuilder hint = new StringBuilder("users:");
        for (User u : s.users.values()) {
            hint.append(' ').append(u.username).append('/').append(u.password)
                .append(" (").append(u.role).append(')');
        }
        System.out.println("Portal stand-in at " + s.base());
        System.out.println(hint);
        Thread.currentThread().join();
    }

    private void exchange(HttpExchange ex) {
        int code;
        String body;
        String cookie = null;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object[] r;
            synchronized (this) {
                r = handle(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    ex.getRequestHeaders(), text);
                body = r[0].toString();
            }
            cookie = (String) r[1];
            code = 200;
        } catch (Fail f) {
            code = f.code;
            body = "{\"error\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            code = 500;
            body = "{\"error\":\"server error\"}";
        }
        try {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie);
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    /** Returns {response JSON, Set-Cookie value or null}; failures are thrown as Fail. */
    private Object[] handle(String method, String full, Headers headers, String text)
            throws Exception {
        if (!full.startsWith("/api/")) throw new Fail(404, "not found");
        String path = full.substring(4);
        Matcher m = KNOWN.matcher(path);
        if (!m.matches()) throw new Fail(404, "not found");
        boolean get = GETS.contains(path) || path.endsWith("/invoice/options");
        if (!method.equals(get ? "GET" : "POST")) throw new Fail(405, "method not allowed");
        JSONObject in;
        try {
            in = get || text.isBlank() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            throw new Fail(400, "bad json");
        }
        if (path.equals("/auth/login")) return login(in);
        Login login = signedIn(headers);
        User me = login.user;
        if (m.group(3) != null) {
            int id = Integer.parseInt(m.group(4));
            return new Object[] {tracking("/" + m.group(3) + "/" + id, m.group(3), id,
                m.group(5), me, in), null};
        }
        if (m.group(6) != null) return new Object[] {action(me, Integer.parseInt(m.group(6)), in), null};
        if (m.group(7) != null) {
            return new Object[] {invoice(me, Integer.parseInt(m.group(7)), m.group(8), in), null};
        }
        JSONObject out;
        switch (path) {
            case "/auth/me": out = pair("user", userJson(me)); break;
            case "/auth/logout":
                logins.values().remove(login);
                out = pair("ok", true);
                break;
            case "/auth/password":
                if (!me.password.equals(in.optString("current_password"))) throw new Fail(403, "wrong password");
                if (in.optString("new_password").length() < 8) throw new Fail(422, "password too short");
                me.password = in.optString("new_password");
                out = pair("ok", true);
                break;
            case "/tech/overview": out = overview(me); break;
            default: { // /project-tracking/tasks
                JSONArray list = new JSONArray();
                for (Task t : tasks.values()) {
                    if (t.tech == me.id) list.put(pair("id", t.id, "title", t.title, "status", t.status));
                }
                out = pair("tasks", list);
            }
        }
        return new Object[] {out, null};
    }

    private Object[] login(JSONObject in) throws Exception {
        for (User u : users.values()) {
            if (u.username.equals(in.optString("username")) && u.password.equals(in.optString("password"))) {
                Login l = new Login();
                l.user = u;
                l.csrf = token();
                String session = token();
                logins.put(session, l);
                return new Object[] {pair("csrf", l.csrf, "user", userJson(u)),
                    "cyrivex_session=" + session + "; Path=/"};
            }
        }
        throw new Fail(401, "wrong username or password");
    }

    private Login signedIn(Headers headers) throws Fail {
        String cookies = headers.getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                c = c.trim();
                if (!c.startsWith("cyrivex_session=")) continue;
                Login l = logins.get(c.substring("cyrivex_session=".length()));
                if (l != null && l.csrf.equals(headers.getFirst("X-CSRF-Token"))) return l;
            }
        }
        throw new Fail(401, "sign-in required");
    }

    private JSONObject overview(User me) throws Exception {
        JSONArray jobs = new JSONArray();
        for (Visit v : visits.values()) {
            if (v.tech != me.id) continue;
            jobs.put(pair("visit_id", v.id, "customer", v.customer, "address", v.address,
                "visit_status", v.status, "technician_id", v.tech, "destination",
                v.lat == null ? JSONObject.NULL : pair("lat", v.lat, "lon", v.lon)));
        }
        JSONArray myParts = parts.getOrDefault(me.id, new JSONArray());
        JSONObject wallet = pair("balance", balances.getOrDefault(me.id, 0L),
            "entries", entries.getOrDefault(me.id, new JSONArray()));
        String etag = "\"" + Integer.toHexString((jobs.toString() + myParts + wallet).hashCode()) + "\"";
        return pair("version", versions.getOrDefault(me.id, 1L), "etag", etag,
            "jobs", jobs, "parts", myParts, "wallet", wallet);
    }

    private void bump(int tech) { versions.put(tech, versions.getOrDefault(tech, 1L) + 1); }

    private Visit ownVisit(User me, int id) throws Fail {
        Visit v = visits.get(id);
        if (v == null || v.tech != me.id) throw new Fail(404, "visit not found");
        return v;
    }

    private JSONObject action(User me, int id, JSONObject in) throws Exception {
        Visit v = ownVisit(me, id);
        String next = Map.of("assigned depart", "enroute", "enroute arrive", "onsite",
            "onsite complete", "done").get(v.status + " " + in.optString("action"));
        if (next == null) throw new Fail(409, "action not allowed in status " + v.status);
        v.status = next;
        bump(me.id);
        return pair("ok", true, "visit_status", next);
    }

    private JSONObject tracking(String path, String kind, int id, String op, User me, JSONObject in)
            throws Exception {
        long now = System.currentTimeMillis();
        boolean consent = in.optBoolean("consent", false);
        if (op.equals("start")) {
            boolean ok;
            if (kind.equals("tracking")) {
                Visit v = visits.get(id);
                ok = v != null && v.tech == me.id && v.status.equals("enroute");
            } else {
                Task t = tasks.get(id);
                ok = t != null && t.tech == me.id;
            }
            if (!ok || !consent) throw new Fail(409, "tracking cannot start");
            Track t = newTrack(path, me.id, now, now);
            return pair("session_id", t.id, "remaining_seconds", TRACK_SECONDS,
                "auth_remaining_seconds", AUTH_SECONDS, "auth_can_renew", true);
        }
        Track t = tracks.get(in.optInt("session_id", 0));
        if (t == null || t.user != me.id || !t.path.equals(path)) throw new Fail(404, "no such session");
        if (op.equals("stop")) {
            t.ended = true;
            if (in.optBoolean("follow_renewal", false)) {
                for (Track o : tracks.values()) if (o.user == t.user && o.path.equals(path)) o.ended = true;
            }
            return pair("ok", true);
        }
        if (t.ended || now - t.started > TRACK_SECONDS * 1000) throw new Fail(410, "session ended");
        switch (op) {
            case "points": {
                JSONArray list = in.optJSONArray("points");
                if (list == null) throw new Fail(422, "points required");
                int accepted = 0;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject p = list.optJSONObject(i);
                    String key = p == null ? "" : p.optString("key", "");
                    if (!key.isEmpty() && t.keys.add(key)) accepted++;
                }
                long left = Math.max(0, AUTH_SECONDS - (now - t.authStarted) / 1000);
                return pair("accepted", accepted, "auth_remaining_seconds", left, "auth_can_renew", true);
            }
            case "renew": {
                if (!consent) throw new Fail(409, "consent required");
                t.ended = true;
                Track n = newTrack(path, me.id, now, t.authStarted);
                return pair("session_id", n.id, "remaining_seconds", TRACK_SECONDS);
            }
            default: { // auth-renew
                if (!consent) throw new Fail(409, "consent required");
                t.authStarted = now;
                return pair("auth_remaining_seconds", AUTH_SECONDS, "auth_can_renew", true);
            }
        }
    }

    private Track newTrack(String path, int user, long started, long authStarted) {
        Track t = new Track();
        t.id = nextTrack++; t.user = user; t.path = path;
        t.started = started; t.authStarted = authStarted;
        tracks.put(t.id, t);
        return t;
    }

    private JSONObject invoice(User me, int id, String op, JSONObject in) throws Exception {
        Visit v = ownVisit(me, id);
        if (op.equals("options")) {
            JSONArray list = new JSONArray();
            for (Item i : items.values()) {
                list.put(pair("id", i.id, "title", i.title, "kind", i.kind, "unit_price", i.price));
            }
            return pair("customer", v.customer, "items", list);
        }
        JSONArray req = in.optJSONArray("lines");
        if (req == null || req.length() == 0) throw new Fail(422, "lines required");
        JSONArray lines = new JSONArray();
        long total = 0;
        for (int n = 0; n < req.length(); n++) {
            JSONObject l = req.optJSONObject(n);
            Item i = l == null ? null : items.get(l.optInt("item_id", 0));
            long qty = l == null ? 0 : l.optLong("qty", 0);
            if (i == null || qty < 1) throw new Fail(422, "bad line " + (n + 1));
            lines.put(pair("title", i.title, "kind", i.kind, "qty", qty,
                "unit_price", i.price, "total", qty * i.price));
            total += qty * i.price;
        }
        if (op.equals("quote")) return pair("lines", lines, "total", total);
        long paid = in.optLong("paid", -1);
        if (paid < 0 || paid > total) throw new Fail(422, "paid must be 0.." + total);
        String number = "INV-" + nextInvoice++;
        if (paid > 0) {
            balances.merge(me.id, paid, Long::sum);
            entries.computeIfAbsent(me.id, k -> new JSONArray())
                .put(pair("title", "فاکتور " + number, "amount", paid));
        }
        bump(me.id);
        return pair("number", number, "status", "issued", "customer", v.customer, "lines", lines,
            "total", total, "paid", paid, "due", total - paid);
    }

    private String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static JSONObject userJson(User u) throws Exception {
        return pair("id", u.id, "username", u.username, "name", u.name, "role", u.role);
    }

    private static JSONObject pair(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
}
