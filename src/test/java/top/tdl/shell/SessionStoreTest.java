/*
 * Saves one session twice through SessionStore and reads it back. It checks that a session without
 * forge cookies is not loaded, that a blank account keeps the earlier saved name, and that no
 * value in the tdl_session preferences file holds the access token in clear.
 */
package top.tdl.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** SessionStore's rules: encrypted, whole sessions only, and the last account kept. */
public class SessionStoreTest extends ShellCase {
    @Test
    public void storeRules() {
        Context context = RuntimeEnvironment.getApplication();
        SessionStore store = new SessionStore(context);
        SessionStore.Session s = new SessionStore.Session();
        s.account = "zhangsan";
        s.latticeAccess = "access-token";
        s.latticeRefresh = "refresh-token";
        store.save(s);
        assertNull(store.load());  // lattice without forge is half a session

        s.forgeCookies.add("forge_sid=abc");
        s.account = " ";
        store.save(s);
        assertEquals("access-token", store.load().latticeAccess);
        assertEquals("zhangsan", store.savedAccount());
        // Only the stored values are scanned, not the keys they are stored under.
        for (Object value : context.getSharedPreferences("tdl_session", Context.MODE_PRIVATE).getAll().values()) {
            assertFalse(String.valueOf(value).contains("access-token"));
        }
    }
}
