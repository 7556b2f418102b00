// Stand-in for the app's own API server (OAuth token, sign-in, server info, users and their images, friends,
// phone codes, reports, gifts, purchases, recommended videos; the file server's upload and download; the
// translation service, from a small word table) for tests and the start example: the JDK's
// HttpServer on a loopback port, state in memory, every answer computed from the requests.
package com.zendaza.argo.standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zendaza.argo.Base.ArgoConstants.FriendRequestSubType;
import com.zendaza.argo.Model.UserInfo;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;

/**
 * Serves the app's HTTP API on a loopback port: a single context passes every request to the
 * synchronized handle, which reads the body, parses form fields, rewrites the path into a pattern
 * with call-number segments as "*", checks credentials and dispatches on "METHOD pattern". The
 * users, tokens, phone codes, purchases, files, reports and host matchings live in this object,
 * and tests seed them through addUser, setImage, befriend and addVideo. start must run before the
 * URL and port accessors. An IllegalArgumentException from any route gives 400, any other
 * exception 500.
 */
public class ApiServer {
    /**
     * The OAuth route compares the Authorization header with "Basic " plus the Base64 of CLIENT.
     */
    static final String OAUTH = "/oauth/token", CLIENT = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";
    /**
     * Both are in milliseconds: a phone code lasts 3 minutes and a token one hour, so expires_in
     * reports 3600 seconds.
     */
    static final long CODE_LIFE = 180_000, TOKEN_LIFE = 3_600_000;
    static final Gson GSON = new Gson();
    static final SecureRandom RND = new SecureRandom();
    /**
     * Relations are stored and answered as these enum ordinals, so JSON carries numbers rather
     * than names.
     */
    static final int REQ = FriendRequestSubType.REQ.ordinal(), RES_ACCEPT = FriendRequestSubType.RES_ACCEPT.ordinal(),
            RECV = FriendRequestSubType.RECV.ordinal(), ACCEPT = FriendRequestSubType.ACCEPT.ordinal(),
            IGNORE = FriendRequestSubType.IGNORE.ordinal();
    /**
     * The "[; ]" before name keeps filename="..." from matching, since there an "e" precedes
     * "name".
     */
    static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    /**
     * File routes want the Authorization header exactly equal to FILE_TOKEN, with no Bearer
     * prefix.
     */
    static final String FILE = "/file", FILE_TOKEN = "YOUR_FILE_SERVER_TOKEN", TRANSLATE = "/language/translate/v2";
    /** Words by language; the same index in each row means the same word. */
    static final Map<String, List<String>> WORDS = new LinkedHashMap<>();
    static {
        // Rows are matched by index, so "good" at index 2 becomes "buenos" in es and "bon" in fr.
        WORDS.put("en", Arrays.asList("hello", "thanks", "good", "morning", "friend", "see", "you", "tomorrow"));
        WORDS.put("es", Arrays.asList("hola", "gracias", "buenos", "días", "amigo", "nos", "vemos", "mañana"));
        WORDS.put("fr", Arrays.asList("bonjour", "merci", "bon", "matin", "ami", "à", "plus", "demain"));
    }

    public static class User {
        public final UserInfo info = new UserInfo();
        /**
         * 64 random bits in base 32 give up to 13 characters.
         */
        public String chatPassword = new BigInteger(64, RND).toString(32), deviceId;
        /**
         * Balance raised by purchase and lowered by gift.
         */
        public int tokens;
        public byte[] image;
        /**
         * Status by friend's call number: "NONE" for someone whose request is not yet returned,
         * "NORMAL" once befriended, any other value through PUT.
         */
        public final Map<String, String> friends = new HashMap<>();
        /** FriendRequestSubType ordinals by the other user's call number. */
        public final Map<String, Integer> relations = new HashMap<>();
        /**
         * Sorted by videoNumber, so myInfo lists videos in upload order.
         */
        public final Map<Integer, Video> videos = new TreeMap<>();
        /**
         * Viewers who sent profileCheck since the last image upload; setImage clears it so
         * needThumbImg turns true again.
         */
        final Set<String> checkedBy = new HashSet<>();
        /**
         * Only grows, so a deleted video's number is never reused.
         */
        int lastVideo;
    }

