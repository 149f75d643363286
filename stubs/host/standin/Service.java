/*
 * Stand-in for the app's HTTPS service, which can't be had here: https://www.service.example:8443
 * (/service, /downloadservice) and https://upload.example:8443/uploadservice, one JDK HttpsServer
 * on the address that the hosts file gives www.service.example (loopback), port 8443, with the key
 * pair that the build makes (system properties service.keystore and service.keystore.password). It
 * answers from stubs/host/service.json and keeps the sessions, messages, files and meeting rooms it
 * is given in memory. It issues no licence: "lic" and "slic" are empty in every login answer.
 *
 * Started once per JVM by the engine stand-in's first HTTP use, or by start(); each test begins with
 * it emptied. Test API: start, messageFrom, fileFrom, messagesFor, file, room.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A single JDK HttpsServer per JVM is kept in system properties and sends every request to handle,
 * which holds the class lock while it dispatches /service, /downloadservice and /uploadservice.
 * /service logs in either by uid and hex-encoded password or by business code, and creates a
 * session whose random key every later action must carry. Actions read the accounts and directory
 * loaded from service.json and change the in-memory messages, files and meeting rooms. Storing a
 * message notifies Engine through imPush, and the message is removed once its recipient fetches
 * it. Each answer is a status and body pair, sent as raw bytes or as JSON; reset reloads the data
 * and empties every store.
 */
public final class Service {
    /** One server per JVM; Robolectric's sandboxes each hand it their own handler. */
    private static final String SERVER = "standin.service.server";
    private static final String HANDLER = "standin.service.handler";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpHandler handler;
    private static Data data;
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final List<Message> messages = new ArrayList<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final Map<String, List<String>> rooms = new HashMap<>();
    private static int serial;

    private Service() {
    }

    /** A stored IM, as getmessage hands it to its recipient. */
    public static class Message {
        public String senderMobile;
        public String peerDn;
        public long sendTime;
        public String type;
        public String body;
        public String serverID;
        transient String toDn;
    }

    static class Person {
        String uid, password, dn, mobile, name, nickname, defaultcall, downloadlink;
        boolean pad, forceupgrade;
        int contactorder;
    }

    static class Business {
        String code, dest, companyname, info;
    }

    static class Data {
        String sipserver, ver, maxlogitem, audiocodec, videocodec, resolution, serverport, encrypt;
        List<Person> accounts, rooms, directory;
        List<Business> businesses;
    }

    private static class Session {
        final Person person;
        final String uploadKey = token();

        Session(Person person) {
            this.person = person;
        }
    }

    // ---- test API ----

    /** Starts the server if this JVM has none, and points it at this sandbox. */
    public static synchronized void start() {
        if (handler == null) {
            data = load();
            handler = Service::handle;
        }
        Properties props = System.getProperties();
        synchronized (props) {
            if (props.get(HANDLER) == handler) {
                return;
            }
            HttpsServer server = (HttpsServer) props.get(SERVER);
            try {
                if (server == null) {
                    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.service.example"), 8443), 16);
                    server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                    server.start();
                    props.put(SERVER, server);
                } else {
                    server.removeContext("/");
                }
            } catch (Exception e) {
                throw new IllegalStateException("service stand-in can't start", e);
            }
            server.createContext("/", handler);
            props.put(HANDLER, handler);
        }
    }

    /** The account sender (its uid or mobile) sends text to toDn, as the app's putmessage type 1 does. */
    public static synchronized void messageFrom(String sender, String toDn, String text) {
        start();
        store(find(data.accounts, sender, null, sender), toDn, "1", text);
    }

    /** The account sender sends a file to toDn, as the app's putmessage type 2 does. */
    public static synchronized void fileFrom(String sender, String toDn, String name, byte[] bytes) {
        start();
        store(find(data.accounts, sender, null, sender), toDn, "2", keep(name, bytes));
    }

