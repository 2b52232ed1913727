/*
 * Builds a popup browser window over a parent layout: a bar with a close button and a host label,
 * a progress bar, and a WebView filling the rest. connect hands the WebView to the page that asked
 * for a new window through the message's transport, so it is called after construction. Https and
 * about:blank load inside; other schemes are blocked, and only user-driven or redirected
 * main-frame ones go to openExternal. Every way of closing ends in finish, which runs once,
 * detaches and destroys the WebView and reports to onClosed.
 */
package app.proxy.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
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

import java.util.function.Consumer;

final class CheckoutWindow {
    private final FrameLayout parent;
    private final LinearLayout panel;
    private final WebView web;
    private final TextView address;
    private final ProgressBar progress;
    private final Consumer<CheckoutWindow> onClosed;
    /**
     * Set by the first finish call; later calls return early.
     */
    private boolean closed;

    CheckoutWindow(
            Context context,
            FrameLayout parent,
            WebChromeClient chrome,
            Consumer<Uri> openExternal,
            Consumer<CheckoutWindow> onClosed,
            boolean networkAvailable,
            Runnable onInteraction) {
        this.parent = parent;
        this.onClosed = onClosed;
        panel = new LinearLayout(context);
        panel.setBackgroundColor(0xFFF4F7FF);
        panel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        Button close = new Button(context);
        close.setText("Закрыть");
        close.setAllCaps(false);
        close.setOnClickListener(view -> close());
        bar.addView(close);
        address = new TextView(context);
        address.setTextColor(BrowserActivity.INK);
        address.setText("Открываем страницу…");
        // Zero width with weight 1 makes the label fill the space beside the button.
        bar.addView(address, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(bar);
        progress =
                new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        panel.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        web = new WebView(context);
        web.getSettings().setJavaScriptEnabled(true);
        // With these two settings the popup can open further windows through the shared chrome
        // client's onCreateWindow.
        web.getSettings().setSupportMultipleWindows(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Reports each finger lift to onInteraction and returns false, so the WebView still gets
        // the touch.
        web.setOnTouchListener(
                (view, event) -> {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        onInteraction.run();
                    }
                    return false;
                });
        web.getSettings().setDomStorageEnabled(true);
        // Blocks file and content URLs, and https pages may not load http subresources.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setWebChromeClient(chrome);
        web.setNetworkAvailable(networkAvailable);
        web.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view, WebResourceRequest request) {
                        Uri destination =
                                request.getUrl();
                        // Returning false lets the WebView load the URL itself.
                        if ("https".equalsIgnoreCase(destination.getScheme())
                                || "about:blank".equals(destination.toString())) {
                            return false;
                        }
                        // Other schemes leave the WebView only on a user-driven top-level navigation.
                        if (request.isForMainFrame()
                                && (request.hasGesture() || request.isRedirect())) {
                            openExternal.accept(destination);
                        }
                        // Returning true means other schemes never load here, even when not handed
                        // on; for example, a script-driven subframe link with a custom scheme is
                        // dropped.
                        return true;
                    }
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap icon) {
                        // URLs with no host, such as about:blank, leave the label and progress as
                        // they are.
                        String host = Uri.parse(url).getHost();
                        if (host != null) {
                            address.setText(host);
                            progress.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // A finished about:blank keeps the progress showing until a real page
                        // finishes.
                        if (!"about:blank".equals(url)) progress.setVisibility(View.GONE);
                    }
                    @Override
                    public void onReceivedError(
                            WebView view, WebResourceRequest request, WebResourceError error) {
                        // Subresource failures are ignored; only main-frame errors are shown.
                        if (request.isForMainFrame()) {
                            showError("Страница провайдера недоступна");
                        }
                    }

                    @Override
                    public void onReceivedHttpError(
                            WebView view,
                            WebResourceRequest request,
                            WebResourceResponse response) {
                        if (request.isForMainFrame()) {
                            showError(
                                    "Ответ провайдера: HTTP "
                                            + response.getStatusCode());
                        }
                    }
                    @Override
                    public boolean onRenderProcessGone(
                            WebView view, RenderProcessGoneDetail detail) {
                        // The renderer is gone, so the window is torn down without stopLoading;
                        // returning true keeps the app process alive.
                        finish(false);
                        return true;
                    }
                });
        panel.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        parent.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showError(String text) {
        // Appends under the current label, so several errors pile up.
        address.setText(address.getText() + "\n" + text);
        progress.setVisibility(View.GONE);
    }

    /**
     * Takes the Message given to onCreateWindow; its obj must be a WebViewTransport, and
     * sendToTarget delivers this WebView to the opener.
     */
    void connect(Message request) {
        WebView.WebViewTransport transport = (WebView.WebViewTransport) request.obj;
        transport.setWebView(web);
        request.sendToTarget();
    }

    /**
     * Lets the owner match the WebView passed to onCloseWindow to this window.
     */
    boolean owns(WebView view) {
        return web == view;
    }

    void setNetworkAvailable(boolean available) {
        web.setNetworkAvailable(available);
    }

    /**
     * Steps back through history and closes the window once none is left.
     */
    void back() {
        if (web.canGoBack()) {
            web.goBack();
        } else {
            close();
        }
    }

    void close() {
        finish(true);
    }

    void discard() {
        finish(false);
    }

    /**
     * Removes the views before destroying the WebView and notifies onClosed last, so the owner
     * drops its reference only after teardown.
     */
    private void finish(boolean stopLoading) {
        if (closed) return;
        closed = true;
        if (stopLoading) web.stopLoading();
        panel.removeView(web);
        parent.removeView(panel);
        web.destroy();
        onClosed.accept(this);
    }
}
