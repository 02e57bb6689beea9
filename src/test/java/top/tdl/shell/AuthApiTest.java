/*
 * Drives AuthApi directly against the shared AuthServer. It checks which service a code request
 * reaches, how code sign-in is refused, and how restoring a saved session meets outages, a bad
 * access token and an ended cookie session. The After step clears both outages, because the one
 * AuthServer serves every test in the sandbox.
 */
package top.tdl.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of AuthApi that the sign-in jobs rest on, against the sign-in stand-in. */
public class AuthApiTest extends ShellCase {
    private AuthApi api;

    @Before
    public void api() {
        api = new AuthApi();  // after the stand-in's addresses are set
    }

    @After
    public void servicesBack() {
        server.outage("lattice", null);
        server.outage("forge", null);
    }

    @Test
    public void sendCodeGoesToForgeOnlyWhenLatticeFails() {
        AuthApi.Send first = api.sendCode("zhangsan@tdl.example");
        assertEquals("lattice", first.sender);
        AuthApi.Send again = api.sendCode("zhangsan@tdl.example");  // a lattice 4xx is final
        // AuthServer refuses a second code for the same contact within 60 seconds with status 429,
        // which is where this too-frequent message comes from.
        assertFalse(again.ok);
        assertEquals("验证码发送过于频繁，请稍后再试", again.message);

        server.outage("lattice", 503);
        assertEquals("forge", api.sendCode("13812345678").sender);
        // Status 0 makes AuthServer drop the call unanswered, so a lost connection is expected to
        // fall back to forge just as the 503 did.
        server.outage("lattice", 0);
        assertEquals("forge", api.sendCode("lisi@tdl.example").sender);
        server.outage("forge", 0);
        AuthApi.Send none = api.sendCode("13912345678");
        assertFalse(none.ok);
        assertEquals("无法连接认证服务，请检查网络后重试", none.message);
    }

    @Test
    public void codeSignInRefusals() {
        assertEquals("验证码不正确，请核对后重试", api.signInCode("13812345678", "000000", "lattice").message);
        assertEquals("验证码不正确，请核对后重试", api.signInCode("13812345678", "000000", "forge").message);
        // The message is expected to be the prefix followed by the code, so cutting the prefix off
        // leaves the six digits AuthServer made.
        String code = api.sendCode("wangwu@tdl.example").message.substring("测试验证码：".length());
        assertEquals("仅支持 CA 账号登录", api.signInCode("wangwu@tdl.example", code, "lattice").message);
    }

    @Test
    public void restoreKeepsRefreshesOrEnds() {
        SessionStore.Session session = api.signInPassword("lisi", "Forge#2026").session;
        server.outage("lattice", 0);
        server.outage("forge", 0);
        AuthApi.Attempt offline = api.restore(session);
        assertTrue(offline.ok && offline.offline);
        servicesBack();

        session.latticeAccess = "expired";
        AuthApi.Attempt refreshed = api.restore(session);
        assertTrue(refreshed.ok);
        assertFalse(refreshed.offline);
        assertNotEquals("expired", refreshed.session.latticeAccess);

        session.forgeCookies.set(0, "forge_sid=ended");
        AuthApi.Attempt ended = api.restore(session);
        assertFalse(ended.ok);
        assertEquals("智铸登录已失效，请重新登录", ended.message);
    }
}
