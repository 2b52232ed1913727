/*
 * Drives the browser activity under Robolectric through its WebViewClient and BrowserChrome
 * callbacks, then checks what the screen, dialogs, toasts, started intents and WebView shadows
 * show. Each test launches through BrowserStart.launch, which sets whether the network is
 * validated and runs the launcher activity through setup. Helpers then find views by type in
 * drawing order, so index 0 of each type is the main WebView, the overlay text or the retry
 * button. Network changes go through BrowserStart.network, which idles the main looper so
 * connectivity callbacks land before the assertions. File chooser and permission flows are
 * completed by feeding results back to the activity under the request codes the tests expect, 41
 * and 42.
 */
package app.proxy.browser;

import static app.proxy.browser.BrowserStart.network;
import static app.proxy.browser.BrowserStart.views;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * The address an online launch loads when no page was remembered earlier in the same test.
     */
    private static final String START = "https://portal.example/start";
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * Each call replaces controller and activity, so every helper below reads the newest activity.
     * State that the activity keeps survives between calls in one test, as the remembered address
     * in committedPageHidesOverlayAndOpensOnNextLaunch shows.
     */
    private void start(boolean online) throws Exception {
        controller = BrowserStart.launch(online);
        activity = controller.get();
    }

    private <T extends View> List<T> all(Class<T> type) {
        // The search walks the whole decor view in drawing order, so index positions used by web,
        // label and the button lookups depend on the layout order.
        return views(activity.getWindow().getDecorView(), type);
    }

    /** The main WebView is 0, popups follow in the order they stack. */
    private WebView web(int index) {
        return all(WebView.class).get(index);
    }

    private WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    private BrowserChrome chrome() {
        // Always read from web(0), so after a renderer crash swaps the main WebView this returns
        // the client of the new one.
        return (BrowserChrome) shadowOf(web(0)).getWebChromeClient();
    }

    /** The overlay's text is the first label, "Повторить" the first button, the top popup's host the last label. */
    private TextView label(int index) {
        List<TextView> labels = all(TextView.class);
        // A negative index counts from the end: with five labels, -1 gives size 5 plus -1, that is
        // index 4, the last label.
        return labels.get(index < 0 ? labels.size() + index : index);
    }

    private String overlay() {
        // isShown needs the label and all its ancestors visible, so null here means the overlay is
        // gone, not that its text is empty.
        return label(0).isShown() ? label(0).getText().toString() : null;
    }

    private boolean retryShown() {
        return all(Button.class).get(0).isShown();
    }

    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // A dynamic proxy stands in for the request; only the URL, the main-frame flag and the
        // gesture flag are modelled, and the other methods answer false.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getUrl" -> Uri.parse(url);
                    case "isForMainFrame" -> mainFrame;
                    case "hasGesture" -> gesture;
                    default -> false;
                });
    }

    private boolean popup(WebView opener, boolean gesture) {
        // onCreateWindow expects a Message whose obj is a WebViewTransport; the chrome hands its
        // new WebView back by filling that transport.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        message.obj = transport;
        boolean opened = chrome().onCreateWindow(opener, false, gesture, message);
        // Checked on every call: an answer of true must come with a WebView in the transport, and
        // false with none.
        assertEquals(opened, transport.getWebView() != null);
        return opened;
    }

    private static void tap(WebView web) {
        // An ACTION_UP at 0,0 is the tap that
        // popupNeedsCheckoutOriginAndRecentTapOrFlowFromTheTopOpenerAtMostThree counts as recent;
        // advancing the clock 61 seconds after it stops it from counting.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posts, such as starting an activity or
        // requesting permissions, before the test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null while no dialog has been shown in the test, which lets a test assert that nothing
        // was asked.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * A multi-select picker for any content type, with no accept types, no capture, title or
     * filename hint.
     */
    private static final WebChromeClient.FileChooserParams PICK = new WebChromeClient.FileChooserParams() {
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
    };

    private static Intent picked(String... uris) {
        // The first URI opens the ClipData and the rest are added as items, so at least one URI
        // must be passed or uris[0] throws.
        ClipData clip = ClipData.newRawUri("", Uri.parse(uris[0]));
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    /**
     * Records how the chrome answered: granted stays null until grant is called, and denied turns
     * true on deny.
     */
    private static final class Asked extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Asked(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void launchLoadsStartOnlineAndOffersRetryOffline() throws Exception {
        start(true);
        // Online, the overlay shows the loading text with retry hidden while START loads.
        assertEquals("Загружаем страницу…", overlay());
        assertFalse(retryShown());
        assertEquals(START, shadowOf(web(0)).getLastLoadedUrl());
        // A second launch with the network not validated shows the no-network text and offers
        // retry.
        start(false);
        assertEquals("Нет подключения к сети.", overlay());
        assertTrue(retryShown());
    }

    @Test
    public void committedPageHidesOverlayAndOpensOnNextLaunch() throws Exception {
        start(true);
        WebView web = web(0);
        client(web).onPageStarted(web, "https://portal.example/a", null);
        // Only once the page commits does the overlay hide; onPageStarted alone leaves it shown.
        client(web).onPageCommitVisible(web, "https://portal.example/a");
        assertNull(overlay());
        // The history update, not the committed page, is what the next launch reopens: it loads /b
        // rather than /a.
        client(web).doUpdateVisitedHistory(web, "https://portal.example/b", false);
        start(true);
        assertEquals("https://portal.example/b", shadowOf(web(0)).getLastLoadedUrl());
    }

    @Test
    public void mainFrameErrorsShowTheirTextAndRetryLoadsThePendingAddress() throws Exception {
        start(true);
        WebView web = web(0);
        client(web).onPageStarted(web, "https://portal.example/next", null);
        // An error on a subresource, not the main frame, leaves the loading text in place.
        client(web).onReceivedError(web, request("https://cdn.example/x.js", false, false), null);
        assertEquals("Загружаем страницу…", overlay());
        // A main-frame HTTP error shows its status code, here 403, in the overlay text.
        client(web).onReceivedHttpError(web, request("https://portal.example/next", true, false),
                new WebResourceResponse("text/html", "utf-8", 403, "Forbidden", null, null));
        assertEquals("Сайт ограничил доступ из этой сети (HTTP 403).", overlay());
        // A later main-frame error replaces that text with the generic failure text and shows
        // retry.
        client(web).onReceivedError(web, request("https://portal.example/next", true, false), null);
        assertEquals("Не удалось открыть сайт.", overlay());
        assertTrue(retryShown());
        // Retry reloads the address from the last onPageStarted, /next, and puts the loading text
        // back.
        all(Button.class).get(0).performClick();
        assertEquals("Загружаем страницу…", overlay());
        assertEquals("https://portal.example/next", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void losingTheNetworkLeavesFullscreenAndShowsTheError() throws Exception {
        start(true);
        View video = new View(activity);
        chrome().onShowCustomView(video, () -> { });
        // Losing validation detaches the fullscreen view before showing the no-network text.
        network(false);
        assertNull(video.getParent());
        assertEquals("Нет подключения к сети.", overlay());
        // Getting the network back does not reload on its own; the overlay asks the user to press
        // retry.
        network(true);
        assertEquals("Подключение восстановлено. Нажмите «Повторить».", overlay());
    }

    @Test
    public void firstRendererCrashReloadsInAFreshWebViewAndSecondShowsTheError() throws Exception {
        start(true);
        WebView first = web(0);
        client(first).onPageStarted(first, "https://portal.example/p", null);
        // The first crash destroys the WebView and loads the started address in a new one at index
        // 0.
        client(first).onRenderProcessGone(first, null);
        WebView second = web(0);
        assertNotSame(first, second);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertEquals("https://portal.example/p", shadowOf(second).getLastLoadedUrl());
        // A crash in that replacement shows the error instead of building another WebView.
        client(second).onRenderProcessGone(second, null);
        assertEquals("Не удалось открыть сайт.", overlay());
    }

    @Test
    public void externalLinkAsksThenDialsOrToastsWithoutAnApp() throws Exception {
        start(true);
        WebView web = web(0);
        // A tel link with a gesture is taken from the WebView and a confirmation dialog is shown
        // first.
        assertTrue(client(web).shouldOverrideUrlLoading(web, request("tel:+100", true, true)));
        assertEquals("Открыть ссылку во внешнем приложении?", dialogMessage());
        confirm();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:+100", started.getDataString());
        // From here Robolectric only starts intents that some activity resolves, so the mailto
        // link below finds no app and a toast is shown.
        shadowOf(activity.getApplication()).checkActivities(true);
        client(web).shouldOverrideUrlLoading(web, request("mailto:a@b.example", true, true));
        confirm();
        assertEquals("Подходящее приложение недоступно.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpsLinkToAnotherHostGoesToTheDefaultApp() throws Exception {
        start(true);
        WebView web = web(0);
        // Same host, a listed checkout host and another host without a gesture all stay in the
        // WebView; only another host with a gesture is handed out.
        assertFalse(client(web).shouldOverrideUrlLoading(web, request("https://portal.example/b", true, true)));
        assertFalse(client(web).shouldOverrideUrlLoading(web, request("https://pay-one.example/", true, true)));
        assertFalse(client(web).shouldOverrideUrlLoading(web, request("https://shop.example/", true, false)));
        assertTrue(client(web).shouldOverrideUrlLoading(web, request("https://shop.example/", true, true)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://shop.example/", started.getDataString());
        // The flag means only a non-browser app may take the link.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER) != 0);
        shadowOf(activity.getApplication()).checkActivities(true);
        // Once no app resolves the link, it is no longer intercepted and loads in the WebView.
        assertFalse(client(web).shouldOverrideUrlLoading(web, request("https://shop.example/", true, true)));
    }

    @Test
    public void checkoutPopupShowsHostAndErrorsAndCloses() throws Exception {
        start(true);
        // A popup opened from the main WebView with a gesture becomes web(1).
        assertTrue(popup(web(0), true));
        WebView child = web(1);
        client(child).onPageStarted(child, "https://pay-one.example/pay", null);
        client(child).onReceivedHttpError(child, request("https://pay-one.example/pay", true, false),
                new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        // The last label is the popup's header: its host and the provider's HTTP status on the
        // next line.
        assertEquals("pay-one.example\nОтвет провайдера: HTTP 502", label(-1).getText().toString());
        assertFalse(client(child).shouldOverrideUrlLoading(child, request("about:blank", true, false)));
        assertTrue(client(child).shouldOverrideUrlLoading(child, request("sbp://qr/1", true, true)));
        assertEquals("Открыть ссылку во внешнем приложении?", dialogMessage());
        // Button 0 is retry, so button 1 closes the popup, which also destroys its WebView.
        all(Button.class).get(1).performClick();
        assertEquals(1, all(WebView.class).size());
        assertTrue(shadowOf(child).wasDestroyCalled());
        assertTrue(popup(web(0), true));
        // A page closing its own window and a crash in the popup each remove just the popup.
        chrome().onCloseWindow(web(1));
        assertTrue(popup(web(0), true));
        client(web(1)).onRenderProcessGone(web(1), null);
        assertEquals(1, all(WebView.class).size());
    }

    @Test
    public void backLeavesFullscreenThenClosesPopupThenGoesBackOnlyOnline() throws Exception {
        start(true);
        WebView web = web(0);
        shadowOf(web).setCanGoBack(true);
        View video = new View(activity);
        chrome().onShowCustomView(video, () -> { });
        popup(web, true);
        // Back first leaves fullscreen and keeps the popup open.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(2, all(WebView.class).size());
        // The second back closes the popup, the third goes back in the main WebView.
        activity.onBackPressed();
        assertEquals(1, all(WebView.class).size());
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        network(false);
        // Without a validated network back no longer calls goBack, so the count stays at 1.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void customViewCoversTheScreenOnceAndHidingRestoresThePage() throws Exception {
        start(true);
        View decor = activity.getWindow().getDecorView();
        View video = new View(activity);
        // One flag per hide callback, to see which callback fired.
        boolean[] hidden = new boolean[2];
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(video.isShown());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // A second view shown while one is already up gets its callback at once and the first
        // stays, giving false then true.
        chrome().onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertArrayEquals(new boolean[] {false, true}, hidden);
        chrome().onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        // Hiding runs the first callback and clears the fullscreen flags back to
        // SYSTEM_UI_FLAG_VISIBLE.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
    }

    @Test
    public void fileChooserHandsThePageOnlyContentUrisAndNullOnCancel() throws Exception {
        start(true);
        List<Uri[]> answers = new ArrayList<>();
        chrome().onShowFileChooser(web(0), answers::add, PICK);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(41, picker.requestCode);
        // Of a content URI and a file URI only the content URI reaches the page.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                picked("content://media/1", "file:///sdcard/a"));
        assertArrayEquals(new Uri[] {Uri.parse("content://media/1")}, answers.get(0));
        chrome().onShowFileChooser(web(0), answers::add, PICK);
        // The same picker intent is answered again for the second chooser; a cancel gives the page
        // null.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void fileChooserAnswersNullForEmptyPickSecondChooserAndNoPicker() throws Exception {
        start(true);
        List<Uri[]> answers = new ArrayList<>();
        chrome().onShowFileChooser(web(0), answers::add, PICK);
        // A second chooser while one is open is answered null at once, so only one answer is
        // recorded.
        chrome().onShowFileChooser(web(0), answers::add, PICK);
        assertEquals(1, answers.size());
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, picked("file:///sdcard/a"));
        // A pick of only file URIs answers null; the later content pick adds nothing since that
        // chooser was already answered.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, picked("content://media/1"));
        shadowOf(activity.getApplication()).checkActivities(true);
        chrome().onShowFileChooser(web(0), answers::add, PICK);
        // The three nulls are the second chooser, the file-only pick and the chooser that found no
        // picker app.
        assertArrayEquals(new Uri[][] {null, null, null}, answers.toArray(new Uri[0][]));
    }

    @Test
    public void sitePermissionAsksOnceAndGrantsOnlyWhatIsHeld() throws Exception {
        start(true);
        Asked media = new Asked("https://pay-one.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(media);
        // Camera and microphone are asked in one dialog named by the requesting host.
        assertEquals("pay-one.example запрашивает доступ к камере и микрофону.", dialogMessage());
        Asked second = new Asked("https://pay-one.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Another request while the first waits for the dialog is denied straight away.
        chrome().onPermissionRequest(second);
        assertTrue(second.denied);
        confirm();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(42, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                asked.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Result 0 is granted and -1 denied; with only CAMERA held, the page gets video capture
        // alone.
        activity.onRequestPermissionsResult(42, asked.requestedPermissions, new int[] {0, -1});
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, media.granted);
        Asked other = new Asked("https://portal.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // A request from the start site's host is denied without a dialog.
        chrome().onPermissionRequest(other);
        assertTrue(other.denied);
    }

    @Test
    public void destroyUnregistersAndEndsPopupsChooserAndWebView() throws Exception {
        start(true);
        WebView web = web(0);
        popup(web, true);
        WebView child = web(1);
        List<Uri[]> answers = new ArrayList<>();
        chrome().onShowFileChooser(web, answers::add, PICK);
        // Destroy must unregister the network callback, destroy popup and main WebView, and answer
        // the open chooser with null.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        assertTrue(shadowOf(child).wasDestroyCalled());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void popupNeedsCheckoutOriginAndRecentTapOrFlowFromTheTopOpenerAtMostThree() throws Exception {
        start(true);
        WebView main = web(0);
        tap(main);
        // A recent tap alone does not open a popup while the opener is on the start site.
        assertFalse(popup(main, false));
        main.loadUrl("https://pay.example/cart");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // With the opener on pay.example but the tap 61 seconds old and no gesture, the popup is
        // refused.
        assertFalse(popup(main, false));
        tap(main);
        assertTrue(popup(main, false));
        // A popup from the main WebView once web(1) is on top is refused, even with a gesture.
        assertFalse(popup(main, true));
        web(1).loadUrl("https://pay-one.example/pay");
        // The top popup on a listed host may open the next one without a gesture while the tap is
        // still recent.
        assertTrue(popup(web(1), false));
        web(2).loadUrl("https://pay-two.example/pay");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertFalse(popup(web(2), false));
        // After the tap expires a gesture is needed, and a fourth popup is refused even with one.
        assertTrue(popup(web(2), true));
        assertFalse(popup(web(3), true));
    }

    @Test
    public void externalLinksDropListedSchemesAndIntentsWithRefusedData() throws Exception {
        start(true);
        WebView web = web(0);
        client(web).shouldOverrideUrlLoading(web, request("market://details?id=x", true, true));
        client(web).shouldOverrideUrlLoading(web, request("intent://pay#Intent;scheme=https;end", true, true));
        client(web).shouldOverrideUrlLoading(web, request("tg://resolve", true, false));
        // The market link, an intent whose scheme is https and a tg link without a gesture produce
        // no dialog.
        assertNull(dialogMessage());
        client(web).shouldOverrideUrlLoading(web, request("intent://pay/1#Intent;scheme=sbp;package=x.y;end", true, true));
        confirm();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // An allowed intent link becomes an ACTION_VIEW intent whose data is rebuilt from its
        // scheme and path.
        assertEquals("sbp://pay/1", started.getDataString());
    }

    @Test
    public void trustedNeedsHttpsDefaultPortAndAListedHost() {
        // The host matches regardless of case and an explicit 443 counts as the default port;
        // http, port 8443 and an unlisted host fail.
        assertTrue(BrowserChrome.trusted(Uri.parse("https://PAY-TWO.example:443/x")));
        assertFalse(BrowserChrome.trusted(Uri.parse("http://pay-one.example/")));
        assertFalse(BrowserChrome.trusted(Uri.parse("https://pay-one.example:8443/")));
        assertFalse(BrowserChrome.trusted(Uri.parse("https://pay.example/")));
    }
}
