/*
 * Shows and edits the same "notifysettings" preferences the notification service polls with: the
 * enable switch, the stored courier name and the check interval. The interval spinner lists only
 * the stored value and, like the name field, is disabled, so the switch is the only setting
 * changed here. Flipping the switch stops NotificationService and saves the new flag. A separate
 * test button launches a ZXing barcode scan, and onActivityResult prints the scanned format and
 * contents.
 */
package kz.torvonia.mobilecourier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity {

    /**
     * These keys and the file name must stay equal to NotificationService's copies, or the two
     * classes will read different settings.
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
    SharedPreferences notifySettings;
    ArrayList<String> times_check_collection;

    Switch switchEnableNotifications;
    TextView txtcourier_name;
    Spinner spinner_time_check;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        notifySettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        times_check_collection = new ArrayList<>();

        // "0.5" is the same default NotificationService treats as a 30-second interval.
        String time_check = notifySettings.getString(APP_PREFERENCES_ENABLE_TIME_CHECK,"0.5");

        // The list holds exactly one entry, the stored interval, so the spinner is a read-only
        // display of the current value.
        String[] times_check = new String[]{
                time_check
        };

        for(String temptime_check : times_check)
        {
            times_check_collection.add(temptime_check);
        }

        ArrayAdapter<String> stringArrayAdapterTimes_Check = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, times_check_collection);

        spinner_time_check = findViewById(R.id.spinner_time_check);
        spinner_time_check.setAdapter(stringArrayAdapterTimes_Check);
        // Disabled because the only choice is the current value.
        spinner_time_check.setEnabled(false);

        switchEnableNotifications = findViewById(R.id.switchEnableNotifications);

        txtcourier_name = findViewById(R.id.txtcourier_name);
        txtcourier_name.setEnabled(false);

          try {

              // A missing flag shows as off, which matches NotificationService, where a missing
              // flag means no polling.
              boolean enable_notify = notifySettings.getBoolean(APP_PREFERENCES_ENABLE_NOTIFY, false);
              switchEnableNotifications.setChecked(enable_notify);

              spinner_time_check.setSelection(0);

              String courier_name = notifySettings.getString(APP_PREFERENCES_ENABLE_COURIER_NAME, "- - - - -");
              txtcourier_name.setText(courier_name);

              // вывод версии программы
              PackageManager manager = getPackageManager();
              // The version lookup can throw NameNotFoundException. The shared catch then leaves
              // the version text unset, but the values set earlier in this block are kept.
              PackageInfo info = manager.getPackageInfo(
                      getPackageName(), 0);
              String app_ver = info.versionName;

              TextView txtVersion = findViewById(R.id.txtVersion);
              txtVersion.setText(app_ver);
          }
          catch (Exception ex)
          {
          }

        // Registered after setChecked above, so restoring the stored state leaves the service running.
        switchEnableNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The view argument is unused by the handler, so null is passed.
                onClickEnableNotification(null);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void EnableSettings(boolean enable){

    }

    public void onClickEnableNotification(View v)
    {
        // The running service is stopped before the new flag is saved, whichever way the switch
        // moved. Nothing in this method starts the service again.
        stopService(new Intent(this, NotificationService.class));

        SharedPreferences.Editor editor = notifySettings.edit();
        // The saved flag is read from the switch itself, so it always matches what the user sees.
        editor.putBoolean(APP_PREFERENCES_ENABLE_NOTIFY, switchEnableNotifications.isChecked());
        String time_check = notifySettings.getString(APP_PREFERENCES_ENABLE_TIME_CHECK,"0.5");
        // Writes the interval back unchanged, so the key exists afterwards, holding "0.5" if it
        // was absent.
        editor.putString(APP_PREFERENCES_ENABLE_TIME_CHECK, time_check);
        editor.commit();
        editor.apply();
    }

    /**
     * Opens a barcode scan in any orientation, for any supported format, with a beep and with the
     * scanned image kept.
     */
    public void onClickTestScan(View v)
    {

        // Скан
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        scanIntegrator.addExtra("PROMPT_MESSAGE","             Наведите на QR/Barcode.\r\nУправление фонариком осуществляется\r\n            через клавишу громкости.");
        scanIntegrator.setOrientationLocked(false);
        scanIntegrator.setBeepEnabled(true);
        scanIntegrator.setBarcodeImageEnabled(true);

        scanIntegrator.initiateScan();
    }

    //  обработка сканировынаи
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only results carrying the integrator's request code are handled. Any other code falls
        // through to the default branch.
        switch (requestCode){
            case IntentIntegrator.REQUEST_CODE:
                if (resultCode == RESULT_CANCELED){
                    Toast.makeText(this, "Сканирование отменено", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Reached for every result code except RESULT_CANCELED.
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                    // Joins the format name and the raw contents on two lines. Either part may be
                    // null if the scanner returned no data.
                    final String SCAN_RESULT = String.format("Format: %s\r\nContents: %s", scanResult.getFormatName(), scanResult.getContents());

                    TextView txtResultScan = findViewById(R.id.txtResultScan);
                    txtResultScan.setText(SCAN_RESULT);
                }
                break;

            default: break;
        }
        return;
    }


}
