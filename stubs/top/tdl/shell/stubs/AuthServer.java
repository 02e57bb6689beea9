/*
 * Stand-in for the two sign-in services that AuthApi calls: one small local HTTP server (the JDK's
 * com.sun.net.httpserver) that answers lattice's auth calls under /lattice and forge's under /forge.
 * Accounts come from stubs/accounts.tsv. A CA account's sign-in on either service opens the
 * account's one CA session, which the other service adopts; other accounts get no CA session.
 * Tokens, cookies and codes are random and held in memory until logout; a sent code holds until
 * it is used.
 */
package top.tdl.shell.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthServer {
    private static AuthServer shared;

    private final HttpServer server;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Ca> caSessions = new HashMap<>();        // by CA access token
    private final Map<String, Grant> latticeTokens = new HashMap<>();  // by access token
    private final Map<String, String> latticeRefresh = new HashMap<>(); // refresh -> access token
    private final Map<String, Grant> forgeSessions = new HashMap<>();  // by session cookie
    private final Map<String, String> codes = new HashMap<>();         // "service contact" -> code
    private final Map<String, Long> sentAt = new HashMap<>();
    private final Map<String, Integer> outages = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public AuthServer(Path accountsFile) throws IOException {
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 7) continue;
            accounts.add(new Account(f));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "auth-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /**
     * The stand-in of this class loader (one for each Robolectric sandbox, like AuthApi's
     * addresses), on a free port, with AuthApi pointed at it through tdl.lattice and tdl.forge.
     */
    public static synchronized AuthServer shared() throws IOException {
        if (shared == null) {
            shared = new AuthServer(Paths.get("stubs", "accounts.tsv"));
            String base = "http://127.0.0.1:" + shared.server.getAddress().getPort();
            System.setProperty("tdl.lattice", base + "/lattice");
            System.setProperty("tdl.forge", base + "/forge");
        }
        return shared;
    }

    /**
     * Makes "lattice" or "forge" fail: status 0 drops each call unanswered, another status answers
     * it with that status and no JSON; null ends the outage.
     */
    public synchronized void outage(String service, Integer status) {
        if (status == null) outages.remove(service);
        else outages.put(service, status);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean forge = path.startsWith("/forge/");
        String route = ex.getRequestMethod() + " " + path.substring(path.indexOf('/', 1));
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body;
        try {
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            body = new JSONObject();
        }
        Answer answer;
        synchronized (this) {
            Integer outage = outages.get(forge ? "forge" : "lattice");
            if (outage != null && outage == 0) {
                ex.close();  // the headers were never sent: the connection closes unanswered
                return;
            }
            try {
                answer = outage != null ? new Answer(outage, null)
                        : forge ? forge(route, body, ex) : lattice(route, body, ex);
            } catch (JSONException e) {
                answer = new Answer(500, null);
            }
        }
        byte[] out = (answer.json == null ? "service unavailable" : answer.json.toString())
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer.json == null ? "text/plain" : "application/json");
        if (answer.cookie != null) ex.getResponseHeaders().add("Set-Cookie", answer.cookie);
        ex.sendResponseHeaders(answer.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Answer lattice(String route, JSONObject body, HttpExchange ex) throws JSONException {
        switch (route) {
            case "POST /api/v1/auth/send-code": {
                String code = send("lattice", contact(body));
                if (code == null) return latticeError(429, "RATE_LIMITED", "");
                return ok(new JSONObject().put("delivered", true).put("mock_code", code));
            }
            case "POST /api/v1/auth/login": {
                String type = body.optString("auth_type");
                Account a;
                if ("ca_password".equals(type)) {
                    a = byPassword(body);
                } else if ("ca_sms".equals(type) || "ca_email".equals(type)) {
                    if (!verify("lattice", contact(body), body.optString("code"))) {
                        return latticeError(401, "LOGIN_FAILED", "invalid code");
                    }
                    a = find(contact(body));
                } else {
                    return latticeError(400, "INVALID_BODY", "");
                }
                if (a == null) return latticeError(401, "LOGIN_FAILED", "");
                return latticeGrant(a, a.ca ? caOf(a) : null);
            }
            case "POST /api/v1/auth/adopt": {
                Ca ca = caSessions.get(body.optString("access_token"));
                return ca == null ? latticeError(401, "UNAUTHORIZED", "") : latticeGrant(ca.account, ca);
            }
            case "GET /api/v1/auth/me": {
                Grant g = latticeTokens.get(bearer(ex));
                return g == null ? latticeError(401, "UNAUTHORIZED", "") : ok(g.account.json());
            }
            case "POST /api/v1/auth/refresh": {
                String refresh = body.optString("refresh_token");
                Grant g = latticeTokens.remove(latticeRefresh.getOrDefault(refresh, ""));
                if (g == null) return latticeError(401, "UNAUTHORIZED", "");
                String access = token();
                latticeTokens.put(access, g);
                latticeRefresh.put(refresh, access);
                return ok(new JSONObject().put("access_token", access).put("refresh_token", refresh)
                        .put("expires_in", 7200));
            }
            case "POST /api/v1/auth/logout": {
                String access = bearer(ex);
                Grant g = latticeTokens.remove(access);
                if (g == null) return latticeError(401, "UNAUTHORIZED", "");
                latticeRefresh.values().remove(access);
                if (g.ca != null) caSessions.remove(g.ca.access);
                return ok(new JSONObject());
            }
            default:
                return latticeError(404, "NOT_FOUND", "");
        }
    }

    private Answer forge(String route, JSONObject body, HttpExchange ex) throws JSONException {
        switch (route) {
            case "POST /api/auth/send-code": {
                String code = send("forge", contact(body));
                if (code == null) return forgeError(429, "RATE_LIMITED");
                return new Answer(200, new JSONObject().put("success", true).put("mock_code", code));
            }
            case "POST /api/auth/login":
            case "POST /api/auth/login-sms":
            case "POST /api/auth/login-email": {
                Account a;
                if (route.endsWith("/login")) {
                    a = byPassword(body);
                } else {
                    String contact = route.endsWith("-sms") ? body.optString("phone") : body.optString("email");
                    if (!verify("forge", contact, body.optString("code"))) return forgeError(401, "invalid code");
                    a = find(contact);
                }
                if (a == null) return forgeError(401, "LOGIN_FAILED");
                return forgeGrant(a, a.ca ? caOf(a) : null);
            }
            case "POST /api/auth/adopt": {
                Ca ca = caSessions.get(body.optString("access_token"));
                return ca == null ? forgeError(401, "UNAUTHORIZED") : forgeGrant(ca.account, ca);
            }
            case "GET /api/auth/me": {
                Grant g = forgeSessions.get(sessionCookie(ex));
                if (g == null) return new Answer(401, new JSONObject().put("authenticated", false));
                return new Answer(200, new JSONObject().put("authenticated", true).put("user", g.account.json()));
            }
            case "POST /api/auth/logout": {
                Grant g = forgeSessions.remove(sessionCookie(ex));
                if (g == null) return forgeError(401, "UNAUTHENTICATED");
                if (g.ca != null) caSessions.remove(g.ca.access);
                return new Answer(200, new JSONObject().put("success", true));
            }
            default:
                return forgeError(404, "NOT_FOUND");
        }
    }

    /** A new six-digit code for the contact, or null while the last one is under a minute old. */
    private String send(String service, String contact) {
        String key = service + " " + contact;
        long now = System.currentTimeMillis();
        Long last = sentAt.get(key);
        if (last != null && now - last < 60_000) return null;
        sentAt.put(key, now);
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(key, code);
        return code;
    }

    /** A code holds for one sign-in. */
    private boolean verify(String service, String contact, String code) {
        String key = service + " " + contact;
        if (code.isEmpty() || !code.equals(codes.get(key))) return false;
        codes.remove(key);
        return true;
    }

    private Answer latticeGrant(Account a, Ca ca) throws JSONException {
        String access = token();
        String refresh = token();
        latticeTokens.put(access, new Grant(a, ca));
        latticeRefresh.put(refresh, access);
        JSONObject data = new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("expires_in", 7200).put("user", a.json());
        if (ca != null) data.put("ca_session", ca.json());
        return ok(data);
    }

    private Answer forgeGrant(Account a, Ca ca) throws JSONException {
        String sid = token();
        forgeSessions.put(sid, new Grant(a, ca));
        JSONObject out = new JSONObject().put("success", true).put("user", a.json());
        if (ca != null) out.put("ca_session", ca.json());
        Answer answer = new Answer(200, out);
        answer.cookie = "forge_sid=" + sid + "; Path=/; HttpOnly";
        return answer;
    }

    /** The account's open CA session, else a new one. */
    private Ca caOf(Account a) {
        for (Ca ca : caSessions.values()) if (ca.account == a) return ca;
        Ca ca = new Ca(a, token(), token(), token());
        caSessions.put(ca.access, ca);
        return ca;
    }

    private Account byPassword(JSONObject body) {
        Account a = find(body.optString("account"));
        return a != null && a.password.equals(body.optString("password")) ? a : null;
    }

    private Account find(String key) {
        for (Account a : accounts) {
            if (a.user.equals(key) || a.phone.equals(key) || a.email.equals(key)) return a;
        }
        return null;
    }

    private static String contact(JSONObject body) {
        return body.has("phone") ? body.optString("phone") : body.optString("email");
    }

    private static String bearer(HttpExchange ex) {
        String value = ex.getRequestHeaders().getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7) : "";
    }

    private static String sessionCookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        for (String pair : header == null ? new String[0] : header.split(";")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && "forge_sid".equals(kv[0])) return kv[1];
        }
        return "";
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static Answer ok(JSONObject data) throws JSONException {
        return new Answer(200, new JSONObject().put("status", "ok").put("data", data));
    }

    private static Answer latticeError(int status, String code, String message) throws JSONException {
        JSONObject error = new JSONObject().put("code", code).put("message", message);
        return new Answer(status, new JSONObject().put("status", "error").put("error", error));
    }

    private static Answer forgeError(int status, String error) throws JSONException {
        return new Answer(status, new JSONObject().put("success", false).put("error", error));
    }

    private static final class Answer {
        final int status;
        final JSONObject json;
        String cookie;

        Answer(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }
    }

    private static final class Account {
        final String user, password, phone, email, name, org;
        final boolean ca;

        Account(String[] f) {
            user = f[0];
            password = f[1];
            phone = f[2];
            email = f[3];
            name = f[4];
            org = f[5];
            ca = "ca".equals(f[6]);
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("username", user).put("display_name", name).put("org_name", org)
                    .put("phone", phone).put("email", email);
        }
    }

    private static final class Ca {
        final Account account;
        final String access, refresh, jti;

        Ca(Account account, String access, String refresh, String jti) {
            this.account = account;
            this.access = access;
            this.refresh = refresh;
            this.jti = jti;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("access_token", access).put("refresh_token", refresh)
                    .put("expires_in", 7200).put("jti", jti);
        }
    }

    private static final class Grant {
        final Account account;
        final Ca ca;

        Grant(Account account, Ca ca) {
            this.account = account;
            this.ca = ca;
        }
    }
}
