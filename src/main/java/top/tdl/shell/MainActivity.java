/*
 * Hosts a native sign-in screen and, after sign-in, two WebViews side by side in one stage, one
 * for the lattice site and one for the forge site, showing one at a time. Network calls run one
 * after another on a single daemon thread: code sending, sign-in, session restore and logout. Each
 * result is posted back to the UI thread, which alone changes the session, the views and the
 * WebViews. Every session change is saved through SessionStore, and the lattice tokens reach the
 * page through a document-start script or, when none is installed, a boot page plus injection
 * after load. Navigations to product login pages trigger one background restore for lattice or an
 * immediate sign-out for forge, and the signingOut flag makes each sign-out path run finishSignOut
 * only once at a time.
 */
package top.tdl.shell;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 外壳：原生登录界面，登录后在两个 WebView 中分别承载晶格与智铸。
 */
public class MainActivity extends ComponentActivity {

    private final AuthApi auth = new AuthApi();
    /**
     * Every call to finishSignOut first wins compareAndSet(false, true) on this flag, so triggers
     * arriving together from the button, navigation callbacks or the JS bridge thread produce one
     * sign-out. finishSignOut sets it back to false at its end.
     */
    private final AtomicBoolean signingOut = new AtomicBoolean(false);
    /**
     * A single daemon worker makes network tasks run in the order they were submitted and keeps
     * them from holding the process alive. Its results are always handed back through
     * runOnUiThread.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tdl-session");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * This is null when building SessionStore throws. Every use checks for null, so the shell
     * still signs in but keeps nothing between launches.
     */
    private SessionStore store;
    /**
     * Non-null only while signed in. openSuite, openSheet, paintAccount and the WebView callbacks
     * return early when it is null, and finishSignOut sets it to null.
     */
    private SessionStore.Session session;

    // 登录界面
    private ScrollView loginRoot;
    private LinearLayout loginForm;
    private LinearLayout restoring;
    private EditText accountField;
    private EditText secretField;
    private Button modePassword;
    private Button modeCode;
    private Button sendCode;
    private Button submit;
    private TextView loginMessage;
    /**
     * Set from the sender that sendCode returns, falling back to "lattice" when that is empty.
     * submit captures it and passes it to signInCode.
     */
    private String codeSender = "lattice";
    private boolean passwordMode = true;
    /**
     * Shared by requestCode and submit so that only one sign-in related call is in flight at a
     * time.
     */
    private boolean loginBusy;
    /**
     * Incremented on each successful code send. A countdown chain stops once its generation no
     * longer matches, so a newer send replaces the old countdown instead of running two timers on
     * one button.
     */
    private int sendGeneration;

    // 门面
    private View stage;
    private FrameLayout webHost;
    private ProgressBar progress;
    private Button accountButton;
    private View scrim;
    private View sheet;
    private TextView sheetName;
    private TextView sheetDetail;

    private WebView latticeWeb;
    private WebView forgeWeb;
    /**
     * Handles of the installed document-start scripts. A null handle means no script covers that
     * WebView, which makes loadLattice and onPageFinished take their fallback paths.
     */
    private ScriptHandler latticeScript;
    private ScriptHandler forgeScript;

    /**
     * Holds only "lattice" or "forge", because showProduct maps every other name to "lattice".
     */
    private String product = "lattice";
    /**
     * The file-chooser callback that is waiting for an answer. WebView expects each callback to be
     * answered once, so a replaced or failed chooser gets null.
     */
    private ValueCallback<Uri[]> upload;
    private PermissionRequest pendingPermission;
    private PendingDownload pendingDownload;
    // 0：正常；1：正在恢复晶格登录；2：已恢复过一次
    private int latticeRelogin;

