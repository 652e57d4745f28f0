/*
 * Periodically finds matching Bluetooth LE devices, downloads their memory from where the web
 * server's last upload stopped, and posts it to the server in JSON blocks. A Timer tick
 * disconnects any old device, clears the per-cycle ignore list and posts a scan to the main-thread
 * Handler. A matching advertisement stops the scan and asks the server for the device's last
 * stored position; on success the device is connected through the bound BluetoothLEservice. The
 * GATT broadcasts then open a MemoryBulk session, whose MemoryDownloader callbacks alternate
 * between reading pages and uploading blocks until the end of memory or an error, then disconnect
 * and scan again. Progress goes to the notification, to state broadcasts and to a bounded log
 * buffer that is broadcast whole to the UI.
 */
package ch.csem.bulkmemorywebuploader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import ch.csem.BluetoothLE.BluetoothLEservice;
import ch.csem.BluetoothLE.MemoryBulk;
import ch.csem.BluetoothLE.MemoryOFSparser;
import ch.csem.BluetoothLE.PhysiologicalProfileDefinition;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloaderService extends Service {

	// Debug log
	private static final String TAG = "DownloaderService";
	/**
	 * Gates the verbose Log.d calls inside MemoryDownloader.
	 */
	private static boolean mDebug = true;

	// Web server connexion
	private static final String mBaseServerURI = "https://monitoringserver.example/sensorStorage/";

	// Timer
	private Timer mTimer = null;
	/**
	 * Default used when the timer preference is unset; the preference is a string parsed as
	 * minutes, so "10" gives 10*60*1000 = 600000 ms.
	 */
	private static final int mTimerIntervalMinutes = 10;

	// Device name matching
	private static final String mDeviceNameFilter = "PRES_SUISSE,WAW";

	/**
	 * False by default, so the comma-separated substring matching of checkDeviceNameFilter applies
	 * unless the preference turns exact matching on.
	 */
	private static final boolean mDeviceNameFilterExactMatch = false;
	public static final String mPrefDeviceNameMatch = "deviceNameMatch";
	public static final String mPrefDeviceNameExactMatch = "deviceNameExactMatch";

	// Limit server upload
	public static final String mPrefPagesToDownload = "pageCount";

	// Timeout for LE scan
	private static final int mScanTimeoutSeconds = 60;

	// Default httppasswd credentials
	private static final String mUserName = "USERNAME_PLACEHOLDER";
	private static final String mUserPassword = "PASSWORD_PLACEHOLDER";

	/**
	 * Preference keys; every value is read as a string and parsed where a number is needed.
	 */
	public static final String mPrefScanTimeOutSeconds = "scanSeconds";
	public static final String mPrefTimerIntervalMinutes = "timerMinutes";
	public static final String mPrefServerURI = "serverURI";
	public static final String mPrefUsername = "username";
	public static final String mPrefPassword = "password";

	// Data upload to web server
	private RequestQueue mWebRequestQueue;
	/**
	 * True while the Timer is scheduled; onStartCommand compares the requested state with it, so a
	 * repeated start does not schedule a second timer.
	 */
	private boolean mServiceTimerIsActive;
	/**
	 * Pages gathered before each upload; reset from preferences at every services discovery, with
	 * a floor of 4.
	 */
	private int mMemoryPagesPerUpload = 16;

	/**
	 * Created with the service, so it runs its work on the main thread; the timer task,
	 * notification updates and the scan timeout go through it.
	 */
	private Handler mHandler = new Handler();

	// Dump time
	private static final SimpleDateFormat mDateFormat = new SimpleDateFormat(
			"dd.MM.yyyy HH:mm:ss");
	// The log keeps its newest lines up to this many characters, so the buffer and each broadcast
	// of it stay bounded.
	private static final int mLogMaxLength = 32768;

	// BLE
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Makes startBLEscan and stopBLEscan no-ops when the scan is already in the requested state.
	 */
	private boolean mBLEisScanning;
	/**
	 * Devices seen in the current scan that were not already ignored; zero at the timeout triggers
	 * the adapter restart workaround.
	 */
	private int mBleDeviceScanned;
	/**
	 * Addresses taken in the current cycle; each timer tick replaces the list, so a device is
	 * handled at most once per cycle unless an upload timeout removes it.
	 */
	private ArrayList<String> mDevicesToIgnore = new ArrayList<String>();

	/**
	 * Asked for NTP time when a scan starts and later used to write the device clock after
	 * services are discovered.
	 */
	private final CTSupdate mCTSupdater = new CTSupdate();
	/**
	 * Log shared by the Timer and main threads; logAppend appends and trims it and sends a full
	 * copy with every update.
	 */
	private final StringBuffer mLogMessages = new StringBuffer(8192);
	/**
	 * Broadcast action: Sends logdata updates to the UI
	 */
	public final static String BROADCAST_LOG = "ch.csem.bulk.downloaderservice.LOG";
	/**
	 * Broadcast action names and extra keys shared with the UI.
	 */
	public final static String BROADCAST_LOGUPDATE = "ch.csem.bulk.downloaderservice.LOG.UPDATE";
	public final static String BROADCAST_STATE = "ch.csem.bulk.downloaderservice.STATE";
	public final static String BROADCAST_STATEUPDATE = "ch.csem.bulk.downloaderservice.STATE.UPDATE";
	/**
	 * Boolean extra on the start intent: false stops the timer, missing or true starts it.
	 */
	public final static String SERVICE_INTENTEXTRA_STATE = "ch.csem.bulk.downloaderservice.start";

	/**
	 * Notification
	 */
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mNotification;
	/**
	 * Same id for every notify and for the cancel in onDestroy, so one notification is updated in
	 * place.
	 */
	private static final int NOTIFICATION = 1;

	/*
	 * Binding
	 */
	private BluetoothLEservice mBluetoothLeService;
	/**
	 * Returned by onBind so in-process clients can reach this instance through LocalBinder.
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Device being handled; GATT broadcasts from other addresses are ignored. Set when the server
	 * answers the upload-state request, cleared when that device disconnects.
	 */
	private String mCurrentDeviceAddress;
	private String mCurrentDeviceName;

	/**
	 * Built fresh for each services discovery together with a new MemoryDownloader.
	 */
	private MemoryBulk mMemoryBulk;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Lets a bound client in the same process call the service's public methods directly.
	 */
	public class LocalBinder extends Binder {
		public DownloaderService getService() {
			return DownloaderService.this;
		}
	}

	/**
	 * Without a Bluetooth adapter only a toast is shown and none of the queue, binding, receivers
	 * or notification is set up.
	 */
	@Override
	public void onCreate() {
		// Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
		} else {

			// Volley request queue
			mWebRequestQueue = Volley.newRequestQueue(this);

			// Bind to the BLE service
			final Intent gattServiceIntent = new Intent(this,
					BluetoothLEservice.class);
			// BIND_AUTO_CREATE starts the BLE service if needed; mBluetoothLeService is filled
			// asynchronously in mServiceConnection, hence the null checks before use.
			bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

			// Register for BLE updates
			registerReceiver(mGattUpdateReceiver,
					BluetoothLEservice.makeGattUpdateIntentFilter());

			// Create notification
			mNotification = new NotificationCompat.Builder(this);
			mNotification.setContentTitle("Memory Web uploader");
			mNotification.setSmallIcon(R.drawable.memory);
			mNotification.setContentText("Starting...");
			Intent notificationIntent = new Intent(getApplicationContext(),
					MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			mNotification.setContentIntent(contentIntent);
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification appears at once with "Starting..." and is later updated through
			// setNotificationMessage.
			mNotificationManager.notify(NOTIFICATION, mNotification.build());

			// Register bluetooth state
			IntentFilter filter = new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED);
			// Adapter on/off changes are logged, and STATE_OFF completes the restart workaround
			// started by the scan timeout.
			registerReceiver(mReceiver, filter);

			mServiceTimerIsActive = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// A null intent, as the system passes when restarting a sticky service, counts as a start
		// request.
		boolean startService = (intent == null) ? true : intent
				.getBooleanExtra(SERVICE_INTENTEXTRA_STATE, true);

		// Acts only on a change of state; a start while already active just rebroadcasts the log
		// below.
		if (startService != mServiceTimerIsActive) {
			if (startService) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());

				mTimer = new Timer();
				// Zero delay runs the first cycle immediately; a non-numeric interval preference
				// makes parseInt throw here.
				mTimer.scheduleAtFixedRate(new downloaderTimerTask(), 0,
						Integer.parseInt(prefs.getString(
								mPrefTimerIntervalMinutes,
								Integer.toString(mTimerIntervalMinutes))) * 60
								* 1000);
			} else {
				// Reached only when the timer was active, so mTimer was set by an earlier start.
				mTimer.cancel();
				mTimer = null;

				if (mBluetoothLeService != null)
					mBluetoothLeService.disconnect();
				// A running scan stops too, so no device is handled until the next start.
				if (mLeScanCallback != null && mBluetoothAdapter != null)
					stopBLEscan();
			}

			mServiceTimerIsActive = startService;
		}

		// Send last logging to the UI
		final Intent logIntent = new Intent(DownloaderService.BROADCAST_LOGUPDATE);
		// Sends the whole log so a UI that just started or restarted the service sees the history.
		logIntent.putExtra(BROADCAST_LOG, mLogMessages.toString());
		sendBroadcast(logIntent);

		// START_STICKY has the system recreate the service with a null intent, which restarts the
		// timer as handled above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mGattUpdateReceiver);
		if (mLeScanCallback != null)
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		// The scan timeout must not fire later, when nothing receives the adapter state any more.
		mHandler.removeCallbacks(mStopBLEscanRunnable);
		if (mBluetoothLeService != null)
			mBluetoothLeService.disconnect();
		unbindService(mServiceConnection);
		mNotificationManager.cancel(NOTIFICATION);

		// Only an active service has a scheduled Timer to cancel.
		if (mServiceTimerIsActive) {
			if (mTimer != null)
				mTimer.cancel();
		}

		// Unregister bluetooth state
		unregisterReceiver(mReceiver);
	}

	/**
	 * True while the periodic upload timer is scheduled.
	 */
	public boolean isServiceActive() {
		return mServiceTimerIsActive;
	}

	/**
	 * Runs on the Timer's own thread; it only logs, disconnects and resets the ignore list there,
	 * and hands the Bluetooth work to mHandler.
	 */
	class downloaderTimerTask extends TimerTask {
		@Override
		public void run() {

			Log.d(TAG, "Timer task triggered...");
			// Send last logging to the UI
			logAppend("Memory upload process triggered...");

			// Drops any connection left from the previous cycle before a new scan begins.
			if (mBluetoothLeService != null)
				mBluetoothLeService.disconnect();

			// A fresh list lets every device be checked again in this cycle.
			mDevicesToIgnore = new ArrayList<String>();
			// Scan start and preference reads run on the main thread, the same thread as the
			// timeout runnable and the broadcast receivers.
			mHandler.post(new Runnable() {
				public void run() {
					Log.d(TAG, "Runner started...");
					if (!mBluetoothAdapter.isEnabled()) {
						Log.e(TAG, "Bluetooth is not enabled!");
						logAppend("Bluetooth is not enabled!");
					} else {
						startBLEscan();

						// Update time if needed
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getBaseContext());
						// The NTP request starts with the scan; the device clock is written later,
						// when services are discovered and the same preference is set.
						if (prefs.getBoolean("updateCTS", true))
							mCTSupdater.requestNTP(prefs.getString(
									"ntp_server", "0.pool.ntp.org"));
					}
				}
			});
		}
	}

	/**
	 * Example of the trim: at 32800 characters the search for a newline starts at index 32 and
	 * everything up to and including it is removed, leaving at most 32768 characters that begin on
	 * a whole line. The appended text ends with a newline, so the search always finds one.
	 */
	private void logAppend(final String msg) {
		// logAppend is called from the Timer thread and from the main thread. The lock covers the
		// shared date formatter, the append and the trim of the oldest lines.
		synchronized (mDateFormat) {
			mLogMessages.append(mDateFormat.format(new Date()) + " \t" + msg + "\n");
			if (mLogMessages.length() > mLogMaxLength)
				mLogMessages.delete(0, mLogMessages.indexOf("\n", mLogMessages.length() - mLogMaxLength) + 1);
		}

		// Send last logging to the UI
		final Intent intent = new Intent(DownloaderService.BROADCAST_LOGUPDATE);
		// Broadcast outside the lock; StringBuffer.toString is itself synchronized.
		intent.putExtra(BROADCAST_LOG, mLogMessages.toString());
		sendBroadcast(intent);
	}

	/**
	 * Posted to mHandler so it can be called from the scan callback and the Volley listeners
	 * whatever thread they run on.
	 */
	private void setNotificationMessage(final String msg) {
		// Post notification update to main thread
		mHandler.post(new Runnable() {
			public void run() {
				mNotification.setContentText(msg);
				mNotificationManager.notify(NOTIFICATION, mNotification.build());
			}
		});
	}

	/**
	 * Short status text for the UI, sent as BROADCAST_STATEUPDATE.
	 */
	private void sendStateUpdate(final String msg) {
		final Intent intent = new Intent(DownloaderService.BROADCAST_STATEUPDATE);
		intent.putExtra(DownloaderService.BROADCAST_STATE, msg);
		sendBroadcast(intent);
	}

	/**
	 * Starts the scan and its timeout together; the timeout preference is in seconds, so "60"
	 * gives 60000 ms. Resets the device counter for the zero-device check.
	 */
	private void startBLEscan() {
		if (!mBLEisScanning) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			Log.d(TAG, "LE scan started...");
			mBLEisScanning = true;

			// Start a timer and stop the LE
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			mHandler.postDelayed(mStopBLEscanRunnable, Integer.parseInt(prefs
					.getString(mPrefScanTimeOutSeconds,
							Integer.toString(mScanTimeoutSeconds))) * 1000);
			setNotificationMessage("Scanning for device...");
			sendStateUpdate("Scanning for a device...");

			mBleDeviceScanned = 0;
		}
	}

	/**
	 * Removing the pending timeout keeps an old timeout from ending a later scan. Unlike the
	 * timeout, this path only logs zero devices and never restarts the adapter.
	 */
	private void stopBLEscan() {
		if (mBLEisScanning) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mBLEisScanning = false;
			mHandler.removeCallbacks(mStopBLEscanRunnable);
			if (mBleDeviceScanned == 0) {
				logAppend("Detected zero BLE devices!");
			}
		}
	}

	/**
	 * Set when the scan timeout disables the adapter, so that mReceiver enables it again once
	 * STATE_OFF arrives.
	 */
	private boolean RestartBluetoothFlag;
	/**
	 * Fires only if no matching device stopped the scan first; stopBLEscan removes it otherwise.
	 */
	private final Runnable mStopBLEscanRunnable = new Runnable() {
		@Override
		public void run() {

			// Cleared on every timeout, so a restart only follows a disable requested by this same
			// run.
			RestartBluetoothFlag = false;

			if (mBLEisScanning) {
				mBLEisScanning = false;

				// Scan timeout
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				setNotificationMessage("Waiting...");
				sendStateUpdate("Waiting...");

				if (mBleDeviceScanned == 0) {
					logAppend("Detected zero BLE devices!");
					// Restart the Bluetooth adapter when no device was seen
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getBaseContext());
					// With the workaround on (default), disable is called here and enable follows
					// in mReceiver at STATE_OFF.
					if (prefs.getBoolean("workaroundBleZeroDevice", true)) {
						if (mBluetoothAdapter != null
								&& mBluetoothAdapter.isEnabled()) {
							logAppend("Workaround BLE Zero device");
							RestartBluetoothFlag = true;
							mBluetoothAdapter.disable();
						}
					}
				}
			}
		}
	};

	// Device scan callback.
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		// A comma in the filter splits it into names, and any non-empty one that is a substring of
		// the device name matches; e.g. "PRES_SUISSE,WAW" matches "WAW_01". Without a comma the
		// whole filter is one substring, and an empty filter matches every name.
		private boolean checkDeviceNameFilter(String deviceNameFilterLst,
				String deviceName) {
			boolean deviceNameMatch = false;
			if (deviceNameFilterLst.contains(",")) {
				String[] deviceNames = deviceNameFilterLst.split(",");
				for (String filterName : deviceNames) {
					if (!filterName.isEmpty()) {
						if (deviceName.contains(filterName)) {
							deviceNameMatch = true;
							break;
						}
					}
				}
			} else {
				deviceNameMatch = deviceName.contains(deviceNameFilterLst);
			}
			return deviceNameMatch;
		}

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			Log.d(TAG, "LE scan: " + device.getAddress() + " "
					+ device.getName());
			// Addresses already taken this cycle return before being counted.
			if (mDevicesToIgnore.contains(device.getAddress()))
				return; // Already checked

			// Count scanned devices for the zero device workaround
			mBleDeviceScanned++;

			String deviceName = device.getName();
			// Unnamed devices count as seen but can never match.
			if (deviceName != null) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				String deviceNameFilterLst = prefs.getString(
						mPrefDeviceNameMatch, mDeviceNameFilter);
				boolean deviceNameFilterExactMatch = prefs.getBoolean(
						mPrefDeviceNameExactMatch, mDeviceNameFilterExactMatch);
				// In exact mode the whole preference string must equal the name, so a comma list
				// is not split: "WAW" matches only a device named exactly "WAW".
				if ((!deviceNameFilterExactMatch && checkDeviceNameFilter(
						deviceNameFilterLst, deviceName))
						|| (deviceNameFilterExactMatch && deviceName
								.contentEquals(deviceNameFilterLst))) {

					// Added before the server answers, so further advertisements from this device
					// are skipped while it is handled.
					mDevicesToIgnore.add(device.getAddress());

					logAppend("Checking device " + deviceName);
					Log.d(TAG, "Considering " + device.getAddress());

					setNotificationMessage("Checking " + deviceName + "...");
					sendStateUpdate("Checking " + deviceName + "...");

					// The scan stops while one device is handled. A server error or unusable
					// answer, or the end of the download, restarts it.
					stopBLEscan();

					final String serverurl = getWebServerURI()
							+ "/json_uploadstate.php";
					// Volley POST whose form body comes from getParams; success connects the
					// device, while any error or unparsable answer resumes scanning.
					StringRequest jsonUploadStateRequest = new StringRequest(
							Request.Method.POST, serverurl,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									Log.d(TAG, "Got response: " + response);

									try {
										final JSONObject uploadState = new JSONObject(
												response);

										// Read later by onMemoryAllocationForType to decide
										// whether there is new data and where the read pointer
										// starts.
										mLastMemoryPositionRowFromServer = uploadState
												.getInt("lastMemoryPositionRow");
										mLastMemoryPositionCycleFromServer = uploadState
												.getInt("lastMemoryPositionCycle");
										Log.d(TAG,
												"lastMemory from server: "
														+ mLastMemoryPositionRowFromServer
														+ ","
														+ mLastMemoryPositionCycleFromServer);

										// The address is recorded together with the connect, so
										// the following GATT broadcasts from this device are
										// accepted.
										if (mBluetoothLeService != null) {
											mBluetoothLeService.connect(device
													.getAddress());
											mCurrentDeviceAddress = device
													.getAddress();
											mCurrentDeviceName = deviceName;
										}

									} catch (JSONException e) {
										Log.e(TAG,
												"Failed to parse uploadstate JSON! "
														+ e);
										// An empty body is reported separately from malformed
										// JSON.
										if (response.isEmpty()) {
											logAppend("The server sent an empty response!! (mabe an authentification problem?)");
										} else {
											logAppend("Failed to parse initial server response!");
										}
										// As after a failed request, the scan resumes.
										startBLEscan();
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Log.d(TAG, "Web error: " + error.toString());
									// A timeout is recognised by the error's string form; other
									// errors log their message.
									if (error.toString().equals(
											"com.android.volley.TimeoutError")) {
										logAppend("Failed to connect to server for initial request! (timeout)");
									} else {
										logAppend("Failed to connect to server for initial request! message=\""
												+ error.getMessage() + "\"");
									}

									startBLEscan();
								}
							}) {
						@Override
						protected Map<String, String> getParams() {
							Map<String, String> webAuthParams = new HashMap<String, String>();
							webAuthParams.put("user", prefs.getString(
									mPrefUsername, mUserName));
							webAuthParams.put("password", prefs.getString(
									mPrefPassword, mUserPassword));
							webAuthParams.put("identification",
									device.getAddress());
							return webAuthParams;
						}
					};
					mWebRequestQueue.add(jsonUploadStateRequest);
				}
			}
		}
	};

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// initialize failing is only logged; the reference is still kept.
			mBluetoothLeService = ((BluetoothLEservice.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Null again until a new binding, so the null-guarded calls become no-ops.
			mBluetoothLeService = null;
		}
	};

	/**
	 * Last position stored on the server, from the latest upload-state answer.
	 */
	private int mLastMemoryPositionRowFromServer;
	private int mLastMemoryPositionCycleFromServer;

	private String mFirmwareVersion = null;
	/**
	 * -1 means not read yet; the upload JSON omits the battery level in that case, and a null
	 * firmware version is omitted the same way.
	 */
	private int mBatteryLevel;
	private int mUploadCycleCount = 0;

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read
	// or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Connection alone triggers nothing; work starts when services are discovered.
			if (BluetoothLEservice.ACTION_GATT_CONNECTED.equals(action)) {
			} else if (BluetoothLEservice.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				String diconnectedAddress = intent
						.getStringExtra(BluetoothLEservice.EXTRA_DATA_SRCDEVICEADDRESS);

				// Process disconnect only for current device
				if (mCurrentDeviceAddress != null
						&& mCurrentDeviceAddress
								.equalsIgnoreCase(diconnectedAddress)) {
					// Clearing the address makes later broadcasts from that device ignored until
					// another server answer sets it.
					sendStateUpdate("Disconnected...");
					mCurrentDeviceAddress = null;
				}
			} else if (BluetoothLEservice.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				String discoveredAddress = intent
						.getStringExtra(BluetoothLEservice.EXTRA_DATA_SRCDEVICEADDRESS);

				// Process only for current device
				if (mCurrentDeviceAddress != null
						&& mCurrentDeviceAddress
								.equalsIgnoreCase(discoveredAddress)) {
					// A new downloader and MemoryBulk per connection, so counters and block state
					// start from zero.
					MemoryDownloader memoryDownloader = new MemoryDownloader();
					memoryDownloader.mDeviceAddress = discoveredAddress;
					mMemoryBulk = new MemoryBulk(memoryDownloader,
							mBluetoothLeService);

					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getBaseContext());

					// Update time if needed
					if (prefs.getBoolean("updateCTS", true)) {
						mCTSupdater.updateCTS(mBluetoothLeService);
						logAppend("Updating device clock");
					}

					// Limit memory download size
					String pagerPerUploadStr = prefs.getString(
							mPrefPagesToDownload, "16");
					try {
						// Examples: "32" gives 32, "2" is raised to 4, and "abc" falls back to 8.
						mMemoryPagesPerUpload = Integer
								.parseInt(pagerPerUploadStr);
						if (mMemoryPagesPerUpload < 4)
							mMemoryPagesPerUpload = 4;
					} catch (NumberFormatException nfe) {
						mMemoryPagesPerUpload = 8;
					}

					// Trigger to process battery level and firmware revision
					mBluetoothLeService
							.readCharacteristic(PhysiologicalProfileDefinition.BT_UUID_BATTERY_LEVEL);
					mBluetoothLeService
							.readCharacteristic(PhysiologicalProfileDefinition.BT_UUID_DEVICEINFORMATION_FIRMWAREREVISIONSTRING);

					// Safe to reset after the reads are issued: their results are delivered to
					// this receiver on the main thread, so none is handled before this method
					// returns.
					mBatteryLevel = -1;
					mFirmwareVersion = null;
					mUploadCycleCount = 0;
					// Opening the session starts the MemoryDownloader callback chain.
					mMemoryBulk.openSessionReq();
				}
			} else if (BluetoothLEservice.ACTION_DATA_AVAILABLE.equals(action)) {
				String receivedAddress = intent
						.getStringExtra(BluetoothLEservice.EXTRA_DATA_SRCDEVICEADDRESS);

				// Process only for current device
				if (mCurrentDeviceAddress != null
						&& mCurrentDeviceAddress
								.equalsIgnoreCase(receivedAddress)) {
					byte[] btData = intent
							.getByteArrayExtra(BluetoothLEservice.EXTRA_DATABIN);
					String btSrcChar = intent
							.getStringExtra(BluetoothLEservice.EXTRA_DATA_SRCCHAR);

					// Every data packet goes to MemoryBulk first, which calls the MemoryDownloader
					// methods below.
					mMemoryBulk.processCharacteristicNewData(
							mBluetoothLeService, btSrcChar, btData);

					if (btSrcChar
							.equalsIgnoreCase(PhysiologicalProfileDefinition.BT_UUID_BATTERY_LEVEL)) {
						// First byte read as an unsigned value from 0 to 255.
						mBatteryLevel = PhysiologicalProfileDefinition.byteToU8(
								btData, 0);
					} else if (btSrcChar
							.equalsIgnoreCase(PhysiologicalProfileDefinition.BT_UUID_DEVICEINFORMATION_FIRMWAREREVISIONSTRING)) {
						// Bytes decoded with the platform default charset.
						mFirmwareVersion = new String(btData);
					}
				}
			}
		}
	};

	/**
	 * Receives MemoryBulk's answers in a chain: session opened, then memory info, then the type 0
	 * allocation, then the read pointer set, then repeated page reads; every mMemoryPagesPerUpload
	 * pages it reads the pointer and uploads, and it ends with the end of memory, a session
	 * failure or an upload error.
	 */
	class MemoryDownloader implements MemoryBulk.memoryActions {

		int mDownloadedPageCounter;
		boolean mEndOfDownload;
		MemoryOFSparser.OFSblock mOFSblock = null;
		int mPagesInBlock = 0;

		/**
		 * 40 s timeout with zero retries, so each block upload is tried once and the 2.0 backoff
		 * never applies.
		 */
		private final DefaultRetryPolicy mUploadRetryPolicy = new DefaultRetryPolicy(
				40000, // timeout in ms
				0, // no retries
				2.0F);
		/**
		 * Set by the GATT receiver; lets an upload timeout take the device off the ignore list.
		 */
		String mDeviceAddress;

		@Override
		public void onSessionOpened() {
			if (mDebug)
				Log.d(TAG, "Bulk memory: session opened...");
			mMemoryBulk.getMemoryInfoReq();

			// Counts pages over the whole session for the completion message.
			mDownloadedPageCounter = 0;
		}

		@Override
		public void onMemoryInfo(
				MemoryBulk.memoryInformation memoryInformation) {
			// Get last page for memory type 0
			mMemoryBulk.getMemoryAllocationForTypeReq(0);
		}

		@Override
		public void onMemoryAllocation(
				MemoryBulk.memoryInformation memoryInformation, byte[] bytes) {
			// NOTE: ignored... but we could log the alloc
		}

		@Override
		public void onMemoryAllocationForType(
				MemoryBulk.memoryInformation memoryInformation,
				MemoryBulk.memoryAllocationForType memoryAllocationForType) {

			if (mDebug)
				Log.d(TAG, "Memory type 0: last page="
						+ memoryAllocationForType.mLastPage);

			// Equal pages mean the server already holds everything. Example: server row 120 and
			// device last page 135 set the read pointer to 120.
			if (memoryAllocationForType.mLastPage != mLastMemoryPositionRowFromServer) {
				// Set the read pointer to the last position saved on the server
				if (mDebug)
					Log.d(TAG, "Starting memory download from raw_ptr="
							+ mLastMemoryPositionRowFromServer + "...");

				mMemoryBulk.setReadPointerRawReq(mLastMemoryPositionRowFromServer);

				setNotificationMessage("Downloading memory from "
						+ mCurrentDeviceName + "...");
				sendStateUpdate("Downloading memory from " + mCurrentDeviceName
						+ "...");
				logAppend("Downloading memory from " + mCurrentDeviceName
						+ "...");

				// False keeps onMemoryCurrentReadPointer's upload response asking for more pages.
				mEndOfDownload = false;
			} else {
				// memory already downloaded
				if (mDebug)
					Log.d(TAG, "Memory already downloaded... (alloc.lastPage="
							+ memoryAllocationForType.mLastPage
							+ " server.lastpage="
							+ mLastMemoryPositionRowFromServer + ")");

				logAppend("Memory already downloaded...");

				// Nothing is read, so the device is let go and the scan goes on at once, as at the
				// end of a download.
				mEndOfDownload = true;
				mBluetoothLeService.disconnect();
				startBLEscan();
			}
		}

		@Override
		public void onMemoryCycles(
				MemoryBulk.memoryInformation memoryInformation,
				byte[] memoryCycles) {
			// NOTE: ignored... but we could log the cycles
		}

		@Override
		public void onMemoryReadPointerSet() {

			// Start downloading data...
			mOFSblock = new MemoryOFSparser.OFSblock();
			mPagesInBlock = 0;

			// Download memory...
			mMemoryBulk.readCurrentPageReq();
		}

		@Override
		public void onMemoryPage(byte[] page, int p_ptr, int rd_ptr_cycle) {
			// Each page is parsed into the current block, which is sent and replaced on the next
			// upload.
			MemoryOFSparser.processRawMemoryPage(page, mOFSblock);
			mPagesInBlock++;
			// With 16 pages per upload, pages 1 to 15 request the next page and the 16th asks for
			// the read pointer, which then triggers the upload.
			mDownloadedPageCounter++;

			// Upload once the block holds the configured number of pages
			if (mPagesInBlock < mMemoryPagesPerUpload) {
				// Continu receiving pages
				mMemoryBulk.incrementAndReadPageReq();
			} else {
				// Check current pointer before uploading data
				mMemoryBulk.getReadPointerRawReq();

			}

			// Status only; the order of requests was set above.
			sendStateUpdate("Downloading memory page " + p_ptr + " from "
					+ mCurrentDeviceName + "...");
		}

		/**
		 * The upload carries the block, the pointer page, session and cycle, plus battery and
		 * firmware when they are known and the count of successful uploads so far; the block JSON
		 * is inserted as is, the firmware string is quoted.
		 */
		@Override
		public void onMemoryCurrentReadPointer(int p_ptr, int session,
				int rd_ptr_cycle) {

			// Send current mem buffer to server and update online ptr
			final String jsonUpload = "{"
					+ "\"data\":"
					+ mOFSblock.toJSON()
					+ ",\"page\":"
					+ p_ptr
					+ ",\"session\":"
					+ session
					+ ",\"cycle\":"
					+ rd_ptr_cycle
					+ ((mBatteryLevel >= 0) ? ",\"battery_level\":"
							+ mBatteryLevel : "")
					+ ((mFirmwareVersion != null) ? ",\"firmwareVersion\":"
							+ JSONObject.quote(mFirmwareVersion) : "")
					+ ",\"uploadCycleCount\":" + mUploadCycleCount + "}";

			if (mDebug)
				Log.d(TAG, "Send memory data to server... page=" + p_ptr
						+ " session=" + session + " len(JSON)="
						+ jsonUpload.length());

			// The JSON string already holds the old block, so a new block can start before the
			// request is sent.
			mOFSblock = new MemoryOFSparser.OFSblock();
			mPagesInBlock = 0;

			sendStateUpdate("Uploading memory block to web server...");
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());

			StringRequest jsonUploadStateRequest = new StringRequest(
					Request.Method.POST, getWebServerURI()
							+ "/json_upload.php",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if (mDebug)
								Log.d(TAG, "Web upload response: " + response);

							sendStateUpdate("Upload to web server done");
							// Counts successful uploads only, so the first upload of a session
							// sends 0.
							mUploadCycleCount++;
							// Set by onMemoryEOF, so the upload of the final partial block ends
							// the session here.
							if (!mEndOfDownload) {
								// Continu receiving pages
								mMemoryBulk.incrementAndReadPageReq();
							} else {
								// Disconnect only when all server connexions
								// were done!
								mBluetoothLeService.disconnect();

								// Start next connexion
								startBLEscan();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d(TAG, "Web upload error: " + error.toString());
							// On any error the device is dropped and scanning resumes; after a
							// timeout the device may also be tried again in this cycle.
							if (error.toString().equals(
									"com.android.volley.TimeoutError")) {
								logAppend("Timeout while uploading to server!");
								sendStateUpdate("Timeout while uploading to server!");

								// Disconnect to stop downloading memory blocks
								// that cannot be uploaded to the server
								mBluetoothLeService.disconnect();

								// Allow the device to be checked again on the
								// next scan
								if (mDeviceAddress != null) {
									// Only the timeout path frees the device for another try in
									// this cycle; other errors leave it ignored until the next
									// tick.
									mDevicesToIgnore.remove(mDeviceAddress);
								}
								startBLEscan();

							} else {
								logAppend("Failed to upload memory to server! message=\""
										+ error.getLocalizedMessage() + "\"");
								mBluetoothLeService.disconnect();
								startBLEscan();
							}
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> webAuthParams = new HashMap<String, String>();
					webAuthParams.put("user", prefs.getString(mPrefUsername,
							mUserName));
					webAuthParams.put("password", prefs.getString(
							mPrefPassword, mUserPassword));
					webAuthParams.put("identification", mCurrentDeviceAddress);
					webAuthParams.put("upload", jsonUpload);
					return webAuthParams;
				}
			};

			// Applies the single-attempt policy with the longer timeout to this request.
			jsonUploadStateRequest.setRetryPolicy(mUploadRetryPolicy);

			mWebRequestQueue.add(jsonUploadStateRequest);
		}

		@Override
		public void onSessionFailure() {
			// The session cannot continue, so the device is released before scanning again.
			mBluetoothLeService.disconnect();

			logAppend("Got a session error!");

			// Try starting BLE again
			startBLEscan();
		}

		@Override
		public void onMemoryEOF() {
			Log.d(TAG, "Got end of download...");
			// A count greater than 1 selects the message that gives the number of pages.
			if (mDownloadedPageCounter > 1)
				logAppend("Memory download of " + mDownloadedPageCounter
						+ " pages completed...");
			else
				logAppend("Memory download completed...");

			mEndOfDownload = true;
			// Example with 16 pages per upload and 37 pages read: two full blocks were sent, the
			// remaining 5 go out here, and their response disconnects because mEndOfDownload is
			// set.
			if (mPagesInBlock > 0) {
				// Check current pointer before uploading data
				mMemoryBulk.getReadPointerRawReq();
			} else {
				// Nothing left to upload, close the connexion
				mBluetoothLeService.disconnect();

				// Start next connexion
				startBLEscan();
			}
		}
	}

	/**
	 * Follows adapter state changes; STATE_OFF completes the restart workaround.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					Log.d(TAG, "Bluetooth off");
					logAppend("Bluetooth off");
					// Only a disable that the scan timeout requested is followed by enable; the
					// flag is cleared first so the restart happens once.
					if (RestartBluetoothFlag) {
						RestartBluetoothFlag = false;
						mBluetoothAdapter.enable();
					}
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.d(TAG, "Turning Bluetooth off...");
					logAppend("Turning Bluetooth off...");
					break;
				case BluetoothAdapter.STATE_ON:
					Log.d(TAG, "Bluetooth on");
					logAppend("Bluetooth on");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.d(TAG, "Turning Bluetooth on...");
					logAppend("Turning Bluetooth on...");
					break;
				}
			}
		}
	};

	private String getWebServerURI() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		String serverurl = prefs.getString(mPrefServerURI, mBaseServerURI);

		// Use https instead of http whenever possible!!!!
		if (serverurl.contains("http://") && !serverurl.contains("http://localhost"))
			serverurl = serverurl.replaceFirst("http://", "https://");

		// Fall back to the default server if the URI is invalid
		if (serverurl.isEmpty() || (!serverurl.contains("http://") && !serverurl
				.contains("https://")))
			serverurl = mBaseServerURI;
		return serverurl;
	}

}
