/*
 * Runs browser events for the activity's WebViews. It hands new and closed windows and fullscreen
 * views to the activity. It passes file-chooser picks back as content URIs only. It screens
 * camera, microphone and location requests through an in-app dialog and then the system permission
 * prompt. The fields mediaRequest, locationCallback and requestingSystemPermission form a single
 * pending slot, so only one permission request is handled at a time. The activity's results come
 * back in through fileResult and permissionsResult, and cancelPending ends everything still open.
 */
package app.proxy.browser;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class BrowserChrome extends WebChromeClient {
    /**
     * Request codes for startActivityForResult and requestPermissions; their results belong to
     * fileResult and permissionsResult.
     */
    static final int FILE_REQUEST = 41, PERMISSION_REQUEST = 42;
    private final BrowserActivity activity;
    private GeolocationPermissions.Callback locationCallback;
    private AlertDialog permissionDialog;
    private PermissionRequest mediaRequest;
    private String locationOrigin;
    /**
     * True from the call to requestPermissions until permissionsResult runs, so the slot stays
     * busy even if the WebView cancels the request while the system prompt is showing.
     */
    private boolean requestingSystemPermission;
    /**
     * Callback of the one open file chooser; non-null means a pick is in flight.
     */
    private ValueCallback<Uri[]> filePicker;

    BrowserChrome(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateWindow(
            WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        return activity.openCheckoutWindow(view, userGesture, resultMsg);
    }

    @Override
    public void onCloseWindow(WebView window) {
        activity.closeCheckoutWindow(window);
    }

    @Override
    public boolean onShowFileChooser(
            WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A second chooser while one is open is answered at once with null, like a cancel, so the
        // page is never left waiting.
        if (filePicker != null) {
            callback.onReceiveValue(null);
            return true;
        }
        filePicker = callback;
        try {
            activity.startActivityForResult(params.createIntent(), FILE_REQUEST);
        } catch (ActivityNotFoundException | SecurityException error) {
            // If no app can handle the intent, or launching it is refused, the pending callback is
            // completed as cancelled right away.
            fileResult(Activity.RESULT_CANCELED, null);
        }
        return true;
    }

    /**
     * Clears filePicker before answering, so each callback fires at most once and repeated calls
     * do nothing.
     */
    void fileResult(int result, Intent data) {
        ValueCallback<Uri[]> callback = filePicker;
        if (callback == null) return;
        filePicker = null;
        Uri[] chosen = FileChooserParams.parseResult(result, data);
        // Only content URIs are handed back to the page.
        List<Uri> granted = new ArrayList<>();
        if (chosen != null) {
            for (Uri item : chosen) {
                if (item != null && ContentResolver.SCHEME_CONTENT.equals(item.getScheme())) {
                    granted.add(item);
                }
            }
        }
        // An empty result is sent as null, the same as a cancel; for example, picking one file URI
        // and one content URI returns an array holding only the content URI.
        callback.onReceiveValue(granted.isEmpty() ? null : granted.toArray(new Uri[0]));
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        activity.showFullscreen(view, callback);
    }

    @Override
    public void onHideCustomView() {
        activity.hideFullscreen();
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        Uri origin = request.getOrigin();
        // Untrusted origins are denied, and so is any request made while another one is already
        // pending.
        if (!trusted(origin) || permissionPending()) {
            request.deny();
            return;
        }
        // The set drops duplicates and keeps order; resources for video and audio capture become
        // CAMERA and RECORD_AUDIO, and any other resource is skipped.
        LinkedHashSet<String> needed = new LinkedHashSet<>();
        for (String resource : request.getResources()) {
            String permission = mediaPermission(resource);
            if (permission != null) needed.add(permission);
        }
        if (needed.isEmpty()) {
            request.deny();
            return;
        }
        mediaRequest = request;
        // Two permissions name both devices in the dialog; one permission names only that device.
        String subject =
                needed.size() > 1
                        ? "камере и микрофону"
                        : needed.contains(Manifest.permission.CAMERA) ? "камере" : "микрофону";
        ask(origin, subject, needed.toArray(new String[0]));
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // Only the request now held is dropped; a cancel for any other request is ignored.
        if (mediaRequest == request) {
            mediaRequest = null;
            dismissPermissionDialog();
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(
            String origin, GeolocationPermissions.Callback callback) {
        Uri source = Uri.parse(origin);
        if (!trusted(source) || permissionPending()) {
            // Denies without retaining the decision, so the page may ask again later.
            callback.invoke(origin, false, false);
            return;
        }
        locationOrigin = origin;
        locationCallback = callback;
        ask(
                source,
                "геолокации",
                new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                });
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        // The WebView withdrew the prompt, so the slot and dialog are cleared without invoking the
        // callback.
        if (locationCallback != null) {
            locationCallback = null;
            locationOrigin = null;
            dismissPermissionDialog();
        }
    }

    private boolean permissionPending() {
        return mediaRequest != null || locationCallback != null || requestingSystemPermission;
    }

    /**
     * The negative button and a dialog cancel both deny the request. The positive button grants at
     * once if the app already holds every permission; otherwise it asks the system, and the answer
     * must arrive through permissionsResult.
     */
    private void ask(Uri origin, String subject, String[] permissions) {
        permissionDialog =
                new AlertDialog.Builder(activity)
                        .setMessage(
                                origin.getHost() + " запрашивает доступ к " + subject + ".")
                        .setNegativeButton(
                                "Запретить", (dialog, which) -> denyPending())
                        .setPositiveButton(
                                "Разрешить",
                                (dialog, which) -> {
                                    // The dialog closes itself after a button click, so the
                                    // reference is dropped here.
                                    permissionDialog = null;
                                    List<String> missing = new ArrayList<>();
                                    for (String permission : permissions) {
                                        if (!granted(permission)) missing.add(permission);
                                    }
                                    if (missing.isEmpty()) {
                                        permissionsResult();
                                    } else {
                                        requestingSystemPermission = true;
                                        // Location asks for fine and coarse together.
                                        activity.requestPermissions(
                                                locationCallback == null
                                                        ? missing.toArray(new String[0])
                                                        : permissions,
                                                PERMISSION_REQUEST);
                                    }
                                })
                        .setOnCancelListener(dialog -> denyPending())
                        .show();
    }

    /**
     * Reads the current grant state, not the prompt's answer, and grants only the resources whose
     * permission is held; for example, camera allowed but microphone refused grants video capture
     * alone. If the request was cancelled meanwhile, this only resets the flag.
     */
    void permissionsResult() {
        requestingSystemPermission = false;
        if (mediaRequest != null) {
            PermissionRequest request = mediaRequest;
            mediaRequest = null;
            List<String> resources = new ArrayList<>();
            for (String resource : request.getResources()) {
                String permission = mediaPermission(resource);
                if (permission != null && granted(permission)) resources.add(resource);
            }
            if (resources.isEmpty()) {
                request.deny();
            } else {
                request.grant(resources.toArray(new String[0]));
            }
        }
        if (locationCallback != null) {
            GeolocationPermissions.Callback callback = locationCallback;
            String origin = locationOrigin;
            locationCallback = null;
            // Location is allowed when either fine or coarse is held; retain is false, so the
            // WebView prompts again next time.
            callback.invoke(
                    origin,
                    granted(Manifest.permission.ACCESS_FINE_LOCATION)
                            || granted(Manifest.permission.ACCESS_COARSE_LOCATION),
                    false);
            locationOrigin = null;
        }
    }

    /**
     * Each pending item is taken out of its field before it is answered, so it is answered only
     * once.
     */
    private void denyPending() {
        if (mediaRequest != null) {
            PermissionRequest request = mediaRequest;
            mediaRequest = null;
            request.deny();
        }
        if (locationCallback != null) {
            GeolocationPermissions.Callback callback = locationCallback;
            String origin = locationOrigin;
            locationCallback = null;
            callback.invoke(origin, false, false);
            locationOrigin = null;
        }
        dismissPermissionDialog();
    }

    private void dismissPermissionDialog() {
        if (permissionDialog == null) return;
        permissionDialog.dismiss();
        permissionDialog = null;
    }

    /**
     * Ends an open chooser as cancelled and denies any pending permission request.
     */
    void cancelPending() {
        fileResult(Activity.RESULT_CANCELED, null);
        denyPending();
    }

    private boolean granted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Maps a WebView capture resource to its Android permission, or null for anything else.
     */
    private static String mediaPermission(String resource) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
            return Manifest.permission.CAMERA;
        }
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
            return Manifest.permission.RECORD_AUDIO;
        }
        return null;
    }

    /**
     * Accepts only https on the default port or 443 with one of two fixed hosts, matched
     * case-insensitively; http, port 8443 or a null host all fail.
     */
    static boolean trusted(Uri origin) {
        String host = origin.getHost();
        return "https".equalsIgnoreCase(origin.getScheme())
                && (origin.getPort() == -1 || origin.getPort() == 443)
                && ("pay-one.example".equalsIgnoreCase(host)
                        || "pay-two.example".equalsIgnoreCase(host));
    }
}
