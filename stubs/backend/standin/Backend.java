/*
 * STAND-IN for the app's backend, used by the tests and by the README's start command.
 *
 * The real server cannot be had, so this small HTTP server on the JDK's com.sun.net.httpserver
 * does the same work from the plain seed file beside it (standin/seed.json on the classpath):
 * users, pending items per user and module, searchable records, a change log. Every answer is
 * computed from that data and the request, and writes change the data in memory while it runs
 * (nothing is written back to the seed). It listens on 127.0.0.1 only.
 *
 * Requests are POSTs of form fields (application/x-www-form-urlencoded, UTF-8); answers are JSON
 * objects. API paths live under "/offix.apis/", the two reset mails directly under "/login/".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend {

    private static final String API = "/offix.apis/";

    /** One user as held in memory. */
    private static class User {
        String id, userid, password, name, email, contactNo, desID, designation, divId, divName;
        String profile, accessKey, secret, desktopId, question, questionNo;
        List<String> access = new ArrayList<>();
        int attempts;
        Map<String, Device> devices = new LinkedHashMap<>();
    }

    /** One phone a user has logged in or registered from, keyed by its android id. */
    private static class Device {
        String token = "", model = "", googleEmail = "";
        boolean signedIn;
    }

    private final Map<String, User> users = new LinkedHashMap<>();   // by id
    private final List<JSONObject> modules = new ArrayList<>();
    private final List<JSONObject> pending = new ArrayList<>();
    private final List<JSONObject> records = new ArrayList<>();
    private final List<JSONObject> changeLog = new ArrayList<>();
    private final List<String> outbox = new ArrayList<>();
    private final Map<String, List<String>> pushes = new HashMap<>();  // by desktop id

    private HttpServer server;
    private ExecutorService executor;

    private Backend(JSONObject seed) throws JSONException {
        JSONArray list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            User u = new User();
            u.id = s.getString("id");
            u.userid = s.getString("userid").toUpperCase(Locale.ROOT);
            u.password = s.optString("password").toLowerCase(Locale.ROOT);
            u.name = s.optString("name");
            u.email = s.optString("email");
            u.contactNo = s.optString("contactNo");
            u.desID = s.optString("desID");
            u.designation = s.optString("designation");
            u.divId = s.optString("divId");
            u.divName = s.optString("divName");
            u.profile = s.optString("profile");
            u.accessKey = s.optString("accessKey");
            u.secret = s.optString("secret");
            u.desktopId = s.optString("desktopId");
            u.question = s.optString("question");
            u.questionNo = s.optString("questionNo");
            JSONArray access = s.optJSONArray("access");
            for (int a = 0; access != null && a < access.length(); a++) {
                u.access.add(access.getString(a));
            }
            users.put(u.id, u);
        }
        addAll(seed.optJSONArray("modules"), modules);
        addAll(seed.optJSONArray("pending"), pending);
        addAll(seed.optJSONArray("records"), records);
        addAll(seed.optJSONArray("changeLog"), changeLog);
    }

    private static void addAll(JSONArray from, List<JSONObject> to) throws JSONException {
        for (int i = 0; from != null && i < from.length(); i++) {
            to.add(from.getJSONObject(i));
        }
    }

    // ---------------------------------------------------------------- starting and stopping

    /** Loads the seed fresh and listens on 127.0.0.1:port (0 = a free port). */
    public static Backend start(int port) throws IOException {
        Backend backend;
        try {
            backend = new Backend(new JSONObject(readSeed()));
        } catch (JSONException e) {
            throw new IOException("Bad seed data: " + e.getMessage(), e);
        }
        backend.server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        backend.executor = Executors.newFixedThreadPool(4);
        backend.server.setExecutor(backend.executor);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    private static String readSeed() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/standin/seed.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The base URL the app is given, e.g. "http://127.0.0.1:8080/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- inspection for tests

    /** The user's current record (userid or id), or null when there is no such user. */
    public synchronized JSONObject user(String userid) {
        User u = find(userid);
        if (u == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("id", u.id).put("userid", u.userid).put("password", u.password);
            o.put("name", u.name).put("email", u.email).put("contactNo", u.contactNo);
            o.put("desID", u.desID).put("designation", u.designation);
            o.put("divId", u.divId).put("divName", u.divName).put("profile", u.profile);
            o.put("accessKey", u.accessKey).put("access", new JSONArray(u.access));
            o.put("secret", u.secret).put("desktopId", u.desktopId);
            o.put("question", u.question).put("questionNo", u.questionNo);
            o.put("attempts", String.valueOf(u.attempts));
            JSONObject devices = new JSONObject();
            for (Map.Entry<String, Device> e : u.devices.entrySet()) {
                Device d = e.getValue();
                devices.put(e.getKey(), new JSONObject().put("token", d.token).put("model", d.model)
                        .put("googleEmail", d.googleEmail).put("signedIn", d.signedIn));
            }
            o.put("devices", devices);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized List<String> pushes(String desktopId) {
        return new ArrayList<>(pushes.getOrDefault(desktopId, List.of()));
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String body;
        try {
            Map<String, String> params = new HashMap<>();
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            JSONObject answer = answer(path, params);
            if (answer == null) {
                code = 404;
                answer = new JSONObject().put("status", "false").put("msg", "Not found: " + path);
            }
            body = answer.toString();
        } catch (Exception e) {
            code = 500;
            body = "{\"status\":\"false\",\"msg\":\"Server error\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Routes one request; null means no such path. All data access happens under this lock. */
    private synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case API + "login/": return login(p);
            case API + "Dashboard/": return dashboard(p);
            case API + "changeLog/": return changeLog(p);
            case API + "searchInSite/": return search(p);
            case API + "push/": return push(p);
            case API + "register/": return register(p);
            case API + "pairAccount/": return pairAccount(p);
            case API + "updateProfile/": return updateProfile(p);
            case API + "getProfile/": return getProfile(p);
            case API + "AccessUsers/": return accessUsers(p);
            case API + "getAccessKey/": return getAccessKey(p);
            case API + "SecurityAdd/": return securityAdd(p);
            case API + "getSecurityQuestion/": return getSecurityQuestion(p);
            case API + "logOutFromDevice/": return logOutFromDevice(p);
            case API + "UpdateLogoutAttempt/": return updateLogoutAttempt(p);
            case API + "validateIMEI/": return validateIMEI(p);
            case API + "logout/": return logout(p);
            case "/login/resetPassword": return resetMail(p, "password");
            case "/login/resetKey": return resetMail(p, "key");
            default: return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static String arg(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null ? "" : value.trim();
    }

    /** A user by id ("1") or by userid in any case ("dnh1001"). */
    private User find(String key) {
        if (key == null || key.trim().isEmpty()) {
            return null;
        }
        key = key.trim();
        User byId = users.get(key);
        return byId != null ? byId : findByUserid(key);
    }

    private User findByUserid(String userid) {
        for (User u : users.values()) {
            if (u.userid.equalsIgnoreCase(userid.trim())) {
                return u;
            }
        }
        return null;
    }

    private static JSONObject status(String status, String msgKey, String msg) throws JSONException {
        return new JSONObject().put("status", status).put(msgKey, msg);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return status("false", "msg", msg);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The profile fields as login and getProfile answer them. */
    private static JSONObject profile(User u, String message) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("status", "true").put("message", message);
        o.put("id", u.id).put("userid", u.userid).put("name", u.name).put("email", u.email);
        o.put("password", u.password).put("desID", u.desID).put("designation", u.designation);
        o.put("divId", u.divId).put("divName", u.divName).put("profile", u.profile);
        o.put("contactNo", u.contactNo).put("SecurityQue", u.question);
        o.put("is2StepEnabled", u.secret.isEmpty() ? "0" : "1").put("secret", u.secret);
        o.put("desktopId", u.desktopId).put("AccessKey", u.accessKey);
        return o;
    }

    // ---------------------------------------------------------------- endpoints

    private JSONObject login(Map<String, String> p) throws JSONException {
        User u = findByUserid(arg(p, "ddUserId"));
        if (u == null || arg(p, "ddUserId").isEmpty() || !u.password.equalsIgnoreCase(arg(p, "ddPsw"))) {
            return status("false", "message", "Invalid user id or password");
        }
        String androidId = arg(p, "ddAndroidId");
        if (!androidId.isEmpty()) {
            Device d = u.devices.computeIfAbsent(androidId, k -> new Device());
            d.token = arg(p, "ddFireBaseId");
            d.model = arg(p, "ddAndroidModel");
            d.googleEmail = arg(p, "ddGoogleEmail");
            d.signedIn = true;
        }
        return profile(u, "Welcome " + u.name);
    }

    /** Per module: the user's pending items counted per label, an optional colour, then the total. */
    private JSONObject dashboard(Map<String, String> p) throws JSONException {
        User u = find(arg(p, "ddUserId"));
        JSONObject o = new JSONObject();
        if (u != null) {
            int index = 0;
            for (JSONObject module : modules) {
                String name = module.getString("name");
                Set<String> labels = new LinkedHashSet<>();
                JSONArray declared = module.optJSONArray("labels");
                for (int i = 0; declared != null && i < declared.length(); i++) {
                    labels.add(declared.getString(i));
                }
                for (JSONObject item : pending) {
                    if (item.optString("module").equals(name)) {
                        labels.add(item.optString("label"));
                    }
                }
                JSONArray values = new JSONArray();
                int total = 0;
                for (String label : labels) {
                    int count = 0;
                    for (JSONObject item : pending) {
                        if (item.optString("user").equals(u.id) && item.optString("module").equals(name)
                                && item.optString("label").equals(label)) {
                            count++;
                        }
                    }
                    total += count;
                    values.put(new JSONObject().put("label", label).put("value", String.valueOf(count)));
                }
                if (!module.optString("skip").isEmpty()) {
                    // an entry for everyone's items: information, not this user's count
                    int all = 0;
                    for (JSONObject item : pending) {
                        all += item.optString("module").equals(name) ? 1 : 0;
                    }
                    values.put(new JSONObject().put("label", module.optString("skip")).put("value", String.valueOf(all)).put("skip", "1"));
                }
                if (!module.optString("colors").isEmpty()) {
                    values.put(new JSONObject().put("label", "Colors").put("value", module.optString("colors")));
                }
                values.put(new JSONObject().put("label", "Total").put("value", String.valueOf(total)));
                o.put(String.valueOf(index++), new JSONObject().put("module", name).put("value", values));
            }
        }
        o.put("status", u == null ? "false" : "true");
        o.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        return o;
    }

    private JSONObject changeLog(Map<String, String> p) throws JSONException {
        String app = arg(p, "ddApp");
        JSONArray list = new JSONArray();
        for (JSONObject entry : changeLog) {
            String forApp = entry.optString("app");
            if (app.isEmpty() || forApp.isEmpty() || forApp.equalsIgnoreCase(app)) {
                list.put(new JSONObject().put("version", entry.optString("version"))
                        .put("desc", entry.optString("desc")));
            }
        }
        return new JSONObject().put("status", "true").put("changeLog", list);
    }

    /** Records of the module (0 = all) and year (""/"0" = any) with ddValue in any field. */
    private JSONObject search(Map<String, String> p) throws JSONException {
        String module = arg(p, "ddModule");
        String year = arg(p, "ddFy").replace(" ", "");
        String value = arg(p, "ddValue").toLowerCase(Locale.ROOT);
        boolean anyModule = module.isEmpty() || module.equals("0");
        boolean anyYear = year.isEmpty() || year.equals("0");
        JSONObject o = new JSONObject();
        int found = 0;
        for (JSONObject record : records) {
            if (!anyModule && !record.optString("module").equals(module)) {
                continue;
            }
            if (!anyYear && !record.optString("fy").replace(" ", "").equals(year)) {
                continue;
            }
            JSONObject row = new JSONObject();
            boolean match = false;
            JSONObject fields = record.optJSONObject("fields");
            Iterator<String> keys = fields == null ? List.<String>of().iterator() : fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String text = fields.optString(key);
                row.put(key, text);
                match |= text.toLowerCase(Locale.ROOT).contains(value);
            }
            row.put("financial_year", record.optString("fy"));
            match |= record.optString("fy").toLowerCase(Locale.ROOT).contains(value);
            if (!match) {
                continue;
            }
            String category = record.optString("category", "records");
            JSONArray rows = o.optJSONArray(category);
            if (rows == null) {
                rows = new JSONArray();
                o.put(category, rows);
            }
            rows.put(row);
            found++;
        }
        if (found == 0) {
            return fail("No records found");
        }
        return o.put("status", "true");
    }

    private JSONObject push(Map<String, String> p) throws JSONException {
        User u = find(arg(p, "ddId"));
        String desktop = arg(p, "ddDeviceId");
        if (u == null || desktop.isEmpty() || !desktop.equals(u.desktopId)) {
            return fail("This desktop is not paired with your account");
        }
        pushes.computeIfAbsent(desktop, k -> new ArrayList<>()).add(p.getOrDefault("ddData", ""));
        return status("true", "msg", "Sent to desktop");
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        User u = find(arg(p, "ddId"));
        if (u == null) {
            u = find(arg(p, "ddUserId"));
        }
        String androidId = arg(p, "ddAndroidId");
        if (u == null || androidId.isEmpty()) {
            return fail("Unknown user or device");
        }
        Device d = u.devices.computeIfAbsent(androidId, k -> new Device());
        d.token = arg(p, "ddFireBaseId");
        if (!arg(p, "ddAndroidModel").isEmpty()) {
            d.model = arg(p, "ddAndroidModel");
        }
        return status("true", "msg", "Token registered");
    }

    /** Pair, pair desktop only, unpair and 2-step reset: set the desktop, set or clear the secret. */
    private JSONObject pairAccount(Map<String, String> p) throws JSONException {
        String salt = arg(p, "salt").toLowerCase(Locale.ROOT);
        User u = null;
        for (User candidate : users.values()) {
            // The salt is made from the lower-case userid.
            if (salt.equals(md5(md5(candidate.userid.toLowerCase(Locale.ROOT))))) {
                u = candidate;
            }
        }
        String id = arg(p, "ddId");
        if (u == null || (!id.isEmpty() && !id.equals(u.id))) {
            return fail("Unknown account");
        }
        u.desktopId = arg(p, "desktopId");
        u.secret = arg(p, "secret");
        JSONObject o = status("true", "msg", u.desktopId.isEmpty() ? "Desktop unpaired"
                : u.secret.isEmpty() ? "Desktop paired" : "Account paired");
        return o.put("desktopId", u.desktopId).put("is2StepEnabled", u.secret.isEmpty() ? "0" : "1");
    }

    private JSONObject updateProfile(Map<String, String> p) throws JSONException {
        User u = find(arg(p, "ddId"));
        if (u == null) {
            return fail("User not found");
        }
        if (!arg(p, "ddPassword").isEmpty()) {
            u.password = md5(p.get("ddPassword"));
        }
        if (p.containsKey("ddContactNo")) {
            u.contactNo = arg(p, "ddContactNo");
        }
        if (p.containsKey("ddProfile")) {
            u.profile = arg(p, "ddProfile");
        }
        return profile(u, "Profile updated").put("msg", "Profile updated");
    }

    private JSONObject getProfile(Map<String, String> p) throws JSONException {
        User u = find(arg(p, "ddId"));
        return u == null ? fail("User not found") : profile(u, "Profile");
    }

    private JSONObject accessUsers(Map<String, String> p) throws JSONException {
        User u = find(arg(p, "ddId"));
        if (u == null) {
            return fail("User not found");
        }
        JSONArray list = new JSONArray();
        for (String otherId : u.access) {
            User other = users.get(otherId);
            if (other != null) {
                list.put(new JSONObject().put("id", other.id).put("userid", other.userid).put("name", other.name));
            }
        }
        return new JSONObject().put("status", "true").put("users", list);
    }

    private JSONObject getAccessKey(Map<String, String> p) throws JSONException {
        User other = find(arg(p, "ddUserID"));
        User asker = find(arg(p, "ddAccessUserID"));
        if (other == null || asker == null || !asker.access.contains(other.id)) {
            return fail("You are not allowed to get this key");
        }
        return new JSONObject().put("status", "true").put("UserID", other.userid).put("AccessKey", other.accessKey);
    }

    private JSONObject securityAdd(Map<String, String> p) throws JSONException {
        User u = find(arg(p, "ddId"));
        if (u == null) {
            u = find(arg(p, "ddUserId"));
        }
        if (u == null) {
            return fail("User not found");
        }
        String number = arg(p, "ddQuestionNo");
        if (!number.matches("[0-9]")) {
            return fail("Invalid question number");
        }
        u.question = arg(p, "ddQuestion");
        u.questionNo = number;
        return status("true", "msg", "Security question saved");
    }

    private JSONObject getSecurityQuestion(Map<String, String> p) throws JSONException {
        User u = find(arg(p, "ddUserId"));
        if (u == null) {
            return fail("User not found");
        }
        if (u.questionNo.isEmpty()) {
            return fail("No security question is set for this user");
        }
        return new JSONObject().put("status", "true").put("question", u.question).put("questionNo", u.questionNo);
    }

    /**
     * The answer to question n for this user, by the rules of the app's worked examples, or null
     * when the user's data cannot give one (e.g. no contact number).
     */
    static String expectedAnswer(String userid, String name, String email, String contactNo, int n, LocalDate today) {
        String emailPart = email.split("[@._]")[0];
        String letters = name.replaceAll("[^A-Za-z]", "");
        String upper = userid.toUpperCase(Locale.ROOT);
        switch (n) {
            case 0: return contactNo.length() >= 4 ? contactNo.substring(contactNo.length() - 4) : null;
            case 1: return contactNo.length() >= 4 ? contactNo.substring(0, 4) : null;
            case 2: return emailPart.length() >= 4 ? emailPart.substring(0, 4) : null;
            case 3: return emailPart.length() >= 4 ? emailPart.substring(emailPart.length() - 4) : null;
            case 4: return new StringBuilder(upper).reverse().toString();
            case 5: return today.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH).substring(0, 3);
            case 6: return letters.length() >= 3 ? letters.substring(0, 3) : null;
            case 7: return today.format(DateTimeFormatter.ofPattern("ddMM"));
            case 8: return upper.replace("DNH", "");
            case 9: return today.format(DateTimeFormatter.ofPattern("MMyyyy"));
            default: return null;
        }
    }

    private JSONObject logOutFromDevice(Map<String, String> p) throws JSONException {
        User u = find(arg(p, "ddUserId"));
        if (u == null) {
            return fail("User not found");
        }
        if (!u.questionNo.matches("[0-9]")) {
            return fail("No security question is set for this user");
        }
        String expected = expectedAnswer(u.userid, u.name, u.email, u.contactNo,
                Integer.parseInt(u.questionNo), LocalDate.now());
        if (expected == null || !expected.equalsIgnoreCase(arg(p, "ddAnswer"))) {
            return fail("Wrong answer");
        }
        String keep = arg(p, "ddAndroidId");
        for (Map.Entry<String, Device> e : u.devices.entrySet()) {
            if (!e.getKey().equals(keep)) {
                e.getValue().signedIn = false;
            }
        }
        return status("true", "msg", "Logged out from other devices");
    }

    private JSONObject updateLogoutAttempt(Map<String, String> p) throws JSONException {
        User u = find(arg(p, "ddUserId"));
        if (u == null) {
            return fail("User not found");
        }
        u.attempts++;
        return new JSONObject().put("status", "true").put("attempts", String.valueOf(u.attempts));
    }

    private JSONObject validateIMEI(Map<String, String> p) throws JSONException {
        User u = find(arg(p, "ddUserId"));
        String androidId = arg(p, "ddAndroidId");
        if (u == null || androidId.isEmpty() || !u.devices.containsKey(androidId)) {
            return fail("This device is not registered for this user");
        }
        return new JSONObject().put("status", "true").put("id", u.id).put("userid", u.userid)
                .put("desktopId", u.desktopId).put("key", u.password);
    }

    private JSONObject logout(Map<String, String> p) throws JSONException {
        User u = find(arg(p, "ddId"));
        if (u == null) {
            return fail("User not found");
        }
        Device d = u.devices.get(arg(p, "ddAndroidId"));
        if (d != null) {
            d.signedIn = false;
        }
        return status("true", "msg", "Logged out");
    }

    /** resetPassword / resetKey: the mail it would send goes to the outbox. */
    private JSONObject resetMail(Map<String, String> p, String what) throws JSONException {
        User u = find(arg(p, "userId"));
        if (u == null) {
            return fail("User not found");
        }
        outbox.add("reset " + what + " mail to " + u.email);
        return status("success", "msg", "A reset " + what + " mail has been sent to " + u.email);
    }
}