    /**
     * parseResult turns the returned code and intent into the selected URIs, or null on cancel.
     * Clearing upload afterwards keeps an answered callback from being used again.
     */
    private final ActivityResultLauncher<Intent> chooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                ValueCallback<Uri[]> current = upload;
                if (current == null) return;
                current.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
                        result.getResultCode(), result.getData()));
                upload = null;
            });

    /**
     * Maps the runtime permissions in this result back to WebView resources: RECORD_AUDIO to audio
     * capture and CAMERA to video capture. The pending page request is granted those resources, or
     * denied when neither was granted.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                PermissionRequest request = pendingPermission;
                pendingPermission = null;
                if (request == null) return;
                List<String> granted = new ArrayList<>();
                if (Boolean.TRUE.equals(result.get(Manifest.permission.RECORD_AUDIO))) {
                    granted.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                }
                if (Boolean.TRUE.equals(result.get(Manifest.permission.CAMERA))) {
                    granted.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                }
                if (granted.isEmpty()) request.deny();
                else request.grant(granted.toArray(new String[0]));
            });

    /**
     * On a grant the held download is queued. On refusal it is dropped, and the page is not told.
     */
    private final ActivityResultLauncher<String> storageLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                PendingDownload download = pendingDownload;
                pendingDownload = null;
                if (Boolean.TRUE.equals(granted) && download != null) enqueueDownload(download);
            });

    /**
     * Views are bound before any listener is set. A stored session is restored in the background
     * while the restoring panel shows. On success the refreshed session is saved and the suite
     * opens; on failure the stored copy is cleared and the login form shows the message from the
     * restore attempt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bind();

        // A failure while opening secure storage only disables persistence. It does not stop the
        // activity.
        try {
            store = new SessionStore(this);
        } catch (Exception e) {
            store = null;
        }

        modePassword.setOnClickListener(view -> setPasswordMode(true));
        modeCode.setOnClickListener(view -> setPasswordMode(false));
        sendCode.setOnClickListener(view -> requestCode());
        submit.setOnClickListener(view -> submit());
        // The keyboard's Done action on the secret field submits, just like the button does.
        secretField.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit();
                return true;
            }
            return false;
        });

        accountButton.setOnClickListener(view -> openSheet());
        scrim.setOnClickListener(view -> closeSheet());
        findViewById(R.id.open_lattice).setOnClickListener(view -> showProduct("lattice"));
        findViewById(R.id.open_forge).setOnClickListener(view -> showProduct("forge"));
        findViewById(R.id.sheet_logout).setOnClickListener(view -> {
            if (signingOut.compareAndSet(false, true)) finishSignOut("已退出登录");
        });

        // Back first closes an open sheet, then steps back through the visible WebView's history.
        // Otherwise it moves the task to the background instead of finishing, so the activity and
        // both pages stay alive.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (sheet.getVisibility() == View.VISIBLE) {
                    closeSheet();
                    return;
                }
                WebView current = currentWeb();
                if (current != null && current.canGoBack()) {
                    current.goBack();
                    return;
                }
                moveTaskToBack(true);
            }
        });

        setPasswordMode(true);
        // Prefills the last saved account so that only the secret needs typing.
        if (store != null) accountField.setText(store.savedAccount());

        SessionStore.Session stored = store == null ? null : store.load();
        if (stored == null) {
            // With no storage the message tells the user that the login state cannot be kept. An
            // empty message leaves the form without an error.
            showLogin(store == null ? "无法安全保存登录状态" : "");
            return;
        }
        showRestoring();
        work.execute(() -> {
            AuthApi.Attempt attempt = auth.restore(stored);
            runOnUiThread(() -> {
                if (attempt.ok && attempt.session != null) {
                    session = attempt.session;
                    if (store != null) store.save(session);
                    openSuite();
                } else {
                    if (store != null) store.clear();
                    showLogin(attempt.message);
                }
            });
        });
    }

    /**
     * Resumes only the product being shown. currentWeb returns null while the login screen is up,
     * and the hidden WebView stays paused as showProduct left it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        WebView current = currentWeb();
        if (current != null) current.onResume();
    }

    @Override
    protected void onPause() {
        if (latticeWeb != null) latticeWeb.onPause();
        if (forgeWeb != null) forgeWeb.onPause();
        super.onPause();
    }

    /**
     * destroyWebs runs before the executor is shut down. shutdownNow interrupts the running task
     * and drops any queued tasks.
     */
    @Override
    protected void onDestroy() {
        destroyWebs();
        work.shutdownNow();
        super.onDestroy();
    }

    private void bind() {
        loginRoot = findViewById(R.id.login_root);
        loginForm = findViewById(R.id.login_form);
        restoring = findViewById(R.id.restoring);
        accountField = findViewById(R.id.field_account);
        secretField = findViewById(R.id.field_secret);
        modePassword = findViewById(R.id.mode_password);
        modeCode = findViewById(R.id.mode_code);
        sendCode = findViewById(R.id.send_code);
        submit = findViewById(R.id.submit);
        loginMessage = findViewById(R.id.login_message);

        stage = findViewById(R.id.stage);
        webHost = findViewById(R.id.web_host);
        progress = findViewById(R.id.progress);
        accountButton = findViewById(R.id.account_btn);
        scrim = findViewById(R.id.scrim);
        sheet = findViewById(R.id.sheet);
        sheetName = findViewById(R.id.sheet_name);
        sheetDetail = findViewById(R.id.sheet_detail);
    }

    /**
     * Switching modes clears the secret field so that a typed password is not carried into code
     * mode. It also switches the input to digits and shows the send button only in code mode.
     */
    private void setPasswordMode(boolean password) {
        passwordMode = password;
        modePassword.setTextColor(getColor(password ? R.color.accent : R.color.muted));
        modeCode.setTextColor(getColor(password ? R.color.muted : R.color.accent));
        accountField.setHint(password ? R.string.account_password : R.string.account_code);
        secretField.setHint(password ? R.string.password : R.string.code);
        secretField.setText("");
        secretField.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_NUMBER);
        sendCode.setVisibility(password ? View.GONE : View.VISIBLE);
        accountField.setAutofillHints(password ? View.AUTOFILL_HINT_USERNAME : View.AUTOFILL_HINT_PHONE);
        secretField.setAutofillHints(password ? View.AUTOFILL_HINT_PASSWORD : "smsOTP");
    }

    /**
     * An empty account is rejected before any call. The send button stays disabled after a
     * successful send until the countdown reaches zero, and it is enabled again at once on
     * failure.
     */
    private void requestCode() {
        if (loginBusy) return;
        String account = text(accountField);
        if (account.isEmpty()) {
            showLoginError("请先输入手机号或邮箱");
            return;
        }
        loginBusy = true;
        sendCode.setEnabled(false);
        work.execute(() -> {
            AuthApi.Send send = auth.sendCode(account);
            runOnUiThread(() -> {
                loginBusy = false;
                if (!send.ok) {
                    sendCode.setEnabled(true);
                    showLoginError(send.message);
                    return;
                }
                codeSender = send.sender.isEmpty() ? "lattice" : send.sender;
                loginMessage.setTextColor(getColor(R.color.muted));
                loginMessage.setText(send.message);
                tickSend(++sendGeneration, 60);
            });
        });
    }

    /**
     * Counts down once per second. tickSend(g, 60) shows 60 and posts 59, and so on until 0, which
     * restores the label and enables the button about 60 seconds later. A generation mismatch ends
     * the chain silently.
     */
    private void tickSend(int generation, int seconds) {
        if (generation != sendGeneration) return;
        if (seconds <= 0) {
            sendCode.setText(R.string.send_code);
            sendCode.setEnabled(true);
            return;
        }
        sendCode.setText(seconds + " 秒后可重发");
        sendCode.postDelayed(() -> tickSend(generation, seconds - 1), 1000);
    }

    /**
     * The mode and the sender are read on the UI thread before the task is posted. Switching modes
     * while a request is running therefore does not change which sign-in call is made.
     */
    private void submit() {
        if (loginBusy) return;
        String account = text(accountField);
        String secret = text(secretField);
        loginBusy = true;
        submit.setEnabled(false);
        loginMessage.setText("");
        String sender = codeSender;
        boolean password = passwordMode;
        work.execute(() -> {
            AuthApi.Attempt attempt = password ? auth.signInPassword(account, secret)
                    : auth.signInCode(account, secret, sender);
            runOnUiThread(() -> {
                loginBusy = false;
                submit.setEnabled(true);
                if (attempt.ok && attempt.session != null) {
                    // A fresh sign-in always lands on lattice. When the response carries no
                    // account, the typed account is stored instead.
                    attempt.session.lastProduct = "lattice";
                    if (attempt.session.account == null || attempt.session.account.isEmpty()) {
                        attempt.session.account = account;
                    }
                    session = attempt.session;
                    if (store != null) store.save(session);
                    secretField.setText("");
                    openSuite();
                } else {
                    showLoginError(attempt.message);
                }
            });
        });
    }

    /**
     * Also clears loginBusy and enables submit, because finishSignOut can call this while a
     * sign-in flow was mid-way.
     */
    private void showLogin(String message) {
        loginRoot.setVisibility(View.VISIBLE);
        stage.setVisibility(View.GONE);
        loginForm.setVisibility(View.VISIBLE);
        restoring.setVisibility(View.GONE);
        closeSheet();
        // A null or empty message clears the text instead of showing an empty error.
        if (message != null && !message.isEmpty()) showLoginError(message);
        else loginMessage.setText("");
        submit.setEnabled(true);
        loginBusy = false;
    }

    private void showLoginError(String message) {
        loginMessage.setTextColor(getColor(R.color.danger));
        loginMessage.setText(message == null ? "" : message);
    }

    private void showRestoring() {
        loginRoot.setVisibility(View.VISIBLE);
        stage.setVisibility(View.GONE);
        loginForm.setVisibility(View.GONE);
        restoring.setVisibility(View.VISIBLE);
    }

    /**
     * Creates any missing WebView, either on first use or after a render crash. Forge cookies and
     * scripts are set before anything loads, so the first navigation already has them. Only blank
     * WebViews are loaded, so a page that already exists is kept. The product shown last is then
     * restored.
     */
    private void openSuite() {
        if (session == null) return;
        loginRoot.setVisibility(View.GONE);
        stage.setVisibility(View.VISIBLE);
        closeSheet();

        if (latticeWeb == null) latticeWeb = createWeb("lattice");
        if (forgeWeb == null) forgeWeb = createWeb("forge");
        pushForgeCookies();
        installScripts();
        if (needsLoad(latticeWeb)) loadLattice();
        if (needsLoad(forgeWeb)) forgeWeb.loadUrl("https://cast.studio.example/workspace.html");
        String wanted = session.lastProduct == null ? "lattice" : session.lastProduct;
        showProduct(wanted);
        paintAccount();
    }

    /**
     * Without a document-start script, tokens are written by a data page whose base URL is on the
     * lattice origin. That page's sessionStorage therefore belongs to lattice before it replaces
     * itself with the workbench.
     */
    private void loadLattice() {
        if (latticeWeb == null || session == null) return;
        // 文档开始脚本已安装时，直接打开工作台。
        if (latticeScript != null) {
            latticeWeb.loadUrl("https://grid.studio.example/workbench");
            return;
        }
        // JSONObject.quote turns the token JSON into a quoted JavaScript string literal for
        // setItem.
        String html = "<!DOCTYPE html><meta charset=\"utf-8\"><script>"
                + "sessionStorage.setItem('zl_auth_tokens'," + JSONObject.quote(session.tokenJson()) + ");"
                + "location.replace('/workbench');</script>";
        // 否则在晶格 HTTPS 源下先写入令牌，再跳转工作台。
        latticeWeb.loadDataWithBaseURL("https://grid.studio.example/boot.html", html, "text/html", "UTF-8", null);
    }

    /**
     * Saves the chosen product, shows and resumes its WebView, and pauses the other. It also
     * restyles the two switch buttons and hides the progress bar, since progress is reported only
     * for the shown WebView.
     */
    private void showProduct(String name) {
        product = "forge".equals(name) ? "forge" : "lattice";
        if (session != null) {
            session.lastProduct = product;
            if (store != null) store.save(session);
        }

        if (latticeWeb != null) {
            boolean shown = "lattice".equals(product);
            latticeWeb.setVisibility(shown ? View.VISIBLE : View.GONE);
            if (shown) latticeWeb.onResume(); else latticeWeb.onPause();
        }
        if (forgeWeb != null) {
            boolean shown = "forge".equals(product);
            forgeWeb.setVisibility(shown ? View.VISIBLE : View.GONE);
            if (shown) forgeWeb.onResume(); else forgeWeb.onPause();
        }

        boolean lattice = "lattice".equals(product);
        Button openLattice = findViewById(R.id.open_lattice);
        Button openForge = findViewById(R.id.open_forge);
        openLattice.setTextColor(getColor(lattice ? R.color.accent : R.color.muted));
        openForge.setTextColor(getColor(lattice ? R.color.muted : R.color.accent));
        openLattice.setTypeface(null, lattice ? Typeface.BOLD : Typeface.NORMAL);
        openForge.setTypeface(null, lattice ? Typeface.NORMAL : Typeface.BOLD);
        openLattice.setBackgroundResource(lattice ? R.drawable.bg_seg_active : android.R.color.transparent);
        openForge.setBackgroundResource(lattice ? android.R.color.transparent : R.drawable.bg_seg_active);
        closeSheet();
        progress.setVisibility(View.GONE);
    }

    private void openSheet() {
        if (session == null) return;
        sheetName.setText(session.displayName());
        sheetDetail.setText(session.detail());
        paintAccount();
        scrim.setVisibility(View.VISIBLE);
        sheet.setVisibility(View.VISIBLE);
    }

    private void closeSheet() {
        scrim.setVisibility(View.GONE);
        sheet.setVisibility(View.GONE);
    }

    /**
     * Shows the first character of the display name, or "我" when the name is empty.
     */
    private void paintAccount() {
        if (session == null) return;
        String name = session.displayName();
        accountButton.setText(name.isEmpty() ? "我" : name.substring(0, 1));
    }

    /** 文档开始脚本不可用时，在页面加载完成后补注入壳脚本。 */
    private final class ProductClient extends WebViewClient {
        /**
         * Either "lattice" or "forge". It is passed to onProductUrl so a URL is judged against the
         * WebView it came from.
         */
        private final String which;

        ProductClient(String which) {
            this.which = which;
        }

        /**
         * Links that are not http(s), or whose host is not on the stay-inside list, open through
         * the system ACTION_VIEW. Login URLs of either product are blocked from loading and passed
         * to onProductUrl instead.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (!staysInside(uri)) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
            if (isLatticeLogin(uri) || isForgeLogin(uri)) {
                onProductUrl(which, uri.toString());
                return true;
            }
            return false;
        }

        /**
         * Loads started by loadUrl and redirects do not always pass through
         * shouldOverrideUrlLoading. Checking each URL that enters history also catches login pages
         * reached that way.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            onProductUrl(which, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Fallback injection only happens when no document-start script covers this WebView,
            // and, like that script, only on the product's own origin.
            if (session == null || signingOut.get() || url == null) return;
            if ("lattice".equals(which) && latticeScript == null && url.startsWith("https://grid.studio.example/")) {
                view.evaluateJavascript(ShellScript.lattice(session.tokenJson()), null);
            } else if ("forge".equals(which) && forgeScript == null && url.startsWith("https://cast.studio.example/")) {
                view.evaluateJavascript(ShellScript.forge(), null);
            }
        }

        /**
         * Returning true tells WebView the crash was handled, so the app is not killed. A WebView
         * whose renderer is gone cannot be reused, so it is destroyed and its script removed.
         * openSuite then builds a blank replacement and loads it again.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            runOnUiThread(() -> {
                if (view == latticeWeb) {
                    webHost.removeView(latticeWeb);
                    latticeWeb.destroy();
                    latticeWeb = null;
                    if (latticeScript != null) latticeScript.remove();
                    latticeScript = null;
                } else if (view == forgeWeb) {
                    webHost.removeView(forgeWeb);
                    forgeWeb.destroy();
                    forgeWeb = null;
                    if (forgeScript != null) forgeScript.remove();
                    forgeScript = null;
                }
                if (session != null && !signingOut.get()) openSuite();
            });
            return true;
        }
    }

    /**
     * Lattice login URLs get exactly one background restore. If the login page comes back after a
     * successful restore (state 2), the session is treated as expired; the workbench reload after
     * the restore keeps state 2. A forge login URL signs out at once.
     */
    private void onProductUrl(String which, String url) {
        // Ignores URLs while a sign-out is running and after the session is gone.
        if (signingOut.get() || url == null || session == null) return;
        Uri uri = Uri.parse(url);
        if ("lattice".equals(which) && isLatticeLogin(uri)) {
            // While a restore is in flight, repeated login URLs do nothing.
            if (latticeRelogin == 1) return;
            if (latticeRelogin >= 2) {
                // 已恢复过一次仍回到登录页，视为登录失效。
                if (signingOut.compareAndSet(false, true)) finishSignOut("登录已失效，请重新登录");
                return;
            }
            // The state is marked as in flight and the session captured before posting, so the
            // restore works on the session that was current when the login page appeared.
            latticeRelogin = 1;
            SessionStore.Session current = session;
            work.execute(() -> {
                AuthApi.Attempt attempt = auth.restore(current);
                runOnUiThread(() -> {
                    // A sign-out that happened during the restore wins, and the restored session
                    // is discarded.
                    if (signingOut.get()) return;
                    if (attempt.ok && attempt.session != null) {
                        session = attempt.session;
                        if (store != null) store.save(session);
                        // Scripts are reinstalled with the new tokens before the workbench reload,
                        // so that reload starts with them.
                        installScripts();
                        latticeRelogin = 2;
                        if (latticeWeb != null) latticeWeb.loadUrl("https://grid.studio.example/workbench");
                    } else if (signingOut.compareAndSet(false, true)) {
                        finishSignOut("登录已失效，请重新登录");
                    }
                });
            });
        } else if ("lattice".equals(which) && latticeRelogin != 2
                && url.startsWith("https://grid.studio.example/workbench")) {
            // Reaching the workbench in state 0 or 1 returns the state to 0. State 2 is left
            // unchanged, so any later lattice login page signs out.
            latticeRelogin = 0;
        } else if ("forge".equals(which) && isForgeLogin(uri)) {
            if (signingOut.compareAndSet(false, true)) finishSignOut("智铸登录已失效，请重新登录");
        }
    }

    /** 仅在门面可见时返回当前产品的 WebView。 */
    private WebView currentWeb() {
        if (stage.getVisibility() != View.VISIBLE) return null;
        return "forge".equals(product) ? forgeWeb : latticeWeb;
    }

    private final class ProductChrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int value) {
            // Progress from the hidden WebView is ignored, so it cannot show or hide the shared
            // bar.
            if (view != currentWeb()) return;
            progress.setVisibility(value >= 100 ? View.GONE : View.VISIBLE);
            progress.setProgress(value);
        }

        /**
         * An older pending callback is answered with null before being replaced. Returning true
         * claims the request even when the launch fails, because the callback has already been
         * answered there.
         */
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            if (upload != null) upload.onReceiveValue(null);
            upload = callback;
            try {
                chooserLauncher.launch(params.createIntent());
            } catch (Exception e) {
                upload = null;
                callback.onReceiveValue(null);
            }
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // The request is handled on the UI thread, where pendingPermission and the launcher
            // are used.
            runOnUiThread(() -> {
                List<String> permissions = new ArrayList<>();
                List<String> granted = new ArrayList<>();
                // Only audio and video capture are considered. Other resources never get into
                // either list.
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            granted.add(resource);
                        } else permissions.add(Manifest.permission.RECORD_AUDIO);
                    } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            granted.add(resource);
                        } else permissions.add(Manifest.permission.CAMERA);
                    }
                }
                // When every needed runtime permission is already held, the request is answered at
                // once. It is denied when nothing matched.
                if (permissions.isEmpty()) {
                    if (granted.isEmpty()) request.deny();
                    else request.grant(granted.toArray(new String[0]));
                    return;
                }
                // Only one request is kept; a newer one replaces any pending one, which is denied
                // first so that its page does not wait forever.
                if (pendingPermission != null) pendingPermission.deny();
                pendingPermission = request;
                permissionLauncher.launch(permissions.toArray(new String[0]));
            });
        }
    }

    /** 供网页脚本调用的 JS 桥。 */
    public final class Bridge {
        /**
         * The product tag of the WebView this bridge is attached to.
         */
        private final String which;

        Bridge(String which) {
            this.which = which;
        }

        @JavascriptInterface
        public boolean consuming() {
            // 返回是否正在登出。
            return signingOut.get();
        }

        /**
         * JavaScript interface methods run on a WebView background thread, so the flag is claimed
         * there first and only the first call proceeds. The WebView URL is then read on the UI
         * thread, as WebView requires.
         */
        @JavascriptInterface
        public void signedOut(String product) {
            if (!signingOut.compareAndSet(false, true)) return;
            runOnUiThread(() -> {
                WebView current = "forge".equals(which) ? forgeWeb : latticeWeb;
                String currentUrl = current == null ? "" : current.getUrl();
                // 页面仍在产品域内时才确认登出，否则复位登出标记。
                if (currentUrl != null && (currentUrl.startsWith("https://grid.studio.example")
                        || currentUrl.startsWith("https://cast.studio.example")
                        || currentUrl.startsWith("data:"))) {
                    // The message follows the product being shown, not the WebView that called.
                    finishSignOut("forge".equals(MainActivity.this.product) ? "已退出智铸" : "已退出晶格");
                    return;
                }
                // Clearing the flag lets later sign-out triggers work again.
                signingOut.set(false);
            });
        }

        /**
         * Accepts rotated tokens only while the lattice WebView is on the lattice origin or a data
         * page, and only when access_token is non-empty. The refresh token is replaced only when
         * one is present, and expires_in only when the key exists. The session is saved and the
         * scripts are reinstalled so the next load carries the new tokens. Malformed JSON is
         * ignored.
         */
        @JavascriptInterface
        public void latticeTokens(String json) {
            runOnUiThread(() -> {
                if (signingOut.get() || session == null || json == null || json.isEmpty()) return;
                String url = latticeWeb == null ? "" : latticeWeb.getUrl();
                if (url == null || (!url.startsWith("https://grid.studio.example")
                        && !url.startsWith("data:"))) return;
                try {
                    JSONObject tokens = new JSONObject(json);
                    String access = tokens.optString("access_token");
                    if (access.isEmpty()) return;
                    // 把网页轮换后的令牌同步到本地会话。
                    session.latticeAccess = access;
                    String refresh = tokens.optString("refresh_token");
                    if (!refresh.isEmpty()) session.latticeRefresh = refresh;
                    if (tokens.has("expires_in")) {
                        session.latticeExpires = tokens.optInt("expires_in");
                    }
                    if (store != null) store.save(session);
                    installScripts();
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * Both WebViews are built the same way, except for the tag given to their bridge and client.
     * Each starts hidden inside webHost until showProduct makes it visible.
     */
    private WebView createWeb(String which) {
        WebView web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        String ua = ws.getUserAgentString();
        // The contains check keeps the marker from being appended twice to the user-agent string.
        if (!ua.contains("3TDLApp")) ws.setUserAgentString(ua + " 3TDLApp/1");

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are a per-WebView setting, so they are enabled for each new view.
        cookies.setAcceptThirdPartyCookies(web, true);

        web.addJavascriptInterface(new Bridge(which), "TdlShell");
        web.setWebViewClient(new ProductClient(which));
        web.setWebChromeClient(new ProductChrome());
        web.setDownloadListener((url, userAgent, disposition, mimetype, length) ->
                startDownload(url, userAgent, disposition, mimetype, length));
        web.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        web.setVisibility(View.GONE);
        webHost.addView(web);
        return web;
    }

    /**
     * A document-start script fixes the token JSON at the moment it is added, and it affects later
     * document loads only. Old scripts are removed before new ones are added, so two scripts with
     * different tokens never stack. Each script is limited to its product's origin. If adding one
     * throws, both handles are left null, which falls back to the boot page and injection after
     * load.
     */
    private void installScripts() {
        if (session == null || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            return;
        }
        if (latticeScript != null) latticeScript.remove();
        if (forgeScript != null) forgeScript.remove();
        latticeScript = null;
        forgeScript = null;
        try {
            if (latticeWeb != null) latticeScript = WebViewCompat.addDocumentStartJavaScript(
                    latticeWeb, ShellScript.lattice(session.tokenJson()),
                    Collections.singleton("https://grid.studio.example"));
            if (forgeWeb != null) forgeScript = WebViewCompat.addDocumentStartJavaScript(
                    forgeWeb, ShellScript.forge(), Collections.singleton("https://cast.studio.example"));
        } catch (RuntimeException ignored) {
            latticeScript = null;
            forgeScript = null;
        }
    }

    /**
     * Each stored cookie string is set on the forge origin and flushed before openSuite loads
     * forge. forge relies on these cookies instead of injected tokens.
     */
    private void pushForgeCookies() {
        if (session == null) return;
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        for (String cookie : session.forgeCookies) {
            cookies.setCookie("https://cast.studio.example/", cookie);
        }
        cookies.flush();
    }

    /**
     * Scripts are removed and each view is detached from the host before destroy, and the fields
     * are set to null. openSuite and the null checks elsewhere then treat the WebViews as absent.
     */
    private void destroyWebs() {
        if (latticeScript != null) latticeScript.remove();
        if (forgeScript != null) forgeScript.remove();
        latticeScript = null;
        forgeScript = null;
        if (latticeWeb != null) {
            webHost.removeView(latticeWeb);
            latticeWeb.destroy();
            latticeWeb = null;
        }
        if (forgeWeb != null) {
            webHost.removeView(forgeWeb);
            forgeWeb.destroy();
            forgeWeb = null;
        }
    }

    /**
     * 立即清除本地会话、网页与 Cookie 并回到登录界面，再在后台通知服务器登出。
     */
    private void finishSignOut(String message) {
        // The session is captured before it is cleared, so the background logout still has its
        // tokens.
        SessionStore.Session cleanup = session;
        session = null;
        latticeRelogin = 0;
        if (store != null) store.clear();
        destroyWebs();
        CookieManager cookies = CookieManager.getInstance();
        cookies.removeAllCookies(null);
        cookies.flush();
        showLogin(message);
        // The flag is cleared only after teardown and the login screen are in place. Callbacks
        // arriving during teardown therefore still see a sign-out in progress.
        signingOut.set(false);
        // Runs last on the single worker, after any task that is already queued.
        work.execute(() -> auth.logout(cleanup));
    }

    /**
     * On API 28 and lower, writing to the public Downloads folder needs WRITE_EXTERNAL_STORAGE.
     * Only one download is held during the prompt, and a second one replaces it.
     */
    private void startDownload(String url, String userAgent, String disposition,
                               String mimetype, long contentLength) {
        PendingDownload download = new PendingDownload(url, userAgent, disposition, mimetype);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingDownload = download;
            storageLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        enqueueDownload(download);
    }

    /**
     * Rebuilds the page's request context for DownloadManager: the user agent, the WebView cookies
     * for the URL and, for the lattice origin, the access token as a Bearer header. Lattice tokens
     * live in sessionStorage, not in cookies. The file name is guessed from the URL, the
     * disposition and the MIME type.
     */
    private void enqueueDownload(PendingDownload item) {
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (manager == null) return;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.url));
        request.addRequestHeader("User-Agent", item.userAgent);
        String cookie = CookieManager.getInstance().getCookie(item.url);
        if (cookie != null) request.addRequestHeader("Cookie", cookie);
        if (session != null && item.url.startsWith("https://grid.studio.example/")
                && session.latticeAccess != null) {
            request.addRequestHeader("Authorization", "Bearer " + session.latticeAccess);
        }
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(item.url, item.disposition, item.mimetype));
        request.setMimeType(item.mimetype);
        manager.enqueue(request);
    }

    /**
     * A newly created WebView reports a null URL, so it counts as not loaded, just like
     * about:blank.
     */
    private static boolean needsLoad(WebView web) {
        String url = web.getUrl();
        return url == null || url.isEmpty() || "about:blank".equals(url);
    }

    /**
     * The host is compared in lower case. Paths match only whole segments: "/login" and
     * "/login/sms" count, but "/logins" does not.
     */
    private static boolean isLatticeLogin(Uri uri) {
        if (uri == null || uri.getHost() == null) return false;
        if (!"grid.studio.example".equals(uri.getHost().toLowerCase())) {
            return false;
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        return "/login".equals(path) || path.startsWith("/login/")
                || "/register".equals(path) || path.startsWith("/register/");
    }

    /**
     * openSuite loads forge at workspace.html, so landing on the forge root, an empty path or
     * index.html is treated as its login page.
     */
    private static boolean isForgeLogin(Uri uri) {
        if (uri == null || uri.getHost() == null) return false;
        if (!"cast.studio.example".equals(uri.getHost().toLowerCase())) return false;
        String path = uri.getPath() == null ? "" : uri.getPath();
        return path.isEmpty() || "/".equals(path) || "/index.html".equals(path);
    }

    /** 应用自身域名与支付域名留在 WebView 内，其余链接交给系统处理。 */
    private static boolean staysInside(Uri uri) {
        // A URI with no scheme or no host stays in the WebView. Non-http(s) schemes always go out.
        if (uri == null) return true;
        String scheme = uri.getScheme();
        if (scheme == null) return true;
        if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
        String host = uri.getHost();
        if (host == null) return true;
        host = host.toLowerCase();
        // A host matches exactly or as a subdomain: "pay.studio.example" stays, while
        // "evilstudio.example" goes out. The last two entries match subdomains only, not the bare
        // host.
        return host.equals("studio.example") || host.endsWith(".studio.example")
                || host.equals("alipay.com") || host.endsWith(".alipay.com")
                || host.equals("alipaydev.com") || host.endsWith(".alipaydev.com")
                || host.endsWith(".tenpay.com")
                || host.endsWith(".wx.qq.com");
    }

    /**
     * Null-safe and trimmed, so an input of only spaces counts as empty.
     */
    private static String text(EditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /**
     * Holds what enqueueDownload needs while the storage permission dialog is open.
     */
    private static final class PendingDownload {
        final String url;
        final String userAgent;
        final String disposition;
        final String mimetype;

        PendingDownload(String url, String userAgent, String disposition, String mimetype) {
            this.url = url;
            this.userAgent = userAgent;
            this.disposition = disposition;
            this.mimetype = mimetype;
        }
    }
}
