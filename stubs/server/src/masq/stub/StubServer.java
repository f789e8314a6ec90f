/*
 * Stands in for the app's API server, its photo-upload host and the image search, none of which
 * can be had. One process serves them all:
 *   /                              the API base (facebook/api_login, feed/get/0/1, ...)
 *   /upload/                       the photo-upload base (upload/posts/add, multipart)
 *   /ajax/services/search/images   the image search over the files of an images folder
 *   /images/<file>, /photos/<id>.jpg   those files and the uploaded photos
 * State lives in memory; every request is checked and answered from it, as JSON (HTTP 200).
 *
 * Run:   java stubs/server/src/masq/stub/StubServer.java <port> <friendsFile> <imagesDir>
 * Tests: StubServer s = StubServer.start(0, friendsFile, imagesDir); ... s.port() ... s.stop();
 * JDK only (com.sun.net.httpserver), so it also runs as a single source file.
 */
package masq.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests pass through handle: image and photo paths are served as bytes, the image search from a
 * file listing, and other paths are parsed by Req.read and handed to api under the server's
 * monitor, so state changes one request at a time. api picks the endpoint from the first two path
 * segments, checks its method, and past facebook/api_login needs the user's ses_key and an
 * HMAC-SHA256 of signedData keyed by key + ts + user_id; a thrown Refused becomes a success:false
 * answer. A shared clock stamps likes, comments and views; notifications count news from others
 * stamped after a subscription's seen.
 */
