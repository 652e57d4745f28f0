package ch.csem.bulkmemorywebuploader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import stubs.Sensor;

/**
 * The host's part under Robolectric, shared by the start (AppRun) and the tests: a device with
 * BLE, Bluetooth on and location granted; services created and bound when the app binds them, and
 * DownloaderService handed each start; adapter state changes broadcast; the sensor, while in
 * range, advertising to every running LE scan; the main looper run with the clock moving.
 */
public class AppHost {

  private static final String HOST_BINDING = "host binding";

  public final Application app = RuntimeEnvironment.getApplication();
  public final ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
  /** In range while set. */
  public Sensor sensor;
  public ActivityController<MainActivity> main;

  private DownloaderService mService;
  private boolean mBinding;
  private final List<Intent> mStarts = new ArrayList<Intent>();
  private int mAdapterState;

  public AppHost() {
    System.setProperty("robolectric.bindRealServices", "true");
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    adapter.setEnabled(true);
    mAdapterState = BluetoothAdapter.getDefaultAdapter().getState();
  }

  /** Enters settings on SettingsActivity as a user would. */
  public void enterSettings(Map<String, String> values) {
    final ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    for (Map.Entry<String, String> value : values.entrySet()) {
      final Preference preference = settings.get().findPreference(value.getKey());
      if (preference instanceof CheckBoxPreference) {
        ((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(value.getValue()));
      } else {
        ((EditTextPreference) preference).setText(value.getValue());
      }
    }
    settings.pause().stop().destroy();
  }

  /** Launches MainActivity; the service start it asks for is handled by the next step. */
  public MainActivity launch() {
    main = Robolectric.buildActivity(MainActivity.class).setup();
    return main.get();
  }

  /** DownloaderService once it exists. */
  public DownloaderService service() {
    return mService;
  }

  /** Android's part for one moment, then 100 ms of the main looper's clock. */
  public void step() {
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (intent.getComponent().getClassName().equals(DownloaderService.class.getName())
          && !intent.hasExtra(HOST_BINDING)) {
        mStarts.add(intent);
      }
    }
    if (!mStarts.isEmpty() && !mBinding) {
      mBinding = true;
      app.bindService(new Intent(app, DownloaderService.class).putExtra(HOST_BINDING, true),
          new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
              mService = ((DownloaderService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
              mService = null;
            }
          }, Context.BIND_AUTO_CREATE);
    }
    final int state = BluetoothAdapter.getDefaultAdapter().getState();
    if (state != mAdapterState) {
      app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
          .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, mAdapterState)
          .putExtra(BluetoothAdapter.EXTRA_STATE, state));
      mAdapterState = state;
    }
    if (sensor != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
      for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(adapter.getLeScanCallbacks())) {
        scan.onLeScan(sensor.getDevice(), -60, sensor.getAdvertisement());
      }
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    while (mService != null && !mStarts.isEmpty()) {
      mService.onStartCommand(mStarts.remove(0), 0, 0);
    }
    try {
      Thread.sleep(2);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Steps until done, or until limitMillis of real time have passed; tells whether done. */
  public boolean runUntil(BooleanSupplier done, long limitMillis) {
    final long end = System.currentTimeMillis() + limitMillis;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      step();
    }
    return true;
  }

  public String state() {
    return ((TextView) main.get().findViewById(R.id.textViewState)).getText().toString();
  }

  public String log() {
    return ((TextView) main.get().findViewById(R.id.textViewLog)).getText().toString();
  }

  public String notificationText() {
    final Notification notification = shadowOf((NotificationManager) app.getSystemService(
        Context.NOTIFICATION_SERVICE)).getNotification(1);
    return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
  }
}
