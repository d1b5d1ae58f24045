package fr.evlevel.android.standin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A stand-in for the home box, which is a device: a small HTTP server on this machine that keeps
 * its state in memory and answers the app's calls from it. It answers discovery, app
 * authorization (pending until someone answers it on the box: grant() or deny()), login and
 * sessions, and the calls of each area registered in it. Replies use the box's JSON envelope
 * {success, result} or {success, error_code, msg}.
 * Run: java ... fr.evlevel.android.standin.Box [port]; point the app's "boxAddress" setting at it.
 */
public class Box extends Dispatcher {
    public static final String API = "/api/v1/";
    private static final String SESSION_HEADER = "X-Session-Token";

    public final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    public final MockWebServer server = new MockWebServer();
    public String uid = "standin-" + UUID.randomUUID().toString().substring(0, 8);
    public String name = "Evlevel Server";
    public String model = "v7";
    /**
     * The board has an LTE module (system model_info has_lte).
     */
    public boolean hasLte;
    /**
     * Set with the first session when empty, as the app does after pairing.
     */
    public String adminPassword;
    public final JsonObject connection = new JsonObject();

    // area fields
    public final TvArea tv;
    public final DownloadsArea downloads;
    public final SettingsArea settings;
    public final CallsArea calls;
    public final ParentalArea parental;
    public final FilesArea files;
    public final HomeArea home;
    public final LanArea lan;
    public final StateArea state;

    private final List<Route> mRoutes = new ArrayList<>();
    private final Map<String, Authorization> mAuthorizations = new LinkedHashMap<>();
    private final Map<String, String> mAppTokens = new HashMap<>();
    private final Set<String> mChallenges = new HashSet<>();
    private final Map<String, String> mSessions = new HashMap<>();
    private final Map<String, Map<String, Boolean>> mPermissions = new HashMap<>();
    private int mTrackIds;

    private static class Authorization {
        String appId;
        String appToken;
        String status = "pending";
    }

    public interface Handler {
        Object handle(Request request) throws BoxError;
    }

    /**
     * A failure, answered as the box's error envelope.
     */
    public static class BoxError extends Exception {
        final int status;
        final String code;