    /** Messages waiting for dn (not yet fetched with getmessage). */
    public static synchronized List<Message> messagesFor(String dn) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if (m.toDn.equals(dn)) {
                list.add(m);
            }
        }
        return list;
    }

    /** A file received by putmessage type 2 ("im<n>.<ext>") or uploadservice ("uploads/<n>"), or null. */
    public static synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** The members of a meeting room as the last meetingroom request set them, lead first. */
    public static synchronized List<String> room(String dn) {
        return rooms.getOrDefault(dn, new ArrayList<>());
    }

    // ---- the protocol ----

    static synchronized void reset() {
        if (handler != null) {
            data = load();
        }
        sessions.clear();
        messages.clear();
        files.clear();
        rooms.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            Object[] reply;
            synchronized (Service.class) {
                switch (ex.getRequestURI().getPath()) {
                    case "/service":
                        reply = service(q, body);
                        break;
                    case "/downloadservice":
                        reply = download(q.get("filename"));
                        break;
                    case "/uploadservice":
                        reply = upload(ex.getRequestHeaders(), body);
                        break;
                    default:
                        reply = answer(404, null);
                }
            }
            byte[] bytes = reply[1] instanceof byte[] ? (byte[]) reply[1]
                    : GSON.toJson(reply[1]).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply[1] instanceof byte[]
                    ? "application/octet-stream" : "application/json; charset=utf-8");
            ex.sendResponseHeaders((Integer) reply[0], bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (RuntimeException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Object[] service(Map<String, String> q, byte[] body) {
        String action = q.get("action");
        Session session = sessions.get(q.get("sessionkey"));
        if (q.isEmpty() || (action != null && session == null)) {
            // An unknown session, or the bare URL the app builds before it has one. JSON null:
            // every caller reads it as "no data" and takes its error path.
            return answer(401, null);
        } else if (action == null) {
            return q.containsKey("uid") ? login(q.get("uid"), unhex(q.get("pwd"))) : scan(q.get("business"));
        }
        Person me = session.person;
        switch (action) {
            case "contact":
                List<Map<String, Object>> list = new ArrayList<>();
                for (Person p : data.accounts) {
                    if (!p.dn.equals(me.dn)) {
                        list.add(map("dn", p.dn, "name", p.name, "nickname", p.nickname, "type", "contact"));
                    }
                }
                for (Person p : data.rooms) {
                    list.add(map("dn", p.dn, "name", p.name, "type", "meetingroom"));
                }
                return answer(200, list);
            case "resetpwd":
                if (me.mobile == null) {
                    return answer(200, map("err", 1, "msg", "no mobile to send a password to"));
                }
                me.password = me.mobile.substring(me.mobile.length() - 6);
                return answer(200, map("err", 0, "msg", "new password sent to " + me.mobile));
            case "mobile": // the mobile of a DN
            case "dn": // the DN of a mobile
                String dn = action.equals("mobile") ? q.get("value") : null;
                String mobile = dn == null ? q.get("value") : null;
                Person p = find(data.accounts, null, dn, mobile);
                p = p != null ? p : find(data.directory, null, dn, mobile);
                return answer(200, p != null ? map("dn", p.dn, "mobile", p.mobile, "name", p.name)
                        : map("dn", dn == null ? "" : dn, "mobile", mobile == null ? "" : mobile));
            case "clearmeetingroom":
                rooms.remove(q.get("param"));
                return answer(200, map("err", 0, "room", q.get("param")));
            case "meetingroom":
                List<String> members = new ArrayList<>(List.of(q.getOrDefault("param", "").split(",")));
                rooms.put(members.get(0), members);
                return answer(200, map("err", 0, "room", members.get(0), "members", members));
            case "putmessage":
                return put(me, q, body);
            case "getmessage":
                List<Message> mine = messagesFor(me.dn);
                messages.removeAll(mine);
                return answer(200, mine);
            case "getFile":
                return download(q.get("fileName"));
            default:
                return answer(400, map("err", 1, "msg", "unknown action " + action));
        }
    }

    private static Object[] login(String uid, String password) {
        Person p = find(data.accounts, uid, null, null);
        if (p == null || !p.password.equals(password)) {
            return answer(200, map("error", 1, "msg", "wrong account or password"));
        }
        return answer(200, loginAnswer(p, null));
    }

    /** QR login: the QR text is https://www.service.example:8443/service?business=<code>. */
    private static Object[] scan(String code) {
        for (Business b : data.businesses) {
            if (b.code.equals(code)) {
                Person guest = new Person();
                guest.dn = "guest";
                guest.name = b.companyname;
                return answer(200, loginAnswer(guest, b));
            }
        }
        return answer(200, map("error", 2, "msg", "unknown code"));
    }

    private static Map<String, Object> loginAnswer(Person p, Business b) {
        String key = token();
        Session session = new Session(p);
        sessions.put(key, session);
        Map<String, Object> a = map("error", 0, "sessionkey", key, "uploadkey", session.uploadKey,
                "lic", "", "slic", "", "ca", "", "acc", p.dn + "@" + data.sipserver,
                "maxlogitem", data.maxlogitem, "audiocodec", data.audiocodec, "videocodec", data.videocodec,
                "avpf", false, "resolution", data.resolution, "defaultcall", p.defaultcall, "pad", p.pad,
                "forceupgrade", p.forceupgrade, "downloadlink", p.downloadlink, "contactorder", p.contactorder,
                "ver", data.ver);
        if (p.pad) {
            // The IM push server of the pad mode.
            a.putAll(map("serverip", data.sipserver, "serverport", data.serverport, "encrypt", data.encrypt));
        }
        if (b != null) {
            a.putAll(map("dest", b.dest, "companyname", b.companyname, "info", b.info));
        }
        return a;
    }

    /** type 1: JSON body {"message": text}; type 2: the file's bytes, fileName = base64 of its name. */
    private static Object[] put(Person me, Map<String, String> q, byte[] body) {
        Person to = find(data.accounts, null, q.get("remotedn"), null);
        to = to != null ? to : find(data.accounts, null, null, q.get("remoteMobile"));
        if (to == null) {
            return answer(200, map("err", 1, "msg", "unknown recipient", "localID", q.get("localID")));
        }
        String text;
        if ("2".equals(q.get("type"))) {
            text = keep(new String(Base64.getDecoder().decode(q.getOrDefault("fileName", "")),
                    StandardCharsets.UTF_8), body);
        } else {
            try {
                text = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class)
                        .get("message").getAsString();
            } catch (RuntimeException e) {
                return answer(200, map("err", 2, "msg", "no message", "localID", q.get("localID")));
            }
        }
        Message m = store(me, to.dn, q.get("type"), text);
        return answer(200, map("err", 0, "msg", "ok", "timeStamp", m.sendTime, "localID", q.get("localID"),
                "serverID", m.serverID));
    }

    private static Message store(Person from, String toDn, String type, String body) {
        Message m = new Message();
        m.senderMobile = from.mobile;
        m.peerDn = from.dn;
        m.sendTime = System.currentTimeMillis();
        m.type = type;
        m.body = body;
        m.serverID = "m" + ++serial;
        m.toDn = toDn;
        messages.add(m);
        Engine.imPush(toDn);
        return m;
    }

    /**
     * Keeps an IM file under "im<n>" and the extension of its own name, if any; returns the message
     * body for it, "<stored>::<base64 name>".
     */
    private static String keep(String name, byte[] bytes) {
        int dot = name.lastIndexOf('.');
        String stored = "im" + ++serial + (dot > name.lastIndexOf('/') ? name.substring(dot) : "");
        files.put(stored, bytes);
        return stored + "::" + Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    private static Object[] download(String name) {
        byte[] bytes = name == null ? null : files.get(name);
        return bytes != null ? answer(200, bytes) : answer(404, null);
    }

    private static Object[] upload(Headers headers, byte[] body) {
        Session session = sessions.get(headers.getFirst("SessionKey"));
        if (session == null || !session.uploadKey.equals(headers.getFirst("UploadKey"))) {
            return answer(403, map("err", 1, "msg", "bad upload key"));
        }
        String path = "uploads/" + ++serial;
        files.put(path, body);
        return answer(200, map("err", 0, "msg", path));
    }

    // ---- helpers ----

    private static Object[] answer(int status, Object body) {
        return new Object[] {status, body};
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    private static Person find(List<Person> people, String uid, String dn, String mobile) {
        for (Person p : people) {
            if ((uid != null && uid.equals(p.uid)) || (dn != null && dn.equals(p.dn))
                    || (mobile != null && mobile.equals(p.mobile))) {
                return p;
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    /** Reverses the engine's encData (hex of the UTF-8 bytes); null if it isn't hex. */
    private static String unhex(String hex) {
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String token() {
        return new java.math.BigInteger(128, RANDOM).toString(16);
    }

    private static Data load() {
        try (Reader in = new FileReader("stubs/host/service.json", StandardCharsets.UTF_8)) {
            return GSON.fromJson(in, Data.class);
        } catch (IOException e) {
            throw new IllegalStateException("can't read stubs/host/service.json", e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("service.keystore.password").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("service.keystore"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
