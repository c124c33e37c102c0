/*
 * Runs a foreground service that polls a courier-notification endpoint and turns positive answers
 * into a high-priority system notification. onCreate starts one background thread. That thread
 * reads the shared "notifysettings" preferences, sleeps for the configured interval and, between
 * 8:00 and 21:59 with a network present, fires a JSONThereNotifcations task for the stored courier
 * id. The task fetches JSON on a worker thread and parses it into ThereNotifcation on the UI
 * thread. It then calls StartNotification, and may also reset the preferences so later polls send
 * nothing. The notifySettings field is shared: the polling thread assigns it before creating any
 * task, and the task writes through it.
 */
package kz.torvonia.mobilecourier;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotificationService extends IntentService {

    public NotificationService() {
        super("NotificationService");
    }
    public static final int FIRST_RUN = 1000;
    /**
     * Every request notification is posted under this one id, so a newer one replaces the previous
     * one instead of stacking. It is separate from id 1, which the foreground notification uses.
     */
    private static final int NOTIFY_ID = 101;
    /**
     * Holds the polling thread so onDestroy can interrupt it.
     */
    Thread thread;

    /**
     * SettingsActivity declares the same file name and keys, so the two classes read and write one
     * preferences store. Both sets of constants must stay identical.
     */
    public static final String APP_PREFERENCES = "notifysettings";
    // Время проверки
    public static final String APP_PREFERENCES_ENABLE_TIME_CHECK = "time_check";
    // Включить уведомления
    public static final String APP_PREFERENCES_ENABLE_NOTIFY = "enable_notify";
    // Имя курьера
    public static final String APP_PREFERENCES_ENABLE_COURIER_NAME = "courier_name";
    // ИД курьера
    public static final String APP_PREFERENCES_ENABLE_COURIER_ID = "courier_id";
    // Дата последней проверки
    public static final String APP_PREFERENCES_ENABLE_DATE_LAST_CHECK = "datelastcheck";

    int REQUEST_CODE = 11223344;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("NotificationService", "onCreate");
        // Polling begins once per service instance here, not once per start command, so repeated
        // starts do not create extra threads.
        startPollingThread(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("NotificationService", "onStartCommand");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0, notificationIntent,0);

        Notification notification = new NotificationCompat.Builder(this, "NotificationServiceChannel")
                .setContentTitle("Проверка новых заявок")
                .setContentText("Для завершения закройте приложение")
                .setSmallIcon(R.drawable.icon_update_normal)
                .setContentIntent(pendingIntent).build();
        // Promotes the service to the foreground with id 1 before any polling result arrives.
        startForeground(1, notification);

        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("NotificationService", "onHandleIntent");

        }

    /**
     * Assigned by the polling thread and later used by JSONThereNotifcations.onPostExecute to
     * write the reset values.
     */
    SharedPreferences notifySettings;

    @Override
    public void onDestroy() {
        if(thread != null) {
            if(thread.isAlive()) {
                // Interrupting the thread makes a pending Thread.sleep throw InterruptedException.
                // The catch in run() absorbs it, and the thread ends.
                thread.interrupt();
            }
        }
        Log.i("NotificationService", "onDestroy");
        stopSelf();
        stopForeground(true);
        super.onDestroy();
    }

    private void startPollingThread(final Context context){
        thread = new Thread("NotificationService"){
            @Override
            public void run() {
                // Any exception, including the interrupt from onDestroy or a bad interval string,
                // ends polling for good. The empty catch discards it without logging.
                try {

                    if (Thread.currentThread().isInterrupted())
                        return;

                    // Preferences are read here rather than in onCreate, so this field is set
                    // before the first task that needs it is created.
                    notifySettings = NotificationService.this.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

                    boolean enable_notify = false;

                    // The enable flag is read once, before the loop. Inside the loop only the
                    // interval and the courier id are re-read on each pass.
                    if (notifySettings.contains(APP_PREFERENCES_ENABLE_NOTIFY)) {
                        enable_notify = notifySettings.getBoolean(APP_PREFERENCES_ENABLE_NOTIFY, false);
                    }

                    while (enable_notify) {

                        // The default of 30 seconds applies whenever no interval is stored.
                        int INTERVAL = 30000;

                        if (notifySettings.contains(APP_PREFERENCES_ENABLE_TIME_CHECK))
                        {
                            String time_check_value = notifySettings.getString(APP_PREFERENCES_ENABLE_TIME_CHECK, "0.5");

                            switch (time_check_value)
                            {
                                // каждые 30 сек
                                case "0.5":
                                    INTERVAL = 30000;
                                    break;
                                default:
                                    // Any value other than "0.5" is read as a whole number of
                                    // minutes. For example "5" gives 5 × 60000 = 300000 ms. A
                                    // non-integer such as "1.5" throws here and stops the thread.
                                    INTERVAL = Integer.parseInt(time_check_value)*60000;
                                    break;
                            }
                        }

                        // Polls only inside the allowed hours and with an active connection.
                        // Otherwise the pass just sleeps.
                        if (checkTime() && hasConnection(context))
                        {


                            String courier_id = notifySettings.getString(APP_PREFERENCES_ENABLE_COURIER_ID, "00000000-0000-0000-0000-000000000000");
                            // The request is skipped while the id equals its default value. The
                            // disable branch in onPostExecute stores that same value, so after a
                            // server-side disable the loop keeps sleeping without sending
                            // requests.
                            if (!courier_id.contentEquals("00000000-0000-0000-0000-000000000000")) {
                                // The pattern writes "%20" literally between the date and the
                                // time, so the query value carries a URL-encoded space. Other
                                // characters are not encoded.
                                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy%20HH:mm:ss");
                                String date_last_check = df.format(new Date());

                                JSONThereNotifcations task = new JSONThereNotifcations();
                                task.setContext(context);
                                String uri = "https://couriers.example//functions/istherenotifications?courierid="
                                        + courier_id + "&datelastcheck=" + date_last_check;

                                // The task runs asynchronously and the thread does not wait for
                                // it. With a short interval and a slow server, several requests
                                // can be in flight at once.
                                task.execute(uri);
                            }
                        }

                        // Sleeps after every pass, so the first request goes out right away and
                        // later ones follow at INTERVAL spacing.
                        Thread.sleep(INTERVAL);
                    }
                }
                catch (Exception ex)
                {
                }
            }
        };
        thread.start();
    }

    // Создание уведомления
    public void StartNotification(Context context, String message, String subtext, String tickertext, String contenttitle, String pageloadname )
    {
        try {

            // The intent opens the app's own launcher entry. If it is null, the following putExtra
            // throws, and the outer catch drops the notification silently.
            Intent notificationIntent = context.getPackageManager()
                    .getLaunchIntentForPackage("kz.torvonia.mobilecourier");

            // The page name is appended after a fixed prefix. For example "Requests" gives
            // PAGE_LOAD = "Info?Page=Requests".
            notificationIntent.putExtra("PAGE_LOAD", "Info?Page=" + pageloadname);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Extras don't count when matching PendingIntents; FLAG_UPDATE_CURRENT puts this page's
            // extras into an existing match.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Resources res = context.getResources();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification;
            // Более ранние версии
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Pre-4.1 path: no priority, channel or big-text style. getNotification is the
                // builder call available at that level.
                Notification.Builder builder = new Notification.Builder(context);

                builder.setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_torvonia_24)
                        // большая картинка
                        .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                        .setTicker(tickertext)
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_SOUND
                                | Notification.DEFAULT_LIGHTS
                                | Notification.DEFAULT_VIBRATE)
                        .setAutoCancel(true)
                        .setContentTitle(contenttitle)
                        .setContentText(message);

                notification = builder.getNotification();

            }
            // Начиная с 4.1
            else {
                Notification.Builder builder = new Notification.Builder(context);
                builder.setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_torvonia_24)
                        // большая картинка
                        .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                        .setTicker(tickertext)
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_SOUND
                                | Notification.DEFAULT_LIGHTS
                                | Notification.DEFAULT_VIBRATE)
                        .setAutoCancel(true)
                        .setContentTitle(contenttitle)
                        //  в 1 строке
                        .setContentText(message); // Текст уведомления

                // Maximum priority lets the notification appear as a heads-up on versions that use
                // priority instead of channels.
                builder.setPriority(Notification.PRIORITY_MAX);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Android 8.0 and later the channel is requested on every call. The system
                    // keeps one channel per id, and the builder must name it or the notification
                    // is not shown.
                    nm.createNotificationChannel(new NotificationChannel("RequestsChannel", "Новые заявки", NotificationManager.IMPORTANCE_HIGH));
                    builder.setChannelId("RequestsChannel");
                }
                builder.setSubText(subtext);
                Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
                bigStyle.bigText(message);
                bigStyle.setBigContentTitle(contenttitle);
                bigStyle.setSummaryText(subtext);
                // Collapsed, the notification shows one line. Expanded, the big-text style shows
                // the full message with the same title and subtext.
                builder.setStyle(bigStyle);
                notification = builder.build();
            }

            Uri ringURI = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION);
            // Sets the default notification ringtone directly on the built object, in addition to
            // DEFAULT_SOUND.
            notification.sound = ringURI;
            nm.notify(NOTIFY_ID, notification);

        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Returns true only when an active network exists and reports itself as both available and
     * connected. A missing service or any exception yields false.
     */
    public static boolean hasConnection(final Context context)
    {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isAvailable()  && activeNetwork.isConnected()) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Allowed hours are 8 through 21 inclusive, checked on the hour field only. 21:59 gives hour
     * 21 and passes, 22:00 fails, and 7:59 fails.
     */
    public static boolean checkTime() {
        try {
            Calendar c = Calendar.getInstance();

            int hour = c.get(Calendar.HOUR_OF_DAY);
            if (hour <= 21 && hour >= 8)
                return true;
            else
                return false;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Target type for Gson. JSON keys must match these field names exactly. Absent booleans stay
     * false and absent strings stay null.
     */
    public class ThereNotifcation{
        public boolean result;

        public boolean getresult()
        {
            return result;
        }

        public void setresult(boolean result)
        {
            this.result = result;
        }
        public String message;

        public String getmessage()
        {
            return message;
        }

        public void setmessage(String message)
        {
            this.message = message;
        }

        public String subtext;

        public String getsubtext()
        {
            return subtext;
        }

        public void setsubtext(String subtext)
        {
            this.subtext = subtext;
        }

        public String tickertext;

        public String gettickertext()
        {
            return tickertext;
        }

        public void settickertext(String tickertext)
        {
            this.tickertext = tickertext;
        }


        public String contenttitle;

        public String getcontenttitle()
        {
            return contenttitle;
        }

        public void setcontenttitle(String contenttitle)
        {
            this.contenttitle = contenttitle;
        }

        public String pageloadname;

        public String getpageloadname()
        {
            return pageloadname;
        }

        public void setpageloadname(String pageloadname)
        {
            this.pageloadname = pageloadname;
        }

        /**
         * When true, onPostExecute clears the stored courier and turns notifications off, whether
         * or not a notification was shown.
         */
        public boolean disablenotifications;

        public boolean getdisablenotifications()
        {
            return disablenotifications;
        }

        public void setdisablenotifications(boolean disablenotifications)
        {
            this.disablenotifications = disablenotifications;
        }
    }

    /**
     * Fetches the poll URL on a background thread and processes the response on the UI thread.
     * setContext must be called before execute, because onPostExecute passes that context to
     * StartNotification.
     */
    public class JSONThereNotifcations extends AsyncTask<String, Void, String> {

        public Context context;
        public void setContext(Context contextf){
            context = contextf;
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                // The default value is zero, that means the timeout is not used.
                int timeoutConnection = 5000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                HttpClient httpclient = new DefaultHttpClient();
                // Only the first URL is fetched. Any others passed to execute are ignored.
                HttpGet httpget = new HttpGet(urls[0]);
                httpget.setParams(httpParameters);
                HttpResponse response = httpclient.execute(httpget);
                int status = response.getStatusLine().getStatusCode();
                // Only 200 and 201 bodies are returned. Every other status, a missing entity, or
                // an exception leads to the null return below.
                if (status == 200 || status == 201) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Lines are joined back with "\n". Gson ignores the newlines, so the
                            // JSON parses the same.
                            sb.append(line + "\n");
                        }
                        br.close();
                        Log.i("NotificationService", sb.toString());
                        return sb.toString();
                    }
                }
            } catch (Exception ex) {
                Log.i("NotificationService", "JSONThereNotifcations Error:" + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String recieve) {
            try {
                // A null or empty body, from a failed request or an empty response, ends
                // processing with no notification and no preference change.
                if (recieve != null && !recieve.isEmpty()) {
                    Gson gson = new Gson();
                    ThereNotifcation json = gson.fromJson(recieve, ThereNotifcation.class);
                    if (json != null) {
                        if (json.getresult()) {
                            // Blank or whitespace-only fields fall back to fixed texts. For
                            // example, a subtext of "  " becomes "Нажмите, чтобы открыть", and a
                            // missing page name becomes "Requests". The message is passed as
                            // received, even if null.
                            StartNotification(
                                    this.context,
                                    json.getmessage(),
                                    json.getsubtext() != null && !json.getsubtext().trim().isEmpty() ? json.getsubtext() : "Нажмите, чтобы открыть",
                                    json.gettickertext() != null && !json.gettickertext().trim().isEmpty() ? json.gettickertext() : "Новые уведомления!",
                                    json.getcontenttitle() != null && !json.getcontenttitle().trim().isEmpty() ? json.getcontenttitle() : "Mobile Courier",
                                    json.getpageloadname() != null && !json.getpageloadname().trim().isEmpty() ? json.getpageloadname() : "Requests"
                            );
                        }
                        // отключение уведомлений по ответу сервера
                        if (json.getdisablenotifications())
                        {
                            // Writes the courier name placeholder, the default courier id and a
                            // false enable flag. SettingsActivity shows these values, and the
                            // polling loop then skips requests.
                            SharedPreferences.Editor editor = notifySettings.edit();

                            editor.putString(APP_PREFERENCES_ENABLE_COURIER_NAME, "- - - - -");
                            editor.putString(APP_PREFERENCES_ENABLE_COURIER_ID, "00000000-0000-0000-0000-000000000000" );
                            editor.putBoolean(APP_PREFERENCES_ENABLE_NOTIFY, false);

                            // commit writes synchronously. The following apply queues the same,
                            // already-committed edits once more.
                            editor.commit();
                            editor.apply();
                        }
                    }
                }
            }
            catch (Exception ex){
            }
        }
    }

}
