package ch.csem.bulkmemorywebuploader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.csem.BluetoothLE.BluetoothLEservice;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
  private DownloaderService service;

  /** Robolectric hands no binder of its own: the services are built and bound as Android would. */
  @Before
  public void setUp() {
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    adapter.setEnabled(false);
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLEservice.class),
        Robolectric.buildService(BluetoothLEservice.class).create().get().onBind(null));
    service = Robolectric.buildService(DownloaderService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, DownloaderService.class), service.onBind(null));
    shadowOf(app).clearStartedServices();
  }

  /** The last intent sent to DownloaderService since the previous call (binding ones included). */
  private Intent lastServiceIntent() {
    Intent last = null;
    for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
      last = next;
    }
    assertEquals(DownloaderService.class.getName(), last.getComponent().getClassName());
    return last;
  }

  private static boolean startExtra(Intent intent) {
    return intent.getBooleanExtra(DownloaderService.SERVICE_INTENTEXTRA_STATE, false);
  }

  @Test
  public void startStartsServiceShowsItsStateAndAsksForLocation() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertTrue(startExtra(lastServiceIntent()));
    app.sendBroadcast(new Intent(DownloaderService.BROADCAST_STATEUPDATE)
        .putExtra(DownloaderService.BROADCAST_STATE, "Waiting..."));
    app.sendBroadcast(new Intent(DownloaderService.BROADCAST_LOGUPDATE)
        .putExtra(DownloaderService.BROADCAST_LOG, "a log line"));
    shadowOf(getMainLooper()).idle();
    assertEquals("Waiting...", ((TextView) activity.findViewById(R.id.textViewState)).getText().toString());
    assertEquals("a log line", ((TextView) activity.findViewById(R.id.textViewLog)).getText().toString());

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    dialog.dismiss();
    shadowOf(getMainLooper()).idle();
    assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void startWithoutBleShowsToastAndFinishes() {
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void toggleStartsAndStopsServiceAndFollowsItsState() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
    service.onStartCommand(lastServiceIntent(), 0, 0);
    controller.start().resume().visible();
    assertTrue(service.isServiceActive());

    ToggleButton toggle = (ToggleButton) controller.get().findViewById(R.id.toggleButtonService);
    toggle.performClick();
    Intent stop = lastServiceIntent();
    assertFalse(startExtra(stop));
    service.onStartCommand(stop, 0, 0);
    assertFalse(service.isServiceActive());

    // Paused with the toggle off: the service is stopped, and started again on resume.
    controller.pause();
    assertEquals(DownloaderService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    controller.resume();
    Intent restart = lastServiceIntent();
    assertTrue(startExtra(restart));
    assertFalse(toggle.isChecked());

    // Bound, the toggle shows the service's own state on the next resume.
    service.onStartCommand(restart, 0, 0);
    controller.pause().resume();
    assertTrue(toggle.isChecked());
  }

  @Test
  public void settingsSavedThereAreWhatTheServiceReads() throws InterruptedException {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.findViewById(R.id.buttonPreferences).performClick();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

    SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    ((EditTextPreference) screen.findPreference("scanSeconds")).setText("5");
    ((CheckBoxPreference) screen.findPreference("updateCTS")).setChecked(false);
    assertEquals("5", PreferenceManager.getDefaultSharedPreferences(app).getString("scanSeconds", null));

    adapter.setEnabled(true);
    service.onStartCommand(new Intent(), 0, 0);
    for (int i = 0; i < 500 && adapter.getLeScanCallbacks().isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(getMainLooper()).idle();
    }
    assertEquals(1, adapter.getLeScanCallbacks().size());
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertEquals(1, adapter.getLeScanCallbacks().size());
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(adapter.getLeScanCallbacks().isEmpty());
  }
}
