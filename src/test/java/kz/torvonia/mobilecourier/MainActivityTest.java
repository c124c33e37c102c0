/*
 * Drives MainActivity through its buttons, its WebView client, back key, connectivity broadcasts,
 * rotation and the "mobilecourier" JavaScript bridge. Each test plays the page by calling bridge
 * methods reflectively by name. Checks read the WebView's last loaded URL, the activities and
 * services started, the "notifysettings" preferences and posted notifications. The static
 * MainActivity.IsIdentification flag is shared by all activity instances and tests, so it is reset
 * before each test, and many expected results depend on its value.
 */
package kz.torvonia.mobilecourier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/** Main screen and the page's bridge: the test plays the page, calling `mobilecourier` by name. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Bundled asset page that the activity loads when the portal can't be reached or a link leaves
     * it.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error.html";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the bridge writes courier and notification settings into.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("notifysettings", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Static, so it outlives the previous test's activity; left true, update clicks and
        // notification taps would take their logged-in paths.
        MainActivity.IsIdentification = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Setup itself starts NotificationService; clearing it here lets assertServiceStarted see
        // only services the test causes.
        shadowOf(app).clearStartedServices();
    }

    /**
     * Matches on the name alone and calls the first public method found, so the arguments must fit
     * that method's parameters exactly.
     */
    private Object bridge(String name, Object... args) throws Exception {
        Object bridge = shadowOf(activity.webView).getJavascriptInterface("mobilecourier");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Lets reflection call the method even when the bridge's class is not accessible
                // from this package.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The WebView actually in the layout, compared with the activity.webView field to prove both
     * agree after a reload.
     */
    private WebView shownWebView() {
        return (WebView) ((FrameLayout) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
    }

    private String lastUrl() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /**
     * Takes the next startActivityForResult intent and checks it targets the scanner screen.
     */
    private Intent nextScan() {
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AnyOrientationCaptureActivity.class.getName(), scan.getComponent().getClassName());
        return scan;
    }

    private void assertServiceStarted() {
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * A reload puts a new WebView in place of the old one, shows it in the placeholder and loads
     * the portal base URL.
     */
    private void assertPortalReloaded(WebView before) {
        assertNotSame(before, activity.webView);
        assertSame(activity.webView, shownWebView());
        assertEquals(MainActivity.WEBCLIENT_URL, lastUrl());
    }

    @Test
    public void mainButtons() throws Exception {
        activity.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        WebView before = activity.webView;
        // Not identified yet, so the update button rebuilds the WebView.
        activity.findViewById(R.id.btnUpdate).performClick();
        assertPortalReloaded(before);

        // The cast makes the array one argument; without it the varargs call would pass "QR_CODE"
        // as a bare String.
        bridge("validateLogin", (Object) new String[]{"QR_CODE"});
        activity.findViewById(R.id.btnUpdate).performClick();
        // Once identified, the update button asks the page to reload itself instead of rebuilding
        // the WebView.
        assertEquals("javascript: WebViewReload();", lastUrl());

        activity.findViewById(R.id.btnQR).performClick();
        nextScan();
    }

    @Test
    public void scanFromMainScreen() throws Exception {
        activity.findViewById(R.id.btnQR).performClick();
        Intent scan = nextScan();
        // Before any login, scans are limited to QR codes.
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));

        bridge("startLogin", "c-1", "Иванов", new String[]{"EAN_13", "CODE_128"});
        activity.openScan();
        scan = nextScan();
        // The formats given at login are joined with commas into SCAN_FORMATS.
        assertEquals("EAN_13,CODE_128", scan.getStringExtra("SCAN_FORMATS"));

        Intent result = new Intent().putExtra("SCAN_RESULT", "it's 100%").putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        // The result goes into a JavaScript string literal: the apostrophe becomes \' and %
        // becomes \x25, so "it's 100%" reaches SetQRScanResult as 'it\'s 100\x25', targeting the
        // default element id 'your_id'.
        assertEquals("javascript: SetQRScanResult('it\\'s 100\\x25', 'your_id');", lastUrl());

        bridge("setDefaultElementId", "parcel");
        // The default element id is restored in finally so a failed assertion still leaves it as
        // 'your_id' for the rest of the test.
        try {
            shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result.putExtra("SCAN_RESULT", "42"));
            assertEquals("javascript: SetQRScanResult('42', 'parcel');", lastUrl());
        } finally {
            bridge("setDefaultElementId", "your_id");
        }

        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        // A cancelled scan loads nothing, so the last URL is still the previous result.
        assertEquals("javascript: SetQRScanResult('42', 'parcel');", lastUrl());
    }

    @Test
    public void loginAndLogoutFromPage() throws Exception {
        // Login stores the courier id and name, sets the static flag and starts the polling
        // service.
        bridge("startLogin", "c-7", "Иванов", new String[]{"QR_CODE"});
        assertEquals("c-7", prefs.getString("courier_id", null));
        assertEquals("Иванов", prefs.getString("courier_name", null));
        assertTrue(MainActivity.IsIdentification);
        assertServiceStarted();

        bridge("resetIdentification");
        assertFalse(MainActivity.IsIdentification);
        // validateLogin sets the flag and the scan formats but stores no courier.
        bridge("validateLogin", (Object) new String[]{"CODE_39"});
        assertTrue(MainActivity.IsIdentification);
        activity.openScan();
        assertEquals("CODE_39", nextScan().getStringExtra("SCAN_FORMATS"));

        CookieManager.getInstance().setCookie(MainActivity.WEBCLIENT_URL, "session=1");
        WebView before = activity.webView;
        // Logging off clears the portal's cookies, rebuilds the WebView and clears the flag.
        bridge("startLogOff");
        assertNull(CookieManager.getInstance().getCookie(MainActivity.WEBCLIENT_URL));
        assertPortalReloaded(before);
        assertFalse(MainActivity.IsIdentification);
    }

    @Test
    public void notificationFromPage() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Arguments in order: text, subtext, page name, ticker, title; notifications are posted
        // under id 101, so the next call replaces this one.
        bridge("startNotification", "Заявка 5", "Склад", "Requests", "Заявка!", "Курьер");
        Notification notification = shadowOf(manager).getNotification(101);
        assertEquals("Заявка 5", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Склад", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Курьер", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Заявка!", notification.tickerText.toString());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        // Empty title and ticker fall back to "Mobile Courier" and "Новые уведомления!", and an
        // empty page name gives "Info?Page=Main" in the tap intent.
        bridge("startNotification", "Текст", "", "", "", "");
        notification = shadowOf(manager).getNotification(101);
        assertEquals("Mobile Courier", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Новые уведомления!", notification.tickerText.toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Info?Page=Main", tap.getStringExtra("PAGE_LOAD"));
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // While not identified, a notification tap just loads the portal base.
        controller.newIntent(tap);
        assertEquals(MainActivity.WEBCLIENT_URL, lastUrl());
        bridge("validateLogin", (Object) new String[]{"QR_CODE"});
        // Once identified, the same tap asks the page to show the partial view through
        // ViewPartial.
        controller.newIntent(tap);
        assertEquals("javascript: ViewPartial(\"Info?Page=Main\", false);", lastUrl());
    }

    @Test
    public void notificationSettingsFromPage() throws Exception {
        // The flag is stored as a boolean from the string "true", and the service is started
        // again.
        bridge("setEnabledNotification", "true");
        assertTrue(prefs.getBoolean("enable_notify", false));
        assertServiceStarted();
        // The interval is kept as the string "5" and the service started again to pick it up.
        bridge("setTimeCheck", "5");
        assertEquals("5", prefs.getString("time_check", null));
        assertServiceStarted();
        bridge("setEnabledNotification", "false");
        assertFalse(prefs.getBoolean("enable_notify", true));
    }

    @Test
    public void restOfBridge() throws Exception {
        // The duration is passed through to the toast unchanged.
        bridge("showToast", "Доставлено", Toast.LENGTH_LONG);
        assertEquals("Доставлено", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        bridge("notSetFocus");
        assertEquals("Укажите поле для ввода", ShadowToast.getTextOfLatestToast());

        bridge("clearCache");
        // clearCache clears both the cache and the history.
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());

        WebView before = activity.webView;
        bridge("updateWebView");
        assertPortalReloaded(before);

        bridge("openScanQRBC");
        nextScan();

        bridge("startUpdate");
        Intent update = shadowOf(activity).getNextStartedActivity();
        // startUpdate opens the APK's download URL with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://couriers.parcelhub.example/update/mobilecourier.apk", update.getDataString());

        // Same version string that the settings screen shows.
        assertEquals("3.0", bridge("getVersion"));
    }

    @Test
    public void linksInWebView() {
        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Portal URLs stay in the WebView: the client loads them itself and returns true.
        assertTrue(client.shouldOverrideUrlLoading(view, MainActivity.WEBCLIENT_URL + "Requests"));
        assertEquals(MainActivity.WEBCLIENT_URL + "Requests", shadowOf(view).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(view, "tel:+77001234567");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+77001234567", dial.getDataString());

        // The map: prefix is swapped for a maps query, with the address passed as is, spaces and
        // comma included.
        client.shouldOverrideUrlLoading(view, "map:Алматы, Абая 1");
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://maps.google.com/maps?q=Алматы, Абая 1", map.getDataString());

        MainActivity.IsIdentification = true;
        // A link off the portal shows the error page in the same WebView and clears the login
        // flag.
        client.shouldOverrideUrlLoading(view, "http://elsewhere.example/");
        assertEquals(ERROR_PAGE, shadowOf(view).getLastLoadedUrl());
        assertFalse(MainActivity.IsIdentification);
        assertSame(shownWebView(), activity.webView);

        view.loadUrl(MainActivity.WEBCLIENT_URL);
        MainActivity.IsIdentification = true;
        // A load error does the same as leaving the portal.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "host", MainActivity.WEBCLIENT_URL);
        assertEquals(ERROR_PAGE, shadowOf(view).getLastLoadedUrl());
        assertFalse(MainActivity.IsIdentification);
        assertSame(shownWebView(), activity.webView);

        view.loadUrl(MainActivity.WEBCLIENT_URL);
        // With no network, a page start shows the error page at once.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        client.onPageStarted(view, MainActivity.WEBCLIENT_URL + "Requests", null);
        assertEquals(ERROR_PAGE, shadowOf(view).getLastLoadedUrl());
        assertSame(shownWebView(), activity.webView);
    }

    @Test
    public void backNetworkAndRotation() {
        // Back sends the user to the home screen and doesn't finish the activity.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());

        final Boolean[] available = {null};
        // Subclass records the value the activity passes on a connectivity change.
        activity.webView = new WebView(activity) {
            @Override
            public void setNetworkAvailable(boolean networkUp) {
                available[0] = networkUp;
            }
        };
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so it must be idled before the check.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, available[0]);

        WebView webView = activity.webView;
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The activity handles rotation itself: the same instance and the same shown WebView
        // remain.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertSame(webView, shownWebView());
    }
}