public class StubServer {
    static final int FEED_PAGE = 20, NOTIFICATION_PAGE = 10, AVATARS = 21;
    static final double NEARBY_KM = 50;
    static final Set<String> POST_ENDPOINTS = Set.of("facebook/api_login", "api/reg_device_gcm",
            "api/update_user_gps", "api/change_nearby", "api/change_notification", "posts/add",
            "posts/remove", "posts/report", "comment/add", "feedback/send", "home/logout");
    static final String[] COMMENT_COLORS = {"#E57373", "#F06292", "#BA68C8", "#7986CB", "#4FC3F7",
            "#4DB6AC", "#AED581", "#FFD54F", "#FF8A65", "#A1887F", "#90A4AE", "#9575CD"};

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java StubServer.java <port> <friendsFile> <imagesDir>");
            System.exit(2);
        }
        StubServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("Stub server at " + s.url() + " (upload base " + s.url() + "upload/)");
        Thread.currentThread().join();
    }

    /** Starts serving on the port (0 picks a free one) until {@link #stop()}. */
    public static StubServer start(int port, Path friendsFile, Path imagesDir) throws IOException {
        return new StubServer(port, friendsFile, imagesDir);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The API base, e.g. "http://127.0.0.1:8080/"; the upload base is url() + "upload/". */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- state (guarded by this) ----

    static final class User {
        final int id;
        final String token;
        String key, uuid = "", lang = "", sesKey, regId;
        Double lat, lon;
        boolean nearby = true, notification = true;
        final Set<Integer> hidden = new HashSet<>();          // ids of authors this user hid
        final Map<Integer, Sub> subs = new LinkedHashMap<>(); // post id -> subscription

        User(int id, String token) { this.id = id; this.token = token; }
    }

    static final class Sub {
        final int id;
        long seen; // clock of the subscriber's last view (or of subscribing)

        Sub(int id, long seen) { this.id = id; this.seen = seen; }
    }

    static final class Post {
        int id;
        long feedId, time;
        User author;
        String text;
        int color, pattern;
        Double lat, lon;
        byte[] photo;
        boolean unlinked, removed;
        final Map<Integer, Long> likes = new HashMap<>();    // user id -> clock of the like
        final List<Comment> comments = new ArrayList<>();    // oldest first
        final Map<Integer, int[]> faces = new HashMap<>();   // commenter id -> {avatar, colour index}
    }

    static final class Comment {
        int id;
        long clock, time;
        Post post;
        User author;
        String text;
        final Set<Integer> likes = new HashSet<>();
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path imagesDir;
    private final Map<String, Set<String>> friends = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final List<Post> posts = new ArrayList<>(); // in posting order, so by feed_id
    private final Map<Integer, Post> postsById = new HashMap<>();
    private final Map<Integer, Comment> commentsById = new HashMap<>();
    private final List<String> reports = new ArrayList<>(), feedback = new ArrayList<>();
    private int nextUserId = 1, nextPostId = 1, nextCommentId = 1, nextSubId = 1;
    private long nextFeedId = 1001, clock;

    private StubServer(int port, Path friendsFile, Path imagesDir) throws IOException {
        this.imagesDir = imagesDir;
        readFriends(friendsFile);
        // Without TCP_NODELAY each answer waits ~40 ms on the client's delayed ACK.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        http = HttpServer.create(new InetSocketAddress(port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    private void readFriends(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            String[] t = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
            for (int i = 1; i < t.length; i++) {
                friends.computeIfAbsent(t[0], k -> new HashSet<>()).add(t[i]);
                friends.computeIfAbsent(t[i], k -> new HashSet<>()).add(t[0]);
            }
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) host = "127.0.0.1:" + port();
            if (path.startsWith("/images/")) {
                serveImage(ex, imageFile(dec(path.substring(8))));
                return;
            }
            if (path.startsWith("/photos/")) {
                byte[] photo;
                synchronized (this) { photo = photo(path.substring(8)); }
                if (photo == null) send(ex, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/jpeg", photo);
                return;
            }
            String out;
            try {
                if (path.equals("/ajax/services/search/images")) {
                    out = json(search(parseQuery(ex.getRequestURI().getRawQuery()), host));
                } else {
                    Req r = Req.read(ex, path, host);
                    synchronized (this) { out = json(api(r)); }
                }
            } catch (Exception e) {
                e.printStackTrace();
                out = json(fail("Server error: " + e));
            }
            send(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** One API request: the endpoint path, its query and its body pairs as the app sent them. */
    static final class Req {
        String method, ep, rawQuery, host;
        boolean upload;
        Map<String, String> query;                        // values decoded once (= as given)
        final List<String[]> body = new ArrayList<>();    // {name, value encoded once}
        byte[] image;

        static Req read(HttpExchange ex, String path, String host) throws IOException {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.host = host;
            r.upload = path.startsWith("/upload/");
            r.ep = path.substring(r.upload ? 8 : 1);
            r.rawQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            r.query = parseQuery(r.rawQuery);
            byte[] bytes = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                r.readMultipart(bytes, type);
            } else {
                // The form body holds postQuery's once-encoded values, encoded again.
                for (String pair : new String(bytes, StandardCharsets.UTF_8).split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    r.body.add(new String[]{dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1))});
                }
            }
            return r;
        }

        /** Parts hold the once-encoded values as they are; part "image" holds the JPEG bytes. */
        private void readMultipart(byte[] bytes, String type) {
            int b = type.indexOf("boundary=");
            if (b < 0) return;
            String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
            String all = new String(bytes, StandardCharsets.ISO_8859_1), delim = "--" + boundary;
            int pos = all.indexOf(delim);
            while (pos >= 0) {
                pos += delim.length();
                if (all.startsWith("--", pos)) break;
                int headEnd = all.indexOf("\r\n\r\n", pos), next = all.indexOf("\r\n" + delim, headEnd + 4);
                if (headEnd < 0 || next < 0) break;
                String head = all.substring(pos, headEnd), content = all.substring(headEnd + 4, next);
                int n = head.indexOf("name=\"");
                String name = n < 0 ? "" : head.substring(n + 6, head.indexOf('"', n + 6));
                if (name.equals("image")) image = content.getBytes(StandardCharsets.ISO_8859_1);
                else body.add(new String[]{name, content});
                pos = next + 2;
            }
        }

        String q(String name) {
            return query.getOrDefault(name, "");
        }

        /** A value as the caller gave it: body pairs decode once more, else the query. */
        String param(String name) {
            for (String[] p : body) if (p[0].equals(name)) return dec(p[1]);
            return q(name);
        }

        boolean has(String name) {
            return body.stream().anyMatch(p -> p[0].equals(name)) || query.containsKey(name);
        }

        /**
         * What RequestHelper signs: path?query (without request_information), for POST the body
         * pairs sorted by name as "&name=value" with once-encoded values, then all '/' removed.
         */
        String signedData() {
            String sq = rawQuery;
            int i = sq.indexOf("&request_information=");
            if (i >= 0) {
                int j = sq.indexOf('&', i + 1);
                sq = sq.substring(0, i) + (j < 0 ? "" : sq.substring(j));
            }
            StringBuilder b = new StringBuilder(ep).append('?').append(sq);
            if (method.equals("POST")) {
                List<String[]> sorted = new ArrayList<>(body);
                sorted.sort(Comparator.comparing((String[] p) -> p[0]));
                for (String[] p : sorted) b.append('&').append(p[0]).append('=').append(p[1]);
            }
            return b.toString().replace("/", "");
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.putIfAbsent(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
        }
        return m;
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- the API ----

    static final class Refused extends RuntimeException {
        Refused(String flash) { super(flash, null, false, false); }
    }

    static Refused refuse(String flash) {
        return new Refused(flash);
    }

    static Map<String, Object> fail(String flash) {
        return obj("success", false, "flash", flash);
    }

    private Map<String, Object> api(Req r) {
        try {
            String[] s = r.ep.split("/");
            String name = s.length >= 2 ? s[0] + "/" + s[1] : r.ep;
            if (r.upload && !name.equals("posts/add")) throw refuse("Unknown request: upload/" + r.ep);
            if (POST_ENDPOINTS.contains(name) != r.method.equals("POST"))
                throw refuse(name + " does not take " + r.method);
            if (name.equals("facebook/api_login")) return login(r);
            User u = authenticate(r);
            switch (name) {
                case "api/reg_device_gcm":
                    u.regId = required(r, "reg_id");
                    return obj("success", true);
                case "api/update_user_gps":
                    setLocation(u, r);
                    if (r.has("lang")) u.lang = r.param("lang");
                    return obj("success", true);
                case "api/get_settings":
                    return obj("success", true, "notification", u.notification ? 1 : 0, "nearby", u.nearby ? 1 : 0);
                case "api/change_nearby":
                    u.nearby = flag(r, "nearby");
                    return obj("success", true);
                case "api/change_notification":
                    u.notification = flag(r, "notification");
                    return obj("success", true);
                case "feed/get":
                    return feed(u, arg(s, 2), arg(s, 3) == 1, r.host);
                case "posts/api_view":
                    return view(u, visiblePost(u, arg(s, 2)), r.host);
                case "posts/add":
                    return addPost(u, r);
                case "posts/like":
                case "posts/unlike":
                    likePost(u, visiblePost(u, arg(s, 2)), s[1].equals("like"));
                    return obj("success", true);
                case "posts/remove":
                    return removePost(u, visiblePost(u, arg(s, 2)));
                case "posts/unlink":
                    posts.stream().filter(p -> p.author == u).forEach(p -> p.unlinked = true);
                    return obj("success", true, "flash", "Your past posts are no longer linked to you");
                case "posts/report": {
                    Post p = visiblePost(u, arg(s, 2));
                    reports.add("post " + p.id + " by user " + u.id + ", reason " + r.param("reason"));
                    return obj("success", true, "flash", "Thank you, the post was reported");
                }
                case "posts/report_and_hide":
                    return hideAuthor(u, visiblePost(u, arg(s, 2)).author, "post " + arg(s, 2));
                case "comment/add":
                    return addComment(u, visiblePost(u, arg(s, 2)), r.param("text"), r.host);
                case "comment/like":
                case "comment/dislike": {
                    Comment c = visibleComment(u, arg(s, 2));
                    if (s[1].equals("like")) c.likes.add(u.id);
                    else c.likes.remove(u.id);
                    return obj("success", true);
                }
                case "comment/delete":
                    return deleteComment(u, visibleComment(u, arg(s, 2)));
                case "comment/report": {
                    Comment c = visibleComment(u, arg(s, 2));
                    reports.add("comment " + c.id + " by user " + u.id);
                    return obj("success", true, "flash", "Thank you, the comment was reported");
                }
                case "comment/report_and_hide": {
                    Comment c = visibleComment(u, arg(s, 2));
                    return hideAuthor(u, c.author, "comment " + c.id);
                }
                case "notification/subscribe":
                case "notification/unsubscribe":
                    return subscribe(u, visiblePost(u, arg(s, 2)), s[1].equals("subscribe"));
                case "notification/index":
                    return notificationPage(u, (int) arg(s, 2), r.host);
                case "feedback/send": {
                    String text = r.param("feedback").trim();
                    if (text.isEmpty()) throw refuse("Please write your feedback first");
                    feedback.add("user " + u.id + ": " + text);
                    return obj("success", true, "flash", "Thank you for your feedback");
                }
                case "home/logout":
                    u.regId = null;
                    u.sesKey = null;
                    return obj("success", true, "ses_key", newKey(), "flash", "You are logged out");
                default:
                    throw refuse("Unknown request: " + r.ep);
            }
        } catch (Refused e) {
            return fail(e.getMessage());
        }
    }

    private Map<String, Object> login(Req r) {
        String token = r.param("token").trim(), key = r.param("key");
        if (token.isEmpty()) throw refuse("Facebook login failed, please try again");
        if (key.isEmpty()) throw refuse("Login needs a key");
        User u = usersByToken.get(token);
        for (User other : users.values()) {
            if (other != u && key.equals(other.key))
                return obj("success", false, "change_key", true, "ses_key", newKey(), "flash", "Please try again");
        }
        if (u == null) {
            u = new User(nextUserId++, token);
            users.put(u.id, u);
            usersByToken.put(token, u);
        }
        u.key = key;
        u.uuid = r.param("uuid");
        u.lang = r.param("lang");
        setLocation(u, r);
        u.sesKey = newKey();
        return obj("success", true, "user_id", u.id, "ses_key", u.sesKey, "flash", "Welcome");
    }

    private User authenticate(Req r) {
        String uid = r.q("user_id");
        if (uid.isEmpty()) throw refuse("Please log in first");
        User u;
        try {
            u = users.get(Integer.parseInt(uid));
        } catch (NumberFormatException e) {
            u = null;
        }
        if (u == null) throw refuse("Unknown user, please log in again");
        if (u.sesKey == null || !u.sesKey.equals(r.q("ses_key")))
            throw refuse("Your session has ended, please log in again");
        if (!hmac(u.key + r.q("ts") + uid, r.signedData()).equals(r.q("request_information")))
            throw refuse("The request signature does not match");
        return u;
    }

    static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newKey() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static long arg(String[] seg, int i) {
        try {
            return Long.parseLong(seg[i]);
        } catch (RuntimeException e) {
            throw refuse("Bad request: a number is missing in the path");
        }
    }

    static String required(Req r, String name) {
        String v = r.param(name);
        if (v.isEmpty()) throw refuse("Missing " + name);
        return v;
    }

    static boolean flag(Req r, String name) {
        String v = r.param(name);
        if (!v.equals("1") && !v.equals("0")) throw refuse(name + " must be 1 or 0");
        return v.equals("1");
    }

    static Double number(Req r, String name) {
        try {
            double d = Double.parseDouble(r.param(name));
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void setLocation(User u, Req r) {
        Double lat = number(r, "lat"), lon = number(r, "lon");
        if (lat != null && lon != null) {
            u.lat = lat;
            u.lon = lon;
        }
    }

    // ---- who sees what ----

    /** 0 own/friend, 1 friend of a friend, 2 nearby, -1 not shown. */
    private int relation(Post p, User v) {
        if (p.removed || v.hidden.contains(p.author.id)) return -1;
        if (!p.unlinked) {
            Set<String> mine = friends.getOrDefault(v.token, Set.of());
            if (p.author == v || mine.contains(p.author.token)) return 0;
            for (String f : mine)
                if (friends.getOrDefault(f, Set.of()).contains(p.author.token)) return 1;
        }
        if (v.nearby && v.lat != null && p.lat != null && km(v.lat, v.lon, p.lat, p.lon) <= NEARBY_KM) return 2;
        return -1;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private Post visiblePost(User u, long id) {
        Post p = postsById.get((int) id);
        if (p == null || p.removed) throw refuse("This post is no longer available");
        if (relation(p, u) < 0) throw refuse("This post is not available to you");
        return p;
    }

    private Comment visibleComment(User u, long id) {
        Comment c = commentsById.get((int) id);
        if (c == null || !c.post.comments.contains(c)) throw refuse("This comment is no longer available");
        visiblePost(u, c.post.id);
        if (u.hidden.contains(c.author.id)) throw refuse("This comment is not available to you");
        return c;
    }

    private List<Comment> visibleComments(Post p, User v) {
        return p.comments.stream().filter(c -> !v.hidden.contains(c.author.id)).collect(Collectors.toList());
    }

    static boolean isOwner(Post p, User v) {
        return p.author == v && !p.unlinked;
    }

    // ---- posts and feed ----

    private Map<String, Object> feed(User u, long feedId, boolean refresh, String host) {
        List<Post> visible = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) if (relation(posts.get(i), u) >= 0) visible.add(posts.get(i));
        List<Post> from;
        boolean reset = false;
        if (refresh && feedId == 0) {
            from = visible;
            reset = true;
        } else if (refresh) {
            from = visible.stream().filter(p -> p.feedId > feedId).collect(Collectors.toList());
            if (from.size() > FEED_PAGE) {
                from = visible; // too many new ones to fill the gap: start over
                reset = true;
            }
        } else {
            from = feedId == 0 ? visible : visible.stream().filter(p -> p.feedId < feedId).collect(Collectors.toList());
        }
        List<Object> page = new ArrayList<>();
        for (Post p : from.subList(0, Math.min(FEED_PAGE, from.size()))) page.add(postJson(p, u, host, false));
        return obj("success", true, "posts", page, "can_load_more", from.size() > FEED_PAGE,
                "reset_timeline", reset, "notification_count", notificationCount(u));
    }

    private Map<String, Object> postJson(Post p, User v, String host, boolean withComments) {
        int relation = relation(p, v);
        String info = relation == 0 ? (p.author == v ? "You" : "Friend") : relation == 1 ? "Friend of a friend" : "Nearby";
        List<Comment> comments = visibleComments(p, v);
        Map<String, Object> o = obj("id", p.id, "date", ago(p.time), "text", p.text,
                "photo_src", p.photo == null ? "" : "http://" + host + "/photos/" + p.id + ".jpg",
                "city", p.lat == null ? "Somewhere" : String.format(Locale.ROOT, "Near %.2f, %.2f", p.lat, p.lon),
                "country", "", "color", p.color, "pattern", p.pattern, "like_count", p.likes.size(),
                "feed_id", p.feedId, "comment_count", comments.size(),
                "user_subscribed", v.subs.containsKey(p.id) ? 1 : 0, "user_liked", p.likes.containsKey(v.id) ? 1 : 0,
                "relation", relation, "relation_info", info, "owner", isOwner(p, v));
        if (withComments) o.put("comments", comments.stream().map(c -> commentJson(c, v)).collect(Collectors.toList()));
        return o;
    }

    private Map<String, Object> commentJson(Comment c, User v) {
        int[] face = c.post.faces.get(c.author.id);
        return obj("id", c.id, "text", c.text, "like_count", c.likes.size(), "date", ago(c.time),
                "avatar_id", face[0], "color", COMMENT_COLORS[face[1]], "user_liked", c.likes.contains(v.id) ? 1 : 0,
                "owner", c.author == v);
    }

    static String ago(long time) {
        long s = (System.currentTimeMillis() - time) / 1000;
        if (s < 60) return "just now";
        if (s < 3600) return s / 60 + " min ago";
        if (s < 86400) return s / 3600 + " h ago";
        return s / 86400 + " d ago";
    }

    private Map<String, Object> view(User u, Post p, String host) {
        Sub sub = u.subs.get(p.id);
        if (sub != null) sub.seen = ++clock;
        return obj("success", true, "post", postJson(p, u, host, true));
    }

    private Map<String, Object> addPost(User u, Req r) {
        String text = r.param("text").trim();
        if (r.upload && (r.image == null || r.image.length == 0)) throw refuse("The photo is missing");
        if (!r.upload && text.isEmpty()) throw refuse("Please write something first");
        Post p = new Post();
        p.color = oneToFive(r, "color");
        p.pattern = oneToFive(r, "pattern");
        p.id = nextPostId++;
        p.feedId = nextFeedId++;
        p.time = System.currentTimeMillis();
        p.author = u;
        p.text = text;
        p.photo = r.upload ? r.image : null;
        Double lat = number(r, "lat"), lon = number(r, "lon");
        p.lat = lat != null && lon != null ? lat : u.lat;
        p.lon = lat != null && lon != null ? lon : u.lon;
        posts.add(p);
        postsById.put(p.id, p);
        u.subs.put(p.id, new Sub(nextSubId++, ++clock));
        return obj("success", true, "flash", "Your post was shared", "post_id", p.id);
    }

    static int oneToFive(Req r, String name) {
        if (!r.has(name)) return 1;
        try {
            int v = Integer.parseInt(r.param(name));
            if (v >= 1 && v <= 5) return v;
        } catch (NumberFormatException e) {
            // refused below
        }
        throw refuse(name + " must be 1 to 5");
    }

    private void likePost(User u, Post p, boolean like) {
        if (!like) p.likes.remove(u.id);
        else if (!p.likes.containsKey(u.id)) p.likes.put(u.id, ++clock);
    }

    private Map<String, Object> removePost(User u, Post p) {
        if (!isOwner(p, u)) throw refuse("Only the author can remove this post");
        p.removed = true;
        return obj("success", true, "flash", "Your post was removed");
    }

    private Map<String, Object> hideAuthor(User u, User author, String what) {
        if (author == u) throw refuse("You can't hide yourself");
        reports.add(what + " by user " + u.id + ", author hidden");
        u.hidden.add(author.id);
        return obj("success", true, "flash", "Reported. You won't see this person's posts and comments any more");
    }

    // ---- comments ----

    private Map<String, Object> addComment(User u, Post p, String text, String host) {
        text = text.trim();
        if (relation(p, u) == 2) throw refuse("You can't comment on posts from nearby strangers");
        if (text.isEmpty()) throw refuse("Please write a comment first");
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.clock = ++clock;
        c.time = System.currentTimeMillis();
        c.post = p;
        c.author = u;
        c.text = text;
        p.faces.computeIfAbsent(u.id, k -> newFace(p));
        p.comments.add(c);
        commentsById.put(c.id, c);
        u.subs.computeIfAbsent(p.id, k -> new Sub(nextSubId++, c.clock));
        return obj("success", true, "flash", "Comment sent", "post_id", p.id, "comment", List.of(commentJson(c, u)));
    }

    /** An avatar and colour for a new commenter on the post, unused there while any is left. */
    private int[] newFace(Post p) {
        Set<Integer> avatars = new HashSet<>(), colours = new HashSet<>();
        for (int[] f : p.faces.values()) {
            avatars.add(f[0]);
            colours.add(f[1]);
        }
        return new int[]{pickFree(AVATARS, avatars), pickFree(COMMENT_COLORS.length, colours)};
    }

    private int pickFree(int n, Set<Integer> used) {
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < n; i++) if (!used.contains(i)) free.add(i);
        return free.isEmpty() ? random.nextInt(n) : free.get(random.nextInt(free.size()));
    }

    private Map<String, Object> deleteComment(User u, Comment c) {
        if (c.author != u && !isOwner(c.post, u)) throw refuse("Only its author or the post's author can remove this comment");
        c.post.comments.remove(c);
        commentsById.remove(c.id);
        return obj("success", true, "flash", "The comment was removed", "comment_id", c.id);
    }

    // ---- subscriptions and notifications ----

    private Map<String, Object> subscribe(User u, Post p, boolean on) {
        if (on) u.subs.computeIfAbsent(p.id, k -> new Sub(nextSubId++, ++clock));
        else u.subs.remove(p.id);
        return obj("success", true, "flash", on ? "You will be notified about this post" : "No more notifications about this post",
                "post_id", p.id);
    }

    /** {post, sub, new comments, new likes, last activity} for each subscribed post with news from others. */
    private List<Object[]> notifications(User u) {
        List<Object[]> list = new ArrayList<>();
        for (Map.Entry<Integer, Sub> e : u.subs.entrySet()) {
            Post p = postsById.get(e.getKey());
            Sub sub = e.getValue();
            if (p == null || relation(p, u) < 0) continue;
            long last = 0;
            int comments = 0, likes = 0;
            for (Comment c : visibleComments(p, u)) {
                if (c.author != u && c.clock > sub.seen) {
                    comments++;
                    last = Math.max(last, c.clock);
                }
            }
            for (Map.Entry<Integer, Long> l : p.likes.entrySet()) {
                if (l.getKey() != u.id && l.getValue() > sub.seen) {
                    likes++;
                    last = Math.max(last, l.getValue());
                }
            }
            if (comments + likes > 0) list.add(new Object[]{p, sub, comments, likes, last});
        }
        list.sort(Comparator.comparing((Object[] n) -> (Long) n[4]).reversed());
        return list;
    }

    private int notificationCount(User u) {
        return (int) notifications(u).stream().filter(n -> (Integer) n[2] > 0).count();
    }

    private Map<String, Object> notificationPage(User u, int page, String host) {
        if (page < 0) throw refuse("Bad page");
        List<Object[]> all = notifications(u);
        List<Object> items = new ArrayList<>();
        int from = page * NOTIFICATION_PAGE;
        for (int i = from; i < Math.min(all.size(), from + NOTIFICATION_PAGE); i++) {
            Object[] n = all.get(i);
            Post p = (Post) n[0];
            items.add(obj("id", ((Sub) n[1]).id, "post_id", p.id, "new_comments", n[2], "new_likes", n[3], "text", p.text,
                    "photo_src", p.photo == null ? "" : "http://" + host + "/photos/" + p.id + ".jpg", "color", p.color));
        }
        return obj("success", true, "page", page, "page_size", NOTIFICATION_PAGE, "prev_page", Math.max(0, page - 1),
                "next_page", all.size() > from + NOTIFICATION_PAGE ? page + 1 : 0, "notifications", items);
    }

    // ---- files: the image search, its images, the uploaded photos ----

    private byte[] photo(String name) {
        if (!name.endsWith(".jpg")) return null;
        try {
            Post p = postsById.get(Integer.parseInt(name.substring(0, name.length() - 4)));
            return p == null || p.removed ? null : p.photo;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Path imageFile(String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        Path f = imagesDir.resolve(name);
        return Files.isRegularFile(f) ? f : null;
    }

    private void serveImage(HttpExchange ex, Path f) throws IOException {
        if (f == null) {
            send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String n = f.getFileName().toString().toLowerCase(Locale.ROOT);
        send(ex, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : "image/jpeg", Files.readAllBytes(f));
    }

    private Map<String, Object> search(Map<String, String> q, String host) throws IOException {
        List<String> words = new ArrayList<>();
        for (String w : q.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) words.add(w);
        List<String> names;
        try (Stream<Path> files = Files.list(imagesDir)) {
            names = files.map(f -> f.getFileName().toString()).filter(n -> !n.startsWith(".")).sorted()
                    .filter(n -> words.stream().anyMatch(w -> n.toLowerCase(Locale.ROOT).contains(w)))
                    .collect(Collectors.toList());
        }
        int rsz = Math.max(1, Math.min(64, intOr(q.get("rsz"), 8))), start = Math.max(0, intOr(q.get("start"), 0));
        List<Object> results = new ArrayList<>();
        for (int i = start; i < Math.min(names.size(), start + rsz); i++) {
            String name = names.get(i), url = "http://" + host + "/images/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
            results.add(obj("unescapedUrl", url));
        }
        return obj("responseData", obj("results", results));
    }

    static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ---- JSON, by hand ----

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else if (o instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof Collection) {
            b.append('[');
            String sep = "";
            for (Object x : (Collection<?>) o) {
                b.append(sep);
                write(b, x);
                sep = ",";
            }
            b.append(']');
        } else {
            quote(b, o.toString());
        }
    }

    static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }
}
