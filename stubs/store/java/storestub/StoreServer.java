// Stand-in for the store server that cannot be had here: serves the app's store API on 127.0.0.1 from the catalogue.
package storestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.amazon.inapp.purchasing.AmazonStandIn;

import storestub.Catalogue.Book;
import storestub.Catalogue.Chapter;

/**
 * The store at BASE_URI: lists, books, authors, banners, users, push registrations, receipts,
 * images and chapter files, each answer computed from the request, the catalogue and the state
 * kept in memory for the server's life.
 */
public final class StoreServer {

    private static final Catalogue CATALOGUE = Catalogue.INSTANCE;
    private static final String[] PROFILE = {"firstName", "lastName", "displayName", "gender", "web", "birthday"};
    private static final Map<String, User> USERS = new HashMap<>();
    private static final Map<String, Set<String>> DEVICE_BOOKS = new HashMap<>();
    private static final Map<String, String> REGISTRATIONS = new LinkedHashMap<>();
    private static volatile String failing;
    private static String baseUri;
    private static long lastUserId;

    private static final class User {
        long id;
        String email, password, provider;
        boolean verified;
        byte[] avatar;
        int avatarVersion;
        JSONObject profile = new JSONObject();
        final Set<String> books = new LinkedHashSet<>();
    }

    private static final class Reply {
        int status = 200;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private StoreServer() {}

    /** Starts the server once, sets the system property store.base.uri and returns that base URI. */
    public static synchronized String start() {
        if (baseUri == null) {
            FutureTask<HttpServer> task = new FutureTask<>(() -> {
                // Started from a daemon thread, so the server's dispatcher thread is a daemon too.
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", StoreServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "store-stub");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                return server;
            });
            Thread starter = new Thread(task, "store-stub-start");
            starter.setDaemon(true);
            starter.start();
            try {
                baseUri = "http://127.0.0.1:" + task.get().getAddress().getPort() + "/store/";
            } catch (Exception e) {
                throw new IllegalStateException("Store stand-in did not start", e);
            }
            System.setProperty("store.base.uri", baseUri);
        }
        return baseUri;
    }

    /** The user's profile as the server answers it, or null for an unknown e-mail. */
    public static synchronized JSONObject user(String email) {
        User u = USERS.get(email.trim().toLowerCase(Locale.ROOT));
        return u == null ? null : userJson(u);
    }

    /** The books granted to a user (by e-mail) or a device (by udid). */
    public static synchronized List<String> books(String owner) {
        User u = USERS.get(owner.trim().toLowerCase(Locale.ROOT));
        Set<String> books = u != null ? u.books : DEVICE_BOOKS.get(owner);
        return books == null ? Collections.emptyList() : new ArrayList<>(books);
    }

    /** Push registrations: registration id -> udid of the device that sent it. */
    public static synchronized Map<String, String> registrations() {
        return new LinkedHashMap<>(REGISTRATIONS);
    }

    /** Until called again with null, every request whose path contains pathPart fails with HTTP 500. */
    public static void failRequests(String pathPart) {
        failing = pathPart;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            String fail = failing;
            if (fail != null && path.contains(fail)) throw new Failure(500, "Error interno del servidor");
            if (!path.startsWith("/store/")) throw new Failure(404, "No encontrado");
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (StoreServer.class) {
                reply = route(ex, path.substring("/store/".length()), query(ex.getRequestURI().getRawQuery()), body);
            }
        } catch (Failure f) {
            reply = error(f.status, f.getMessage());
        } catch (JSONException | RuntimeException e) {
            reply = error(400, "Petición no válida: " + e.getMessage());
        }
        send(ex, reply);
    }