    public static class Video {
        public int videoNumber;
        public String regDate;
        /**
         * transient keeps the bytes out of Gson's JSON; only the download route returns them.
         */
        public transient byte[] data;
    }

    /** Each report's form fields (a file part as byte[]) plus "reporter" (X-UCN) and "reported". */
    public final List<Map<String, Object>> reports = new ArrayList<>();
    /** Uploaded files by id. Larger uploads are refused with 413. */
    public final Map<String, byte[]> files = new HashMap<>();
    /**
     * 10 << 20 is 10,485,760 bytes.
     */
    public int maxFileSize = 10 << 20;
    /** Told each new user's call number and chat password (the XMPP stand-in adds the account). */
    public java.util.function.BiConsumer<String, String> onNewUser = (cn, pw) -> { };
    /** Each host-matching result's form fields plus "user" and "host" (the path's call numbers). */
    public final List<Map<String, Object>> hostMatchings = new ArrayList<>();
    /**
     * Insertion order fixes the order of hosts() and of signIn's device search.
     */
    private final Map<String, User> users = new LinkedHashMap<>();
    /**
     * tokens maps a bearer token, and codeExpiry a phone, to an expiry time in milliseconds.
     */
    private final Map<String, Long> tokens = new HashMap<>(), codeExpiry = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    /**
     * Purchase tokens already credited, so a repeated purchase adds nothing.
     */
    private final Set<String> purchases = new HashSet<>();
    private HttpServer server;
    private String base, wsUrl = "", wsPostUrl = "";

