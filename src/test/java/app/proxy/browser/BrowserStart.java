/*
 * The start: does the Android host's part under Robolectric. It reports the default network as
 * validated like an online phone, takes the launcher intent from the manifest, starts the activity
 * that it names through its lifecycle and prints what the screen then shows.
 * Run it with: mvn -q test -Dtest=BrowserStart
 */
package app.proxy.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserStart {
    @Test
    public void start() throws Exception {
        View screen = launch(true).get().getWindow().getDecorView();
        System.out.println("overlay: " + views(screen, TextView.class).get(0).getText());
        System.out.println("retry shown: " + views(screen, Button.class).get(0).isShown());
        System.out.println("loading: " + shadowOf(views(screen, WebView.class).get(0)).getLastLoadedUrl());
    }

    /** Sets whether the default network is validated, as the connectivity service reports it. */
    static void network(boolean validated) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<? extends Activity> launch(boolean online) throws Exception {
        network(online);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("app.proxy.browser");
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The views of the given type under root, in drawing order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
