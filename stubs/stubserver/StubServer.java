// Stand-in for the news site's JSON API, push handshake, view ping and banner lists, and for YouTube Data v3 and the GData comments feed.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * One HTTP server on 127.0.0.1 for every remote URL the app reads; its data comes from
 * stubs/stubserver/data.json, where "{base}" stands for this server's own base URL.
 */
public class StubServer {

    public record Comment(int id, int postId, int parent, String name, String email, String uuid, String date, String content) { }

    public record User(String login, String password, String name, String email) { }

    private record Reply(int status, String type, byte[] body) { }

    private static final Path DIR = Paths.get("stubs", "stubserver");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String JSON = "application/json; charset=utf-8";
    private static final String AUTH_COOKIE = ".ASPXAUTH";
    private static final int RELATED_COUNT = 5;
    private static final int TREND_TAGS_COUNT = 10;
    /** Names the YouTube thumbnail sizes the way the v3 snippet does, with the file name each has. */
    private static final String[][] THUMBS = {{"default", "default"}, {"medium", "mqdefault"}, {"high", "hqdefault"}, {"standard", "sddefault"}};

    private final HttpServer server;
    private final String base;
    private final JSONObject data;
    private final Map<Integer, JSONObject> authors = new TreeMap<>();
    /** Newest first. */
    private final List<JSONObject> posts = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    private final Map<Integer, Integer> pings = new TreeMap<>();
    /** Newest first by publishedAt. */
    private final List<JSONObject> videos = new ArrayList<>();
    private final Set<String> refused = new HashSet<>();

    private StubServer(HttpServer server) throws IOException, JSONException {
        this.server = server;
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        data = new JSONObject(Files.readString(DIR.resolve("data.json")).replace("{base}", base));

        for (JSONObject a : objects(data.getJSONArray("authors"))) {
            authors.put(a.getInt("id"), a);
        }
        posts.addAll(objects(data.getJSONArray("posts")));
        posts.sort(Comparator.comparing((JSONObject p) -> p.optString("date")).thenComparing(p -> p.optInt("id")).reversed());
        for (JSONObject c : objects(data.getJSONArray("comments"))) {
            comments.add(new Comment(c.getInt("id"), c.getInt("post"), c.optInt("parent"), c.optString("name"), "", "",
                    c.getString("date"), c.getString("content")));
        }
        for (JSONObject u : objects(data.getJSONArray("users"))) {
            users.put(u.getString("login"), new User(u.getString("login"), u.getString("password"), u.getString("name"), u.getString("email")));
        }
        videos.addAll(objects(data.getJSONObject("youtube").getJSONArray("videos")));
        videos.sort(Comparator.comparing((JSONObject v) -> published(v.optString("publishedAt"))).reversed());
    }

    /** Port 0 takes a free port. */
    public static StubServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            StubServer stub;
            try {
                stub = new StubServer(http);
            } catch (JSONException e) {
                throw new IOException("bad " + DIR.resolve("data.json") + ": " + e.getMessage(), e);
            }
            http.createContext("/", stub::handle);
            http.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** The system properties that point the app's root URLs at this server. */
    public Map<String, String> settings() {
        Map<String, String> s = new LinkedHashMap<>();
        s.put("tornevio.api", base + "api/");
        s.put("tornevio.youtube", base + "youtube/v3/");
        s.put("tornevio.handshake", base + "handshake.device.android.php");
        s.put("tornevio.ping", base + "api/ping");
        s.put("tornevio.banners", base + "app/android.php");
        s.put("tornevio.gdata.comments", base + "feeds/api/videos/%s/comments?v=2&alt=json&max-results=50");
        return s;
    }

    public void pointApp() {
        settings().forEach(System::setProperty);
    }

    /** Device registrations from the push handshake: uuid to the form fields last sent for it. */
    public synchronized Map<String, Map<String, String>> devices() {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        devices.forEach((uuid, fields) -> copy.put(uuid, new LinkedHashMap<>(fields)));
        return copy;
    }

    /** View pings by post id. */
    public synchronized Map<Integer, Integer> pings() {
        return new TreeMap<>(pings);
    }

    public synchronized List<Comment> comments() {
        return List.copyOf(comments);
    }

    public synchronized List<User> users() {
        return List.copyOf(users.values());
    }

    /** Publishes one more post, with the fields of a post in data.json. */
    public synchronized void publish(JSONObject post) {
        posts.add(post);
        posts.sort(Comparator.comparing((JSONObject p) -> p.optString("date")).thenComparing(p -> p.optInt("id")).reversed());
    }

