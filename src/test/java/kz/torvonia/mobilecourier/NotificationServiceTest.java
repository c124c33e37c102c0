package kz.torvonia.mobilecourier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import courierserver.CourierServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Supplier;

/** The polling service against the courier server's stand-in, reached as couriers.example. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private static final String COURIER = "7d1c5f0e-2b4a-4c1e-9a51-3f0c2d8e6b10";
    private static final String NO_COURIER = "00000000-0000-0000-0000-000000000000";
    /**
     * One day in milliseconds, 86 400 000.
     */
    private static final long DAY = 24 * 3600_000L;

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("notifysettings", Context.MODE_PRIVATE);
    private final TimeZone zone = TimeZone.getDefault();
    private CourierServer server;
    private ServiceController<NotificationService> controller;

    @Before
    public void startServer() throws Exception {
        server = new CourierServer(new InetSocketAddress("127.0.0.1", 443),
                System.getProperty("courier.keystore"), "changeit");
        // Each test starts at local noon, inside the hours checkTime accepts.
        setLocalTime(12, 0);
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** Makes the local clock read hour:minute and 30 seconds. */
    private static void setLocalTime(int hour, int minute) {
        // Target time of day minus now, wrapped into [0, DAY): if UTC now is 03:00:00 and the
        // target is 12:00:30, the offset is 9 h 0 m 30 s.
        long offset = Math.floorMod((hour * 60 + minute) * 60_000L + 30_000 - System.currentTimeMillis(), DAY);
        // Offsets over 12 h become negative, so 20 h turns into −4 h and the value always fits an
        // int zone offset.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "courier"));
    }

    private NotificationService startService(String courierId) {
        // commit writes synchronously, so the service sees these values when it is created.
        prefs.edit().putBoolean("enable_notify", true).putString("courier_id", courierId)
                .putString("time_check", "0.5").commit();
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        controller = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Returns the first non-null probe result; null means "not yet".
     */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        fail("timed out");
        return null;
    }

    @Test
    public void pollsServerAndShowsNotice() throws Exception {
        server.addNotice(COURIER, Map.of("message", "Новая заявка №5", "tickertext", "Заявка!"));
        NotificationService service = startService(COURIER);
        // The service goes to the foreground as soon as it starts.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        NotificationManager manager = service.getSystemService(NotificationManager.class);
        Notification notification = await(() -> shadowOf(manager).getNotification(101));
        List<Map<String, String>> requests = server.requests();
        // Exactly one poll has been made by the time the notice is shown.
        assertEquals(1, requests.size());
        assertEquals(COURIER, requests.get(0).get("courierid"));
        // datelastcheck is sent as dd.MM.yyyy HH:mm:ss in local time, so under the shifted zone it
        // reads 12:00.
        assertTrue(requests.get(0).get("datelastcheck").matches("\\d\\d\\.\\d\\d\\.\\d{4} 12:00:\\d\\d"));

        assertEquals("Новая заявка №5", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Заявка!", notification.tickerText.toString());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // The server sent only message and ticker, so subtext, title and page come from the app's
        // defaults.
        assertEquals("Нажмите, чтобы открыть", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Mobile Courier", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Info?Page=Requests", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("PAGE_LOAD"));
    }

    @Test
    public void disabledCourierIsClearedAndNotificationsTurnedOff() throws Exception {
        server.disable(COURIER);
        startService(COURIER);
        // Waits until enable_notify turns false; while it is still true the probe gives null.
        await(() -> prefs.getBoolean("enable_notify", true) ? null : true);
        // The stored courier name and id are reset as well.
        assertEquals("- - - - -", prefs.getString("courier_name", null));
        assertEquals(NO_COURIER, prefs.getString("courier_id", null));
    }

    @Test
    public void noRequestWithoutCourierAndDestroyEndsThread() throws Exception {
        NotificationService service = startService(NO_COURIER);
        // Waits until the polling thread is sleeping, then 300 ms more so that any request would
        // have reached the server.
        await(() -> service.thread.getState() == Thread.State.TIMED_WAITING ? true : null);
        Thread.sleep(300);
        assertTrue(server.requests().isEmpty());

        controller.destroy();
        // Set to null so the @After method doesn't destroy the service a second time.
        controller = null;
        // Destroying the service must end its thread within 5 seconds.
        service.thread.join(5000);
        assertFalse(service.thread.isAlive());
    }

    @Test
    public void checkTimeBounds() {
        // The accepted window runs from 8:00 inclusive to 22:00 exclusive.
        setLocalTime(7, 59);
        assertFalse(NotificationService.checkTime());
        setLocalTime(8, 0);
        assertTrue(NotificationService.checkTime());
        setLocalTime(21, 59);
        assertTrue(NotificationService.checkTime());
        setLocalTime(22, 0);
        assertFalse(NotificationService.checkTime());
    }
}
