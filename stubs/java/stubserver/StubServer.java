// A stand-in for the app's outside servers: one local HTTP server that answers every host the app
// calls (geo lookup, device registration, feeds, search, video details, social downloads and the
// media files themselves). All answers are computed from /stubserver/catalogue.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.regex.*;
import java.util.zip.*;

public final class StubServer {
    record Entry(String id, String platform, String link, String description, String author,
                 String nickname, String music) {}
    record Range(String from, String to, String countryCode) {}
    record Catalogue(List<Entry> entries, List<Range> ipRanges) {}

    /** Thrown by a handler to answer with a status and a JSON body. */
    static final class Status extends RuntimeException {
        final int code;
        final Object body;
        Status(int code, Object body) { super(null, null, false, false); this.code = code; this.body = body; }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int FEED_PAGE = 6, SEARCH_PAGE = 18;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final Catalogue catalogue;
    private final List<Entry> tiktok;
    private final byte[] video;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong deviceCounter = new AtomicLong();
    private final Set<String> devices = ConcurrentHashMap.newKeySet();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger recommendedCursor = new AtomicInteger();

    private StubServer(int port) throws IOException {
        try (InputStream in = resource("catalogue.json")) {
            catalogue = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Catalogue.class);
        }
        try (InputStream in = resource("video.mp4")) { video = in.readAllBytes(); }
        tiktok = catalogue.entries().stream().filter(e -> e.platform().equals("tiktok")).toList();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stub server failed to start on port " + port, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    /** Every request's path and query so far, oldest first. */
    public List<String> requests() { return requests; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.err.println("stub server listening on http://127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name);
        if (in == null) throw new IOException("missing resource /stubserver/" + name);
        return in;
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        int status;
        try {
            if (path.equals("/aweme/v1/play")) status = sendVideo(ex, q);
            else if (path.matches("/media/(cover|avatar)/[^/]+\\.png")) status = sendPng(ex, path);
            else status = sendJson(ex, 200, route(ex, path, q));
        } catch (Status s) {
            status = sendJson(ex, s.code, s.body);
        } catch (JsonParseException e) {
            status = sendJson(ex, 400, obj("message", "bad JSON body"));
        } catch (RuntimeException e) {
            status = sendJson(ex, 500, obj("message", String.valueOf(e)));
        }
        requests.add(ex.getRequestURI().toString());
        System.err.printf("[stub] %s %s -> %d%n", ex.getRequestMethod(), ex.getRequestURI(), status);
    }

    private Object route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/api/social-downloader/")) return social(path.substring(23), q.get("video_link"));
        return switch (path) {
            case "/json" -> geo(ex.getRemoteAddress().getAddress().getHostAddress());
            case "/v1/service/device/generate" -> device(ex);
            case "/v1/feed/recommended" -> awemeList(page(tiktok, recommendedStart(intParam(q, "pull_type", 0)), FEED_PAGE));
            case "/aweme/v1/feed" -> {
                // Only a registered device gets the feed.
                if (!devices.contains(q.getOrDefault("device_id", ""))) throw new Status(403, obj("message", "unknown device"));
                int count = Math.max(1, intParam(q, "count", FEED_PAGE));
                yield awemeList(page(tiktok, intParam(q, "max_cursor", 0) * count, count));
            }
            case "/v1/search/post" -> awemeList(slice(search(q.getOrDefault("keyword", "")),
                    intParam(q, "offset", 0), intParam(q, "count", SEARCH_PAGE)));
            case "/v1/post" -> obj("aweme_detail", tiktokItem(byLink(q.get("video_url"), "tiktok")
                    .orElseThrow(() -> notFound())));
            case "/aweme/v1/aweme/detail" -> {
                String gorgon = ex.getRequestHeaders().getFirst("X-Gorgon");
                if (gorgon == null || gorgon.isEmpty()) throw new Status(403, obj("message", "missing X-Gorgon"));
                yield obj("aweme_detail", tiktokItem(byId(q.get("aweme_id")).orElseThrow(() -> notFound())));
            }
            case "/api/tikmate" -> tikmate(q);
            default -> throw notFound();
        };
    }

    private static Status notFound() { return new Status(404, obj("message", "not found")); }

    // ---- handlers ----

    /** The caller's country from the range table; no match leaves countryCode out. */
    private Object geo(String ip) {
        long v = ipv4(ip);
        return catalogue.ipRanges().stream().filter(r -> v >= 0 && v >= ipv4(r.from()) && v <= ipv4(r.to()))
                .findFirst().map(r -> obj("countryCode", r.countryCode())).orElse(obj());
    }