        public BoxError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static class Request {
        public final RecordedRequest recorded;
        public final Map<String, String> params = new HashMap<>();
        public final String body;
        public String appId;

        Request(RecordedRequest recorded) {
            this.recorded = recorded;
            this.body = recorded.getBody().readUtf8();
        }

        public String param(String name) {
            return params.get(name);
        }

        public long id(String name) {
            return Long.parseLong(params.get(name));
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        public String query(String name) {
            return recorded.getRequestUrl().queryParameter(name);
        }

        public Map<String, String> form() {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            return form;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher matcher = Pattern.compile("\\{(\\w+)\\}").matcher(path);
            StringBuilder regex = new StringBuilder();
            int last = 0;
            while (matcher.find()) {
                regex.append(Pattern.quote(path.substring(last, matcher.start()))).append("([^/]*)");
                names.add(matcher.group(1));
                last = matcher.end();
            }
            regex.append(Pattern.quote(path.substring(last)));
            this.pattern = Pattern.compile(regex.toString());
        }
    }

    public Box() {
        server.setDispatcher(this);
        route("GET", "system/", request -> system());
        connection.addProperty("https_available", false);
        route("GET", "connection/config/", request -> connection);
        route("POST", "password/", request -> {
            if (adminPassword != null) {
                throw new BoxError(403, "denied", "The admin password is already set");
            }
            adminPassword = request.json().get("password").getAsString();
            return null;
        });
        // areas
        tv = new TvArea(this);
        downloads = new DownloadsArea(this);
        settings = new SettingsArea(this);
        calls = new CallsArea(this);
        parental = new ParentalArea(this);
        files = new FilesArea(this);
        home = new HomeArea(this);
        lan = new LanArea(this);
        state = new StateArea(this);
    }

    /**
     * Adds a call under the API url; path parts in braces are read with Request.param.
     */
    public void route(String method, String path, Handler handler) {
        mRoutes.add(new Route(method, API + path, handler));
    }

    public Box start() throws IOException {
        server.start();
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /**
     * What the app's "boxAddress" setting must hold to find this box.
     */
    public String address() {
        return server.url("/").toString();
    }

    /**
     * The user answers the pending authorizations on the box.
     */
    public synchronized void grant() {
        answer("granted");
    }

    public synchronized void deny() {
        answer("denied");
    }

    /**
     * An authorization waits for an answer on the box.
     */
    public synchronized boolean authorizing() {
        for (Authorization authorization : mAuthorizations.values()) {
            if ("pending".equals(authorization.status)) {
                return true;
            }
        }
        return false;
    }

    private void answer(String status) {
        for (Authorization authorization : mAuthorizations.values()) {
            if ("pending".equals(authorization.status)) {
                authorization.status = status;
                if ("granted".equals(status)) {
                    mAppTokens.put(authorization.appId, authorization.appToken);
                }
            }
        }
    }

    /**
     * The box forgets every session, as after a reboot.
     */
    public synchronized void dropSessions() {
        mSessions.clear();
    }

    public synchronized Map<String, Boolean> permissions(String appId) {
        Map<String, Boolean> permissions = mPermissions.get(appId);
        if (permissions == null) {
            permissions = new LinkedHashMap<>();
            for (String name : settings.permissionDescriptions.keySet()) {
                permissions.put(name, true);
            }
            mPermissions.put(appId, permissions);
        }
        return permissions;
    }

    private JsonObject system() {
        JsonObject modelInfo = new JsonObject();
        modelInfo.addProperty("name", model);
        modelInfo.addProperty("has_lte", hasLte);
        JsonObject system = new JsonObject();
        system.add("model_info", modelInfo);
        for (Map.Entry<String, JsonElement> entry : state.system().entrySet()) {
            system.add(entry.getKey(), entry.getValue());
        }
        return system;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest recorded) {
        Request request = new Request(recorded);
        String path = recorded.getRequestUrl().encodedPath();
        try {
            if (path.equals("/api_info")) {
                JsonObject info = new JsonObject();
                info.addProperty("uid", uid);
                info.addProperty("device_name", name);
                info.addProperty("box_model", model);
                info.addProperty("api_base_url", API);
                return new MockResponse().setBody(info.toString());
            }
            if (path.startsWith(API + "login/")) {
                return reply(login(recorded.getMethod(), path.substring((API + "login/").length()), request));
            }
            request.appId = mSessions.get(recorded.getHeader(SESSION_HEADER));
            if (request.appId == null) {
                throw new BoxError(403, "auth_required", "Authentication required");
            }
            for (Route route : mRoutes) {
                Matcher matcher = route.pattern.matcher(path);
                if (route.method.equals(recorded.getMethod()) && matcher.matches()) {
                    for (int i = 0; i < route.names.size(); i++) {
                        request.params.put(route.names.get(i), URLDecoder.decode(matcher.group(i + 1), StandardCharsets.UTF_8));
                    }
                    return reply(route.handler.handle(request));
                }
            }
            throw new BoxError(404, "invalid_request", "Unknown call " + recorded.getMethod() + " " + path);
        } catch (BoxError e) {
            return error(e);
        } catch (RuntimeException e) {
            return error(new BoxError(400, "invalid_request", String.valueOf(e)));
        }
    }

    private static MockResponse error(BoxError e) {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("error_code", e.code);
        error.addProperty("msg", e.getMessage());
        return new MockResponse().setResponseCode(e.status).setBody(error.toString());
    }

    /**
     * The box's clock, in seconds.
     */
    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private MockResponse reply(Object result) {
        if (result instanceof MockResponse) {
            return (MockResponse) result;
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("success", true);
        if (result != null) {
            envelope.add("result", result instanceof JsonElement ? (JsonElement) result : gson.toJsonTree(result));
        }
        return new MockResponse().setBody(envelope.toString());
    }

    private Object login(String method, String path, Request request) throws BoxError {
        if (method.equals("POST") && path.equals("authorize/")) {
            JsonObject data = request.json();
            Authorization authorization = new Authorization();
            authorization.appId = data.get("app_id").getAsString();
            authorization.appToken = UUID.randomUUID().toString();
            String trackId = String.valueOf(++mTrackIds);
            mAuthorizations.put(trackId, authorization);
            JsonObject result = new JsonObject();
            result.addProperty("app_token", authorization.appToken);
            result.addProperty("track_id", trackId);
            return result;
        }
        if (method.equals("GET") && path.startsWith("authorize/")) {
            Authorization authorization = mAuthorizations.get(path.substring("authorize/".length()));
            if (authorization == null) {
                throw new BoxError(404, "noent", "Unknown authorization");
            }
            if ("denied".equals(authorization.status)) {
                throw new BoxError(403, "denied", "The authorization was denied on the box");
            }
            JsonObject result = new JsonObject();
            result.addProperty("status", authorization.status);
            return result;
        }
        if (method.equals("GET") && path.isEmpty()) {
            String challenge = UUID.randomUUID().toString();
            mChallenges.add(challenge);
            JsonObject result = new JsonObject();
            result.addProperty("challenge", challenge);
            return result;
        }
        if (method.equals("POST") && path.equals("session/")) {
            JsonObject data = request.json();
            String appId = data.get("app_id").getAsString();
            String appToken = mAppTokens.get(appId);
            for (String challenge : mChallenges) {
                if (appToken != null && sign(appToken, challenge).equals(data.get("password").getAsString())) {
                    mChallenges.remove(challenge);
                    String token = UUID.randomUUID().toString();
                    mSessions.put(token, appId);
                    JsonObject result = new JsonObject();
                    result.addProperty("session_token", token);
                    result.add("permissions", gson.toJsonTree(permissions(appId)));
                    result.addProperty("password_set", adminPassword != null);
                    return result;
                }
            }
            throw new BoxError(403, "invalid_token", "Unknown app or wrong password");
        }
        throw new BoxError(404, "invalid_request", "Unknown login call");
    }

    /**
     * The app's admin password as it travels (FbxConfiguration.saltPassword).
     */
    public static String salt(String salt1, String salt2, String password) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((salt1 + password + salt2).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String key, String challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws IOException {
        Box box = new Box();
        box.server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in box " + box.uid + " at " + box.address() + " (grant authorizations: type g, deny: d)");
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("g")) box.grant();
            if (line.trim().equals("d")) box.deny();
        }
    }
}
