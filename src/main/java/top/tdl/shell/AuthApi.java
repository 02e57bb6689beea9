/*
 * Signs a desktop client into two services, "lattice" and "forge", and builds one session that is
 * valid on both. Password sign-in posts to both services in parallel on a small daemon pool. Code
 * sign-in goes only to the service that sent the code. In either case, a CA token set returned by
 * one service is posted to the other service's adopt endpoint so that both sides end up signed in.
 * Every HTTP call runs through post/get, then base, then execute, which folds transport failures
 * into status 0 and collects Set-Cookie values and parsed JSON into a Raw; the parse methods turn
 * a Raw into LoginParsed, and applyLattice/applyUser copy results into a SessionStore.Session.
 * Outcomes reach callers as Attempt or Send objects carrying a user-facing message, with
 * errorText/friendly mapping server error codes to fixed texts.
 */
package top.tdl.shell;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class AuthApi {
    /**
     * Can be overridden by the tdl.forge system property; base() picks the Origin header by
     * checking whether a URL starts with this prefix, so every forge URL must be built from it.
     */
    static final String FORGE = System.getProperty("tdl.forge", "https://forge.desk.example");
    static final String FORGE_HOME = FORGE + "/workspace.html";

    /**
     * Can be overridden by tdl.lattice; any URL that does not start with FORGE is sent with this
     * Origin.
     */
    static final String LATTICE = System.getProperty("tdl.lattice", "https://mesh.desk.example");
    static final String LATTICE_HOME = LATTICE + "/workbench";

    /**
     * Header name, sent with value "1" on every request.
     */
    private static final String CLIENT = "X-3TDL-Desktop";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Redirects are not followed, so a 3xx reaches execute as its own status, and every parser
     * then treats it as a failure because it is outside 200–299. The 30-second call timeout bounds
     * each whole call and sits below the 35-second waits in signInPassword.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Two threads let both password logins run at the same time; daemon threads keep pending calls
     * from holding the JVM open.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "tdl-auth");
        t.setDaemon(true);
        return t;
    });

    /**
     * On success, Send.sender names the service that sent the code ("lattice" or "forge"); callers
     * pass that value back to signInCode as target.
     */
    Send sendCode(String account) {
        String kind = kindOf(account);
        // A code can only go to a phone or an email address, so anything kindOf does not recognise
        // is rejected before any request is made.
        if ("username".equals(kind)) {
            return new Send(false, "验证码登录请输入手机号或邮箱", "");
        }
        JSONObject body = new JSONObject();
        try {
            body.put("scene", "login");
            body.put("phone".equals(kind) ? "phone" : "email", account);
        } catch (Exception e) {
            return new Send(false, "登录参数不完整，请检查输入", "");
        }
        // Lattice is asked first, and any answer with status 1–499 is final, errors included. For
        // example, a 429 goes straight to readSend with no forge call, while a 503 or no
        // connection at all falls through to forge.
        Raw lattice = post(LATTICE + "/api/v1/auth/send-code", body, null);
        if (lattice.status != 0 && lattice.status < 500) {
            return readSend(lattice, "lattice");
        }
        // Lattice unreachable or failing on its side: fall back to the forge service
        Raw forge = post(FORGE + "/api/auth/send-code", body, null);
        // The connection message only applies when neither service answered; otherwise the forge
        // result is used, even when lattice had returned 5xx.
        if (lattice.status == 0 && forge.status == 0) {
            return new Send(false, firstText(lattice.message, forge.message, "验证码请求超时，请稍后再试"), "");
        }
        return readSend(forge, "forge");
    }

    Attempt signInPassword(String account, String password) {
        if (account.isEmpty() || password.isEmpty()) {
            return fail("请填写完整的账号与密码");
        }
        // The two services take different bodies: lattice also needs auth_type, while forge takes
        // only account and password.
        JSONObject latticeBody = new JSONObject();
        JSONObject forgeBody = new JSONObject();
        try {
            latticeBody.put("auth_type", "ca_password");
            latticeBody.put("account", account);
            latticeBody.put("password", password);
            forgeBody.put("account", account);
            forgeBody.put("password", password);
        } catch (Exception e) {
            return fail("登录参数不完整，请检查输入");
        }
        // Both calls start before either one is awaited, so the total wait is about the slower of
        // the two rather than their sum.
        CompletableFuture<Raw> latticeCall = CompletableFuture.supplyAsync(
                () -> post(LATTICE + "/api/v1/auth/login", latticeBody, null), pool);
        CompletableFuture<Raw> forgeCall = CompletableFuture.supplyAsync(
                () -> post(FORGE + "/api/auth/login", forgeBody, null), pool);
        Raw lattice;
        Raw forge;
        try {
            // The waits run one after another, so the forge call can get up to 35 more seconds.
            // Any exception from get, such as a timeout or an interruption, fails the whole
            // attempt; HTTP failures do not throw here, because execute already turns them into
            // status 0.
            lattice = latticeCall.get(35, TimeUnit.SECONDS);
            forge = forgeCall.get(35, TimeUnit.SECONDS);
        } catch (Exception e) {
            return fail("认证请求超时，请稍后再试");
        }
        return finishPassword(account, lattice, forge);
    }

    /**
     * target is expected to be Send.sender from sendCode; any value other than "forge", including
     * "" or null, sends the code to lattice.
     */
    Attempt signInCode(String account, String code, String target) {
        String kind = kindOf(account);
        if ("username".equals(kind)) {
            return fail("验证码登录请输入手机号或邮箱");
        }
        if (code.isEmpty()) {
            return fail("请输入收到的验证码");
        }
        boolean sentByForge = "forge".equals(target);
        // Forge uses a separate path for phone and email with no auth_type, while lattice uses its
        // single login path with auth_type ca_sms or ca_email.
        Raw raw = sentByForge
                ? post(FORGE + codePath(kind), codeBody(kind, account, code, false), null)
                : post(LATTICE + "/api/v1/auth/login", codeBody(kind, account, code, true), null);
        LoginParsed parsed = sentByForge ? parseForge(raw) : parseLattice(raw);
        if (!parsed.ok) {
            return fail(parsed.message);
        }
        // The CA token set is required, because the other service can only be signed in by
        // adopting it.
        if (parsed.ca == null) {
            return fail("仅支持 CA 账号登录");
        }
        SessionStore.Session session = new SessionStore.Session();
        session.account = account;
        // The CA session from the service that verified the code is adopted by the other one
        if (sentByForge) {
            // The forge cookies from the verifying response become the forge side of the session,
            // and the user is applied before lattice adopts the CA session.
            session.forgeCookies.addAll(raw.cookies);
            applyUser(session, parsed.user);
            LoginParsed adopted = parseLattice(post(LATTICE + "/api/v1/auth/adopt", caBody(parsed.ca), null));
            if (!adopted.ok) {
                return fail(blank(adopted.message) ? "晶格的 CA 会话未建立，请使用统一 CA 账号登录" : adopted.message);
            }
            applyLattice(session, adopted);
        } else {
            applyLattice(session, parsed);
            Raw adopt = post(FORGE + "/api/auth/adopt", caBody(parsed.ca), null);
            LoginParsed forge = parseForge(adopt);
            if (!forge.ok) {
                return fail(blank(forge.message) ? "智铸的 CA 会话未建立，请使用统一 CA 账号登录" : forge.message);
            }
            // Clearing first drops any cookies the session already holds, so only the cookies from
            // the adopt response remain.
            session.forgeCookies.clear();
            session.forgeCookies.addAll(adopt.cookies);
            applyUser(session, forge.user);
        }
        // ready still rejects the attempt if either side is missing or no forge cookie arrived.
        return ready(session);
    }

    /**
     * Checks the stored lattice access token against /me, refreshing it once if it is rejected,
     * then checks the stored forge cookies. A side that gives no response (status 0) only marks
     * the attempt offline and keeps its stored credentials, so a session can be restored with no
     * network.
     */
    Attempt restore(SessionStore.Session saved) {
        Attempt out = new Attempt();
        out.session = saved;
        Raw lattice = get(LATTICE + "/api/v1/auth/me", "Bearer " + saved.latticeAccess, null);
        if (lattice.status == 0) {
            out.offline = true;
        } else if (!latticeMeOk(lattice)) {
            LoginParsed refreshed = parseLatticeRefresh(
                    post(LATTICE + "/api/v1/auth/refresh", refreshBody(saved.latticeRefresh), null),
                    saved.latticeRefresh
            );
            if (!refreshed.ok) {
                return fail("登录已失效，请重新登录");
            }
            // The refreshed tokens replace the saved ones; the refresh token keeps its old value
            // if the response omits a new one.
            applyLattice(saved, refreshed);
        } else {
            // Lattice /me wraps the user in data, while forge /me puts it under user.
            JSONObject data = lattice.object == null ? null : lattice.object.optJSONObject("data");
            applyUser(saved, data);
        }
        Raw forge = get(FORGE + "/api/auth/me", null, cookieHeader(saved.forgeCookies));
        if (forge.status == 0) {
            out.offline = true;
        } else if (!forgeMeOk(forge)) {
            // There is no forge refresh path, so rejected cookies end the restore.
            return fail("智铸登录已失效，请重新登录");
        } else if (forge.object != null) {
            applyUser(saved, forge.object.optJSONObject("user"));
        }
        // ok depends only on whether the session holds both sides, so an offline restore succeeds
        // whenever the saved session had both.
        out.ok = saved.hasLattice() && saved.hasForge();
        out.session = saved;
        if (!out.ok) {
            out.message = "登录已失效，请重新登录";
        }
        return out;
    }

    /**
     * Each logout call's result is ignored, so a failure on one service does not stop the other.
     */
    void logout(SessionStore.Session session) {
        if (session == null) {
            return;
        }
        if (session.hasLattice()) {
            JSONObject body = new JSONObject();
            try {
                body.put("refresh_token", session.latticeRefresh);
            } catch (Exception ignored) {
                // If put fails, an empty body is sent instead, so the lattice logout call still
                // goes out.
                body = new JSONObject();
            }
            post(LATTICE + "/api/v1/auth/logout", body, "Bearer " + session.latticeAccess, null);
        }
        if (session.hasForge()) {
            post(FORGE + "/api/auth/logout", new JSONObject(), null, cookieHeader(session.forgeCookies));
        }
    }

    /**
     * If lattice accepts the password but returns no CA, the attempt is rejected even if forge
     * succeeded. Otherwise, each side that failed is filled in by adopting the shared CA,
     * preferring lattice's CA over forge's. For example, if lattice gives 401 and forge succeeds
     * with a CA, lattice adopts forge's CA and both sides are set.
     */
    private Attempt finishPassword(String account, Raw lattice, Raw forge) {
        LoginParsed lat = parseLattice(lattice);
        LoginParsed fg = parseForge(forge);
        Ca shared = lat.ca != null ? lat.ca : fg.ca;
        if (lat.ok && lat.ca == null) {
            return fail("仅支持 CA 账号登录");
        }
        SessionStore.Session session = new SessionStore.Session();
        session.account = account;
        if (lat.ok) {
            applyLattice(session, lat);
        } else if (shared != null) {
            LoginParsed adopted = parseLattice(post(LATTICE + "/api/v1/auth/adopt", caBody(shared), null));
            if (adopted.ok) {
                applyLattice(session, adopted);
            } else if (blank(lat.message)) {
                lat.message = adopted.message;
            }
        }
        // A forge success with no Set-Cookie counts as not signed in and falls through to adopt.
        if (fg.ok && !forge.cookies.isEmpty()) {
            session.forgeCookies.addAll(forge.cookies);
            applyUser(session, fg.user);
        } else if (shared != null) {
            Raw adopt = post(FORGE + "/api/auth/adopt", caBody(shared), null);
            LoginParsed adopted = parseForge(adopt);
            if (adopted.ok) {
                session.forgeCookies.clear();
                session.forgeCookies.addAll(adopt.cookies);
                applyUser(session, adopted.user);
            } else if (blank(fg.message)) {
                fg.message = adopted.message;
            }
        }
        if (session.hasLattice() && session.hasForge()) {
            return ready(session);
        }
        // Lattice's message is reported whenever the lattice side is missing; forge's message is
        // used only when lattice is set.
        String message = !session.hasLattice() ? lat.message : fg.message;
        if (blank(message)) {
            message = "CA 认证未成功，请检查输入";
        }
        // When neither service answered, the connection text from lattice takes priority.
        return fail(lattice.status == 0 && forge.status == 0
                ? firstText(lattice.message, forge.message, message)
                : message);
    }

    /**
     * Final gate for every success path; the check for empty forge cookies also covers code
     * sign-in, where forge cookies come straight from a response.
     */
    private static Attempt ready(SessionStore.Session session) {
        if (!session.hasLattice() || !session.hasForge()) {
            return fail("CA 认证未成功，请检查输入");
        }
        if (session.forgeCookies.isEmpty()) {
            return fail("智铸的 CA 会话未建立，请使用统一 CA 账号登录");
        }
        Attempt out = new Attempt();
        out.ok = true;
        out.session = session;
        return out;
    }

    /**
     * A blank message is replaced by the generic text, so a failed Attempt always carries
     * something to show.
     */
    private static Attempt fail(String message) {
        Attempt out = new Attempt();
        out.ok = false;
        out.message = blank(message) ? "CA 认证未成功，请检查输入" : message;
        return out;
    }

    private Raw post(String url, JSONObject body, String cookie) {
        return post(url, body, null, cookie);
    }

    /**
     * A null body is sent as "{}"; a non-empty bearer value becomes the Authorization header.
     */
    private Raw post(String url, JSONObject body, String bearer, String cookie) {
        Request request = base(url, bearer, cookie)
                .post(RequestBody.create(JSON, body == null ? "{}" : body.toString()))
                .build();
        return execute(request);
    }

    private Raw get(String url, String bearer, String cookie) {
        Request request = base(url, bearer, cookie).get().build();
        return execute(request);
    }

    /**
     * Origin and Referer are derived from the URL prefix, and the Cookie header is added only when
     * it is non-empty.
     */
    private Request.Builder base(String url, String bearer, String cookie) {
        String origin = url.startsWith(FORGE) ? FORGE : LATTICE;
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Origin", origin)
                .header("Referer", origin + "/")
                .header(CLIENT, "1");
        if (bearer != null && !bearer.isEmpty()) {
            builder.header("Authorization", bearer);
        }
        if (cookie != null && !cookie.isEmpty()) {
            builder.header("Cookie", cookie);
        }
        return builder;
    }

    /**
     * Never throws: a connect error, timeout or body read failure leaves status 0 with a
     * connection message. A body that is not JSON leaves object null and gets a generic message
     * for 5xx or 4xx only; a 2xx response that is not JSON keeps an empty message.
     */
    private Raw execute(Request request) {
        Raw out = new Raw();
        try (Response response = http.newCall(request).execute()) {
            out.status = response.code();
            // Set-Cookie values are kept whole, attributes included; cookieHeader strips them to
            // name=value pairs later.
            out.cookies.addAll(response.headers("Set-Cookie"));
            String text = response.body() == null ? "" : response.body().string();
            out.body = text;
            if (!text.isEmpty()) {
                try {
                    out.object = new JSONObject(text);
                } catch (Exception ignored) {
                    out.object = null;
                }
            }
            if (out.object == null && out.status >= 500) {
                out.message = "认证服务暂时繁忙，请稍后再试";
            } else if (out.object == null && out.status >= 400) {
                out.message = "认证服务响应异常，请稍后再试";
            }
        } catch (Exception e) {
            out.status = 0;
            out.message = "无法连接认证服务，请检查网络后重试";
        }
        return out;
    }

    /**
     * Checks run in order: no response, then a body that is not JSON, then HTTP or envelope
     * errors, then a payload that reports delivered or ok as false. When the response has no data
     * object, the whole object is read instead, so both wrapped and flat replies are handled.
     */
    private Send readSend(Raw raw, String sender) {
        if (raw.status == 0) {
            return new Send(false, firstText(raw.message, "验证码请求超时，请稍后再试"), "");
        }
        if (raw.object == null) {
            return new Send(false, firstText(raw.message, "验证码服务响应异常，请稍后再试"), "");
        }
        JSONObject data = raw.object.optJSONObject("data");
        if (data == null) {
            data = raw.object;
        }
        if (raw.status >= 400 || "error".equals(raw.object.optString("status"))
                || (raw.object.has("success") && !raw.object.optBoolean("success"))) {
            return new Send(false, errorText(raw, "验证码未能发出"), "");
        }
        if ((data.has("delivered") && !data.optBoolean("delivered"))
                || (data.has("ok") && !data.optBoolean("ok"))) {
            return new Send(false, friendly(data.optString("error", data.optString("message")), "验证码未能发出"), "");
        }
        // When the server returns a mock_code, it is shown in the message rather than the normal
        // "sent" text.
        String mock = data.optString("mock_code", "");
        String message = mock.isEmpty() ? "验证码已发送，请注意查收" : "测试验证码：" + mock;
        return new Send(true, message, sender);
    }

    /**
     * Success requires a 2xx status, status "ok" or "success", and a data object holding non-empty
     * access and refresh tokens; anything else is a failure carrying a friendly message.
     */
    private static LoginParsed parseLattice(Raw raw) {
        LoginParsed out = new LoginParsed();
        if (raw.status == 0) {
            out.message = firstText(raw.message, "无法连接认证服务，请检查网络后重试");
            return out;
        }
        JSONObject data = raw.object == null ? null : raw.object.optJSONObject("data");
        String status = raw.object == null ? "" : raw.object.optString("status");
        if (raw.status < 200 || raw.status >= 300 || data == null
                || (!"ok".equals(status) && !"success".equals(status))
                || data.optString("access_token").isEmpty()
                || data.optString("refresh_token").isEmpty()) {
            out.message = errorText(raw, "CA 认证未成功，请检查输入");
            out.codeUsed = codeUsed(out.message);
            return out;
        }
        out.ok = true;
        out.access = data.optString("access_token");
        out.refresh = data.optString("refresh_token");
        out.expires = data.optInt("expires_in");
        out.user = data.optJSONObject("user");
        out.ca = readCa(data);
        return out;
    }

    /**
     * Looser than parseLattice: it accepts a flat or wrapped reply, requires only an access token,
     * and rejects the envelope only when status is "error". Every failure carries the same fixed
     * text, whatever the server said.
     */
    private static LoginParsed parseLatticeRefresh(Raw raw, String oldRefresh) {
        LoginParsed out = new LoginParsed();
        JSONObject data = raw.object == null ? null : raw.object.optJSONObject("data");
        if (data == null) {
            data = raw.object;
        }
        if (raw.status < 200 || raw.status >= 300 || data == null
                || "error".equals(raw.object == null ? "" : raw.object.optString("status"))
                || data.optString("access_token").isEmpty()) {
            out.message = "登录已失效，请重新登录";
            return out;
        }
        out.ok = true;
        out.access = data.optString("access_token");
        out.refresh = data.optString("refresh_token", oldRefresh);
        out.expires = data.optInt("expires_in");
        out.user = data.optJSONObject("user");
        return out;
    }

    /**
     * Success requires a 2xx status and success true. Forge leaves access, refresh and expires at
     * their defaults; its session lives in the response cookies.
     */
    private static LoginParsed parseForge(Raw raw) {
        LoginParsed out = new LoginParsed();
        if (raw.status == 0) {
            out.message = firstText(raw.message, "无法连接认证服务，请检查网络后重试");
            return out;
        }
        if (raw.status < 200 || raw.status >= 300 || raw.object == null || !raw.object.optBoolean("success")) {
            out.message = errorText(raw, "智铸登录未成功");
            out.codeUsed = codeUsed(out.message);
            return out;
        }
        out.ok = true;
        out.user = raw.object.optJSONObject("user");
        out.ca = readCa(raw.object);
        return out;
    }

    /**
     * Valid when the reply is 2xx, status is "ok" or "success", and a data object is present.
     */
    private static boolean latticeMeOk(Raw raw) {
        return raw.status >= 200 && raw.status < 300 && raw.object != null
                && ("ok".equals(raw.object.optString("status")) || "success".equals(raw.object.optString("status")))
                && raw.object.optJSONObject("data") != null;
    }

    /**
     * Valid only when the reply is 2xx and authenticated is true.
     */
    private static boolean forgeMeOk(Raw raw) {
        return raw.status >= 200 && raw.status < 300 && raw.object != null
                && raw.object.optBoolean("authenticated");
    }

    /**
     * ca_session is preferred over ca; a block without an access token yields null, which callers
     * treat as no CA at all.
     */
    private static Ca readCa(JSONObject object) {
        JSONObject value = object.optJSONObject("ca_session");
        if (value == null) {
            value = object.optJSONObject("ca");
        }
        if (value == null || value.optString("access_token").isEmpty()) {
            return null;
        }
        Ca ca = new Ca();
        ca.access = value.optString("access_token");
        ca.refresh = value.optString("refresh_token");
        ca.expires = value.optInt("expires_in");
        ca.jti = value.optString("jti");
        return ca;
    }

    /**
     * A null refresh or jti is sent as an empty string; access and expires are sent as they are.
     */
    private static JSONObject caBody(Ca ca) {
        JSONObject body = new JSONObject();
        try {
            body.put("access_token", ca.access);
            body.put("refresh_token", ca.refresh == null ? "" : ca.refresh);
            body.put("expires_in", ca.expires);
            body.put("jti", ca.jti == null ? "" : ca.jti);
        } catch (Exception ignored) {
        }
        return body;
    }

    private static JSONObject refreshBody(String refresh) {
        JSONObject body = new JSONObject();
        try {
            body.put("refresh_token", refresh == null ? "" : refresh);
        } catch (Exception ignored) {
        }
        return body;
    }

    /**
     * Only the lattice body carries auth_type, chosen from the account kind; both bodies send the
     * account under phone or email.
     */
    private static JSONObject codeBody(String kind, String account, String code, boolean lattice) {
        JSONObject body = new JSONObject();
        try {
            if (lattice) {
                body.put("auth_type", "phone".equals(kind) ? "ca_sms" : "ca_email");
            }
            body.put("phone".equals(kind) ? "phone" : "email", account);
            body.put("code", code);
        } catch (Exception ignored) {
        }
        return body;
    }

    private static String codePath(String kind) {
        return "phone".equals(kind) ? "/api/auth/login-sms" : "/api/auth/login-email";
    }

    static String kindOf(String value) {
        if (value != null && value.matches("^1[3-9]\\d{9}$")) {
            return "phone";
        }
        if (value != null && value.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) {
            return "email";
        }
        return "username";
    }

    /**
     * Keeps only the name=value part before the first semicolon of each Set-Cookie value. For
     * example, ["sid=abc; Path=/; HttpOnly", "flag"] gives "sid=abc", because "flag" has no "="
     * and is skipped.
     */
    static String cookieHeader(List<String> values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                continue;
            }
            String pair = value.split(";", 2)[0].trim();
            if (!pair.contains("=")) {
                continue;
            }
            if (out.length() > 0) {
                out.append("; ");
            }
            out.append(pair);
        }
        return out.toString();
    }

    /**
     * Overwrites all three token fields, even with empty values, then merges the user.
     */
    private static void applyLattice(SessionStore.Session session, LoginParsed parsed) {
        session.latticeAccess = parsed.access;
        session.latticeRefresh = parsed.refresh;
        session.latticeExpires = parsed.expires;
        applyUser(session, parsed.user);
    }

    /**
     * Each field is overwritten only by a non-empty, well-formed value, so details from an earlier
     * call survive a sparser response. The account is filled only when it is still empty.
     */
    private static void applyUser(SessionStore.Session session, JSONObject user) {
        if (user == null) {
            return;
        }
        String name = first(user, "display_name", "user_name", "nickname", "name", "username");
        if (!name.isEmpty()) {
            session.name = name;
        }
        String org = user.optString("org_name", "");
        if (!org.isEmpty()) {
            session.org = org;
        }
        String phone = first(user, "phone", "mobile");
        if (phone.matches("^1[3-9]\\d{9}$")) {
            session.phone = phone;
        }
        String email = user.optString("email", "");
        if (email.contains("@")) {
            session.email = email;
        }
        if (session.account == null || session.account.isEmpty()) {
            session.account = first(user, "account", "username", "phone", "email");
        }
    }

    /**
     * The text comes from the top-level message, else error.message, else error_code; the code
     * comes from error.code or a string error, else error_code. The text wins over the code. For
     * example, {"error":"RATE_LIMITED"} gives code RATE_LIMITED, which friendly turns into the
     * rate-limit text.
     */
    private static String errorText(Raw raw, String fallback) {
        if (raw.object == null) {
            return firstText(raw.message, fallback);
        }
        Object nested = raw.object.opt("error");
        String message = raw.object.optString("message", "");
        String code = "";
        if (nested instanceof JSONObject) {
            JSONObject value = (JSONObject) nested;
            code = value.optString("code");
            if (message.isEmpty()) {
                message = value.optString("message");
            }
        } else if (nested instanceof String) {
            code = (String) nested;
        }
        if (message.isEmpty()) {
            message = raw.object.optString("error_code");
        }
        if (code.isEmpty()) {
            code = raw.object.optString("error_code");
        }
        return friendly(firstText(message, code), fallback);
    }

    /**
     * Substring checks run before the exact-code switch; text that matches none of them is
     * returned unchanged.
     */
    private static String friendly(String text, String fallback) {
        String value = unwrap(text);
        if (value.isEmpty()) {
            return fallback;
        }
        String lower = value.toLowerCase();
        if (lower.contains("too many requests") || lower.contains("rate limited") || "RATE_LIMITED".equals(value)) {
            return "验证码发送过于频繁，请稍后再试";
        }
        if (codeUsed(value)) {
            return "验证码已失效，请重新获取";
        }
        if (lower.contains("invalid code")) {
            return "验证码不正确，请核对后重试";
        }
        if (lower.contains("code expired")) {
            return "验证码已过期，请重新获取";
        }
        switch (value) {
            case "LOGIN_FAILED":
            case "CA_LOGIN_FAILED":
            case "用户名或密码错误":
                return "账号或密码不正确";
            case "MISSING_CREDENTIALS":
                return "请填写完整的账号与密码";
            case "CA_ONLY":
                return "仅支持 CA 账号登录";
            case "ACCOUNT_DISABLED":
                return "当前账号已被停用，请联系管理员";
            case "ORG_MISMATCH":
                return "账号所属机构不匹配";
            case "UNAUTHENTICATED":
            case "UNAUTHORIZED":
                return "登录状态已过期，请重新登录";
            case "INVALID_BODY":
                return "登录参数不完整，请检查输入";
            case "SEND_CODE_FAILED":
            case "CA_SEND_CODE_FAILED":
                return "验证码发送失败，请稍后再试";
            default:
                return value;
        }
    }

    // Error texts may themselves be JSON documents; dig out the innermost message
    private static String unwrap(String text) {
        // Recursion stops when the nested value is empty or equal to the current text. Text that
        // cannot be parsed, including a JSON array, is returned trimmed.
        if (text == null) {
            return "";
        }
        String value = text.trim();
        if (value.startsWith("{") || value.startsWith("[")) {
            try {
                String nested = first(new JSONObject(value), "message", "Message", "error", "detail");
                if (!nested.isEmpty() && !nested.equals(value)) {
                    value = unwrap(nested);
                }
            } catch (Exception ignored) {
            }
        }
        return value;
    }

    /**
     * Matches after unwrapping and lowercasing, so a message nested in a JSON document is still
     * detected.
     */
    static boolean codeUsed(String text) {
        String value = unwrap(text).toLowerCase();
        return value.contains("code already used")
                || value.contains("验证码已使用")
                || value.contains("验证码已失效");
    }

    /**
     * Skips the literal text "null", which is what a JSON null reads as through optString.
     */
    private static String first(JSONObject object, String... names) {
        for (String name : names) {
            String value = object.optString(name, "").trim();
            if (!value.isEmpty() && !"null".equals(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Returns the first non-blank value trimmed, or "" when all are blank or null.
     */
    private static String firstText(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * On failure, sender is "".
     */
    static final class Send {
        final boolean ok;
        final String message;
        final String sender;

        Send(boolean ok, String message, String sender) {
            this.ok = ok;
            this.message = message;
            this.sender = sender;
        }
    }

    /**
     * offline is set only by restore, for a service that gave no response.
     */
    static final class Attempt {
        boolean ok;
        boolean offline;
        SessionStore.Session session;
        String message = "";
    }

    /**
     * status 0 means no HTTP response arrived; object is null when the body was empty or not JSON.
     */
    private static final class Raw {
        int status;
        String body = "";
        JSONObject object;
        String message = "";
        final List<String> cookies = new ArrayList<>();
    }

    /**
     * access, refresh and expires are filled only by the lattice parsers; ca is null when the
     * response carried no usable CA block.
     */
    private static final class LoginParsed {
        boolean ok;
        String message = "";
        boolean codeUsed;
        String access = "";
        String refresh = "";
        int expires;
        JSONObject user;
        Ca ca;
    }

    /**
     * CA tokens as read from a login response and sent again to an adopt endpoint.
     */
    private static final class Ca {
        String access = "";
        String refresh = "";
        int expires;
        String jti = "";
    }
}