    private static Reply route(HttpExchange ex, String path, Map<String, List<String>> q, byte[] body)
            throws Failure, JSONException {
        String method = ex.getRequestMethod();
        Matcher m;
        if (method.equals("POST")) {
            if ((m = match("store/users/(save|sync)\\.json", path)) != null) {
                return m.group(1).equals("save") ? save(q, body) : sync(q, body);
            }
            if ((m = match("store/purchase/[^/]+/[^/]+/([^/]+)", path)) != null) return purchase(book(m.group(1)), q, body);
        }
        if ((m = match("store/notification/([^/]+)/(register|unregister)\\.xml", path)) != null) {
            String id = dec(m.group(1));
            if (m.group(2).equals("register")) REGISTRATIONS.put(id, param(q, "udid", ""));
            else REGISTRATIONS.remove(id);
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("registrationId", id);
            fields.put("registered", REGISTRATIONS.containsKey(id));
            return xml("notification", null, Collections.singletonList(fields));
        }
        if (!method.equals("GET") && !method.equals("HEAD")) throw new Failure(405, "Método no permitido");
        if ((m = match("store/books/(featured|recent|popular)\\.xml", path)) != null) return books(CATALOGUE.list(m.group(1)), q);
        if (path.equals("store/books.xml")) return books(CATALOGUE.books, q);
        if ((m = match("store/books/category/(\\d+)\\.xml", path)) != null) {
            long id = Long.parseLong(m.group(1));
            if (CATALOGUE.categories.stream().noneMatch(c -> c.id == id)) throw new Failure(404, "Categoría no encontrada");
            return books(CATALOGUE.where(b -> b.categoryId == id), q);
        }
        if ((m = match("store/books/author/([^/]+)\\.xml", path)) != null) {
            String name = Catalogue.fold(dec(m.group(1)));
            Catalogue.Author a = CATALOGUE.authors.stream().filter(x -> Catalogue.fold(x.fullname).equals(name)).findFirst()
                    .orElseThrow(() -> new Failure(404, "Autor no encontrado"));
            return books(Catalogue.sorted(CATALOGUE.where(b -> b.author == a), Catalogue.BY_SALES), q);
        }
        if ((m = match("store/books/related/([^/]+)\\.xml", path)) != null) return books(CATALOGUE.related(book(m.group(1))), q);
        if ((m = match("store/books/similar/([^/]+)\\.xml", path)) != null) return books(CATALOGUE.similar(book(m.group(1))), q);
        if ((m = match("store/books/search/([^/]*)\\.xml", path)) != null) return books(CATALOGUE.search(dec(m.group(1))), q);
        if ((m = match("store/books/([^/]+)\\.json", path)) != null) {
            return json(new JSONObject().put("book", object(Catalogue.fields(book(m.group(1))))));
        }
        if (path.equals("store/categories.xml")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            CATALOGUE.categories.forEach(c -> rows.add(Catalogue.fields(c)));
            return xml("categories", "category", page(rows, q));
        }
        if (path.equals("store/authors.xml")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            CATALOGUE.authors.forEach(a -> rows.add(Catalogue.fields(a, false)));
            return xml("authors", "author", page(rows, q));
        }
        if ((m = match("store/authors/(\\d+)\\.json", path)) != null) {
            return json(new JSONObject().put("author", object(Catalogue.fields(author(m.group(1)), true))));
        }
        if ((m = match("store/authors/(\\d+)/books\\.xml", path)) != null) {
            Catalogue.Author a = author(m.group(1));
            return books(Catalogue.sorted(CATALOGUE.where(b -> b.author == a), Catalogue.BY_SALES), q);
        }
        if ((m = match("store/chapters/([^/]+)\\.(xml|json)", path)) != null) {
            List<Map<String, Object>> rows = new ArrayList<>();
            book(m.group(1)).chapters.forEach(c -> rows.add(Catalogue.fields(c)));
            if (m.group(2).equals("xml")) return xml("chapters", "chapter", page(rows, q));
            JSONArray array = new JSONArray();
            for (Map<String, Object> r : rows) array.put(object(r));
            return json(new JSONObject().put("chapters", new JSONObject().put("StoreBookChapter", array)));
        }
        if (path.equals("store/banners.json")) return banner(ex, String.join("/", q.getOrDefault("section", Collections.emptyList())));
        if ((m = match("store/users/(register|login|password|verify)\\.json", path)) != null) return users(m.group(1), q);
        if ((m = match("store/purchase/([^/]+)/verify\\.json", path)) != null) {
            Book b = book(m.group(1));
            boolean owned = DEVICE_BOOKS.getOrDefault(param(q, "udid", ""), Collections.emptySet()).contains(b.id)
                    || param(q, "email", null) != null && auth(q).books.contains(b.id);
            return json(new JSONObject().put("purchase", new JSONObject().put("repositoryId", b.id).put("verified", owned)));
        }
        if ((m = match("store/image/(.+)", path)) != null) return image(m.group(1), q);
        if ((m = match("download/audios/([^/]+)", path)) != null) {
            Chapter c = CATALOGUE.chapter(dec(m.group(1)));
            if (c == null || c.seconds == 0) throw new Failure(404, "Audio no encontrado");
            return file(ex, Catalogue.audio(c), "audio/mp4", c.id());
        }
        if ((m = match("download/text/(\\d+)", path)) != null) {
            Book b = book(param(q, "book", ""));
            int position = Integer.parseInt(m.group(1));
            Chapter c = b.chapters.stream().filter(x -> x.position == position && x.pages > 0).findFirst()
                    .orElseThrow(() -> new Failure(404, "Texto no encontrado"));
            return file(ex, Catalogue.text(c), "text/plain; charset=utf-8", c.id() + "-text");
        }
        throw new Failure(404, "No encontrado");
    }

