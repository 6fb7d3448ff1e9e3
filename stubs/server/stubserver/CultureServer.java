// Stand-in for the app's web service (one JSON endpoint, uploads, images, reverse geocoding);
// used by the tests and the start command. All state lives in memory; content comes from stubs/data/culture.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CultureServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String GEOCODE_PATH = "/maps/api/geocode/json";
    private static final String BAD_LOGIN = "Forkert brugernavn eller adgangskode";

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final CultureData data;

    // State below is guarded by "this". Users are keyed by lower-case user name.
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<Long, Set<Long>> favorites = new HashMap<>(), starred = new HashMap<>(), subscriptions = new HashMap<>();
    private final Map<Long, Map<Long, Integer>> ratings = new HashMap<>();
    private final Map<Long, Long> subsChanged = new HashMap<>(), placeTouched = new HashMap<>(), eventTouched = new HashMap<>();
    private final Map<String, JsonObject> pendingUploads = new HashMap<>();
    private final Map<String, byte[]> uploadedImages = new HashMap<>(), generatedImages = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private long nextUserId = 1, nextSpotId = 1, nextImageId = 1, nextCommentId = 1;

    private CultureServer(int port, Path dataFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        data = new CultureData(dataFile, System.currentTimeMillis());
        for (JsonElement u : data.users) {
            JsonObject o = u.getAsJsonObject();
            users.put(o.get("username").getAsString().toLowerCase(Locale.ROOT), o);
            nextUserId = Math.max(nextUserId, o.get("id").getAsLong() + 1);
        }
        for (JsonObject s : data.spots.values()) {
            nextSpotId = Math.max(nextSpotId, s.get("id").getAsLong() + 1);
            for (JsonElement i : s.getAsJsonArray("images")) nextImageId = Math.max(nextImageId, i.getAsJsonObject().get("id").getAsLong() + 1);
        }
        for (List<JsonObject> l : data.comments.values())
            for (JsonObject c : l) nextCommentId = Math.max(nextCommentId, c.get("id").getAsLong() + 1);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "culture-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static CultureServer start(int port) {
        return start(port, Path.of("stubs/data/culture.json"));
    }

    public static CultureServer start(int port, Path data) {
        try {
            return new CultureServer(port, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The JSON endpoint (WEBSERVICE_URL). */
    public String url() {
        return base + "/json";
    }

    /** The base of the reverse-geocoding call; the app appends ?latlng=LAT,LON&... */
    public String geocodeUrl() {
        return base + GEOCODE_PATH;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Adds or replaces an event by id; relative times (day/start/end/end_day) are resolved as in the data file. */
    public synchronized void putEvent(JsonObject event) {
        long now = System.currentTimeMillis();
        JsonObject ev = event.deepCopy();
        CultureData.resolveTimes(ev, now);
        long id = ev.get("id").getAsLong();
        JsonObject old = data.events.get(id);
        if (!ev.has("timestamp_created")) ev.addProperty("timestamp_created", old != null ? old.get("timestamp_created").getAsLong() : now);
        ev.addProperty("timestamp_modified", now);
        ev.remove("timestamp_deleted");
        data.events.put(id, ev);
    }

    /** Marks an event deleted now: a delta reports it with timestamp_deleted >= timestamp_modified, a full dump leaves it out. */
    public synchronized void deleteEvent(String eventId) {
        JsonObject ev = data.events.get(Long.parseLong(eventId.trim()));
        if (ev == null) throw new IllegalArgumentException("No event " + eventId);
        ev.addProperty("timestamp_deleted", Math.max(System.currentTimeMillis(), ev.get("timestamp_modified").getAsLong()));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (path.equals("/json")) {
                if (!method.equals("POST")) send(ex, 405, "application/json", json(alert("POST only")));
                else send(ex, 200, "application/json; charset=utf-8", json(action(new String(body, StandardCharsets.UTF_8))));
            } else if (path.equals(GEOCODE_PATH)) {
                send(ex, 200, "application/json; charset=utf-8", json(geocode(ex.getRequestURI().getRawQuery())));
            } else if (path.startsWith("/upload/") && method.equals("POST")) {
                JsonObject r = upload(path.substring("/upload/".length()), body);
                send(ex, r == null ? 404 : 200, "application/json", json(r == null ? alert("Unknown upload") : r));
            } else if (path.startsWith("/img/") && (method.equals("GET") || method.equals("HEAD"))) {
                String name = path.substring("/img/".length());
                byte[] jpeg;
                synchronized (this) { jpeg = uploadedImages.get(name); }
                if (jpeg != null) send(ex, 200, "image/jpeg", jpeg);
                else if (name.matches("[A-Za-z0-9_.-]+")) send(ex, 200, "image/png", png(name));
                else send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }

    private static byte[] json(JsonObject o) {
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- actions

    private synchronized JsonObject action(String body) {
        JsonObject r;
        try {
            r = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return alert("Invalid JSON request");
        }
        switch (str(r, "action")) {
            case "all": return all(r);
            case "login": return login(r);
            case "signup": return signup(r);
            case "commentList": return comments(num(r, "id", num(r, "commentid", -1)));
            case "push": return push(r);
            case "placeFavorite": case "placeRate": case "pictureInfo": case "commentUpdate":
            case "eventFavorite": case "uploadEventCategoriesSubscription": break;
            default: return alert("Unknown action");
        }
        JsonObject user = user(r);
        if (user == null) return alert(hasCredentials(r) ? BAD_LOGIN : "Du skal være logget ind");
        long uid = user.get("id").getAsLong();
        switch (str(r, "action")) {
            case "placeFavorite": return placeFavorite(r, uid);
            case "placeRate": return placeRate(r, uid);
            case "pictureInfo": return pictureInfo(r, user);
            case "commentUpdate": return commentUpdate(r, user);
            case "eventFavorite": return eventFavorite(r, uid);
            default: return subscribe(r, uid);
        }
    }

    /** Full dump, or with timestamp_updated_last (ms) only what changed at or after that time. */
    private JsonObject all(JsonObject r) {
        long since = num(r, "timestamp_updated_last", -1);
        boolean full = since < 0;
        JsonObject user = user(r);
        long uid = user == null ? -1 : user.get("id").getAsLong();

        JsonArray eventCats = new JsonArray(), placeCats = new JsonArray(), places = new JsonArray(), events = new JsonArray(), spots = new JsonArray();
        if (full || data.loaded >= since || subsChanged.getOrDefault(uid, -1L) >= since) {
            Set<Long> subs = subscriptions.getOrDefault(uid, Set.of());
            for (JsonElement e : data.eventCategories) {
                JsonObject parent = subscribed(e.getAsJsonObject(), subs);
                JsonArray children = new JsonArray();
                for (JsonElement c : e.getAsJsonObject().getAsJsonArray("children")) children.add(subscribed(c.getAsJsonObject(), subs));
                parent.add("children", children);
                eventCats.add(parent);
            }
        }
        if (full || data.loaded >= since) placeCats = data.placeCategories.deepCopy();
        for (JsonObject p : data.places.values()) {
            long id = p.get("id").getAsLong();
            if (full || Math.max(p.get("timestamp_modified").getAsLong(), placeTouched.getOrDefault(id, -1L)) >= since) places.add(place(p, uid));
        }
        for (JsonObject e : data.events.values()) {
            long id = e.get("id").getAsLong(), deleted = e.has("timestamp_deleted") ? e.get("timestamp_deleted").getAsLong() : -1;
            long changed = Math.max(Math.max(e.get("timestamp_modified").getAsLong(), deleted), eventTouched.getOrDefault(id, -1L));
            if (full ? deleted < 0 : changed >= since) events.add(event(e, uid));
        }
        for (JsonObject s : data.spots.values())
            if (full || s.get("timestamp_modified").getAsLong() >= since) spots.add(abs(s));

        JsonObject out = new JsonObject();
        out.add("eventCategories", wrap("categories", eventCats));
        out.add("placeCategories", wrap("categories", placeCats));
        out.add("places", wrap("places", places));
        out.add("events", wrap("events", events));
        out.add("spots", wrap("spots", spots));
        return out;
    }

    private JsonObject login(JsonObject r) {
        JsonObject u = users.get(str(r, "username").trim().toLowerCase(Locale.ROOT));
        if (u == null || !passwordMatches(u, str(r, "password"))) return alert(BAD_LOGIN);
        JsonObject out = ok();
        out.addProperty("id", u.get("id").getAsString());
        out.addProperty("username", u.get("username").getAsString());
        out.addProperty("session_key", sessionKey(u));
        return out;
    }

    private JsonObject signup(JsonObject r) {
        String name = str(r, "username").trim(), password = str(r, "password");
        JsonArray errors = new JsonArray();
        if (name.length() < 2) errors.add(error("username", "Brugernavnet skal være mindst to tegn"));
        else if (users.containsKey(name.toLowerCase(Locale.ROOT))) errors.add(error("username", "Brugernavnet " + name + " er optaget"));
        if (password.isEmpty()) errors.add(error("password", "Adgangskoden mangler"));
        if (errors.size() > 0) {
            JsonObject out = new JsonObject();
            out.addProperty("success", false);
            out.add("errors", errors);
            return out;
        }
        JsonObject u = new JsonObject();
        u.addProperty("id", nextUserId++);
        u.addProperty("username", name);
        u.addProperty("password", password);
        u.addProperty("email", str(r, "email"));
        users.put(name.toLowerCase(Locale.ROOT), u);
        JsonObject out = ok();
        out.addProperty("id", u.get("id").getAsLong());
        return out;
    }

    private JsonObject placeFavorite(JsonObject r, long uid) {
        JsonObject p = data.places.get(num(r, "id", -1));
        if (p == null) return alert("Ukendt sted");
        long id = p.get("id").getAsLong();
        Set<Long> favs = favorites.computeIfAbsent(uid, k -> new HashSet<>());
        boolean fav = bool(r, "favorite", !favs.contains(id));
        if (fav) favs.add(id); else favs.remove(id);
        placeTouched.put(id, System.currentTimeMillis());
        return place(p, uid);
    }

    private JsonObject placeRate(JsonObject r, long uid) {
        JsonObject p = data.places.get(num(r, "id", -1));
        if (p == null) return alert("Ukendt sted");
        int stars = (int) num(r, "rating", 0);
        if (stars < 1 || stars > 5) return alert("Bedømmelsen skal være 1-5 stjerner");
        long id = p.get("id").getAsLong();
        JsonArray counts = p.getAsJsonArray("ratings");
        Integer before = ratings.computeIfAbsent(uid, k -> new HashMap<>()).put(id, stars);
        if (before != null) counts.set(before - 1, new JsonPrimitive(Math.max(0, counts.get(before - 1).getAsInt() - 1)));
        counts.set(stars - 1, new JsonPrimitive(counts.get(stars - 1).getAsInt() + 1));
        placeTouched.put(id, System.currentTimeMillis());
        return place(p, uid);
    }

    private JsonObject eventFavorite(JsonObject r, long uid) {
        JsonObject e = data.events.get(num(r, "event_id", num(r, "id", -1)));
        if (e == null || e.has("timestamp_deleted")) return alert("Ukendt arrangement");
        long id = e.get("id").getAsLong();
        Set<Long> stars = starred.computeIfAbsent(uid, k -> new HashSet<>());
        boolean fav = bool(r, "favorite", !stars.contains(id));
        if (fav != stars.contains(id)) {
            if (fav) stars.add(id); else stars.remove(id);
            int amount = e.has("starred_amount") ? e.get("starred_amount").getAsInt() : 0;
            e.addProperty("starred_amount", Math.max(0, amount + (fav ? 1 : -1)));
        }
        eventTouched.put(id, System.currentTimeMillis());
        return event(e, uid);
    }

    private JsonObject subscribe(JsonObject r, long uid) {
        Set<Long> ids = new LinkedHashSet<>();
        if (r.has("ids") && r.get("ids").isJsonArray())
            for (JsonElement e : r.getAsJsonArray("ids")) ids.add(asLong(e, -1));
        subscriptions.put(uid, ids);
        subsChanged.put(uid, System.currentTimeMillis());
        return ok();
    }

    private JsonObject pictureInfo(JsonObject r, JsonObject user) {
        if (!r.has("latitude") || !r.has("longitude")) return alert("Mangler position");
        if (str(r, "title").isBlank()) return alert("Mangler titel");
        JsonObject pending = new JsonObject();
        pending.add("user", user);
        for (String k : new String[]{"title", "latitude", "longitude", "categoryid", "address"})
            if (r.has(k)) pending.add(k, r.get(k));
        String token = UUID.randomUUID().toString().replace("-", "");
        pendingUploads.put(token, pending);
        JsonObject out = ok();
        out.addProperty("upload_url", base + "/upload/" + token);
        return out;
    }

    /** Stores the JPEG and creates the spot and its image; null for an unknown token. */
    private synchronized JsonObject upload(String token, byte[] jpeg) {
        JsonObject p = pendingUploads.remove(token);
        if (p == null) return null;
        long now = System.currentTimeMillis(), spotId = nextSpotId++, imageId = nextImageId++;
        String name = "spot_" + imageId + ".jpg";
        uploadedImages.put(name, jpeg);
        JsonObject user = p.getAsJsonObject("user");
        JsonObject image = new JsonObject();
        image.addProperty("id", imageId);
        image.addProperty("url", "{base}/img/" + name);
        image.add("userid", user.get("id"));
        image.add("username", user.get("username"));
        image.add("title", p.get("title"));
        image.addProperty("timestamp_created", now);
        image.addProperty("timestamp_modfied", now); // sic: the key the app reads
        if (p.has("categoryid")) image.addProperty("categoryid", asLong(p.get("categoryid"), -1));
        JsonArray zero = new JsonArray();
        for (int i = 0; i < 5; i++) zero.add(0);
        image.add("ratings", zero);
        JsonObject spot = new JsonObject();
        spot.addProperty("id", spotId);
        spot.add("title", p.get("title"));
        spot.addProperty("latitude", p.get("latitude").getAsDouble());
        spot.addProperty("longitude", p.get("longitude").getAsDouble());
        spot.addProperty("timestamp_created", now);
        spot.addProperty("timestamp_modified", now);
        JsonArray images = new JsonArray();
        images.add(image);
        spot.add("images", images);
        data.spots.put(spotId, spot);
        JsonObject out = ok();
        out.addProperty("spot_id", spotId);
        out.addProperty("image_id", imageId);
        return out;
    }

    private JsonObject comments(long imageId) {
        List<JsonObject> list = new ArrayList<>(data.comments.getOrDefault(imageId, List.of()));
        list.sort(Comparator.comparingLong(c -> c.get("timestamp_created").getAsLong()));
        JsonArray arr = new JsonArray();
        list.forEach(c -> arr.add(c.deepCopy()));
        JsonObject out = new JsonObject();
        out.add("comments", arr);
        return out;
    }

    private JsonObject commentUpdate(JsonObject r, JsonObject user) {
        long imageId = num(r, "id", num(r, "commentid", -1));
        String text = str(r, "comment").trim();
        if (!str(r, "operation").equals("create")) return alert("Unknown operation");
        if (text.isEmpty()) return alert("Kommentaren er tom");
        JsonObject c = new JsonObject();
        c.addProperty("id", nextCommentId++);
        c.addProperty("text", text);
        c.addProperty("timestamp_created", System.currentTimeMillis());
        c.add("username", user.get("username"));
        c.add("userid", user.get("id"));
        data.comments.computeIfAbsent(imageId, k -> new ArrayList<>()).add(c);
        return comments(imageId);
    }

    private JsonObject push(JsonObject r) {
        JsonObject user = user(r);
        if (user == null && hasCredentials(r)) return alert(BAD_LOGIN);
        String device = str(r, "deviceId");
        String key = !device.isEmpty() ? "device:" + device : user != null ? "user:" + user.get("id").getAsLong() : "anonymous";
        if (bool(r, "register", true)) pushTokens.put(key, str(r, "push_device_token"));
        else pushTokens.remove(key);
        return ok();
    }

    // ---------------------------------------------------------------- geocoding and images

    private JsonObject geocode(String rawQuery) {
        JsonObject out = new JsonObject();
        JsonArray results = new JsonArray();
        out.add("results", results);
        double lat, lon;
        try {
            String[] ll = query(rawQuery).getOrDefault("latlng", "").split(",");
            lat = Double.parseDouble(ll[0].trim());
            lon = Double.parseDouble(ll[1].trim());
        } catch (RuntimeException e) {
            out.addProperty("status", "INVALID_REQUEST");
            return out;
        }
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        synchronized (this) {
            for (JsonObject p : data.places.values()) {
                double dLat = p.get("latitude").getAsDouble() - lat;
                double dLon = (p.get("longitude").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLon * dLon < best) { best = dLat * dLat + dLon * dLon; nearest = p; }
            }
        }
        out.addProperty("status", nearest == null ? "ZERO_RESULTS" : "OK");
        if (nearest != null) {
            JsonObject res = new JsonObject();
            res.addProperty("formatted_address", str(nearest, "street") + ", " + str(nearest, "postcode") + " " + str(nearest, "city"));
            results.add(res);
        }
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    /** A small solid-colour PNG whose colour follows from the name. */
    private synchronized byte[] png(String name) {
        return generatedImages.computeIfAbsent(name, n -> {
            int h = n.hashCode();
            int rgb = Color.HSBtoRGB((h & 0xffff) / 65536f, 0.35f + ((h >>> 16) & 0xff) / 640f, 0.8f);
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", bos);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return bos.toByteArray();
        });
    }

    // ---------------------------------------------------------------- answer building

    private JsonObject place(JsonObject p, long uid) {
        JsonObject o = abs(p);
        o.addProperty("favorite", favorites.getOrDefault(uid, Set.of()).contains(p.get("id").getAsLong()));
        return o;
    }

    private JsonObject event(JsonObject e, long uid) {
        JsonObject o = abs(e);
        o.addProperty("favorite", starred.getOrDefault(uid, Set.of()).contains(e.get("id").getAsLong()));
        return o;
    }

    private static JsonObject subscribed(JsonObject category, Set<Long> subs) {
        JsonObject o = new JsonObject();
        o.add("id", category.get("id"));
        o.add("title", category.get("title"));
        o.addProperty("subscribed", subs.contains(category.get("id").getAsLong()));
        return o;
    }

    /** Deep copy in which strings starting with {base} point at this server. */
    private JsonObject abs(JsonObject o) {
        return abs((JsonElement) o).getAsJsonObject();
    }

    private JsonElement abs(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(en -> o.add(en.getKey(), abs(en.getValue())));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(abs(x)));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("{base}"))
            return new JsonPrimitive(base + e.getAsString().substring("{base}".length()));
        return e;
    }

    private static JsonObject wrap(String key, JsonArray arr) {
        JsonObject o = new JsonObject();
        o.add(key, arr);
        return o;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject alert(String message) {
        JsonObject a = new JsonObject();
        a.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.add("Alert", a);
        return o;
    }

    private static JsonObject error(String key, String message) {
        JsonObject o = new JsonObject();
        o.addProperty(key, message);
        return o;
    }

    // ---------------------------------------------------------------- credentials

    private static boolean hasCredentials(JsonObject r) {
        return !str(r, "session_key").isEmpty() || !str(r, "username").isEmpty();
    }

    /** The user named by session_key, or by username + password (plain or lower-case hex SHA-256); null if none matches. */
    private JsonObject user(JsonObject r) {
        String key = str(r, "session_key");
        if (!key.isEmpty()) {
            for (JsonObject u : users.values()) if (sessionKey(u).equals(key)) return u;
            return null;
        }
        JsonObject u = users.get(str(r, "username").trim().toLowerCase(Locale.ROOT));
        return u != null && passwordMatches(u, str(r, "password")) ? u : null;
    }

    private static boolean passwordMatches(JsonObject u, String given) {
        String pw = u.get("password").getAsString();
        return !given.isEmpty() && (given.equals(pw) || given.equalsIgnoreCase(sha256(pw)));
    }

    /** Stable per user, so it survives a server restart for the users of the data file. */
    private static String sessionKey(JsonObject u) {
        return sha256("session:" + u.get("id").getAsLong() + ":" + u.get("username").getAsString() + ":" + u.get("password").getAsString());
    }

    /** As JSONTask.SHA256: lower-case hex over the ISO-8859-1 bytes. */
    static String sha256(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- request fields

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static long num(JsonObject o, String k, long def) {
        JsonElement e = o.get(k);
        return e == null ? def : asLong(e, def);
    }

    private static long asLong(JsonElement e, long def) {
        try {
            if (!e.isJsonPrimitive()) return def;
            String s = e.getAsString().trim();
            return s.matches("-?\\d+") ? Long.parseLong(s) : (long) Double.parseDouble(s);
        } catch (NumberFormatException x) {
            return def;
        }
    }

    private static boolean bool(JsonObject o, String k, boolean def) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonPrimitive()) return def;
        String s = e.getAsString().trim();
        return s.equalsIgnoreCase("true") || s.equals("1") || (!s.equalsIgnoreCase("false") && !s.equals("0") && def);
    }
}
