// Stand-in for the push SDK's server (registration, phone home, timezone, attributes, events, location sync) on this machine.
package host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the SDK's requests from what it was sent: per app key it makes and keeps user and channel
 * ids, their token, timezone and attributes, counts their events, and serves the locations of the
 * data file (JSON: optional "appKeys" [...], "phoneHomeFrequencyHours", "locations" [...]) near the
 * point a device syncs. Each request and answer is printed.
 */
public class SdkServer {
    private static final Gson GSON = new Gson();

    static class Channel {
        String id, userId, installId, token, timezone;
        boolean pushEnabled;
        int events;
        final Map<String, JsonObject> attributes = new HashMap<>();
        final Set<String> sentLocations = new LinkedHashSet<>();
    }

    static class App {
        final Map<String, Map<String, JsonObject>> users = new HashMap<>(); // user id -> attributes
        final Map<String, Channel> channels = new HashMap<>();
    }

    private final Map<String, App> apps = new HashMap<>();
    private final File dataFile;
    private long dataStamp = -1;
    private JsonObject data = new JsonObject();

    SdkServer(File dataFile) {
        this.dataFile = dataFile;
    }

    /** Listens on port 443; arguments: PKCS12 key store, its password, data file. */
    public static void main(String[] args) throws Exception {
        File keyStore = new File(args[0]), dataFile = new File(args[2]);
        char[] password = args[1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        SdkServer sdk = new SdkServer(dataFile);
        server.createContext("/", sdk::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sdk-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.out.println("server: listening on port 443, data " + dataFile);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override;
        }
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (raw.length > 0 && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
        }
        String body = new String(raw, StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getQuery();
        System.out.println("server <- " + method + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        Object[] answer;
        try {
            synchronized (this) {
                answer = route(method, segments(path), query, body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject());
            }
        } catch (RuntimeException e) {
            answer = new Object[]{400, "Bad request: " + e};
        }
        int code = (Integer) answer[0];
        if (answer[1] instanceof String) {
            JsonObject error = new JsonObject();
            error.addProperty("message", (String) answer[1]);
            answer[1] = error;
        }
        String out = answer[1] == null ? "" : GSON.toJson(answer[1]);
        System.out.println("server -> " + code + (out.isEmpty() ? "" : " " + out));
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (bytes.length > 0 && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(bytes);
            }
            bytes = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static List<String> segments(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                list.add(s);
            }
        }
        return list;
    }

    private Object[] route(String method, List<String> p, String query, JsonObject body) {
        int n = p.size();
        if (n == 4 && p.get(0).equals("3.0") && p.get(1).equals("registration") && p.get(2).equals("gcm")) {
            String key = p.get(3);
            if (!validKey(key)) {
                return new Object[]{400, "Invalid Application Key: " + key};
            }
            if (method.equals("POST")) {
                return register(app(key), body);
            } else if (method.equals("PUT")) {
                return updateRegistration(app(key), body);
            }
            return new Object[]{405, "Method not allowed"};
        }
        boolean dla = n >= 2 && p.get(0).equals("dla") && p.get(1).equals("1.0");
        int base = dla ? 2 : 1;
        if (!(dla || (n >= 1 && p.get(0).equals("3.0"))) || n < base + 5 || !p.get(base).equals("apps") || !p.get(base + 2).equals("users")) {
            return new Object[]{404, "Not found"};
        }
        App app = apps.get(p.get(base + 1));
        String userId = p.get(base + 3);
        if (app == null || !app.users.containsKey(userId)) {
            return n == base + 7 && p.get(base + 6).equals("admin") ? new Object[]{200, unknownChannel()} : new Object[]{404, "Unknown user " + userId};
        }
        if (n == base + 5 && p.get(base + 4).equals("attributes")) {
            return attributes(app.users.get(userId), method, body);
        }
        if (n != base + 7 || !p.get(base + 4).equals("channels")) {
            return new Object[]{404, "Not found"};
        }
        Channel channel = app.channels.get(p.get(base + 5));
        String what = p.get(base + 6);
        if (channel == null || !channel.userId.equals(userId)) {
            return what.equals("admin") ? new Object[]{200, unknownChannel()} : new Object[]{404, "Unknown channel " + p.get(base + 5)};
        }
        if (dla && what.equals("locations") && method.equals("POST")) {
            return locations(channel, query, body);
        } else if (dla) {
            return new Object[]{404, "Not found"};
        } else if (what.equals("admin") && method.equals("GET")) {
            return phoneHome(channel);
        } else if (what.equals("timezoneId") && method.equals("PUT")) {
            channel.timezone = body.get("timezoneId").getAsString();
            return new Object[]{202, null};
        } else if (what.equals("attributes")) {
            return attributes(channel.attributes, method, body);
        } else if (what.equals("events") && method.equals("POST")) {
            channel.events += body.getAsJsonArray("events").size();
            return new Object[]{202, null};
        }
        return new Object[]{404, "Not found"};
    }

    private App app(String key) {
        return apps.computeIfAbsent(key, k -> new App());
    }

    private boolean validKey(String key) {
        JsonArray keys = data().getAsJsonArray("appKeys");
        return keys == null || keys.contains(new JsonPrimitive(key));
    }

    /** A device registers: a known install keeps its channel (and user, unless asked to drop it). */
    private Object[] register(App app, JsonObject body) {
        String installId = str(body, "installId");
        Channel channel = null;
        for (Channel c : app.channels.values()) {
            if (installId != null && installId.equals(c.installId)) {
                channel = c;
            }
        }
        boolean newUser = body.has("invalidateExistingUser") && body.get("invalidateExistingUser").getAsBoolean();
        if (channel == null) {
            channel = new Channel();
            channel.id = UUID.randomUUID().toString();
            channel.installId = installId;
            app.channels.put(channel.id, channel);
            newUser = true;
        }
        if (newUser) {
            channel.userId = UUID.randomUUID().toString();
            app.users.put(channel.userId, new HashMap<>());
        }
        channel.token = str(body, "registrationId");
        channel.pushEnabled = body.has("isPushEnabled") && body.get("isPushEnabled").getAsBoolean();
        channel.timezone = str(body, "timezoneId");
        if (body.has("attributes")) {
            attributes(channel.attributes, "PUT", body);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("userId", channel.userId);
        answer.addProperty("channelId", channel.id);
        return new Object[]{200, answer};
    }

    private Object[] updateRegistration(App app, JsonObject body) {
        Channel channel = app.channels.get(str(body, "channelId"));
        if (channel == null || !channel.userId.equals(str(body, "userId"))) {
            return new Object[]{404, "Unknown channel " + str(body, "channelId")};
        }
        channel.token = str(body, "registrationId");
        channel.pushEnabled = body.has("isPushEnabled") && body.get("isPushEnabled").getAsBoolean();
        return new Object[]{204, null};
    }

    private Object[] phoneHome(Channel channel) {
        JsonObject answer = new JsonObject();
        answer.addProperty("userId", channel.userId);
        answer.addProperty("channelId", channel.id);
        answer.addProperty("channelState", "active");
        answer.addProperty("userState", "active");
        answer.addProperty("registrationState", "registered");
        if (channel.token != null) {
            answer.addProperty("deviceToken", channel.token);
        }
        JsonElement hours = data().get("phoneHomeFrequencyHours");
        answer.addProperty("phoneHomeFrequencyHours", hours == null ? 0 : hours.getAsLong());
        return new Object[]{200, answer};
    }

    private static JsonObject unknownChannel() {
        JsonObject answer = new JsonObject();
        answer.addProperty("channelState", "unknown");
        return answer;
    }

    /** PUT replaces, POST merges, DELETE removes {"keys": [...]}. */
    private static Object[] attributes(Map<String, JsonObject> stored, String method, JsonObject body) {
        if (method.equals("DELETE")) {
            for (JsonElement key : body.getAsJsonArray("keys")) {
                stored.remove(key.getAsString());
            }
        } else if (method.equals("PUT") || method.equals("POST")) {
            if (method.equals("PUT")) {
                stored.clear();
            }
            for (JsonElement a : body.getAsJsonArray("attributes")) {
                stored.put(a.getAsJsonObject().get("key").getAsString(), a.getAsJsonObject());
            }
        } else {
            return new Object[]{405, "Method not allowed"};
        }
        return new Object[]{202, null};
    }

    /** The data file's locations within the searched radius; ids sent before and gone from the file are deleted. */
    private Object[] locations(Channel channel, String query, JsonObject body) {
        double lat = body.get("latitude").getAsDouble();
        double lng = body.get("longitude").getAsDouble();
        double radius = body.get("radius").getAsDouble();
        String uuid = query != null && query.startsWith("uuid=") ? query.substring(5) : null;
        JsonArray found = new JsonArray();
        Set<String> all = new LinkedHashSet<>();
        JsonArray locations = data().getAsJsonArray("locations");
        for (JsonElement e : locations == null ? new JsonArray() : locations) {
            JsonObject loc = e.getAsJsonObject();
            all.add(str(loc, "locationId"));
            String type = str(loc, "type");
            boolean near = !loc.has("latitude") || distance(lat, lng, loc.get("latitude").getAsDouble(), loc.get("longitude").getAsDouble()) <= radius;
            if (near && (uuid == null || !"ibeacon".equals(type) || uuid.equalsIgnoreCase(str(loc, "uuid")))) {
                found.add(loc);
                channel.sentLocations.add(str(loc, "locationId"));
            }
        }
        JsonArray deleted = new JsonArray();
        for (String id : new ArrayList<>(channel.sentLocations)) {
            if (!all.contains(id)) {
                deleted.add(id);
                channel.sentLocations.remove(id);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("lastSynced", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date()));
        answer.add("locations", found);
        answer.add("deletedLocationIds", deleted);
        return new Object[]{200, answer};
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The data file, read again when it changed. */
    private JsonObject data() {
        if (dataFile != null && dataFile.lastModified() != dataStamp) {
            try {
                data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                dataStamp = dataFile.lastModified();
            } catch (IOException e) {
                System.out.println("server: cannot read " + dataFile + ": " + e);
            }
        }
        return data;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
