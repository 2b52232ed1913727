/*
 * Hosts a single full-screen WebView that opens a fixed start page or the last remembered https
 * address, with an overlay for loading, errors and retry. WebViewClient callbacks drive the shared
 * failed, online, pendingUrl and recoveredRenderer state that showLoading, showError, navigate and
 * reload read. Popups from pages go into a stack of up to three CheckoutWindow children, gated by
 * origin and recent taps. Non-https links pass through openExternal behind a confirmation dialog.
 * A network callback keeps the online flag in step with the main WebView and every child window.
 * onDestroy unregisters that callback before the WebView is torn down.
 */
package app.proxy.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class BrowserActivity extends Activity {
    private static final String START = "https://portal.example/start";
    /**
     * Preference key holding the last https address that committed; onCreate reads it and remember
     * writes it.
     */
    private static final String LAST_URL_KEY = "lastUrl:https://portal.example/start";
    static final int INK = 0xff172030;

    /**
     * Stack of open popup windows, where the last element is the current one; openCheckoutWindow
     * refuses a fourth, and each window gets checkoutWindows::remove as its removal callback.
     */
    private final ArrayList<CheckoutWindow> checkoutWindows = new ArrayList<>();
    /**
     * Both hold SystemClock.elapsedRealtime milliseconds; lastWebTouch is -1 when no unused tap is
     * recorded, and checkoutFlowUntil of 0 means no popup flow is active.
     */
    private long checkoutFlowUntil, lastWebTouch = -1;
    /**
     * Network callbacks arrive off the main thread, so both only post updateNetwork to the UI
     * thread, where every view and flag it touches is owned.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
            runOnUiThread(BrowserActivity.this::updateNetwork);
        }

        @Override
        public void onLost(Network network) {
            runOnUiThread(BrowserActivity.this::updateNetwork);
        }
    };
    private ConnectivityManager connectivity;
    private FrameLayout root, content;
    private WebView web;
    private ProgressBar progress;
    private LinearLayout feedback;
    private TextView feedbackText;
    private Button retry;
    private BrowserChrome chrome;
    private View fullscreen;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    private String pendingUrl;
    /**
     * failed is set by showError and cleared by showLoading; online caches whether a validated
     * network exists; recoveredRenderer allows one automatic restart after a renderer crash until
     * a page commits.
     */
    private boolean failed, online, recoveredRenderer;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(INK);
        getWindow().setNavigationBarColor(INK);
        connectivity = getSystemService(ConnectivityManager.class);
        // The flag is seeded before the callback is registered, so the first callback only acts if
        // the state really differs, because updateNetwork returns early when nothing changed.
        online = hasNetwork();
        connectivity.registerDefaultNetworkCallback(networkCallback);
        openBrowser();
        navigate(getPreferences(MODE_PRIVATE).getString(LAST_URL_KEY, START));
    }

    /**
     * Converts density-independent units to pixels, for example dp(3) at density 2.75 gives
     * round(8.25) = 8.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(INK);
        return view;
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * createWebView runs before the overlay is added and inserts the WebView at index 0 of
     * content, so the feedback overlay always lies on top of it, including after a renderer
     * restart.
     */
    private void openBrowser() {
        root = new FrameLayout(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        page.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
        content = new FrameLayout(this);
        // Zero height with weight 1 lets content take all space left under the 3dp progress bar.
        page.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        feedback = new LinearLayout(this);
        feedback.setOrientation(LinearLayout.VERTICAL);
        feedback.setGravity(Gravity.CENTER);
        feedback.setPadding(dp(24), dp(20), dp(24), dp(20));
        feedback.setBackgroundColor(0xfff4f7ff);
        feedbackText = label("Проверяем подключение…", 19);
        feedbackText.setGravity(Gravity.CENTER);
        feedback.addView(feedbackText);
        retry = button("Повторить", this::reload);
        retry.setVisibility(View.GONE);
        feedback.addView(retry);
        createWebView();
        content.addView(feedback, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    /**
     * Builds and wires a fresh WebView; besides openBrowser, it also runs after a renderer crash,
     * replacing web and chrome.
     */
    private void createWebView() {
        web = new WebView(this);
        WebView.setWebContentsDebuggingEnabled(false);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        web.getSettings().setGeolocationEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.getSettings().setSupportMultipleWindows(true);
        // Records when a finger lifts from the page, which openCheckoutWindow treats as a recent
        // tap; returning false leaves the WebView's own touch handling untouched.
        web.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                lastWebTouch = SystemClock.elapsedRealtime();
            }
            return false;
        });
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        chrome = new BrowserChrome(this);
        web.setWebChromeClient(chrome);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (!"https".equalsIgnoreCase(uri.getScheme())) {
                    if (request.isForMainFrame() && (request.hasGesture() || request.isRedirect())) {
                        openExternal(uri);
                    }
                    return true;
                }
                return request.isForMainFrame()
                        && request.hasGesture()
                        && openAppLink(view, uri);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // While offline, showError already owns the overlay, so page starts do not switch
                // it back to the loading text.
                if (view == web && online) {
                    showLoading(url);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // The first visible frame hides the overlay and resets recoveredRenderer, so a
                // later crash again gets one automatic restart.
                if (view == web && !failed) {
                    progress.setVisibility(View.GONE);
                    feedback.setVisibility(View.GONE);
                    recoveredRenderer = false;
                    remember(url);
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                // History changes such as same-document navigations are only recorded while the
                // overlay is hidden, so a failed or still-loading page never becomes the
                // remembered address.
                if (view == web && !failed && feedback.getVisibility() == View.GONE) {
                    remember(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (view == web && !failed) {
                    CookieManager.getInstance().flush();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (view == web && request.isForMainFrame()) {
                    showError();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (view != web || !request.isForMainFrame()) {
                    return;
                }
                showError();
                // The 403 message replaces the generic one only when online; offline, showError's
                // no-network text stays.
                if (response.getStatusCode() == 403 && online) {
                    feedbackText.setText("Сайт ограничил доступ из этой сети (HTTP 403).");
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (view != web) {
                    return true;
                }
                destroyWebView(false);
                createWebView();
                if (recoveredRenderer) {
                    showError();
                } else {
                    recoveredRenderer = true;
                    navigate(pendingUrl == null ? START : pendingUrl);
                }
                return true;
            }
        });
        // New WebViews start with the current network state, since updateNetwork only pushes
        // changes.
        web.setNetworkAvailable(online);
        content.addView(web, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Back closes fullscreen first, then steps back in the top checkout window, and only then
     * navigates the main history; while offline it does nothing.
     */
    private void back() {
        if (fullscreen != null) {
            hideFullscreen();
        } else if (currentCheckout() != null) {
            currentCheckout().back();
        } else if (web != null && web.canGoBack() && online) {
            web.goBack();
        }
    }

    private CheckoutWindow currentCheckout() {
        return checkoutWindows.isEmpty() ? null : checkoutWindows.get(checkoutWindows.size() - 1);
    }

    /**
     * Returns false to refuse a window. The opener must be the main WebView when no popup is open,
     * or the top window's WebView otherwise, and at most three may be stacked. Without a user
     * gesture, the opener page must be a checkout origin and either tapped within 60 s or, for
     * nested popups, inside the flow window. Example: a tap at 10000 and a popup at 40000 pass
     * (30000 <= 60000), setting checkoutFlowUntil to 100000, so a tapless nested popup at 90000
     * passes but one at 110000 does not.
     */
    boolean openCheckoutWindow(WebView opener, boolean userGesture, Message message) {
        CheckoutWindow parent = currentCheckout();
        boolean mainOpener = parent == null && opener == web;
        if ((!mainOpener && (parent == null || !parent.owns(opener))) || checkoutWindows.size() >= 3) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        if (!userGesture) {
            // Popups need a checkout origin and either a recent tap or an ongoing checkout flow.
            String url = opener.getUrl();
            boolean touched = lastWebTouch >= 0 && now - lastWebTouch <= 60_000;
            boolean insideFlow = !mainOpener && now <= checkoutFlowUntil;
            if (url == null || !isCheckoutOrigin(Uri.parse(url)) || (!touched && !insideFlow)) {
                return false;
            }
        }
        if (mainOpener) {
            checkoutFlowUntil = now + 60_000;
        }
        // Clearing the tap makes one tap open at most one window; the child's callback records
        // later taps inside it.
        lastWebTouch = -1;
        CheckoutWindow child = new CheckoutWindow(this, content, chrome, this::openExternal,
                checkoutWindows::remove, online, () -> lastWebTouch = SystemClock.elapsedRealtime());
        checkoutWindows.add(child);
        child.connect(message);
        return true;
    }

    /**
     * Because && binds tighter than ||, this accepts BrowserChrome.trusted addresses, or https on
     * the default port (-1 or 443) whose host equals the fixed checkout host.
     */
    private static boolean isCheckoutOrigin(Uri uri) {
        return BrowserChrome.trusted(uri) || isHttps(uri) && (uri.getPort() == -1 || uri.getPort() == 443)
                && "pay.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Closes only the first window owning the given WebView and returns at once, so the loop never
     * continues after close; unknown views are ignored.
     */
    void closeCheckoutWindow(WebView checkoutWeb) {
        for (CheckoutWindow window : checkoutWindows) {
            if (window.owns(checkoutWeb)) {
                window.close();
                return;
            }
        }
    }

    /**
     * False when there is no active network, where the capabilities are null, or when the network
     * is not yet validated.
     */
    private boolean hasNetwork() {
        NetworkCapabilities caps = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Acts only on an actual change. Going offline exits fullscreen and shows the error; coming
     * back only updates the text, and the user must press retry.
     */
    private void updateNetwork() {
        boolean value = hasNetwork();
        if (online == value) {
            return;
        }
        online = value;
        if (web == null) {
            return;
        }
        web.setNetworkAvailable(value);
        for (CheckoutWindow window : checkoutWindows) {
            window.setNetworkAvailable(online);
        }
        if (!online) {
            hideFullscreen();
            showError();
        } else if (failed) {
            feedbackText.setText("Подключение восстановлено. Нажмите «Повторить».");
        }
    }

    /**
     * Does not make the overlay visible itself; navigate does that, so a link followed from a
     * shown page only brings back the progress bar.
     */
    private void showLoading(String url) {
        pendingUrl = url;
        failed = false;
        progress.setVisibility(View.VISIBLE);
        feedbackText.setText("Загружаем страницу…");
        retry.setVisibility(View.GONE);
    }

    private void showError() {
        failed = true;
        progress.setVisibility(View.GONE);
        feedbackText.setText(online ? "Не удалось открыть сайт." : "Нет подключения к сети.");
        retry.setVisibility(View.VISIBLE);
        feedback.setVisibility(View.VISIBLE);
    }

    /**
     * Any address failing isHttps falls back to START, for example an http address; pendingUrl is
     * set even offline so retry later loads it.
     */
    private void navigate(String url) {
        pendingUrl = isHttps(Uri.parse(url)) ? url : START;
        if (!online) {
            showError();
        } else {
            feedback.setVisibility(View.VISIBLE);
            showLoading(pendingUrl);
            web.loadUrl(pendingUrl);
        }
    }

    /**
     * A plain reload is used only when online, not failed and a page exists; otherwise pendingUrl
     * is loaded afresh and renderer recovery is re-armed.
     */
    private void reload() {
        if (web == null) {
            return;
        }
        if (online && !failed && web.getUrl() != null) {
            web.reload();
            return;
        }
        recoveredRenderer = false;
        navigate(pendingUrl == null ? START : pendingUrl);
    }

    /**
     * Only https addresses with a host are stored and become the retry target.
     */
    private void remember(String url) {
        if (isHttps(Uri.parse(url))) {
            getPreferences(MODE_PRIVATE).edit().putString(LAST_URL_KEY, url).apply();
            pendingUrl = url;
        }
    }

    /**
     * An https address whose host parses to null, such as an opaque https:text form, is rejected.
     */
    private static boolean isHttps(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
    }

    private boolean openAppLink(WebView view, Uri uri) {
        // FLAG_ACTIVITY_REQUIRE_NON_BROWSER needs API 30, so older devices keep every https link
        // in the WebView.
        if (Build.VERSION.SDK_INT < 30 || view.getUrl() == null) {
            return false;
        }
        String host = uri.getHost();
        // Checkout addresses and links to the current page's own host always stay in the WebView.
        if (host == null || isCheckoutOrigin(uri) || host.equalsIgnoreCase(Uri.parse(view.getUrl()).getHost())) {
            return false;
        }
        // These flags launch only if a non-browser app is the default handler; otherwise
        // startActivity throws, false is returned and the WebView loads the address.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
                        | Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    /**
     * Listed schemes are silently dropped. An intent: address is reduced to its data URI, which
     * must match the allowed scheme pattern or it is dropped. Any other scheme goes straight to
     * the confirmation dialog, and nothing starts until the user confirms.
     */
    private void openExternal(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return;
        }
        if (Arrays.asList("http", "file", "content", "javascript", "data", "blob", "about", "android", "chrome", "chrome-error", "market")
                .contains(scheme.toLowerCase(Locale.ROOT))) {
            return;
        }
        if ("intent".equalsIgnoreCase(scheme)) {
            try {
                uri = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
            } catch (URISyntaxException ignored) {
                return;
            }
            if (uri == null || uri.getScheme() == null || !uri.getScheme().matches(
                    "(?i)tg|mailto|tel|sbp|bnc|binance[a-z0-9+.-]*"
                            + "|bank[a-z0-9+.-]*|gazprombank[a-z0-9+.-]*|gpb|sberbank[a-z0-9+.-]*"
                            + "|tinkoff[a-z0-9+.-]*|tbank[a-z0-9+.-]*|vtb[a-z0-9+.-]*")) {
                return;
            }
        }
        // Kept in a separate final variable because uri may have been reassigned, and the lambda
        // needs an effectively final value.
        Uri target = uri;
        new AlertDialog.Builder(this)
                .setMessage("Открыть ссылку во внешнем приложении?")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Открыть", (dialog, which) -> {
                    // tel addresses open the dialer rather than dialling directly.
                    Intent intent = new Intent(
                            "tel".equalsIgnoreCase(target.getScheme()) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW,
                            target);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException | SecurityException ignored) {
                        Toast.makeText(this, "Подходящее приложение недоступно.", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Only one custom view is shown at a time; a second request is refused at once through its own
     * callback.
     */
    void showFullscreen(View view, WebChromeClient.CustomViewCallback close) {
        if (fullscreen != null) {
            close.onCustomViewHidden();
            return;
        }
        fullscreen = view;
        fullscreenCallback = close;
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Both fields are cleared before the callback runs, so a call back into this method during it
     * finds fullscreen null and returns.
     */
    void hideFullscreen() {
        if (fullscreen == null) {
            return;
        }
        root.removeView(fullscreen);
        fullscreen = null;
        WebChromeClient.CustomViewCallback close = fullscreenCallback;
        fullscreenCallback = null;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        close.onCustomViewHidden();
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // chrome is null after destroyWebView, so late results are dropped; only FILE_REQUEST
        // reaches it.
        if (chrome != null && code == BrowserChrome.FILE_REQUEST) {
            chrome.fileResult(result, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Forwards only PERMISSION_REQUEST, and only while a chrome client exists.
        if (chrome != null && code == BrowserChrome.PERMISSION_REQUEST) {
            chrome.permissionsResult();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes cookies to storage when the activity leaves the foreground; after the WebView is
        // gone there is nothing to flush.
        if (web != null) {
            CookieManager.getInstance().flush();
        }
    }

    /**
     * closing is true on activity destruction and false after a renderer crash, where windows are
     * discarded rather than closed. Timers are reset so the next WebView inherits no tap or flow.
     * The loop always works on the top window, repeating while currentCheckout() is non-null. The
     * old view is detached before destroy.
     */
    private void destroyWebView(boolean closing) {
        if (web == null) {
            return;
        }
        lastWebTouch = -1;
        checkoutFlowUntil = 0;
        hideFullscreen();
        while (currentCheckout() != null) {
            CheckoutWindow child = currentCheckout();
            if (closing) {
                child.close();
            } else {
                child.discard();
            }
        }
        chrome.cancelPending();
        chrome = null;
        WebView old = web;
        web = null;
        if (closing) {
            old.stopLoading();
        }
        content.removeView(old);
        old.destroy();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops further updateNetwork posts; any already queued return early
        // because web becomes null.
        connectivity.unregisterNetworkCallback(networkCallback);
        destroyWebView(true);
        super.onDestroy();
    }
}
