/*
 * Signs in, then works the two product WebViews through their Robolectric shadows. It covers how
 * each view is booted with the session, switching, progress, back handling, loss of the render
 * process, outside links, camera permission, downloads, file choosing, and which URLs stay inside
 * a WebView. The helpers at the end turn a URL into a main-frame request and read the headers of a
 * queued download.
 */
package top.tdl.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

/** Job 5, the suite, and job 8, the page integrations, with the URL rules they rest on. */
public class SuiteTest extends ShellCase {
    @Test
    public void suiteBootsSwitchesAndGoesBack() {
        MainActivity a = signedIn();
        SessionStore.Session session = saved(a);
        WebView lattice = web(a, "lattice");
        WebView forge = web(a, "forge");
        // Lattice starts from page data under the boot.html base URL with the access token inside
        // it, while forge gets its cookies in the CookieManager for its host.
        assertEquals("https://grid.studio.example/boot.html", shadowOf(lattice).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(lattice).getLastLoadDataWithBaseURL().data.contains(session.latticeAccess));
        assertEquals(AuthApi.cookieHeader(session.forgeCookies),
                CookieManager.getInstance().getCookie("https://cast.studio.example/"));
        WebViewClient client = shadowOf(lattice).getWebViewClient();
        // A page that finishes outside the lattice host gets no script, while one on the lattice
        // host gets a script that carries the access token, so the token does not reach the
        // payment page.
        client.onPageFinished(lattice, "https://pay.alipay.com/cashier");
        assertNull(shadowOf(lattice).getLastEvaluatedJavascript());
        client.onPageFinished(lattice, "https://grid.studio.example/workbench");
        assertTrue(shadowOf(lattice).getLastEvaluatedJavascript().contains(session.latticeAccess));

        a.findViewById(R.id.open_forge).performClick();
        assertEquals(View.VISIBLE, forge.getVisibility());
        assertEquals(View.GONE, lattice.getVisibility());
        // The switch is saved as the last product at once.
        assertEquals("forge", saved(a).lastProduct);

        View progress = a.findViewById(R.id.progress);
        WebChromeClient chrome = shadowOf(forge).getWebChromeClient();
        // The chrome client is forge's, yet progress from the hidden lattice view leaves the bar
        // hidden, while the same value from the shown forge view shows it.
        chrome.onProgressChanged(lattice, 30);
        assertEquals(View.GONE, progress.getVisibility());
        chrome.onProgressChanged(forge, 30);
        assertEquals(View.VISIBLE, progress.getVisibility());

        a.findViewById(R.id.account_btn).performClick();
        // Back first closes the open sheet, then goes back in the shown WebView if it can, and at
        // last moves the task to the back instead of finishing the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.sheet).getVisibility());
        shadowOf(forge).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(forge).getGoBackInvocations());
        shadowOf(forge).setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());

        // After a lost render process, the forge view is replaced by a new one shown in its place,
        // and web can find it only because it has loaded the forge site again.
        shadowOf(forge).getWebViewClient().onRenderProcessGone(forge, null);
        WebView fresh = web(a, "forge");
        assertNotSame(forge, fresh);
        assertEquals(View.VISIBLE, fresh.getVisibility());
    }

    @Test
    public void linksPermissionsAndDownloads() {
        MainActivity a = signedIn();
        WebView lattice = web(a, "lattice");
        // A link to a host outside both products is claimed by the client and handed to the system
        // as a view intent.
        assertTrue(shadowOf(lattice).getWebViewClient().shouldOverrideUrlLoading(lattice, request("https://example.org/doc")));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/doc", view.getDataString());

        WebChromeClient chrome = shadowOf(lattice).getWebChromeClient();
        // With the camera permission granted, the page's request is granted for video capture at
        // once. With it denied, the activity asks the user for the permission instead.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera held = new Camera();
        chrome.onPermissionRequest(held);
        assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE), held.granted);
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        chrome.onPermissionRequest(new Camera());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);

        DownloadManager downloads = (DownloadManager) a.getSystemService(Activity.DOWNLOAD_SERVICE);
        WebView forge = web(a, "forge");
        shadowOf(forge).getDownloadListener().onDownloadStart("https://cast.studio.example/files/a.pdf",
                "UA", "attachment; filename=a.pdf", "application/pdf", 10);
        shadowOf(lattice).getDownloadListener().onDownloadStart("https://grid.studio.example/files/b.pdf",
                "UA", "attachment; filename=b.pdf", "application/pdf", 10);
        // The test takes ids 0 and 1 to be the first and second queued downloads. Forge's download
        // carries its session cookie and no bearer token, and lattice's carries the saved access
        // token as a bearer header.
        Map<String, String> forgeHeaders = headers(downloads, 0);
        Map<String, String> latticeHeaders = headers(downloads, 1);
        assertTrue(forgeHeaders.get("Cookie").startsWith("forge_sid="));
        assertNull(forgeHeaders.get("Authorization"));
        assertEquals("Bearer " + saved(a).latticeAccess, latticeHeaders.get("Authorization"));
    }

    @Test
    public void fileChooserAnswersThePage() {
        MainActivity a = signedIn();
        WebView lattice = web(a, "lattice");
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(lattice).getWebChromeClient().onShowFileChooser(lattice, answers::add,
                new WebChromeClient.FileChooserParams() {
                    // Only createIntent matters here, because the activity is expected to start
                    // this intent for a result.
                    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[0]; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                });
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri file = Uri.parse("content://files/report.pdf");
        // Sending the picked file back as the result must reach the page's callback exactly once,
        // with that one URI.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {file}, answers.get(0));
    }

    @Test
    public void urlRules() {
        MainActivity a = signedIn();
        WebView lattice = web(a, "lattice");
        WebViewClient client = shadowOf(lattice).getWebViewClient();
        a.findViewById(R.id.sheet_logout).performClick();  // signed out: login pages do nothing more
        // Kept inside: a path that only begins with login, another subdomain of the product
        // domain, and two payment hosts.
        String[] inside = {"https://grid.studio.example/loginx", "https://docs.studio.example/a",
                "https://alipay.com/pay", "https://m.wx.qq.com/pay"};
        // Claimed: lattice's login and register pages and forge's root and index pages, which the
        // app handles itself. Also claimed are a payment host not on the kept list, a tel link and
        // a look-alike host that merely ends with the same name, and only these last three go out
        // as intents.
        String[] handled = {"https://grid.studio.example/login/sms", "https://grid.studio.example/register",
                "https://cast.studio.example/index.html", "https://cast.studio.example/",
                "https://tenpay.com/pay", "tel:10086", "https://evil-studio.example/"};
        for (String url : inside) assertFalse(url, client.shouldOverrideUrlLoading(lattice, request(url)));
        for (String url : handled) assertTrue(url, client.shouldOverrideUrlLoading(lattice, request(url)));
        Set<String> sent = new HashSet<>();
        // Drains every intent started so far, so the set proves that the login and forge pages
        // started none.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) sent.add(i.getDataString());
        assertEquals(Set.of("https://tenpay.com/pay", "tel:10086", "https://evil-studio.example/"), sent);
    }

    private static Map<String, String> headers(DownloadManager downloads, long id) {
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        Map<String, String> out = new HashMap<>();
        for (Pair<String, String> h : request.getRequestHeaders()) out.put(h.first, h.second);
        return out;
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // A main-frame GET started by a gesture, as a tapped link would be.
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A page's camera request. */
    private static final class Camera extends PermissionRequest {
        final List<String> granted = new ArrayList<>();

        @Override public Uri getOrigin() { return Uri.parse("https://grid.studio.example"); }
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
        /**
         * grant records what was granted so that the test can read it, and deny does nothing.
         */
        @Override public void grant(String[] resources) { granted.addAll(List.of(resources)); }
        @Override public void deny() {}
    }
}
