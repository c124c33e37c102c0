/*
 * Starts MainActivity under Robolectric with the app's launch intent, sometimes with a PAGE_LOAD
 * extra, and checks which URL its WebView loads first. The launch helper runs the activity's full
 * setup, takes the first child of the placeholder frame as the WebView, and checks that the
 * "mobilecourier" JavaScript interface is attached and NotificationService was started before it
 * returns the WebView's shadow.
 */
package kz.torvonia.mobilecourier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.FrameLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does; `mvn test -Dtest=LaunchTest` is the app's start here. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new activity, so a test may call it more than once.
     */
    private ShadowWebView launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = (WebView) ((FrameLayout) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        assertNotNull(shadowOf(webView).getJavascriptInterface("mobilecourier"));
        // Takes the oldest started service not yet read, so each launch in a test uses up the
        // service that its own setup started.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
        return shadowOf(webView);
    }

    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launcherOpensPortalWithBridgeAndStartsService() {
        assertEquals("https://couriers.parcelhub.example/", launch(launcherIntent()).getLastLoadedUrl());
        // With a PAGE_LOAD extra, the first URL is the portal base with the extra appended:
        // "Info?Page=Requests" gives WEBCLIENT_URL + "Info?Page=Requests".
        assertEquals(MainActivity.WEBCLIENT_URL + "Info?Page=Requests",
                launch(launcherIntent().putExtra("PAGE_LOAD", "Info?Page=Requests")).getLastLoadedUrl());
    }

    @Test
    public void offlineLaunchShowsErrorPage() {
        // With no active network, the first load at start is the bundled error asset and not the
        // portal.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("file:///android_asset/error.html", launch(launcherIntent()).getLastLoadedUrl());
    }
}
