/*
 * Plays the calls that the WebView engine and the page script would make on MainActivity's
 * WebViews, through the Robolectric shadows, and checks that the saved session and the visible
 * screen follow. The bridge is the object MainActivity registered under the name TdlShell, and the
 * client is the WebViewClient it set. settle runs the looper until the background work has landed.
 */
package top.tdl.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

/** Job 7: session events that the pages start, played as the WebView engine would. */
public class PageEventsTest extends ShellCase {
    private static final String WORKBENCH = "https://grid.studio.example/workbench";

    private static MainActivity.Bridge bridge(WebView web) {
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("TdlShell");
    }

    private static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    @Test
    public void rotatedTokensAreSaved() {
        MainActivity a = signedIn();
        WebView lattice = web(a, "lattice");
        lattice.loadUrl(WORKBENCH);
        bridge(lattice).latticeTokens("{\"access_token\":\"a2\",\"refresh_token\":\"r2\",\"expires_in\":60}");
        // The save is awaited with settle, so the refresh token is read only once the new access
        // token is stored.
        settle(() -> "a2".equals(saved(a).latticeAccess));
        assertEquals("r2", saved(a).latticeRefresh);
    }

    @Test
    public void pageSignOutSignsOut() {
        MainActivity a = signedIn();
        WebView lattice = web(a, "lattice");
        lattice.loadUrl(WORKBENCH);
        bridge(lattice).signedOut("lattice");
        settle(() -> !suiteShown(a));
        assertEquals("已退出晶格", message(a));
    }

    @Test
    public void latticeLoginPageResumesOnceThenSignsOut() {
        MainActivity a = signedIn();
        WebView lattice = web(a, "lattice");
        // The first visit to the login page is expected to reload the workbench rather than sign
        // out.
        client(lattice).doUpdateVisitedHistory(lattice, "https://grid.studio.example/login", false);
        settle(() -> WORKBENCH.equals(shadowOf(lattice).getLastLoadedUrl()));
        assertTrue(suiteShown(a));
        client(lattice).doUpdateVisitedHistory(lattice, WORKBENCH, false);  // the reload's visit

        // A second visit to the login page, after the reload's own visit, is expected to sign out
        // at once.
        client(lattice).doUpdateVisitedHistory(lattice, "https://grid.studio.example/login", false);
        assertFalse(suiteShown(a));
        assertEquals("登录已失效，请重新登录", message(a));
    }

    @Test
    public void forgeLoginPageSignsOut() {
        MainActivity a = signedIn();
        WebView forge = web(a, "forge");
        // A visit to the forge root signs out at once, with no reload first, unlike lattice's
        // login page.
        client(forge).doUpdateVisitedHistory(forge, "https://cast.studio.example/", false);
        assertFalse(suiteShown(a));
        assertEquals("智铸登录已失效，请重新登录", message(a));
    }
}