    private Object device(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equalsIgnoreCase("POST")) throw new Status(405, obj("message", "POST only"));
        JsonObject body = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        String region = body != null && body.has("region") && !body.get("region").isJsonNull()
                ? body.get("region").getAsString() : "US";
        // The counter keeps ids unique per server; the random low digits keep them unguessable.
        long id = 7_000_000_000_000_000_000L + deviceCounter.incrementAndGet() * 1_000_000_000_000L
                + random.nextLong(1_000_000_000_000L);
        Object app = obj("app_id", "1000", "app_name", "video_app", "channel", "googleplay",
                "version_code", "260103", "version_name", "26.1.3", "manifest_version_code", "2022601030",
                "update_version_code", "2022601030", "build_number", "26.1.3");
        devices.add(Long.toString(id));
        Object dev = obj("device_id", Long.toString(id), "iid", Long.toString(id - 100_000_000_000_000_000L),
                "openudid", hex(randomBytes(8)), "region", region, "sys_region", region, "carrier_region", region,
                "language", "en", "app_language", "en", "timezone_name", "America/New_York", "timezone_offset", -18000,
                "device_platform", "android", "device_type", "Pixel 5", "device_brand", "google", "os_api", 30,
                "os_version", "11", "dpi", 440, "mcc_mnc", "310260", "ac", "wifi");
        return obj("app_parameters", app, "cookie", "sessionid=" + hex(randomBytes(16)), "device", dev);
    }

    /** pull_type 0 restarts the recommended feed; any other value continues after the last page. */
    private int recommendedStart(int pullType) {
        if (pullType == 0) { recommendedCursor.set(FEED_PAGE); return 0; }
        return recommendedCursor.getAndAdd(FEED_PAGE);
    }

    private Object tikmate(Map<String, String> q) {
        String type = q.getOrDefault("type", ""), search = q.getOrDefault("search", "");
        int max = intParam(q, "max", 0);
        switch (type) {
            case "urlPro":
                return obj("items", byLink(search, "tiktok").map(e -> List.of(jaonyItem(e))).orElse(List.of()));
            case "api": {
                Entry e = byLink(search, "tiktok").orElseThrow(() -> notFound());
                return obj("gorgon", hex(sha1(e.link())), "khronos", System.currentTimeMillis() / 1000, "agent", "okhttp",
                        "url", "https://api.tiktokv.example/aweme/v1/aweme/detail/?aweme_id=" + e.id());
            }
            case "trendingPro":
                return obj("items", page(tiktok, max * FEED_PAGE, FEED_PAGE).stream().map(this::jaonyItem).toList());
            default:
                return obj("items", slice(search(search), max * SEARCH_PAGE, SEARCH_PAGE).stream().map(this::jaonyItem).toList());
        }
    }

    private Object social(String platform, String link) {
        Optional<Entry> found = byLink(link, platform);
        if (found.isEmpty() || platform.equals("tiktok")) return obj("success", false);
        Entry e = found.get();
        return obj("success", true, "id", e.id(), "title", e.description(), "thumbnail", coverUrl(e),
                "downloads", List.of(obj("url", playUrl(e) + "&quality=low"), obj("url", playUrl(e))));
    }

    // ---- catalogue queries ----

    private Optional<Entry> byId(String id) {
        return catalogue.entries().stream().filter(e -> e.id().equals(id)).findFirst();
    }

    private Optional<Entry> byLink(String link, String platform) {
        if (link == null) return Optional.empty();
        String key = normalizeLink(link);
        return catalogue.entries().stream()
                .filter(e -> e.platform().equals(platform) && normalizeLink(e.link()).equals(key)).findFirst();
    }

    /** Scheme, "www."/"m." prefixes, fragment, trailing slash and query go; facebook's ?v= stays. */
    static String normalizeLink(String link) {
        String s = link.trim().replaceFirst("^[a-zA-Z]+://", "").replaceFirst("#.*$", "");
        int q = s.indexOf('?');
        String query = q < 0 ? "" : s.substring(q + 1);
        s = q < 0 ? s : s.substring(0, q);
        int slash = s.indexOf('/');
        String host = (slash < 0 ? s : s.substring(0, slash)).toLowerCase(Locale.ROOT).replaceFirst("^(www|m|mobile)\\.", "");
        if (host.equals("x.com")) host = "twitter.com";
        String path = (slash < 0 ? "" : s.substring(slash)).replaceAll("/+$", "");
        if (path.equals("/watch")) path += "?v=" + query(query).getOrDefault("v", "");
        return host + path;
    }

    private List<Entry> search(String keyword) {
        List<String> words = Arrays.stream(keyword.toLowerCase(Locale.ROOT).split("[\\s,#]+")).filter(w -> !w.isEmpty()).toList();
        return tiktok.stream().filter(e -> {
            String text = String.join(" ", e.description(), e.author(), e.nickname(), e.music()).toLowerCase(Locale.ROOT);
            return words.stream().anyMatch(text::contains);
        }).toList();
    }

    /** count items from start, wrapping around so the list never ends. */
    private static List<Entry> page(List<Entry> list, int start, int count) {
        List<Entry> out = new ArrayList<>();
        for (int i = 0; i < count && !list.isEmpty(); i++) out.add(list.get(Math.floorMod(start + i, list.size())));
        return out;
    }

