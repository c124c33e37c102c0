/*
 * Builds SettingsActivity under Robolectric and checks that it shows what "notifysettings" holds,
 * with defaults when nothing is stored, that the enable switch writes back and stops
 * NotificationService, and that its test-scan button opens the scanner without a format limit and
 * shows what was scanned.
 */
package kz.torvonia.mobilecourier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("notifysettings", Context.MODE_PRIVATE);

    /**
     * Reads the text of the TextView with the given id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDefaultsWhenNothingIsStored() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((Switch) activity.findViewById(R.id.switchEnableNotifications)).isChecked());
        // Defaults: switch off, placeholder courier name and interval "0.5".
        assertEquals("- - - - -", text(activity, R.id.txtcourier_name));
        assertEquals("0.5", ((Spinner) activity.findViewById(R.id.spinner_time_check)).getSelectedItem());
    }

    @Test
    public void showsStoredSettingsAndSwitchStoresThem() {
        prefs.edit().putBoolean("enable_notify", true).putString("courier_name", "Петров")
                .putString("time_check", "5").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch enable = activity.findViewById(R.id.switchEnableNotifications);
        Spinner interval = activity.findViewById(R.id.spinner_time_check);
        assertTrue(enable.isChecked());
        assertEquals("Петров", text(activity, R.id.txtcourier_name));
        assertEquals("5", interval.getSelectedItem());
        // While notifications are on, the interval can't be changed.
        assertFalse(interval.isEnabled());
        assertEquals("3.0", text(activity, R.id.txtVersion));
        // Opening the screen with notifications on stops no service.
        assertNull(shadowOf(app).getNextStoppedService());

        // Clears the started services so only what the click causes remains.
        shadowOf(app).clearStartedServices();
        // Switching off stores false, keeps the interval, and stops the service.
        enable.performClick();
        assertFalse(prefs.getBoolean("enable_notify", true));
        assertEquals("5", prefs.getString("time_check", null));
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void testScanShowsResultOrCancel() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) activity.findViewById(R.id.txtResultScan).getParent();
        // The scan button has no id used here, so every Button beside the result text is clicked;
        // Switch extends Button and is skipped so its click doesn't change the stored setting.
        for (int i = 0; i < screen.getChildCount(); i++) {
            View child = screen.getChildAt(i);
            if (child instanceof Button && !(child instanceof Switch)) {
                child.performClick();
            }
        }
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AnyOrientationCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Unlike the main screen, the settings scan sets no format limit.
        assertNull(scan.getStringExtra("SCAN_FORMATS"));

        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "4870001").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        // Format and contents are joined with CRLF.
        assertEquals("Format: EAN_13\r\nContents: 4870001", text(activity, R.id.txtResultScan));

        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        // A cancelled scan only shows a toast.
        assertEquals("Сканирование отменено", ShadowToast.getTextOfLatestToast());
    }
}