    /** Returns the base URL, "http://127.0.0.1:PORT". */
    public synchronized String start() throws IOException {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            try {
                handle(x);
            } catch (IllegalArgumentException e) {
                // str, the upload checks, translate and Integer.parseInt (NumberFormatException is
                // a subclass) all end here.
                send(x, 400, err("bad_request"));
            } catch (Exception e) {
                e.printStackTrace();
                send(x, 500, err("server_error"));
            } finally {
                // Closing in finally ends the exchange whether the route answered or failed.
                x.close();
            }
        });
        server.start();
        return base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }
    public String apiUrl() { return base + "/api/"; }
    public String oauthUrl() { return base + OAUTH; }
    /**
     * The caller appends its key; handle ignores it.
     */
    public String translateUrl() { return base + TRANSLATE + "?key="; }
    public int port() { return server.getAddress().getPort(); }
    /**
     * Synchronized like handle, so tests never read state mid-request.
     */
    public synchronized User user(String callNumber) { return users.get(callNumber); }
    public synchronized String lastAuthCode(String phone) { return codes.get(phone); }

    /** The signalling server's URLs that serverInfo answers. */
    public synchronized void setWsUrl(String wsUrl, String wsPostUrl) {
        this.wsUrl = wsUrl;
        this.wsPostUrl = wsPostUrl;
    }

    /** Call numbers of the users with videos, the hosts the signalling stand-in recommends. */
    public synchronized List<String> hosts() {
        List<String> list = new ArrayList<>();
        for (User u : users.values()) if (!u.videos.isEmpty()) list.add(u.info.getUserCallNumber());
        return list;
    }

    /**
     * An existing call number is replaced, and onNewUser runs while this object's lock is held, so
     * it blocks every request until it returns.
     */
    public synchronized User addUser(String callNumber, String name) {
        User u = new User();
        UserInfo i = u.info;
        i.setUserCallNumber(callNumber);
        i.setUserName(name);
        i.setUserStatus("USE");
        i.setGenderCode("U");
        // Country, language and time zone come from the JVM's defaults.
        i.setCountryCode(Locale.getDefault().getCountry());
        i.setLanguageCode(Locale.getDefault().getLanguage());
        i.setTimezone(TimeZone.getDefault().getID());
        i.setLikeItCount("0");
        i.setModDateGMT(now());
        i.setUserStatusModDateGMT(i.getModDateGMT());
        users.put(callNumber, u);
        onNewUser.accept(callNumber, u.chatPassword);
        return u;
    }

    /** Stores the user's image, served as both profileImg and thumbImg. */
    public synchronized void setImage(String callNumber, byte[] image) {
        // The call number must exist; an unknown one throws NullPointerException.
        User u = users.get(callNumber);
        u.image = image;
        u.checkedBy.clear();
        u.info.setModDateGMT(now());
    }

    /**
     * from adds to as a friend, or accepts to's request (RECV): ACCEPT on from's side and
     * RES_ACCEPT on to's. A new request is REQ for from and RECV for to. Returns from's relation.
     */
    public synchronized int befriend(String from, String to) {
        // Both users must exist.
        User a = users.get(from), b = users.get(to);
        Integer r = a.relations.get(to);
        if (r != null && r == RECV) {
            a.relations.put(to, ACCEPT);
            b.relations.put(from, RES_ACCEPT);
        } else if (r == null || r == IGNORE) {
            a.relations.put(to, REQ);
            // putIfAbsent keeps a relation to already holds toward from.
            b.relations.putIfAbsent(from, RECV);
            b.friends.putIfAbsent(from, "NONE");
        }
        // An absent or "NONE" status becomes "NORMAL"; any status set by PUT is kept.
        if (a.friends.getOrDefault(to, "NONE").equals("NONE")) a.friends.put(to, "NORMAL");
        return a.relations.get(to);
    }

    public synchronized Video addVideo(String callNumber, byte[] data) {
        User u = users.get(callNumber);
        Video v = new Video();
        v.regDate = now();
        v.data = data;
        // Pre-increment numbers the first video 1.
        u.videos.put(v.videoNumber = ++u.lastVideo, v);
        return v;
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String m = x.getRequestMethod(), path = x.getRequestURI().getPath();
        String auth = x.getRequestHeaders().getFirst("Authorization"), me = x.getRequestHeaders().getFirst("X-UCN");
        // The whole body is read first because multipart parsing and the raw video upload both
        // need its bytes.
        byte[] body = read(x.getRequestBody());
        Map<String, Object> f = form(x, body);
        long t = System.currentTimeMillis();
        // s keeps the real segments and k becomes the pattern; "/api/users/123/friends/456" gives
        // k = users,*,friends,*. The -1 keeps a trailing empty segment, so "users/123/" matches no
        // route.
        String[] s = path.replaceFirst("^/api/", "").split("/", -1), k = s.clone();
        if (k[0].equals("users")) {
            if (k.length > 1) k[1] = "*";
            if (k.length > 3) k[3] = "*";
        } else if (k[0].equals("recommendVideo") && k.length > 1 && !k[1].equals("infos")) {
            k[1] = "*";
            if (k.length > 2 && !k[2].equals("myInfo")) k[2] = "*";
        }
        // Looked up for every path, so u is also the uploader in recommendVideo/123.
        User u = s.length > 1 ? users.get(s[1]) : null, o = s.length > 3 ? users.get(s[3]) : null;
        // The "bearer " prefix is matched case-insensitively; a missing header or unknown token
        // leaves exp null.
        Long exp = auth != null && auth.regionMatches(true, 0, "bearer ", 0, 7) ? tokens.get(auth.substring(7).trim()) : null;
        int c = 200;
        Object out;
        // The OAuth, translate and file routes are checked before the bearer test, so they need no
        // API token.
        if (path.equals(OAUTH)) {
            if (m.equals("POST") && "client_credentials".equals(f.get("grant_type"))
                    && ("Basic " + Base64.getEncoder().encodeToString(CLIENT.getBytes())).equals(auth)) {
                // 130 random bits in base 32 give up to 26 characters.
                String token = new BigInteger(130, RND).toString(32);
                tokens.put(token, t + TOKEN_LIFE);
                out = map("access_token", token, "token_type", "bearer", "expires_in", TOKEN_LIFE / 1000);
            } else { c = 401; out = err("invalid_client"); }
        } else if (path.equals(TRANSLATE) && m.equals("GET")) {
            // q and target come from the query string; either missing gives 400.
            out = map("data", map("translations", Collections.singletonList(translate(str(f, "q"), str(f, "target")))));
        } else if (path.startsWith(FILE) && !FILE_TOKEN.equals(auth)) { c = 401; out = err("invalid_token"); }
        else if (path.equals(FILE) && m.equals("POST")) {
            byte[] data = null;
            // The last file part wins; text fields are ignored.
            for (Object v : f.values()) if (v instanceof byte[]) data = (byte[]) v;
            if (data == null || data.length == 0) throw new IllegalArgumentException();
            if (data.length > maxFileSize) { c = 413; out = err("file_too_large"); }
            else {
                String id = UUID.randomUUID().toString();
                files.put(id, data);
                out = map("fileUUID", id, "downloadUrl", base + FILE + "/" + id);
            }
        } else if (path.startsWith(FILE + "/") && m.equals("GET")) {
            // The stored bytes go out raw as application/octet-stream.
            out = files.get(path.substring(FILE.length() + 1));
            if (out == null) { c = 404; out = err("no_file"); }
        } else if (!path.startsWith("/api/")) { c = 404; out = err("not_found"); }
        else if (exp == null || exp < t) { c = 401; out = err("invalid_token"); }
        else if (k.length > 1 && k[1].equals("*") && u == null || k.length > 3 && k[3].equals("*") && o == null) {
            c = 404;
            out = err("user_not_found");
        } else switch (m + " " + String.join("/", k)) {
            case "POST signIn": {
                String dev = str(f, "deviceId");
                // A known deviceId reuses that account, the last match winning; otherwise a new
                // one is made.
                for (User v : users.values()) if (dev.equals(v.deviceId)) u = v;
                if (u == null) {
                    String cn;
                    // Eight digits, 10,000,000 to 99,999,999, redrawn on collision.
                    do cn = String.valueOf(10_000_000 + RND.nextInt(90_000_000)); while (users.containsKey(cn));
                    // substring(4) of eight digits is the last four, "Guest 5678" for 12345678.
                    u = addUser(cn, "Guest " + cn.substring(4));
                    u.deviceId = dev;
                }
                u.info.setAppType(str(f, "appType"));
                JsonObject j = userJson(u, u.info.getUserCallNumber());
                // Only signIn reveals the chat password.
                j.addProperty("chatPassword", u.chatPassword);
                out = j;
                break;
            }
            case "GET serverInfo":
                // The one listed file server is this server itself.
                out = map("iceServers", new ArrayList<>(), "wsUrl", wsUrl, "wsPostUrl", wsPostUrl, "vfServers",
                        Collections.singletonList(map("serverUrl", base, "serverId", "vf1", "priority", 1)));
                break;
            case "POST certifyPhone/authNum/send": {
                String phone = str(f, "phone");
                // Six digits, 100000 to 999999; resending replaces the code and its expiry.
                codes.put(phone, String.valueOf(100_000 + RND.nextInt(900_000)));
                codeExpiry.put(phone, t + CODE_LIFE);
                out = map("phone", phone);
                break;
            }
            case "POST certifyPhone/authNum/verify": {
                String phone = str(f, "phone");
                // An unknown or absent userCallNumber still verifies, answering phoneCertified
                // false.
                User v = users.get(f.get("userCallNumber"));
                c = 400;
                if (!str(f, "authNum").equals(codes.get(phone))) out = err("not_match_authNum");
                else if (codeExpiry.put(phone, 0L) < t) out = err("expired_authNum");
                else {
                    if (v != null) v.info.setPhoneCertified(true);
                    c = 200;
                    out = map("phone", phone, "phoneCertified", v != null);
                }
                break;
            }
            // Falls through into GET so the updated user is returned; a blank name gives 400.
            case "PUT users/*":
                String name = str(f, "userName").trim();
                if (name.isEmpty()) throw new IllegalArgumentException();
                u.info.setUserName(name);
                u.info.setModDateGMT(now());
            case "GET users/*":
                // needThumbImg is computed for the X-UCN viewer.
                out = userJson(u, me);
                break;
            case "GET users/*/profileImg":
            case "GET users/*/thumbImg":
                // Both routes serve the same stored bytes.
                if (u.image == null) { c = 404; out = err("no_image"); } else out = u.image;
                break;
            case "POST users/*/profileImg": {
                Object image = f.get("profileImg");
                if (!(image instanceof byte[]) || ((byte[]) image).length == 0) throw new IllegalArgumentException();
                // setImage takes the same lock again, which Java's reentrant monitors allow.
                setImage(s[1], (byte[]) image);
                out = map("userCallNumber", s[1], "modDateGMT", u.info.getModDateGMT());
                break;
            }
            case "PUT users/*/profileCheck/*":
                // Records that s[1] has seen o's image, so o's JSON for viewer s[1] reports
                // needThumbImg false.
                o.checkedBy.add(s[1]);
                out = map("userCallNumber", s[3], "needThumbImg", false);
                break;
            case "POST users/*/report": {
                // A copy of every form field, file parts as byte[].
                Map<String, Object> r = new LinkedHashMap<>(f);
                r.put("reporter", me);
                r.put("reported", s[1]);
                reports.add(r);
                out = map("reported", s[1], "reportCode", f.get("reportCode"));
                break;
            }
            case "POST users/*/friends/*":
                // Arguments run left to right, so befriend updates u.friends before
                // friendStatusCode is read.
                out = map("friendUserCallNumber", s[3], "relationStatus", befriend(s[1], s[3]),
                        "friendStatusCode", u.friends.get(s[3]), "modDateGMT", now());
                break;
            case "POST users/*/hostMatching/*": {
                Map<String, Object> r = new LinkedHashMap<>(f);
                r.put("user", s[1]);
                r.put("host", s[3]);
                hostMatchings.add(r);
                out = r;
                break;
            }
            case "PUT users/*/friends/*":
                // Only a friend's status can change.
                if (!u.friends.containsKey(s[3])) { c = 403; out = err("not_friend"); break; }
                u.friends.put(s[3], str(f, "friendStatusCode"));
                out = map("friendCallNumber", s[3], "friendStatusCode", f.get("friendStatusCode"));
                break;
            case "POST users/*/gift/*": {
                String code = str(f, "whereUseCode");
                // Cost is the code's digits, "GIFT_30" costing 30; no digits gives 400. Too few
                // tokens answers 402 and leaves the balance.
                int cost = Integer.parseInt(code.replaceAll("\\D", ""));
                boolean ok = u.tokens >= cost;
                if (ok) u.tokens -= cost; else c = 402;
                out = map("whereUseCode", code, "tokenUseValue", cost, "tokenBalances", u.tokens,
                        "result", ok ? "SUCCESS" : "NOT_ENOUGH_TOKEN", "useDateGMT", now());
                break;
            }
            case "POST users/*/purchase": {
                String product = str(f, "productId");
                // Amount is the product id's digits, "token_100" adding 100.
                int amount = Integer.parseInt(product.replaceAll("\\D", ""));
                // A repeated purchaseToken answers 200 with the unchanged balance.
                if (purchases.add(str(f, "purchaseToken"))) u.tokens += amount;
                out = map("productId", product, "tokenBalances", u.tokens);
                break;
            }
            case "GET recommendVideo/infos": {
                List<Object> list = new ArrayList<>();
                // Any non-alphanumeric run separates numbers, so "123,456" and "[123,456]" both
                // work; an absent field becomes "null" and finds nobody.
                for (String cn : String.valueOf(f.get("userCallNumber")).split("[^0-9A-Za-z]+")) {
                    User v = users.get(cn);
                    if (v != null) for (Video vid : v.videos.values()) {
                        UserInfo i = v.info;
                        // The Video serializes without its transient data.
                        list.add(map("video", vid, "user", map("countryCode", i.getCountryCode(), "userCallNumber", cn,
                                "userName", i.getUserName(), "likeItCount", Integer.parseInt(i.getLikeItCount()),
                                "languageCode", i.getLanguageCode())));
                    }
                }
                out = list;
                break;
            }
            case "POST recommendVideo/*": {
                // The raw body counts only when no form fields were parsed; otherwise the last
                // file part is used.
                byte[] data = f.isEmpty() ? body : null;
                for (Object v : f.values()) if (v instanceof byte[]) data = (byte[]) v;
                if (data == null || data.length == 0) throw new IllegalArgumentException();
                out = addVideo(s[1], data);
                break;
            }
            case "GET recommendVideo/*/myInfo":
                out = map("visible", !u.videos.isEmpty(), "existFile", !u.videos.isEmpty(),
                        "fileList", u.videos.values());
                break;
            case "GET recommendVideo/*/*/download":
            case "DELETE recommendVideo/*/*": {
                // A non-numeric video number throws NumberFormatException, hence 400.
                Video v = u.videos.get(Integer.valueOf(s[2]));
                if (v == null) { c = 404; out = err("no_video"); }
                else out = m.equals("GET") ? v.data : u.videos.remove(v.videoNumber);
                break;
            }
            default:
                c = 404;
                out = err("not_found");
        }
        send(x, c, out);
    }

    /** Word by word from the language most of q's words belong to; unknown words stay. */
    private static Map<String, Object> translate(String q, String target) {
        List<String> to = WORDS.get(target);
        // An unknown target gives 400.
        if (to == null) throw new IllegalArgumentException(target);
        String[] words = q.split(" ");
        String from = target;
        int best = 0;
        for (Map.Entry<String, List<String>> e : WORDS.entrySet()) {
            int n = 0;
            for (String w : words) if (e.getValue().contains(w.toLowerCase(Locale.ROOT))) n++;
            if (n > best) { best = n; from = e.getKey(); }
        }
        for (int i = 0; i < words.length; i++) {
            // Replaced words come lowercase from the table; unknown words keep their case.
            int k = WORDS.get(from).indexOf(words[i].toLowerCase(Locale.ROOT));
            if (k >= 0) words[i] = to.get(k);
        }
        return map("translatedText", String.join(" ", words), "detectedSourceLanguage", from);
    }

    private JsonObject userJson(User u, String viewer) {
        JsonObject j = GSON.toJsonTree(u.info).getAsJsonObject();
        // True while an image exists and this viewer has not checked it since the last upload; a
        // null viewer always gets true.
        j.addProperty("needThumbImg", u.image != null && !u.checkedBy.contains(viewer));
        j.addProperty("needProfileImg", u.image != null);
        return j;
    }

    /** Query and url-encoded fields as strings; multipart text parts as strings, file parts as bytes. */
    private static Map<String, Object> form(HttpExchange x, byte[] body) throws IOException {
        Map<String, Object> f = new LinkedHashMap<>();
        // String.valueOf turns a missing header into "null", which matches neither branch.
        String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type")), q = x.getRequestURI().getRawQuery();
        if (ct.startsWith("multipart/")) {
            // The boundary is taken with or without quotes.
            String b = "--" + ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
            // ISO-8859-1 maps each byte to one char and back, so binary parts survive the string
            // round trip.
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote(b))) {
                // The preamble and the closing "--" piece have no name header and are skipped.
                int h = part.indexOf("\r\n\r\n");
                Matcher n = NAME.matcher(h < 0 ? "" : part.substring(0, h));
                // h + 6 leaves room for the 4-byte header separator and the 2-byte trailing CRLF.
                if (!n.find() || part.length() < h + 6) continue;
                // Drops the CRLF that precedes the next delimiter.
                byte[] v = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
                f.put(n.group(1), part.substring(0, h).contains("filename=") ? v : new String(v, UTF_8));
            }
        } else if (ct.startsWith("application/x-www-form-urlencoded")) q = (q == null ? "" : q + "&") + new String(body, UTF_8);
        if (q != null) for (String p : q.split("&")) {
            int e = p.indexOf('=');
            // Pairs with no '=' or an empty name are skipped.
            if (e > 0) f.put(URLDecoder.decode(p.substring(0, e), "UTF-8"), URLDecoder.decode(p.substring(e + 1), "UTF-8"));
        }
        return f;
    }

    private static String str(Map<String, Object> f, String key) {
        Object v = f.get(key);
        // A missing field or a file part gives 400.
        if (!(v instanceof String)) throw new IllegalArgumentException(key);
        return (String) v;
    }

    /**
     * Arguments alternate key and value; insertion order carries into the JSON.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> err(String code) { return map("error", code); }

    private static String now() {
        // A fresh formatter per call, since SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        d.setTimeZone(TimeZone.getTimeZone("GMT"));
        return d.format(new Date());
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until read returns -1.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange x, int code, Object o) throws IOException {
        boolean raw = o instanceof byte[];
        // byte[] goes out raw; anything else as Gson JSON.
        byte[] b = raw ? (byte[]) o : GSON.toJson(o).getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", raw ? "application/octet-stream" : "application/json; charset=utf-8");
        // The length is known, so the response is sent with a fixed Content-Length.
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }
}
