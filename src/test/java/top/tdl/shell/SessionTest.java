/*
 * Launches MainActivity a second time over the first one's saved session to check resuming, then
 * opens the account sheet and signs out. Each new launch reads the encrypted store that the
 * earlier activity wrote, so what one activity saves decides what the next one shows.
 */
package top.tdl.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/** Job 4, resume at launch, and job 6, the account sheet and sign-out. */
public class SessionTest extends ShellCase {
    @Test
    public void savedSessionResumesOnLastProduct() {
        MainActivity first = signedIn();
        // Opening forge records it as the last product, which the next launch should show.
        first.findViewById(R.id.open_forge).performClick();

        MainActivity next = launch();
        settle(() -> suiteShown(next));
        assertEquals(View.VISIBLE, web(next, "forge").getVisibility());
        assertEquals(View.GONE, web(next, "lattice").getVisibility());
    }

    @Test
    public void endedSessionShowsFormWithReason() {
        MainActivity first = signedIn();
        // Logging out on the services behind the app's back leaves the session saved, so the next
        // launch finds that it no longer restores.
        new AuthApi().logout(saved(first));

        MainActivity next = launch();
        settle(() -> !message(next).isEmpty());
        assertEquals("登录已失效，请重新登录", message(next));
        assertFalse(suiteShown(next));
        assertNull(saved(next));
    }

    @Test
    public void sheetAndSignOut() {
        MainActivity a = signedIn();
        SessionStore.Session session = saved(a);
        a.findViewById(R.id.account_btn).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.sheet).getVisibility());
        assertEquals("张三", ((TextView) a.findViewById(R.id.sheet_name)).getText().toString());
        assertEquals("晶格研究院 · 138****5678", ((TextView) a.findViewById(R.id.sheet_detail)).getText().toString());

        a.findViewById(R.id.sheet_logout).performClick();
        assertFalse(suiteShown(a));
        assertEquals("已退出登录", message(a));
        // The account field keeps the last account after sign-out.
        assertEquals("zhangsan", ((EditText) a.findViewById(R.id.field_account)).getText().toString());
        assertNull(saved(a));
        // The forge cookies are cleared from the WebView cookie jar.
        assertNull(CookieManager.getInstance().getCookie("https://cast.studio.example/"));
        // The services are told in the background: the session no longer resumes there.
        settle(() -> !new AuthApi().restore(session).ok);
    }
}