    // ---- catalogue answers

    private static Reply books(List<Book> books, Map<String, List<String>> q) {
        boolean audio = "true".equals(param(q, "audio", null));
        boolean text = "true".equals(param(q, "text", null));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Book b : books) {
            if ((!audio || b.audio()) && (!text || b.text())) rows.add(Catalogue.fields(b));
        }
        return xml("books", "book", page(rows, q));
    }

    /** A page of the rows: size per page, zero-based page; all rows without size. */
    private static <T> List<T> page(List<T> rows, Map<String, List<String>> q) {
        String size = param(q, "size", null);
        if (size == null) return rows;
        int n = Integer.parseInt(size);
        long from = (long) n * Integer.parseInt(param(q, "page", "0"));
        if (n <= 0 || from < 0) throw new IllegalArgumentException("size/page");
        return from >= rows.size() ? Collections.emptyList() : rows.subList((int) from, (int) Math.min(rows.size(), from + n));
    }

    private static Book book(String rawId) throws Failure {
        Book b = CATALOGUE.book(dec(rawId));
        if (b == null) throw new Failure(404, "Libro no encontrado");
        return b;
    }

    private static Catalogue.Author author(String id) throws Failure {
        Catalogue.Author a = CATALOGUE.author(Long.parseLong(id));
        if (a == null) throw new Failure(404, "Autor no encontrado");
        return a;
    }

    /** The banner of a section (the section values joined by "/"); links are made absolute on this host. */
    private static Reply banner(HttpExchange ex, String section) throws Failure, JSONException {
        Catalogue.Banner n = CATALOGUE.banners.stream().filter(b -> b.section.equals(section)).findFirst()
                .orElseThrow(() -> new Failure(404, "Sin banner"));
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        String link = n.link.startsWith("http") ? n.link : "http://" + host + "/store/" + n.link;
        return json(new JSONObject().put("banner", new JSONObject().put("id", n.id).put("imageUrl", "store/image/banner/" + n.id)
                .put("link", link).put("text", n.text).put("backgroundColor", n.background).put("textColor", n.textColor)));
    }

    // ---- users, purchases

    private static Reply users(String action, Map<String, List<String>> q) throws Failure, JSONException {
        String email = param(q, "email", "").trim().toLowerCase(Locale.ROOT);
        User u;
        if (action.equals("register")) {
            String password = param(q, "password", "").trim();
            if (!email.contains("@") || password.isEmpty()) throw new Failure(400, "Faltan el correo o la contraseña");
            if (USERS.containsKey(email)) throw new Failure(409, "El usuario ya está registrado");
            u = new User();
            u.id = ++lastUserId;
            u.email = email;
            u.password = password;
            u.provider = param(q, "provider", "rallavan");
            USERS.put(email, u);
        } else if (action.equals("login")) {
            u = auth(q);
        } else {
            u = USERS.get(email);
            if (u == null) throw new Failure(404, "Usuario no encontrado");
            // No mail leaves this machine: a verification request counts as the link being followed.
            if (action.equals("verify")) u.verified = true;
            else return json(new JSONObject().put("password", new JSONObject().put("email", email).put("sent", true)));
        }
        return json(new JSONObject().put("user", userJson(u)));
    }

    private static User auth(Map<String, List<String>> q) throws Failure {
        User u = USERS.get(param(q, "email", "").trim().toLowerCase(Locale.ROOT));
        if (u == null) throw new Failure(404, "Usuario no encontrado");
        if (!u.password.equals(param(q, "password", "").trim())) throw new Failure(403, "Contraseña incorrecta");
        return u;
    }

    private static JSONObject userJson(User u) {
        try {
            JSONObject j = new JSONObject(u.profile.toString());
            j.put("id", u.id).put("email", u.email).put("provider", u.provider).put("verified", u.verified).put("acceptEmails", true);
            if (u.avatar != null) j.put("profilePicture", "store/image/user/" + u.id + "/" + u.avatarVersion);
            return j;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Body: the user JSON (StoreUser.toJson); query: the current e-mail and password, newpass to change it. */
    private static Reply save(Map<String, List<String>> q, byte[] body) throws Failure, JSONException {
        User u = auth(q);
        JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String email = in.optString("email", u.email).trim().toLowerCase(Locale.ROOT);
        if (!email.equals(u.email)) {
            if (USERS.containsKey(email)) throw new Failure(409, "El correo ya está registrado");
            USERS.remove(u.email);
            USERS.put(email, u);
            u.email = email;
            u.verified = false;
        }
        String newPass = param(q, "newpass", "").trim();
        if (!newPass.isEmpty()) u.password = newPass;
        u.profile = new JSONObject();
        for (String key : PROFILE) {
            if (in.has(key)) u.profile.put(key, in.getString(key));
        }
        u.avatar = in.has("base64ProfilePicture") ? Base64.getMimeDecoder().decode(in.getString("base64ProfilePicture")) : null;
        u.avatarVersion++;
        return json(new JSONObject().put("user", userJson(u)));
    }

    /** Body: the device's books; the free ones join the user's books, and all of the user's books come back. */
    private static Reply sync(Map<String, List<String>> q, byte[] body) throws Failure, JSONException {
        User u = auth(q);
        JSONArray posted = new JSONArray(new String(body, StandardCharsets.UTF_8));
        for (int i = 0; i < posted.length(); i++) {
            Book b = CATALOGUE.book(posted.getJSONObject(i).optString("repositoryId"));
            if (b != null && b.free()) u.books.add(b.id);
        }
        JSONArray out = new JSONArray();
        for (String id : u.books) out.put(new JSONObject().put("repositoryId", id));
        return json(new JSONObject().put("userbooks", new JSONObject().put("StoreUserBook", out)));
    }

    /**
     * Body: {"receipts": "{nonce, orders:[...]}", "signature": ...}. Free books are granted; a paid one only when
     * the order's purchaseToken is a purchase of it that the platform's billing stand-in (Play or Amazon) confirms.
     */
    private static Reply purchase(Book b, Map<String, List<String>> q, byte[] body) throws Failure, JSONException {
        JSONObject receipts = new JSONObject(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("receipts"));
        JSONArray orders = receipts.getJSONArray("orders");
        boolean ordered = false, bought = false;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (b.id.equals(o.getString("productId")) && o.getInt("purchaseState") == 0) {
                ordered = true;
                String token = o.optString("purchaseToken");
                bought |= PlayBillingStandIn.purchased(b.id, token)
                        || AmazonStandIn.purchased("com.rallavan.androidtiendainglesa." + b.id, token);
            }
        }
        if (!ordered) throw new Failure(400, "El recibo no incluye el libro");
        if (!b.free() && !bought) throw new Failure(403, "Compra no verificada");
        User u = param(q, "email", null) != null ? auth(q) : null;
        String udid = param(q, "udid", null);
        if (udid != null) DEVICE_BOOKS.computeIfAbsent(udid, k -> new LinkedHashSet<>()).add(b.id);
        if (u != null) u.books.add(b.id);
        return json(new JSONObject().put("purchase", new JSONObject().put("repositoryId", b.id).put("verified", true)));
    }

    // ---- images and files

    /** A PNG of one colour derived from the path: size=N gives NxN, else width x height (height width/4 if absent). */
    private static Reply image(String path, Map<String, List<String>> q) throws Failure {
        Reply r = new Reply();
        r.type = "image/png";
        Matcher m = Pattern.compile("user/(\\d+)/\\d+").matcher(path);
        if (m.matches()) {
            long id = Long.parseLong(m.group(1));
            r.body = USERS.values().stream().filter(u -> u.id == id && u.avatar != null).map(u -> u.avatar).findFirst()
                    .orElseThrow(() -> new Failure(404, "Sin imagen"));
            return r;
        }
        int width = dimension(param(q, "size", param(q, "width", null)), 100);
        int height = dimension(param(q, "size", param(q, "height", null)), q.containsKey("width") ? width / 4 : width);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The hash is spread (Fibonacci hashing) so that paths differing in one digit get far hues.
        float hue = ((dec(path).hashCode() * 0x9E3779B9) >>> 16) / 65536f;
        Arrays.fill(((java.awt.image.DataBufferInt) img.getRaster().getDataBuffer()).getData(), Color.HSBtoRGB(hue, 0.45f, 0.85f));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new Failure(500, e.getMessage());
        }
        r.body = out.toByteArray();
        return r;
    }

    private static int dimension(String value, int fallback) {
        int n = value == null ? fallback : Integer.parseInt(value.trim());
        return Math.max(1, Math.min(1024, n > 0 ? n : fallback));
    }

    /** A chapter file: whole on GET (200), one range on GET with Range (206); HEAD tells its total in Content-Range. */
    private static Reply file(HttpExchange ex, byte[] data, String type, String tag) throws Failure {
        Reply r = new Reply();
        r.type = type;
        r.body = data;
        r.headers.put("Accept-Ranges", "bytes");
        r.headers.put("ETag", "\"" + tag + "-" + data.length + "\"");
        r.headers.put("Content-Range", "bytes 0-" + (data.length - 1) + "/" + data.length);
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
            long from, to;
            if (m.group(1).isEmpty()) {
                from = Math.max(0, data.length - Long.parseLong(m.group(2)));
                to = data.length - 1;
            } else {
                from = Long.parseLong(m.group(1));
                to = m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Long.parseLong(m.group(2)));
            }
            if (from >= data.length || from > to) {
                Reply bad = error(416, "Rango no válido");
                bad.headers.put("Content-Range", "bytes */" + data.length);
                return bad;
            }
            r.status = 206;
            r.body = Arrays.copyOfRange(data, (int) from, (int) to + 1);
            r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        return r;
    }

    // ---- formats and plumbing

    /** Root with one row element per map; a null row name writes the single map's fields in the root. */
    private static Reply xml(String root, String row, List<Map<String, Object>> rows) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(root).append('>');
        for (Map<String, Object> fields : rows) {
            if (row != null) sb.append('<').append(row).append('>');
            fields.forEach((k, v) -> {
                if (v != null) sb.append('<').append(k).append('>').append(escape(v.toString())).append("</").append(k).append('>');
            });
            if (row != null) sb.append("</").append(row).append('>');
        }
        Reply r = new Reply();
        r.type = "text/xml; charset=utf-8";
        r.body = sb.append("</").append(root).append(">\n").toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A JSON object of the map's non-null entries. */
    private static JSONObject object(Map<String, Object> m) throws JSONException {
        JSONObject j = new JSONObject();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (e.getValue() != null) j.put(e.getKey(), e.getValue());
        }
        return j;
    }

    private static Reply json(JSONObject j) {
        Reply r = new Reply();
        r.type = "application/json; charset=utf-8";
        r.body = j.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** StoreException's JSON, statusCode being the HTTP status. */
    private static Reply error(int status, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", message);
        m.put("localizedMessage", message);
        m.put("statusCode", status);
        m.put("errorCode", 0);
        Reply r;
        try {
            r = json(object(m));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        r.status = status;
        return r;
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        r.headers.put("Content-Type", r.type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (r.status == 200 && !r.headers.containsKey("ETag")) {
            CRC32 crc = new CRC32();
            crc.update(r.body);
            r.headers.put("ETag", "\"" + Long.toHexString(crc.getValue()) + "-" + r.body.length + "\"");
        }
        if (r.status == 200 && r.headers.get("ETag").equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            r.status = 304;
        }
        r.headers.forEach(ex.getResponseHeaders()::set);
        if (head || r.status == 304) {
            if (r.status != 304) ex.getResponseHeaders().set("Content-Length", Integer.toString(r.body.length));
            ex.sendResponseHeaders(r.status, -1);
        } else {
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        }
        ex.close();
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = decQuery(eq < 0 ? pair : pair.substring(0, eq));
                q.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decQuery(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    private static String param(Map<String, List<String>> q, String name, String fallback) {
        List<String> values = q.get(name);
        return values == null || values.isEmpty() ? fallback : values.get(0);
    }

    /** A path segment: '+' stays itself. */
    private static String dec(String s) {
        return decQuery(s.replace("+", "%2B"));
    }

    private static String decQuery(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
