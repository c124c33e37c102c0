package kz.torvonia.mobilecourier;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The scanner screen; the manifest lets it turn with the device.
 */
public class AnyOrientationCaptureActivity extends CaptureActivity {
}
