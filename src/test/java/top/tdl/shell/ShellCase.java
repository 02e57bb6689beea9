/*
 * Base of every test. Before each test it fetches the shared AuthServer, which points AuthApi at
 * itself through system properties, and installs a fresh in-memory key store. It then offers
 * helpers that launch MainActivity, sign in, type into the form, find views and wait on background
 * work. The helpers read the screen through view ids, so they follow the layout rather than
 * MainActivity's fields.
 */
package top.tdl.shell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import top.tdl.shell.stubs.AndroidKeyStoreProvider;
import top.tdl.shell.stubs.AuthServer;

/** What each test starts from: the sign-in stand-in, the device key store, and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellCase {
    protected AuthServer server;

    @Before
    public void phone() throws Exception {
        server = AuthServer.shared();
        // A new provider for each test means that no key from an earlier test is left in the
        // store.
        AndroidKeyStoreProvider.install();
    }

    protected static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** MainActivity with zhangsan signed in by password. */
    protected static MainActivity signedIn() {
        MainActivity a = launch();
        submit(a, "zhangsan", "Lattice#2026");
        assertTrue(message(a), suiteShown(a));
        return a;
    }

    /** Runs the main looper until the background work has answered and done holds. */
    protected static void settle(BooleanSupplier done) {
        // Ten seconds of wall time bound the wait. Each turn idles the main looper, checks done,
        // and sleeps 10 ms so that the HTTP threads can answer.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static boolean suiteShown(MainActivity a) {
        return a.findViewById(R.id.stage).getVisibility() == View.VISIBLE;
    }

    protected static String message(MainActivity a) {
        return ((TextView) a.findViewById(R.id.login_message)).getText().toString();
    }

    /** Types the account and secret, submits, and waits for the suite or a message. */
    protected static void submit(MainActivity a, String account, String secret) {
        ((EditText) a.findViewById(R.id.field_account)).setText(account);
        ((EditText) a.findViewById(R.id.field_secret)).setText(secret);
        a.findViewById(R.id.submit).performClick();
        settle(() -> suiteShown(a) || !message(a).isEmpty());
    }

    /** The product's WebView: forge's is the one that loaded the forge site. */
    protected static WebView web(MainActivity a, String product) {
        FrameLayout host = a.findViewById(R.id.web_host);
        for (int i = 0; i < host.getChildCount(); i++) {
            WebView web = (WebView) host.getChildAt(i);
            // A WebView that has loaded nothing gives the text null through String.valueOf, so it
            // counts as lattice.
            boolean forge = String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("https://cast.");
            // Returns the first child whose forge check matches the product asked for, or null if
            // none does.
            if (forge == "forge".equals(product)) return web;
        }
        return null;
    }

    protected static SessionStore.Session saved(MainActivity a) {
        // Reads through a new SessionStore on each call, so it sees what is stored now, and gets
        // null when no whole session is saved.
        return new SessionStore(a).load();
    }
}
