// Stand-in for the app's API server (what LanrarixClient calls) and for its media host: serves
// stubs/server/catalogue.json and stubs/server/media/ on localhost; users, tokens, plays, phone
// numbers and activation codes are kept in memory while it runs. Each episode has its own media
// addresses (/media/<episode id>.mp4 and .m3u8), served from the one placeholder file of each kind.
// Subscriptions answer unpaid; only a test's own markPaid call makes a user paid (an auto-renewing
// operator subscriber). What it does not do: the "purchased" channel is always empty (the app asks
// for channel lists without a user); provider sign-in tokens are not checked; detect_msisdn answers
// the number last given to send_activation for that operator; activation codes are not sent by SMS
// but printed to its log, which is how a person running the app by hand gets one.
package com.lanrarix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    static final String KEY = "dev-key-1";
    // operator short codes of 4 digits (sms/Operators.java); never issued as activation codes
    static final List<String> SHORT_CODES = Arrays.asList("1376", "1110", "4218", "2701", "4268", "2562");

    private final File dir;
    private final JSONObject catalogue;
    private final HttpServer http;
    private final Map<String, JSONObject> users = new HashMap<>(); // e-mail -> user (with password)
    private final Map<String, String> tokens = new HashMap<>();    // token -> e-mail
    private final Map<String, String> numbers = new HashMap<>();   // e-mail + " " + operator -> msisdn
    private final Map<String, String[]> codes = new HashMap<>();   // e-mail -> {code, operator}
    private final Map<String, Integer> plays = new HashMap<>();    // show id -> plays
    private final Random random = new Random();
    private String lastCode;

    public static ApiServer start(int port) {
        try {
            return new ApiServer(new File(System.getProperty("stub.dir", "stubs/server")), port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("API server stand-in on http://localhost:" + port + "/{ar|en}/");
    }

    private ApiServer(File dir, int port) throws IOException, JSONException {
        this.dir = dir;
        catalogue = new JSONObject(new String(Files.readAllBytes(new File(dir, "catalogue.json").toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void markPaid(String email, Date expiry) {
        try {
            users.get(email).put("plus_active", true).put("plan_expire_at", iso(expiry))
                    .put("auto_renew_subscription", true).put("payment_provider", "operator");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String lastActivationCode() {
        return lastCode;
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try {
            if (path.startsWith("/media/")) {
                media(x, path.substring(7));
                return;
            }
            String[] p = path.split("/", 3); // "", locale, api
            if (p.length < 3 || !(p[1].equals("ar") || p[1].equals("en"))) {
                send(x, 404, error("Not found"));
                return;
            }
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            send(x, 200, api(x.getRequestMethod(), p[2], q, x.getRequestBody()));
        } catch (ApiError e) {
            send(x, e.status, error(e.getMessage()));
        } catch (JSONException | RuntimeException e) {
            send(x, 400, error(String.valueOf(e)));
        }
    }

    private JSONObject api(String method, String api, Map<String, String> q, InputStream body) throws JSONException, IOException {
        if (!KEY.equals(q.get("key"))) throw new ApiError(401, "Invalid API key");
        String email = null;
        if (q.containsKey("auth_token") && !api.equals("v1/tokens") && !api.equals("v1/users")) {
            email = tokens.get(q.get("auth_token"));
            if (email == null) throw new ApiError(401, "Invalid auth token");
        }
        boolean post = method.equals("POST");
        if (!post && api.equals("channels")) return items(catalogue.getJSONArray("channels"), 1000);
        if (!post && api.equals("promos")) {
            JSONArray promos = catalogue.getJSONArray("promos"), items = new JSONArray();
            for (int i = 0; i < promos.length(); i++) {
                JSONObject promo = new JSONObject(promos.getJSONObject(i).toString());
                items.put(promo.put("tv_show", summary(show(promo.getString("tv_show")))));
            }
            return items(items, 1000);
        }
        if (!post && api.startsWith("channels/")) return items(channel(api.substring(9)), count(q));
        if (!post && api.equals("tv_shows/search")) {
            String term = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject s : shows()) {
                JSONObject t = s.getJSONObject("title");
                if (t.optString("ar").toLowerCase(Locale.ROOT).contains(term) || t.optString("en").toLowerCase(Locale.ROOT).contains(term)) {
                    found.add(s);
                }
            }
            return items(found, 1000);
        }
        if (!post && api.startsWith("tv_shows/")) return data(show(api.substring(9)));
        if (post && api.equals("v1/tokens")) return token(q, body);
        if (post && api.equals("v1/users")) {
            JSONObject u = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            String mail = u.optString("email");
            if (users.containsKey(mail)) throw new ApiError(422, "This e-mail is already taken");
            return signedIn(newUser(mail, u.optString("first_name"), u.optString("last_name")).put("password", u.optString("password")));
        }
        if (post && api.equals("episodes/page_view")) {
            String id = q.getOrDefault("id", "");
            String showId = id.contains("-") ? id.substring(0, id.lastIndexOf('-')) : id;
            plays.merge(showId, 1, Integer::sum);
            return data(new JSONObject().put("success", true));
        }
        if (!api.startsWith("v1/users/")) throw new ApiError(404, "Not found");
        if (email == null) throw new ApiError(401, "Invalid auth token");
        JSONObject user = users.get(email);
        String operator = q.getOrDefault("operator", "");
        String number = numbers.get(email + " " + operator);
        switch ((post ? "POST " : "GET ") + api.substring(9)) {
            case "GET me":
                return data(served(user));
            case "POST send_activation":
                String code;
                do {
                    code = String.format("%04d", random.nextInt(10000));
                } while (SHORT_CODES.contains(code));
                codes.put(email, new String[] {code, operator});
                numbers.put(email + " " + operator, q.get("msisdn"));
                lastCode = code;
                System.out.println("ApiServer: activation code for " + q.get("msisdn") + " (" + operator + "): " + code);
                return data(new JSONObject().put("success", true));
            case "POST verify_activation":
                String[] issued = codes.get(email);
                if (issued == null || !issued[0].equals(q.get("code"))) throw new ApiError(422, "Invalid activation code");
                return data(served(user.put("operator_id", issued[1]).put("payment_provider", "operator")));
            case "POST msisdn_subscribe":
                if (number == null) throw new ApiError(422, "No phone number known for this operator");
                return data(served(user.put("operator_id", operator).put("payment_provider", "operator")));
            case "GET detect_msisdn":
                if (number == null) throw new ApiError(404, "Phone number not detected");
                return data(new JSONObject().put("msisdn", number));
            default:
                throw new ApiError(404, "Not found");
        }
    }

    private JSONObject token(Map<String, String> q, InputStream body) throws JSONException, IOException {
        if (q.containsKey("provider")) {
            String mail = q.get("provider") + "-" + Integer.toHexString(q.getOrDefault("token", "").hashCode()) + "@users.invalid";
            JSONObject user = users.get(mail);
            if (user == null) user = newUser(mail, "", "").put("provider", q.get("provider"));
            return signedIn(user);
        }
        JSONObject login = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8)); // e-mail and password
        JSONObject user = users.get(login.optString("email"));
        if (user == null || !user.optString("password").equals(login.opt("password"))) throw new ApiError(401, "Invalid e-mail or password");
        return signedIn(user);
    }

    private JSONObject newUser(String email, String first, String last) throws JSONException {
        JSONObject user = new JSONObject().put("email", email).put("first_name", first).put("last_name", last)
                .put("plus_active", false).put("plan_expire_at", iso(new Date())).put("auto_renew_subscription", false);
        users.put(email, user);
        return user;
    }

    private JSONObject signedIn(JSONObject user) throws JSONException {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, user.getString("email"));
        return data(new JSONObject().put("token", token).put("email", user.getString("email")));
    }

    private JSONObject served(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy;
    }

    private List<JSONObject> channel(String id) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if (id.equals("featured")) {
            JSONArray ids = catalogue.getJSONArray("featured");
            for (int i = 0; i < ids.length(); i++) list.add(show(ids.getString(i)));
        } else if (id.equals("free")) {
            for (JSONObject s : shows()) {
                JSONArray eps = s.getJSONArray("episodes");
                for (int i = 0; i < eps.length(); i++) {
                    if (eps.getJSONObject(i).optBoolean("is_free")) {
                        list.add(s);
                        break;
                    }
                }
            }
        } else if (id.equals("recent")) {
            list = shows();
            list.sort((a, b) -> b.optString("added_at").compareTo(a.optString("added_at")));
        } else if (id.equals("popular")) {
            list = shows();
            list.sort((a, b) -> plays.getOrDefault(b.optString("id"), 0) - plays.getOrDefault(a.optString("id"), 0));
        } else if (!id.equals("purchased")) {
            boolean known = false;
            JSONArray channels = catalogue.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) known |= channels.getJSONObject(i).getString("id").equals(id);
            if (!known) throw new ApiError(404, "Unknown channel");
            for (JSONObject s : shows()) {
                JSONArray cs = s.getJSONArray("channels");
                for (int i = 0; i < cs.length(); i++) {
                    if (cs.getJSONObject(i).getString("id").equals(id)) list.add(s);
                }
            }
        }
        return list;
    }

    private List<JSONObject> shows() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = catalogue.getJSONArray("tv_shows");
        for (int i = 0; i < all.length(); i++) list.add(all.getJSONObject(i));
        return list;
    }

    private JSONObject show(String id) throws JSONException {
        for (JSONObject s : shows()) {
            if (s.getString("id").equals(id)) return s;
        }
        throw new ApiError(404, "Unknown show");
    }

    private boolean isEpisode(String id) throws JSONException {
        for (JSONObject s : shows()) {
            JSONArray eps = s.getJSONArray("episodes");
            for (int i = 0; i < eps.length(); i++) {
                if (eps.getJSONObject(i).getString("id").equals(id)) return true;
            }
        }
        return false;
    }

    private static JSONObject summary(JSONObject show) throws JSONException {
        JSONObject s = new JSONObject(show.toString());
        s.remove("episodes");
        return s;
    }

    private static int count(Map<String, String> q) {
        return q.containsKey("count") ? Integer.parseInt(q.get("count")) : 20;
    }

    private static JSONObject items(List<JSONObject> shows, int count) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = 0; i < shows.size() && i < count; i++) a.put(summary(shows.get(i)));
        return data(new JSONObject().put("items", a));
    }

    private static JSONObject items(JSONArray a, int count) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return items(list, count);
    }

    private static JSONObject data(Object o) throws JSONException {
        return new JSONObject().put("data", o);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String iso(Date date) {
        return date.toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private void media(HttpExchange x, String name) throws IOException, JSONException {
        File f = new File(new File(dir, "media"), name);
        int dot = name.lastIndexOf('.');
        if (!f.isFile() && dot > 0 && isEpisode(name.substring(0, dot))) {
            f = new File(f.getParentFile(), "episode" + name.substring(dot));
        }
        if (name.contains("/") || !f.isFile()) {
            send(x, 404, error("Not found"));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream";
        send(x, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange x, int status, JSONObject json) throws IOException {
        send(x, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(body);
        }
    }

    static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
