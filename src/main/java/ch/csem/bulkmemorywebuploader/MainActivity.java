/*
 * Main screen that checks for Bluetooth LE support, asks for coarse location access, then starts
 * and binds DownloaderService. It shows the state and log text the service broadcasts while the
 * activity is in the foreground. A toggle sends start intents carrying the desired active state.
 * Preferences open SettingsActivity. When the activity pauses with the toggle off, it stops the
 * service. A later resume starts it again as active.
 */
package ch.csem.bulkmemorywebuploader;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class MainActivity extends AppCompatActivity {
  private static final int REQUEST_ENABLE_BT = 1;
  /**
   * Request code handed to requestPermissions for the coarse location prompt.
   */
  private static final int REQUEST_PERMISSION_ENABLE_LOCATION = 2;
  private static final int REQUEST_PERMISSION_ENABLE_WRITE_EXTERNAL_STORAGE = 3;

  /**
   * True once this activity has started the service. Cleared only when onPause stops it, so
   * onResume knows to restart it.
   */
  private boolean mServiceStarted = false;
  /**
   * Null until the binding connects and after a disconnect, so users must check for null.
   */
  private DownloaderService mDownloaderService = null;

  private final ServiceConnection mServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
      mDownloaderService = ((DownloaderService.LocalBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      mDownloaderService = null;
    }

  };

  /**
   * Registered only between onResume and onPause, so broadcasts sent while paused do not update
   * the text views.
   */
  private final BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (action.contentEquals(DownloaderService.BROADCAST_STATEUPDATE)) {
        // Replaces the displayed state with the broadcast text. A missing extra yields null.
        final String state = intent.getStringExtra(DownloaderService.BROADCAST_STATE);
        ((TextView) findViewById(R.id.textViewState)).setText(state);
      } else if (action.contentEquals(DownloaderService.BROADCAST_LOGUPDATE)) {
        final String log = intent.getStringExtra(DownloaderService.BROADCAST_LOG);
        ((TextView) findViewById(R.id.textViewLog)).setText(log);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Use this check to determine whether BLE is supported on the device.
    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      // The toast is shown before finish so the user sees why the screen closes.
      Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
      finish();
    }

    // Runtime permission prompts exist only from API 23. Older versions grant at install.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
          PackageManager.PERMISSION_GRANTED) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("This app needs location access");
        builder.setPositiveButton(android.R.string.ok, null);
        // The request is made when the explanation dialog is dismissed, whether by OK or
        // otherwise.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @TargetApi(23)
          @Override
          public void onDismiss(DialogInterface dialog) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_ENABLE_LOCATION);
          }
        });
        builder.show();
      }
    }

    final Intent serviceIntent = new Intent(this, DownloaderService.class);
    // The extra set to true asks the service to become active on this first start.
    serviceIntent.putExtra(DownloaderService.SERVICE_INTENTEXTRA_STATE, true);
    // Started as well as bound, so the service can outlive the binding. The bind lets onResume
    // query it directly.
    startService(serviceIntent);
    bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
    mServiceStarted = true;

    findViewById(R.id.toggleButtonService).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Reuses the same intent object, overwriting the extra with the toggle's new checked state
        // before resending it.
        serviceIntent.putExtra(DownloaderService.SERVICE_INTENTEXTRA_STATE,((ToggleButton) findViewById(R.id.toggleButtonService)).isChecked());
        startService(serviceIntent);
      }
    });
    findViewById(R.id.buttonPreferences).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Only true after onPause stopped the service because the toggle was off.
    if (!mServiceStarted) {
      final Intent serviceIntent = new Intent(this, DownloaderService.class);
      serviceIntent.putExtra(DownloaderService.SERVICE_INTENTEXTRA_STATE, true);
      startService(serviceIntent);
      mServiceStarted = true;
    }
    final IntentFilter filter = new IntentFilter();
    filter.addAction(DownloaderService.BROADCAST_STATEUPDATE);
    filter.addAction(DownloaderService.BROADCAST_LOGUPDATE);
    registerReceiver(mServiceBroadcastReceiver, filter);
    // Binding completes asynchronously, so on the first resume the toggle may keep its layout
    // state until a later resume.
    if (mDownloaderService != null) {
      ((ToggleButton) findViewById(R.id.toggleButtonService)).setChecked(mDownloaderService.isServiceActive());
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pairs with the registration in onResume. Unregistering a receiver that is not registered
    // throws.
    unregisterReceiver(mServiceBroadcastReceiver);
    // A checked toggle leaves the service running in the background.
    if (mServiceStarted && !((ToggleButton) findViewById(R.id.toggleButtonService)).isChecked()) {
      stopService(new Intent(this, DownloaderService.class));
      mServiceStarted = false;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Releases the binding made in onCreate.
    unbindService(mServiceConnection);
  }

}