    /** From now on the call at {@code path}, e.g. "/api/get_trend_tags", answers 200 with a failure body only. */
    public synchronized void refuse(String path) {
        refused.add(path);
    }

    /** The call at {@code path} answers as usual again. */
    public synchronized void allow(String path) {
        refused.remove(path);
    }

    public static void main(String[] args) {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server at " + stub.url() + "; run the app with:");
        stub.settings().forEach((k, v) -> System.out.println("-D" + k + "=" + v));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            if ("POST".equals(ex.getRequestMethod())) {
                params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset(ex.getRequestHeaders())));
            }
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            synchronized (this) {
                reply = route(path, params, ex.getRequestHeaders(), ex.getResponseHeaders());
            }
        } catch (Exception e) {
            reply = json(400, new JSONObject(Map.of("success", false, "error", String.valueOf(e))));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length);
        ex.getResponseBody().write(reply.body());
        ex.close();
    }

    private Reply route(String path, Map<String, String> q, Headers in, Headers out) throws Exception {
        if (refused.contains(path)) {
            return json(failure("refused"));
        }
        switch (path) {
            case "/api/get_recent_posts_by_date": return recentPostsByDate(q);
            case "/api/search": return json(page(search(q.getOrDefault("phrase", "")), q));
            case "/api/get_post": return post(q);
            case "/api/get_posts_by_ids": return json(postsByIds(q.getOrDefault("ids", "")));
            case "/api/get_related_posts": return json(related(q.get("post_id")));
            case "/api/get_banner_posts": return json(bannerPosts(q));
            case "/api/get_trend_tags": return json(new JSONObject().put("tags", trendTags()));
            case "/api/app/check": return json(check(in));
            case "/api/app/login": return json(login(q, out));
            case "/api/app/registration": return json(register(q, out));
            case "/api/app/post_comment": return json(postComment(q));
            case "/api/ping": return json(ping(q.get("id")));
            case "/handshake.device.android.php": return handshake(q);
            case "/app/android.php": return json(200, data.getJSONArray("banners"));
            case "/youtube/v3/search": return json(youtubeSearch(q));
            case "/youtube/v3/videos": return json(youtubeVideos(q.getOrDefault("id", "")));
            default: break;
        }
        String[] parts = path.split("/");
        if (path.startsWith("/api/youtube/") && parts.length == 4) {
            JSONObject v = video(parts[3]);
            return v == null ? notFound("unknown video") : json(new JSONObject().put("url", thumb(v, "hqdefault")));
        }
        if (path.startsWith("/feeds/api/videos/") && parts.length == 6 && parts[5].equals("comments")) {
            JSONObject v = video(parts[4]);
            return v == null ? notFound("unknown video") : json(videoComments(v, q));
        }
        if (path.startsWith("/img/") && parts.length == 3 && parts[2].matches("[\\w-]+\\.jpg") && Files.isRegularFile(DIR.resolve(parts[2]))) {
            return new Reply(200, "image/jpeg", Files.readAllBytes(DIR.resolve(parts[2])));
        }
        if (path.startsWith("/vi/") && parts.length == 4 && video(parts[2]) != null
                && Arrays.stream(THUMBS).anyMatch(t -> parts[3].equals(t[1] + ".jpg"))) {
            // Every known video and every size gets the same thumb.jpg, while YouTube's image host
            // serves a different picture for each video and size.
            return new Reply(200, "image/jpeg", Files.readAllBytes(DIR.resolve("thumb.jpg")));
        }
        return notFound("no route " + path);
    }

    // News API

    private Reply recentPostsByDate(Map<String, String> q) throws JSONException {
        List<JSONObject> all = byTag(q.get("tag"));
        int count = number(q.get("count"), 10);
        List<JSONObject> window = new ArrayList<>();
        if (q.containsKey("publishedBefore")) {
            long before = Long.parseLong(q.get("publishedBefore"));
            for (JSONObject p : all) {
                if (epoch(p) < before && window.size() < count) {
                    window.add(p);
                }
            }
        } else if (q.containsKey("publishedAfter")) {
            // the count posts right after the cursor, so no gap is left between them and it
            long after = Long.parseLong(q.get("publishedAfter"));
            for (JSONObject p : all) {
                if (epoch(p) > after) {
                    window.add(p);
                }
            }
            window = window.subList(Math.max(0, window.size() - count), window.size());
        } else {
            window = all.subList(0, Math.min(count, all.size()));
        }
        return json(posts(window, all.size()));
    }

    private List<JSONObject> byTag(String tag) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject p : posts) {
            if (tag == null || tags(p).contains(tag)) {
                result.add(p);
            }
        }
        return result;
    }

    private List<JSONObject> search(String phrase) throws JSONException {
        String needle = phrase.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject p : posts) {
            String text = (p.getString("title") + " " + p.getString("content").replaceAll("<[^>]*>", " ")).toLowerCase(Locale.ROOT);
            if (!needle.isEmpty() && text.contains(needle)) {
                result.add(p);
            }
        }
        return result;
    }

    /** 1-based page of count posts; count_total is the whole list. */
    private JSONObject page(List<JSONObject> all, Map<String, String> q) throws JSONException {
        int count = number(q.get("count"), 10);
        int from = Math.min(all.size(), Math.max(0, number(q.get("page"), 1) - 1) * count);
        return posts(all.subList(from, Math.min(all.size(), from + count)), all.size());
    }

    private Reply post(Map<String, String> q) throws JSONException {
        JSONObject p = q.containsKey("id") ? postById(q.get("id")) : null;
        for (JSONObject candidate : posts) {
            if (!q.containsKey("id") && candidate.getString("slug").equals(q.get("slug"))) {
                p = candidate;
            }
        }
        if (p == null) {
            return notFound("no such post");
        }
        JSONObject post = postJson(p, true);
        JSONObject reply = new JSONObject().put("post", post);
        if (Arrays.asList(q.getOrDefault("include", "").split(",")).contains("comments")) {
            reply.put("can_comment", p.optBoolean("can_comment", true));
            JSONArray list = new JSONArray();
            for (Comment c : postComments(p.getInt("id"))) {
                list.put(new JSONObject().put("id", c.id()).put("parent", c.parent()).put("name", c.name()).put("date", c.date()).put("content", c.content()));
            }
            post.put("comments", list);
        }
        return json(reply);
    }

    private JSONObject postsByIds(String ids) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (String id : ids.split(",")) {
            JSONObject p = postById(id);
            if (p != null) {
                result.add(p);
            }
        }
        return posts(result, result.size());
    }

    /** Newest posts sharing a tag with the given one, the post itself left out. */
    private JSONObject related(String postId) throws JSONException {
        JSONObject post = postById(postId);
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject p : posts) {
            if (post != null && p != post && result.size() < RELATED_COUNT && tags(p).stream().anyMatch(tags(post)::contains)) {
                result.add(p);
            }
        }
        return posts(result, result.size());
    }

    private JSONObject bannerPosts(Map<String, String> q) throws JSONException {
        JSONArray ids = data.getJSONArray("banner_posts");
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < ids.length() && result.size() < number(q.get("count"), 5); i++) {
            result.add(postById(ids.getString(i)));
        }
        return posts(result, result.size());
    }

    private JSONArray trendTags() throws JSONException {
        JSONArray all = data.getJSONArray("trend_tags");
        JSONArray result = new JSONArray();
        for (int i = 0; i < Math.min(TREND_TAGS_COUNT, all.length()); i++) {
            result.put(all.get(i));
        }
        return result;
    }

    private JSONObject check(Headers in) throws JSONException {
        User u = users.get(sessions.get(cookie(in)));
        if (u == null) {
            return new JSONObject().put("success", false);
        }
        return new JSONObject().put("success", true).put("login", u.login()).put("email", u.email());
    }

    /** Takes the login or the email. */
    private JSONObject login(Map<String, String> q, Headers out) throws JSONException {
        String login = q.getOrDefault("login", "");
        for (User u : users.values()) {
            if ((u.login().equals(login) || u.email().equalsIgnoreCase(login)) && u.password().equals(q.get("password"))) {
                startSession(u, out);
                return new JSONObject().put("success", true).put("email", u.email()).put("name", u.name());
            }
        }
        return failure("Неверный логин или пароль");
    }

    private JSONObject register(Map<String, String> q, Headers out) throws JSONException {
        User u = new User(q.getOrDefault("login", "").trim(), q.getOrDefault("password", ""), q.getOrDefault("name", "").trim(), q.getOrDefault("email", "").trim());
        if (users.containsKey(u.login())) {
            return failure("Логин " + u.login() + " уже занят");
        }
        users.put(u.login(), u);
        startSession(u, out);
        return new JSONObject().put("success", true);
    }

    private JSONObject postComment(Map<String, String> q) throws JSONException {
        JSONObject p = postById(q.get("post_id"));
        if (p == null) {
            return failure("Запись не найдена");
        }
        if (!p.optBoolean("can_comment", true)) {
            return failure("Комментарии к этой записи закрыты");
        }
        String text = q.getOrDefault("text", "");
        if (text.trim().isEmpty()) {
            return failure("Введите текст комментария");
        }
        int postId = p.getInt("id");
        int parent = number(q.get("comment_parent"), 0);
        int id = comments.stream().mapToInt(Comment::id).max().orElse(0) + 1;
        comments.add(new Comment(id, postId, parent, q.getOrDefault("name", ""), q.getOrDefault("email", ""), q.getOrDefault("uuid", ""),
                LocalDateTime.now().format(DATE), text));
        return new JSONObject().put("success", true);
    }

    // Plain endpoints

    private JSONObject ping(String id) throws JSONException {
        JSONObject p = postById(id);
        if (p == null) {
            return failure("Запись не найдена");
        }
        pings.merge(p.getInt("id"), 1, Integer::sum);
        return new JSONObject().put("success", true);
    }

    /** Only the status is read: 200 when the device is recorded. */
    private Reply handshake(Map<String, String> q) throws JSONException {
        String uuid = q.getOrDefault("uuid", "");
        if (uuid.isEmpty()) {
            return json(400, failure("uuid required"));
        }
        devices.put(uuid, new LinkedHashMap<>(q));
        return json(new JSONObject().put("success", true));
    }

    // YouTube

    private JSONObject youtubeSearch(Map<String, String> q) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        // Without a matching channelId nothing is found here, whereas YouTube Data v3 searches all
        // of YouTube when channelId is absent; the key, part, order and type parameters are
        // ignored, no key is required, and results always come newest first whatever order is
        // asked.
        if (data.getJSONObject("youtube").getString("channelId").equals(q.get("channelId"))) {
            for (JSONObject v : videos) {
                Instant at = published(v.getString("publishedAt"));
                // both bounds take the video published at that very moment
                if ((!q.containsKey("publishedAfter") || !at.isBefore(published(q.get("publishedAfter"))))
                        && (!q.containsKey("publishedBefore") || !at.isAfter(published(q.get("publishedBefore"))))) {
                    found.add(v);
                }
            }
        }
        int max = Math.max(0, Math.min(50, number(q.get("maxResults"), 5)));
        String token = q.get("pageToken");
        // Page tokens here are "p" plus the offset of the first item, e.g. "p5" for the second
        // page of five, unlike YouTube's opaque tokens; a token with no number after its first
        // character, such as "p", makes parseInt throw, and handle then answers 400.
        int from = token == null || token.isEmpty() ? 0 : Math.min(found.size(), Integer.parseInt(token.substring(1)));
        JSONArray items = new JSONArray();
        for (JSONObject v : found.subList(from, Math.min(found.size(), from + max))) {
            JSONObject thumbnails = new JSONObject();
            for (String[] t : THUMBS) {
                // Each size gets only a url, while YouTube's snippet thumbnails also carry width
                // and height.
                thumbnails.put(t[0], new JSONObject().put("url", thumb(v, t[1])));
            }
            // Items lack the kind and etag fields YouTube sends, and the snippet has no
            // channelTitle.
            items.put(new JSONObject().put("id", new JSONObject().put("videoId", v.getString("id")))
                    .put("snippet", new JSONObject().put("publishedAt", v.getString("publishedAt")).put("channelId", q.get("channelId"))
                            .put("title", v.getString("title")).put("description", v.getString("description")).put("thumbnails", thumbnails)));
        }
        JSONObject reply = new JSONObject().put("pageInfo", new JSONObject().put("totalResults", found.size()).put("resultsPerPage", max))
                .put("items", items);
        if (from + max < found.size()) {
            reply.put("nextPageToken", "p" + (from + max));
        }
        return reply;
    }

    /** One item per known id, in the order asked. */
    private JSONObject youtubeVideos(String ids) throws JSONException {
        JSONArray items = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject v = video(id);
            if (v != null) {
                // Only statistics are returned whatever part is asked, with just viewCount and
                // commentCount; YouTube returns the parts named and more counters. commentCount is
                // the length of the video's comments array in data.json, sent as a string as
                // YouTube does.
                items.put(new JSONObject().put("id", id).put("statistics", new JSONObject()
                        .put("viewCount", String.valueOf(v.getLong("viewCount"))).put("commentCount", String.valueOf(v.getJSONArray("comments").length()))));
            }
        }
        // pageInfo carries no resultsPerPage here, unlike the v3 videos list.
        return new JSONObject().put("pageInfo", new JSONObject().put("totalResults", items.length())).put("items", items);
    }

    /** The GData v2 comments feed of a video, newest first. */
    private JSONObject videoComments(JSONObject v, Map<String, String> q) throws JSONException {
        List<JSONObject> list = objects(v.getJSONArray("comments"));
        list.sort(Comparator.comparing((JSONObject c) -> published(c.optString("published"))).reversed());
        JSONArray entries = new JSONArray();
        for (JSONObject c : list.subList(0, Math.min(list.size(), number(q.get("max-results"), 25)))) {
            entries.put(new JSONObject().put("published", new JSONObject().put("$t", c.getString("published")))
                    .put("author", new JSONArray().put(new JSONObject().put("name", new JSONObject().put("$t", c.getString("author")))))
                    .put("content", new JSONObject().put("$t", c.getString("content"))));
        }
        return new JSONObject().put("feed", new JSONObject().put("entry", entries));
    }

    // Helpers

    private JSONObject posts(List<JSONObject> page, int total) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject p : page) {
            list.put(postJson(p, false));
        }
        return new JSONObject().put("count", page.size()).put("count_total", total).put("posts", list);
    }

    private JSONObject postJson(JSONObject p, boolean content) throws JSONException {
        String thumbnail = p.getString("thumbnail");
        JSONObject post = new JSONObject().put("id", p.getInt("id")).put("slug", p.getString("slug"))
                .put("url", base + p.getString("slug") + ".html").put("title", p.getString("title")).put("date", p.getString("date"))
                .put("author", authors.get(p.getInt("author"))).put("comment_count", postComments(p.getInt("id")).size())
                .put("thumbnail", thumbnail).put("thumbnail_md", thumbnail).put("thumbnail_lg", thumbnail)
                .put("tags", String.join(";", tags(p)));
        if (content) {
            post.put("content", p.getString("content"));
        }
        return post;
    }

    private JSONObject postById(String id) throws JSONException {
        for (JSONObject p : posts) {
            if (String.valueOf(p.getInt("id")).equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** Oldest first, so a reply always follows its parent. */
    private List<Comment> postComments(int postId) {
        List<Comment> result = new ArrayList<>();
        for (Comment c : comments) {
            if (c.postId() == postId) {
                result.add(c);
            }
        }
        result.sort(Comparator.comparing(Comment::date).thenComparing(Comment::id));
        return result;
    }

    private JSONObject video(String id) throws JSONException {
        for (JSONObject v : videos) {
            if (v.getString("id").equals(id)) {
                return v;
            }
        }
        return null;
    }

    private String thumb(JSONObject v, String name) throws JSONException {
        return base + "vi/" + v.getString("id") + "/" + name + ".jpg";
    }

    private void startSession(User u, Headers out) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.login());
        out.add("Set-Cookie", AUTH_COOKIE + "=" + token + "; Path=/; HttpOnly");
    }

    private static String cookie(Headers in) {
        for (String header : in.getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(AUTH_COOKIE)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static JSONObject failure(String error) throws JSONException {
        return new JSONObject().put("success", false).put("error", error);
    }

    private static List<String> tags(JSONObject p) throws JSONException {
        List<String> result = new ArrayList<>();
        JSONArray tags = p.getJSONArray("tags");
        for (int i = 0; i < tags.length(); i++) {
            result.add(tags.getString(i));
        }
        return result;
    }

    /** What Tools.strToTime gives for the post's date: epoch seconds in the default zone. */
    private static long epoch(JSONObject p) {
        return LocalDateTime.parse(p.optString("date"), DATE).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static Instant published(String rfc3339) {
        return OffsetDateTime.parse(rfc3339).toInstant();
    }

    private static int number(String value, int fallback) {
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    /** Query strings and form bodies; a bare name reads as an empty value. */
    private static Map<String, String> form(String encoded, Charset charset) {
        Map<String, String> result = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                result.put(URLDecoder.decode(kv[0], charset), kv.length == 2 ? URLDecoder.decode(kv[1], charset) : "");
            }
        }
        return result;
    }

    private static Charset charset(Headers in) {
        String type = in.getFirst("Content-Type");
        int at = type == null ? -1 : type.toLowerCase(Locale.ROOT).indexOf("charset=");
        return at < 0 ? StandardCharsets.UTF_8 : Charset.forName(type.substring(at + 8).trim());
    }

    private static Reply json(Object body) {
        return json(200, body);
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound(String error) throws JSONException {
        return json(404, failure(error));
    }
}
