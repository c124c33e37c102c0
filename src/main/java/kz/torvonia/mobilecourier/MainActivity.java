/*
 * Hosts the courier web client in a WebView and bridges it to native Android features. onCreate
 * reads an optional PAGE_LOAD extra, and initUI builds the WebView and loads the base URL plus
 * that path, or loads a bundled error page when offline. SetWebClient keeps navigation inside the
 * base URL and routes tel: and map: links to other apps; it falls back to the error page on
 * failure. JavaScriptExtensions, exposed to the page as "mobilecourier", lets the page log in,
 * store notification settings, start scans and raise notifications. Scan results and notification
 * taps flow back into the page through javascript: URLs, and static fields such as
 * IsIdentification, BARCODES and DefaultElementId carry the login state between these paths.
 */
package kz.torvonia.mobilecourier;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Navigation stays inside the WebView only for URLs with this prefix, and PAGE_LOAD is
     * appended to it for the first load.
     */
    public static final String WEBCLIENT_URL = "https://couriers.parcelhub.example/";
    /**
     * Preference file and keys written by the JavaScript bridge; NotificationService is started
     * again after each write.
     */
    public static final String APP_PREFERENCES = "notifysettings";
    public static final String APP_PREFERENCES_ENABLE_NOTIFY = "enable_notify";
    public static final String APP_PREFERENCES_ENABLE_TIME_CHECK = "time_check";
    public static final String APP_PREFERENCES_ENABLE_COURIER_ID = "courier_id";
    public static final String APP_PREFERENCES_ENABLE_COURIER_NAME = "courier_name";
    public static final String APP_PREFERENCES_ENABLE_DATE_LAST_CHECK = "datelastcheck";
    protected WebView webView;
    /**
     * Becomes true when the page calls startLogin or validateLogin, and false on the error page,
     * on logoff or on resetIdentification. It decides whether notification taps are routed into
     * the page, how the Update button reloads, and which barcode formats a scan accepts.
     */
    public static boolean IsIdentification = false;
    private ProgressDialog pd;
    /**
     * Static, so the values outlive this activity instance; startLogin overwrites them and saves
     * the id and name to preferences.
     */
    private static String COURIER_ID = "00000000-0000-0000-0000-000000000000";
    private static String COURIER_NAME = "";
    /**
     * Format names supplied by the page at login; stays null until startLogin or validateLogin
     * runs, and openScan reads it only when logged in.
     */
    private static String[] BARCODES;
    /**
     * Relative page path from a notification tap; each consumer resets it to "" so it is used at
     * most once.
     */
    public String PAGE_LOAD = "";
    private Date dateLastChech;
    /**
     * Passed as the second argument of the page's SetQRScanResult, naming the field that receives
     * a scan; the page can change it via setDefaultElementId.
     */
    private static String DefaultElementId = "your_id";
    protected Context thisContext;
    protected FrameLayout webViewPlaceholder;
    protected SharedPreferences notifySettings;

    /**
     * Keeps the WebView's online flag in step with connectivity; it is registered in onResume and
     * unregistered in onPause.
     */
    private final BroadcastReceiver mConnectivityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getActiveNetworkInfo returns null when there is no network, and that case counts as
            // disconnected.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            webView.setNetworkAvailable(isConnected);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        thisContext = this;
        // Non-cancelable dialog shown by onPageStarted and dismissed when a page finishes or the
        // error page takes over.
        this.pd = new ProgressDialog(this);
        this.pd.setCancelable(false);
        this.pd.setMessage("Пожалуйста, подождите. Загрузка...");
        notifySettings = getSharedPreferences(APP_PREFERENCES,Context.MODE_PRIVATE);


        // Extras arrive when the app is launched from a notification tap; PAGE_LOAD must be read
        // before initUI so the first load already opens that page.
        Bundle b = getIntent().getExtras();

        if (b != null) {
            PAGE_LOAD = b.get("PAGE_LOAD") != null ? (String) b.get("PAGE_LOAD") : "";
        }

        initUI();
    }

    /**
     * A new WebView is built only when the field is null, so callers that want a fresh page
     * (Update button, startLogOff, updateWebView) null it first. Otherwise the existing WebView,
     * with its loaded page, is just attached to the current placeholder, which is what a
     * configuration change relies on.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void initUI() {
        webViewPlaceholder = findViewById(R.id.webViewPlaceholder);

        if (this.webView == null) {
            this.webView = new WebView(this);

            if (hasConnection(thisContext)) {
                this.webView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                this.webView.setScrollbarFadingEnabled(true);
                this.webView.getSettings().setJavaScriptEnabled(true);
                this.webView.getSettings().setUserAgentString("MobileCourier");
                this.webView.getSettings().setLoadsImagesAutomatically(true);
                this.webView.getSettings().setDatabaseEnabled(true);
                this.webView.getSettings().setGeolocationEnabled(true);
                enableHTML5AppCache();
                this.webView.setWebViewClient(new SetWebClient());
                // The dialog shows the percentage, and setProgress expects 0 to 10000, so progress
                // 50 becomes 5000.
                this.webView.setWebChromeClient(new WebChromeClient() {
                    public void onProgressChanged(WebView view, int progress) {
                        pd.setMessage("Пожалуйста, подождите. Загрузка... " + progress + "%");
                        MainActivity.this.setProgress(progress * 100);
                    }

                    @Override
                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                        super.onGeolocationPermissionsShowPrompt(origin, callback);
                        callback.invoke(origin, true, false);
                    }
                });

                this.webView.getSettings().setLoadWithOverviewMode(true);
                this.webView.getSettings().setUseWideViewPort(true);
                this.webView.getSettings().setSaveFormData(false);
                this.webView.setInitialScale(1);
                // The bridge object becomes window.mobilecourier in page scripts.
                this.webView.addJavascriptInterface(new JavaScriptExtensions(), "mobilecourier");
                CookieSyncManager.createInstance(this.webView.getContext());
                CookieSyncManager.getInstance().sync();
                // For example, PAGE_LOAD "Info?Page=Main" is appended to the base URL; clearing it
                // afterwards makes later rebuilds open the root page.
                this.webView.loadUrl(WEBCLIENT_URL + PAGE_LOAD);
                PAGE_LOAD = "";
            } else {
                // Even offline, JavaScript and the bridge are enabled so the bundled error page
                // has the same mobilecourier object available.
                this.webView.getSettings().setJavaScriptEnabled(true);
                this.webView.addJavascriptInterface(new JavaScriptExtensions(), "mobilecourier");
                this.webView.loadUrl("file:///android_asset/error.html");
                IsIdentification = false;
                this.pd.dismiss();
            }
        }

        // Clearing the placeholder first leaves exactly one WebView in it, whether the WebView is
        // new or reused.
        webViewPlaceholder.removeAllViews();
        webViewPlaceholder.addView(this.webView);
    }

    /**
     * The app cache is capped at 1024 * 1024 * 64 = 67,108,864 bytes and stored under the app's
     * private data directory.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private void enableHTML5AppCache() {
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setAppCacheEnabled(true);
        this.webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 64);
        this.webView.getSettings().setAppCachePath("/data/data/" + getPackageName() + "/cache");
        this.webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Pauses the WebView and unregisters the receiver registered in onResume, so each resume/pause
     * pair holds one registration.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.webView != null) {
            this.webView.onPause();
        }
        if (mConnectivityChangeReceiver != null) {
            unregisterReceiver(mConnectivityChangeReceiver);
        }
    }

    /**
     * NotificationService is started on every resume; from Android O it must go through
     * startForegroundService, which obliges the service to call startForeground shortly
     * afterwards.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (this.webView != null) {
            this.webView.onResume();
        }

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectivityChangeReceiver, intentFilter);

        Intent service = new Intent(this, NotificationService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
    }

    /**
     * The notification intent uses FLAG_ACTIVITY_SINGLE_TOP, so a tap while this activity is on
     * top arrives here instead of in onCreate. When logged in, the page's ViewPartial opens the
     * escaped path, e.g. "Info?Page=Main"; otherwise the path is dropped.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle b = intent.getExtras();
        if (b != null) {
            PAGE_LOAD = b.get("PAGE_LOAD") != null ? (String) b.get("PAGE_LOAD") : "";
        }

        if (IsIdentification) {
            webView.loadUrl("javascript: ViewPartial(\"" + escapeJsString(PAGE_LOAD) + "\", false);");
        }

        PAGE_LOAD = "";
    }

    /**
     * Stops the service started in onResume before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        Intent service = new Intent(MainActivity.this, NotificationService.class);
        stopService(service);
        super.onDestroy();
    }

    /**
     * Back sends the user to the home screen instead of finishing, so the activity and its WebView
     * page stay alive.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * The WebView is detached from the old placeholder before setContentView inflates a new
     * layout. initUI then finds the field non-null and adds the same WebView, without reloading,
     * to the new placeholder; addView would throw if the view still had a parent.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (this.webView != null) {
            webViewPlaceholder.removeView(this.webView);
        }

        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_main);
        initUI();
    }

    /**
     * Saves the WebView's back/forward history with the activity state so onRestoreInstanceState
     * can restore it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    /**
     * After login, the scanner accepts the formats listed in BARCODES, and an empty list falls
     * back to QR only; before login only QR codes are accepted. The result comes back through
     * onActivityResult.
     */
    public void openScan() {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.setCaptureActivity(AnyOrientationCaptureActivity.class);

        if (IsIdentification) {
            Collection<String> TORVONIA_CODE_TYPES = Arrays.asList(BARCODES);
            if (!TORVONIA_CODE_TYPES.isEmpty()) {
                scanIntegrator.setDesiredBarcodeFormats(TORVONIA_CODE_TYPES);
            } else {
                scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            }
        } else {
            scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        }

        // The prompt is shown on the capture screen; AnyOrientationCaptureActivity together with
        // setOrientationLocked(false) lets it rotate.
        scanIntegrator.addExtra("PROMPT_MESSAGE", "             Наведите на QR/Barcode.\r\nУправление фонариком осуществляется\r\n            через клавишу громкости.");
        scanIntegrator.setOrientationLocked(false);
        scanIntegrator.setBeepEnabled(true);
        scanIntegrator.setBarcodeImageEnabled(true);
        scanIntegrator.initiateScan();
    }

    /**
     * Update calls the page's WebViewReload when logged in; otherwise it nulls the WebView so
     * initUI builds and loads a new one.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btnQR) {
            openScan();
        } else if (v.getId() == R.id.btnSettings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.btnUpdate) {
            if (IsIdentification) {
                webView.loadUrl("javascript: WebViewReload();");
            } else {
                if (!IsIdentification) {
                    webView = null;
                    initUI();
                }
            }
        }
    }

    /**
     * Cancelled scans are ignored. Otherwise the contents are escaped and sent with
     * DefaultElementId to the page's SetQRScanResult; contents A'1 reach the page as 'A\'1'.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode != RESULT_CANCELED) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            String SCAN_RESULT = escapeJsString(scanResult.getContents());
            webView.loadUrl("javascript: SetQRScanResult('" + SCAN_RESULT + "', '" + DefaultElementId + "');");
        }
    }

    // Escapes text for embedding in a quoted JavaScript string inside a javascript: URL
    private static String escapeJsString(String value) {
        // Backslashes are escaped first so the backslashes added by later replacements are not
        // doubled. A null value becomes "null" through String.valueOf. "%" becomes \x25 so the
        // loaded javascript: URL cannot read it as a percent escape. For example, 50% "ok" becomes
        // 50\x25 \"ok\".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\r", "\\r").replace("\n", "\\n").replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029").replace("%", "\\x25");
    }

    /**
     * Online means the active network is both available and connected; any exception while asking
     * counts as offline.
     */
    public boolean hasConnection(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * A single fixed id, so each new notification replaces the one still shown.
     */
    private static final int NOTIFY_ID = 101;

    /**
     * Builds a notification whose tap relaunches the app with PAGE_LOAD "Info?Page=<name>". Empty
     * strings are replaced by defaults, but null values are kept, so a null pageloadname yields
     * "Info?Page=null". Any exception is caught, and the notification is then dropped without a
     * message.
     */
    public void StartNotification(String message, String subtext, String pageloadname, String tickertext, String contenttitle) {
        try {
            Context context = getApplicationContext();
            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage("kz.torvonia.mobilecourier");

            if (pageloadname != null) {
                pageloadname = pageloadname.isEmpty() ? "Main" : pageloadname;
            }

            if (tickertext != null) {
                tickertext = tickertext.isEmpty() ? "Новые уведомления!" : tickertext;
            }

            if (contenttitle != null) {
                contenttitle = contenttitle.isEmpty() ? "Mobile Courier" : contenttitle;
            }

            notificationIntent.putExtra("PAGE_LOAD", "Info?Page=" + pageloadname);
            // SINGLE_TOP delivers the tap to onNewIntent of a running activity. With request code
            // 0 and FLAG_UPDATE_CURRENT there is one PendingIntent, whose PAGE_LOAD extra is
            // replaced by each new notification.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Resources res = context.getResources();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(context);

            builder.setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_torvonia_24)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                    .setTicker(tickertext)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentTitle(contenttitle)
                    .setContentText(message);

            Notification notification;

            // Before Jelly Bean only the basic fields are used. Later versions add maximum
            // priority, subtext and expanded text. From Android O the "RequestsChannel" channel is
            // created or reused under the same id, as posting there requires.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                notification = builder.getNotification();
            } else {
                builder.setPriority(Notification.PRIORITY_MAX);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.createNotificationChannel(new NotificationChannel("RequestsChannel", "Новые заявки", NotificationManager.IMPORTANCE_HIGH));
                    builder.setChannelId("RequestsChannel");
                }
                builder.setSubText(subtext);
                builder.setStyle(new Notification.BigTextStyle().bigText(message).setBigContentTitle(contenttitle).setSummaryText(subtext));
                notification = builder.build();
            }

            // The default notification sound is set on the built notification as well.
            Uri ringURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notification.sound = ringURI;
            notificationManager.notify(NOTIFY_ID, notification);
        } catch (Exception e) {
        }
    }

    /**
     * shouldOverrideUrlLoading handles every link itself and returns true. Base URLs load in the
     * WebView while online, tel: opens the dialer, and map: opens a maps query with the text after
     * "map:", e.g. "map:Main St 5" becomes q=Main St 5. Anything else, including base URLs while
     * offline, shows the error page and clears the login flag.
     */
    private class SetWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (hasConnection(thisContext) && url.startsWith(WEBCLIENT_URL)) {
                view.loadUrl(url);
            } else if (url.startsWith("tel:")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
                pd.dismiss();
            } else if (url.startsWith("map:")) {
                String map = "http://maps.google.com/maps?q=" + url.substring(4);
                Uri uri = Uri.parse(map);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                pd.dismiss();
            } else {
                webView = view;
                webView.getSettings().setJavaScriptEnabled(true);
                webView.addJavascriptInterface(new JavaScriptExtensions(), "mobilecourier");
                view.loadUrl("file:///android_asset/error.html");
                IsIdentification = false;
                pd.dismiss();
            }
            return true;
        }

        /**
         * A load error takes the same fallback as an unknown link: error page, bridge re-added,
         * login flag cleared and dialog dismissed.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webView = view;
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new JavaScriptExtensions(), "mobilecourier");
            view.loadUrl("file:///android_asset/error.html");
            IsIdentification = false;
            pd.dismiss();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * The URL check stops a loop, because loading the error page while offline starts another
         * page that would otherwise redirect again.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pd.show();

            if (!hasConnection(thisContext) && !url.equals("file:///android_asset/error.html")) {
                webView = view;
                webView.getSettings().setJavaScriptEnabled(true);
                webView.addJavascriptInterface(new JavaScriptExtensions(), "mobilecourier");
                view.loadUrl("file:///android_asset/error.html");
                IsIdentification = false;
                pd.dismiss();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pd.dismiss();
        }
    }

    /**
     * Bridge methods run on a WebView background thread, so the ones that touch views, preferences
     * or start components post their work with runOnUiThread. The ones that only set fields run
     * directly.
     */
    private class JavaScriptExtensions {
        @JavascriptInterface
        public void notSetFocus() {
            Toast.makeText(getApplicationContext(), "Укажите поле для ввода", Toast.LENGTH_LONG).show();
        }

        /**
         * Stores the identity and login time and marks the user as logged in. It then saves id and
         * name to preferences on the UI thread and restarts NotificationService after the write.
         */
        @JavascriptInterface
        public void startLogin(String courierId, String courierName, String[] barCodes) {
            COURIER_ID = courierId;
            COURIER_NAME = courierName;
            BARCODES = barCodes;
            dateLastChech = new Date();
            IsIdentification = true;

            runOnUiThread(new Runnable() {
                public void run() {
                    SharedPreferences.Editor editor = notifySettings.edit();
                    editor.putString(APP_PREFERENCES_ENABLE_COURIER_ID, COURIER_ID);
                    editor.putString(APP_PREFERENCES_ENABLE_COURIER_NAME, COURIER_NAME);
                    editor.commit();
                    editor.apply();

                    Intent service = new Intent(thisContext, NotificationService.class);
                    ContextCompat.startForegroundService(thisContext, service);
                }
            });
        }

        /**
         * Sets the scan formats and login flag without changing the stored identity.
         */
        @JavascriptInterface
        public void validateLogin(String[] barCodes) {
            BARCODES = barCodes;
            IsIdentification = true;
        }

        @JavascriptInterface
        public void setDefaultElementId(String defaultElementId) {
            DefaultElementId = defaultElementId;
        }

        @JavascriptInterface
        public void startNotification(String message, String subtext, String pageloadname, String tickertext, String contenttitle) {
            runOnUiThread(new Runnable() {
                public void run() {
                    StartNotification(message, subtext, pageloadname, tickertext, contenttitle);
                }
            });
        }

        /**
         * After cookies are cleared, the WebView is rebuilt from scratch, loading the root page
         * because PAGE_LOAD is empty. The login flag is cleared after initUI returns.
         */
        @JavascriptInterface
        public void startLogOff() {
            runOnUiThread(new Runnable() {
                public void run() {
                    clearAllCookies();

                    webView = null;
                    initUI();
                    IsIdentification = false;
                }
            });
        }

        @JavascriptInterface
        public void clearCache() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // true also removes cached files from disk, not only memory.
                    webView.clearCache(true);
                    webView.clearHistory();
                }
            });
        }

        @JavascriptInterface
        public void updateWebView() {
            runOnUiThread(new Runnable() {
                public void run() {
                    webView = null;
                    initUI();
                }
            });
        }

        @JavascriptInterface
        public void resetIdentification() {
            IsIdentification = false;
        }

        @JavascriptInterface
        public void openScanQRBC() {
            runOnUiThread(new Runnable() {
                public void run() {
                    openScan();
                }
            });
        }

        /**
         * Hands the fixed update download URL to whatever app handles it; NEW_TASK starts it as a
         * separate task.
         */
        @JavascriptInterface
        public void startUpdate() {
            runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse("https://couriers.parcelhub.example/update/mobilecourier.apk");
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }

        /**
         * length goes straight to Toast, where 0 is LENGTH_SHORT and 1 is LENGTH_LONG.
         */
        @JavascriptInterface
        public void showToast(String message, int length) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), message, length).show();
                }
            });
        }

        /**
         * Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
         * including null, stores false.
         */
        @JavascriptInterface
        public void setEnabledNotification(String isEnabledNotification) {
            runOnUiThread(new Runnable() {
                public void run() {
                    SharedPreferences.Editor editor = notifySettings.edit();
                    editor.putBoolean(APP_PREFERENCES_ENABLE_NOTIFY, Boolean.parseBoolean(isEnabledNotification));
                    editor.commit();
                    editor.apply();

                    Intent service = new Intent(thisContext, NotificationService.class);
                    ContextCompat.startForegroundService(thisContext, service);
                }
            });
        }

        /**
         * The interval is stored as text exactly as the page sends it.
         */
        @JavascriptInterface
        public void setTimeCheck(String time_check) {
            runOnUiThread(new Runnable() {
                public void run() {
                    SharedPreferences.Editor editor = notifySettings.edit();
                    editor.putString(APP_PREFERENCES_ENABLE_TIME_CHECK, time_check);
                    editor.commit();
                    editor.apply();

                    Intent service = new Intent(thisContext, NotificationService.class);
                    ContextCompat.startForegroundService(thisContext, service);
                }
            });
        }

        /**
         * Returns the installed versionName, or "3.0" if the lookup throws.
         */
        @JavascriptInterface
        public String getVersion() {
            try {
                return thisContext.getPackageManager().getPackageInfo(thisContext.getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "3.0";
            }
        }
    }

    /**
     * Removes persistent and session cookies between startSync and stopSync so the older cookie
     * store is synced around the removal.
     */
    private void clearAllCookies() {
        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(thisContext);
        cookieSyncMngr.startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        cookieSyncMngr.stopSync();
    }

}
