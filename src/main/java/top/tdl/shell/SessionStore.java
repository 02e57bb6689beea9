/*
 * Keeps one login session as a JSON string under a single key in an encrypted SharedPreferences
 * file, plus the last non-blank account under a second key so it can be prefilled later. save
 * writes the whole Session and load rebuilds it, returning null unless both lattice tokens and at
 * least one forge cookie are present. clear drops only the session key. All store methods
 * synchronize on the instance, so a load never sees a save half done.
 */
package top.tdl.shell;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 加密保存的登录会话，另存最近账号供预填。 */
final class SessionStore {
    /**
     * Mutable holder that load fills from JSON and save writes back; the string fields start empty
     * rather than null.
     */
    static final class Session {
        String account = "";
        String name = "";
        String phone = "";
        String email = "";
        String org = "";
        String latticeAccess = "";
        String latticeRefresh = "";
        int latticeExpires;
        final List<String> forgeCookies = new ArrayList<>();
        String lastProduct = "lattice";

        /**
         * Both tokens must be non-empty; a whitespace-only token still counts, because isEmpty is
         * used here, not blank.
         */
        boolean hasLattice() { return latticeAccess != null && !latticeAccess.isEmpty()
                && latticeRefresh != null && !latticeRefresh.isEmpty(); }

        boolean hasForge() { return !forgeCookies.isEmpty(); }

        /** 晶格令牌的 JSON 形式。 */
        String tokenJson() {
            // Any JSON error gives an empty string instead of an exception.
            try {
                JSONObject o = new JSONObject();
                o.put("access_token", latticeAccess);
                o.put("refresh_token", latticeRefresh);
                o.put("expires_in", latticeExpires);
                return o.toString();
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Falls back from name to account, then to the fixed "3TDL".
         */
        String displayName() {
            if (!blank(name)) return name;
            if (!blank(account)) return account;
            return "3TDL";
        }

        String detail() {
            // Picks the masked phone, else the email, else the account, which may itself be empty.
            String who = !blank(phone) ? maskPhone(phone) : (!blank(email) ? email : account);
            // For example, org "R&D" with phone "13812345678" gives "R&D · 138****5678".
            if (!blank(org) && !blank(who)) return org + " · " + who;
            if (!blank(org)) return org;
            return who == null ? "" : who;
        }
    }

    /**
     * The file name and both keys must stay unchanged, or sessions saved earlier can no longer be
     * found.
     */
    private static final String FILE = "tdl_session";
    private static final String KEY = "suite";
    private static final String ACCOUNT = "saved_account";
    private final SharedPreferences prefs;

    /**
     * Any failure to build the AES256-GCM master key or open the encrypted file becomes an
     * IllegalStateException, so no store exists without encryption.
     */
    SessionStore(Context c) {
        try {
            MasterKey key = new MasterKey.Builder(c)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            prefs = EncryptedSharedPreferences.create(
                    c,
                    FILE,
                    key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            throw new IllegalStateException("无法安全保存登录状态", e);
        }
    }

    synchronized Session load() {
        String raw = prefs.getString(KEY, "");
        // A missing or empty value means no session.
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(raw);
            Session s = new Session();
            // optString returns "" for missing keys, which keeps the fields non-null.
            s.account = o.optString("account");
            s.name = o.optString("name");
            s.phone = o.optString("phone");
            s.email = o.optString("email");
            s.org = o.optString("org");
            s.latticeAccess = o.optString("latticeAccess");
            s.latticeRefresh = o.optString("latticeRefresh");
            s.latticeExpires = o.optInt("latticeExpires");
            s.lastProduct = o.optString("lastProduct", "lattice");
            JSONArray cookies = o.optJSONArray("forgeCookies");
            if (cookies != null) {
                for (int i = 0; i < cookies.length(); i++) {
                    // Empty cookie entries are dropped, so an array of only empty strings fails
                    // hasForge.
                    String v = cookies.optString(i, "");
                    if (!v.isEmpty()) s.forgeCookies.add(v);
                }
            }
            // A partial session, such as tokens without cookies, is reported as no session at all.
            return s.hasLattice() && s.hasForge() ? s : null;
        } catch (Exception e) {
            // Malformed stored JSON is treated the same as no session.
            return null;
        }
    }

    synchronized void save(Session s) {
        try {
            JSONObject o = new JSONObject();
            o.put("account", s.account);
            o.put("name", s.name);
            o.put("phone", s.phone);
            o.put("email", s.email);
            o.put("org", s.org);
            o.put("latticeAccess", s.latticeAccess);
            o.put("latticeRefresh", s.latticeRefresh);
            o.put("latticeExpires", s.latticeExpires);
            // A null lastProduct is stored as the default that load also falls back to.
            o.put("lastProduct", s.lastProduct == null ? "lattice" : s.lastProduct);
            JSONArray cookies = new JSONArray();
            for (String v : s.forgeCookies) cookies.put(v);
            o.put("forgeCookies", cookies);
            // The session and the account go into one editor, so a single commit writes both.
            SharedPreferences.Editor e = prefs.edit().putString(KEY, o.toString());
            // A blank account leaves the previously saved account in place.
            if (!blank(s.account)) e.putString(ACCOUNT, s.account);
            e.commit();
        } catch (Exception ignored) {
            // 持久化失败时静默忽略。
        }
    }

    synchronized void clear() {
        // The commit is synchronous, so load right after sees no session.
        prefs.edit().remove(KEY).commit();
    }

    /** 最近保存的账号；清除会话时保留。 */
    synchronized String savedAccount() {
        return prefs.getString(ACCOUNT, "");
    }

    static boolean blank(String value) {
        // Whitespace-only strings count as blank.
        return value == null || value.trim().isEmpty();
    }

    static String maskPhone(String phone) {
        // Numbers shorter than 7 characters come back unchanged; "1234567" becomes "123****4567",
        // keeping the first 3 and last 4.
        if (phone == null || phone.length() < 7) return phone == null ? "" : phone;
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
