/*
 * Stand-in for the device's WebView provider, which Robolectric does not have: a shadow of
 * WebChromeClient.FileChooserParams with only parseResult, which reads a file picker's answer.
 * Registered in src/test/resources/robolectric.properties.
 */
package webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    /**
     * Null unless the picker answered RESULT_OK with data; then every item of the data's ClipData,
     * or else the data's own URI, or null when there is none.
     */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        ClipData clip = data.getClipData();
        if (clip == null) {
            return data.getData() == null ? null : new Uri[] {data.getData()};
        }
        Uri[] uris = new Uri[clip.getItemCount()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = clip.getItemAt(i).getUri();
        }
        return uris;
    }
}