    private static List<Entry> slice(List<Entry> list, int start, int count) {
        int from = Math.min(Math.max(start, 0), list.size());
        return list.subList(from, Math.min(list.size(), from + Math.max(count, 0)));
    }

    // ---- answer shapes ----

    private String base() { return "http://127.0.0.1:" + port(); }
    private String playUrl(Entry e) { return base() + "/aweme/v1/play/?video_id=" + e.id() + "&file_id=F" + e.id(); }
    private String coverUrl(Entry e) { return base() + "/media/cover/" + e.id() + ".png"; }
    private String avatarUrl(Entry e) { return base() + "/media/avatar/" + e.author() + ".png"; }

    private Object awemeList(List<Entry> entries) {
        return obj("aweme_list", entries.stream().map(this::tiktokItem).toList());
    }

    private Object tiktokItem(Entry e) {
        Object cover = urls("cover/" + e.id(), coverUrl(e));
        return obj("desc", e.description(),
                "video", obj("cover", cover, "dynamic_cover", cover, "origin_cover", cover,
                        "play_addr", urls(e.id(), playUrl(e))),
                "author", obj("avatar_thumb", urls("avatar/" + e.author(), avatarUrl(e)),
                        "unique_id", e.author(), "nickname", e.nickname()),
                "music", obj("title", e.music()));
    }

    private static Object urls(String uri, String url) { return obj("uri", uri, "url_list", List.of(url)); }

    private Object jaonyItem(Entry e) {
        return obj("desc", e.description(),
                "video", obj("id", e.id(), "cover", coverUrl(e), "playAddr", playUrl(e),
                        "dynamicCover", coverUrl(e), "originCover", coverUrl(e)),
                "author", obj("avatarThumb", avatarUrl(e), "uniqueId", e.author(), "nickname", e.nickname()),
                "music", obj("title", e.music()));
    }

    // ---- senders ----

    private static int sendJson(HttpExchange ex, int status, Object body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        return send(ex, status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), 0, -1);
    }

    /** Serves the clip for catalogue ids, honouring a single "bytes=a-b" range for players. */
    private int sendVideo(HttpExchange ex, Map<String, String> q) throws IOException {
        if (byId(q.get("video_id")).isEmpty()) throw notFound();
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        // A Range header with several ranges or another unit fails the pattern, so the whole clip
        // goes out with 200 and no multipart answer. HTTP allows a server to ignore such a Range
        // instead of honouring it.
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) return send(ex, 200, video, 0, video.length);
        int from, to;
        if (m.group(1).isEmpty()) { from = Math.max(0, video.length - Integer.parseInt(m.group(2))); to = video.length - 1; }
        else { from = Integer.parseInt(m.group(1)); to = m.group(2).isEmpty() ? video.length - 1 : Math.min(Integer.parseInt(m.group(2)), video.length - 1); }
        if (from >= video.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + video.length);
            return send(ex, 416, new byte[0], 0, 0);
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + video.length);
        return send(ex, 206, video, from, to - from + 1);
    }

    private static int sendPng(HttpExchange ex, String path) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "image/png");
        byte[] png = solidPng(64, 64, path); // "/media/<kind>/<name>.png": covers and avatars differ
        return send(ex, 200, png, 0, png.length);
    }

    private static int send(HttpExchange ex, int status, byte[] data, int off, int len) throws IOException {
        if (len < 0) len = data.length;
        ex.sendResponseHeaders(status, len == 0 ? -1 : len);
        try (OutputStream out = ex.getResponseBody()) { out.write(data, off, len); }
        return status;
    }

    // ---- helpers ----

    /** A solid RGB PNG whose colour comes from the key's hash. */
    static byte[] solidPng(int w, int h, String key) throws IOException {
        byte[] rgb = Arrays.copyOf(sha1(key), 3);
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < w; x++) { raw[i++] = rgb[0]; raw[i++] = rgb[1]; raw[i++] = rgb[2]; }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (OutputStream z = new DeflaterOutputStream(idat)) { z.write(raw); }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static int intParam(Map<String, String> q, String name, int dflt) {
        try { return Integer.parseInt(q.getOrDefault(name, "").trim()); } catch (NumberFormatException e) { return dflt; }
    }

    /** The IPv4 address as an unsigned number, or -1 for anything else. */
    private static long ipv4(String ip) {
        if (!ip.matches("(\\d{1,3}\\.){3}\\d{1,3}")) return -1;
        long v = 0;
        for (String s : ip.split("\\.")) { int b = Integer.parseInt(s); if (b > 255) return -1; v = v << 8 | b; }
        return v;
    }

    /** A JSON object from alternating keys and values, keeping their order. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1]);
        return out;
    }

    private static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

    private byte[] randomBytes(int n) { byte[] b = new byte[n]; random.nextBytes(b); return b; }

    private static byte[] sha1(String s) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
