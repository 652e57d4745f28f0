/*
 * Checks MainActivity's side of the app under Robolectric through AppHost: starting and stopping
 * the DownloaderService, the toggle following the service's state across pause and resume, the
 * location dialog and permission request, the exit when BLE is missing, and that a value saved on
 * the SettingsActivity screen reaches the service. Each test launches the activity and steps the
 * main looper until the service's state, log or scan callbacks show the expected effect.
 */
package ch.csem.bulkmemorywebuploader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.widget.ToggleButton;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private final AppHost host = new AppHost();

  @Before
  public void setUp() {
    // Every test runs with updateCTS set to false.
    host.enterSettings(Collections.singletonMap("updateCTS", "false"));
  }

  @Test
  public void startStartsServiceShowsItsStateAndAsksForLocation() {
    // With coarse location denied, launch must show a dialog and then ask for that permission.
    shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    final MainActivity activity = host.launch();
    host.step();
    assertTrue(host.service().isServiceActive());
    assertTrue(host.runUntil(() -> "Scanning for a device...".equals(host.state()), 10000));
    assertTrue(host.log().contains("Memory upload process triggered..."));

    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    dialog.dismiss();
    // The permission request is only made once the dismissed dialog's callback has run on the
    // looper.
    shadowOf(getMainLooper()).idle();
    assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void startWithoutBleShowsToastAndFinishes() {
    // Without the BLE feature the activity shows the not-supported toast and finishes itself.
    shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
    final MainActivity activity = host.launch();
    assertEquals(host.app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void toggleStartsAndStopsServiceAndFollowsItsState() {
    final ToggleButton toggle = (ToggleButton) host.launch().findViewById(R.id.toggleButtonService);
    host.step();
    assertTrue(host.service().isServiceActive());
    assertTrue(host.runUntil(() -> !host.adapter.getLeScanCallbacks().isEmpty(), 10000));
    toggle.performClick();
    host.step();
    assertFalse(host.service().isServiceActive());
    // Stopping the service must also unregister its scan callback.
    assertTrue(host.adapter.getLeScanCallbacks().isEmpty());

    // Paused with the toggle off, the service is stopped; resumed, it is started again.
    host.main.pause();
    assertEquals(DownloaderService.class.getName(),
        shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    host.main.resume();
    host.step();
    assertTrue(host.service().isServiceActive());
    assertTrue(host.runUntil(() -> !host.adapter.getLeScanCallbacks().isEmpty(), 10000));

    // Bound, the activity sets the toggle to the service's state on resume.
    assertFalse(toggle.isChecked());
    // The toggle stays unchecked until a further pause and resume, when the bound activity reads
    // the service's state.
    host.main.pause().resume();
    assertTrue(toggle.isChecked());
  }

  @Test
  public void settingsSavedThereAreWhatTheServiceReads() {
    // Bluetooth starts off so that no scan runs before the new setting is saved.
    host.adapter.setEnabled(false);
    final MainActivity activity = host.launch();
    activity.findViewById(R.id.buttonPreferences).performClick();
    final Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    final ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
    ((EditTextPreference) screen.get().findPreference("scanSeconds")).setText("5");
    screen.pause().stop().destroy();

    // With Bluetooth on, the service toggled off and on scans for 5 s.
    host.adapter.setEnabled(true);
    final ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggleButtonService);
    toggle.performClick();
    host.step();
    toggle.performClick();
    assertTrue(host.runUntil(() -> !host.adapter.getLeScanCallbacks().isEmpty(), 10000));
    for (int i = 0; i < 45; i++) {
      host.step();
    }
    // After 45 steps the 5 s scan is still registered, and within the next 10 steps it has
    // stopped.
    assertFalse(host.adapter.getLeScanCallbacks().isEmpty());
    for (int i = 0; i < 10; i++) {
      host.step();
    }
    assertTrue(host.adapter.getLeScanCallbacks().isEmpty());
  }
}
