package ch.csem.BluetoothLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Background service for communicating via BTLE - record state and queue up characteristic IO requested via the property accessor functions.
 *
 * ---> First connect to device via BTLE bluetooth address as received via scan of BLE devices with their ads
 * ---> Device discovers the GATT services and the discovered characteristics are recorded per connection
 * ---> The application may register intent receivers which allow...
 * --- get notifications about device connection and disconnection
 * --- get notifications about service discovery
 * --- get notification data feedback from characteristic
 * ---> Calls on a characteristic given by its UUID can only succeed after the service discovery event has passed.
 *
 * Sequence of function
 * 1. call connect() to connect to device using BTLE bluetooth address.  Connection happens asynchronously
 * 2. process the ACTION_GATT_CONNECTED message via the intent receiver
 * 3. process the ACTION_GATT_SERVICES_DISCOVERED message via the intent receiver
 * 4. read, write or change notification of characteristics via readCharacteristic(), writeCharacteristic() and setCharacteristicNotification()
 */

public class BluetoothLEservice extends Service {
	/** Private message reference string for this service */
	private final static String TAG = BluetoothLEservice.class.getName();
	/** Private debug flags controlling extra messaging*/
	private boolean mDebug = true;
	/** Private control data to control only one BTLE operation being processed at a time -> this ensures that the actions are sequenced and only processed once the current operations completed */
	private boolean mOnlyOneOperation = true;
	/** Private bluetooth manager instance */
	private BluetoothManager mBluetoothManager = null;
	/** Private bluetooth adapter instance */
	private BluetoothAdapter mBluetoothAdapter = null;

	/** Private bluetooth connections which allow us to communicate with one or more devices */
	private class BluetoothConnection
	{
		/** Private gatt communications handle for this device */
		BluetoothGatt		mBluetoothGatt;		
		/** Private mapping of gatt characteristics keyed by uuid-string */
		Map<String, BluetoothGattCharacteristic> mStringToCharacteristicUUID;
	}	
	/** Private list of bluetooth connections which allow us to communicate with one or more devices */
	private final List<BluetoothConnection>	mConnectionList = new ArrayList<BluetoothConnection>();
	/** Private mapping from device address to the bluetooth connection data-structure for easy indexing */ 
	private final Map<String, BluetoothConnection> mAddressToConnection=new HashMap<String,BluetoothConnection>();

	/** Private List of BLE devices waiting to be connected shortly*/
	private List<String>    mDevicesPendingToConnect=new ArrayList<String>();
	
	/**
	 * Private enumeration of actions that we can queue up for an associated GATT characteristic
	 */
	private enum actionType_e {ACTIONTYPE_NOTIFY_ENABLE, ACTIONTYPE_NOTIFY_DISABLE, ACTIONTYPE_WRITECHAR, ACTIONTYPE_READCHAR}

	/** Private class used to encapsulate an action when queued */
	private class action
	{
		/** Action to be performed with an associated gatt characteristic*/
		private final actionType_e mAction;
		/** Private associated gatt characteristic */
		private final BluetoothGattCharacteristic mGattChar;
		/** Boolean indicating whether this entry is a retry of a former failure */
		private boolean mIsRetry;
		/** Private gatt communications handle for this device */
		private final BluetoothGatt		mBluetoothGatt;		
		/** Creates an action of the specified operation for a given characteristic and device */
		public action(actionType_e ty, BluetoothGattCharacteristic gattchar, BluetoothGatt bluetoothGATT, boolean retry)
		{
			mAction=ty;
			mGattChar=gattchar;
			mIsRetry=retry;
			mBluetoothGatt=bluetoothGATT;
		}
		/** Perform the associated action immediately which must be operating a valid characteristic; a failed action is queued again once */
		public void execute()
		{
			// An action without a GATT handle does nothing when executed and is not queued again.
			if (mBluetoothGatt != null){
				switch (mAction)
				{
				case ACTIONTYPE_NOTIFY_ENABLE:
				{
					// Enabling locally lets the platform deliver onCharacteristicChanged; the
					// descriptor write below asks the peripheral itself to send notifications, and
					// both are needed.
					this.mBluetoothGatt.setCharacteristicNotification( mGattChar, true );
					BluetoothGattDescriptor charConfigEnable = mGattChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
					// A characteristic without the configuration descriptor fails like a refused write.
					if (charConfigEnable != null)
						charConfigEnable.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					if (charConfigEnable == null || !this.mBluetoothGatt.writeDescriptor(charConfigEnable))
					{
						Log.w(TAG, "Execute: Failed to write characteristic to enable notification... " + mGattChar.getUuid().toString());
						// A failed action is put back at the tail once; a second failure drops it
						// with only the warning above, so the caller sees no result broadcast. Either
						// way the next queued action runs, as nothing is in flight.
						if (!mIsRetry)
						{
							mIsRetry=true;
							mActionList.add(this);
						}
						executeNextAction();
					}
					else
					{
						mDirectActionInProgress=true;
						if (mDebug) Log.d(TAG, "action_execute: on "+ this.mBluetoothGatt.getDevice().getAddress()+" enable notification "+ mGattChar.getUuid().toString());
					}
					break;
				}
				case ACTIONTYPE_NOTIFY_DISABLE:
				{
					this.mBluetoothGatt.setCharacteristicNotification(mGattChar, false);
					BluetoothGattDescriptor charConfigDisable = mGattChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
					if (charConfigDisable != null)
						charConfigDisable.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
					if (charConfigDisable == null || !this.mBluetoothGatt.writeDescriptor(charConfigDisable))
					{
						Log.w(TAG, "Execute: Failed to write characteristic to disable notification " + mGattChar.getUuid().toString());
						if (!mIsRetry)
						{
							mIsRetry=true;
							mActionList.add(this);
						}
						executeNextAction();
					}
					else
					{
						mDirectActionInProgress=true;
						if (mDebug) Log.d(TAG,"action_execute: on "+ this.mBluetoothGatt.getDevice().getAddress()+" disable notification "+ mGattChar.getUuid().toString());
					}
					break;
				}
				case ACTIONTYPE_WRITECHAR:
				{
					if (!this.mBluetoothGatt.writeCharacteristic( mGattChar ))
					{
						Log.w(TAG, "Execute: Failed to write characteristic "+ mGattChar.getUuid().toString());
						if (!mIsRetry)
						{
							mIsRetry=true;
							mActionList.add(this);
						}
						executeNextAction();
					}
					else
					{
						mDirectActionInProgress=true;
						if (mDebug) Log.d(TAG,"action_execute: on "+ this.mBluetoothGatt.getDevice().getAddress()+" write into "+ mGattChar.getUuid().toString());
					}
					break;
				}
				case ACTIONTYPE_READCHAR:
				{
					if (!this.mBluetoothGatt.readCharacteristic( mGattChar ))
					{
						Log.w(TAG, "Execute: Failed to read characteristic "+ mGattChar.getUuid().toString());
						if (!mIsRetry)
						{
							mIsRetry=true;
							mActionList.add(this);
						}
						executeNextAction();
					}
					else
					{
						mDirectActionInProgress=true;
						if (mDebug) Log.d(TAG,"action_execute: on "+ this.mBluetoothGatt.getDevice().getAddress()+" read from "+ mGattChar.getUuid().toString());
					}
					break;
				}
				}
			}
		}
	};
	
	/** Private list of actions currently pending*/
	private LinkedList<action> mActionList = new LinkedList<action>();
	
	/** Private flag indicating whether a read or write has currently been issued which has not completed */
	private boolean mDirectActionInProgress = false;
		 
	/** --- Private function which executed the next queued action but only one at a time --- */
	private synchronized void executeNextAction()
	{
		// Clears the busy flag under the same lock as the requests, then runs the next action; an
		// action the stack refuses moves on to the one after it, and an empty queue leaves the
		// service idle until the next request.
		mDirectActionInProgress=false;
		action NextAct = mActionList.poll();
		if (NextAct != null)
			NextAct.execute();
	}
	
	/** Private list of BLE devices currently connected*/
	private final List<String>    mConnectedDeviceList=new ArrayList<String>();
	
	/** Public intent action field for a received device connection update (associated data array gives device address via mandatory key EXTRA_DATA_SRC_DEVICE_ADDRESS) */
	public final static String ACTION_GATT_CONNECTED = "ch.csem.bluetooth.le.ACTION_GATT_CONNECTED";
	/** Public intent action field for a received device disconnection update (associated data array gives device address via mandatory key EXTRA_DATA_SRC_DEVICE_ADDRESS)*/
	public final static String ACTION_GATT_DISCONNECTED = "ch.csem.bluetooth.le.ACTION_GATT_DISCONNECTED";
	/** Public intent action field for a received services discovered message (associated data array gives device address via mandatory key EXTRA_DATA_SRC_DEVICE_ADDRESS)*/
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "ch.csem.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	/** Public intent action field for a received device data from device (associated data array gives device address via mandatory key EXTRA_DATA_SRC_DEVICE_ADDRESS and also has characteristic and associated data)*/
	public final static String ACTION_DATA_AVAILABLE = "ch.csem.bluetooth.le.ACTION_DATA_AVAILABLE";
	/** Public intent extra field for data string  field representing a characteristic string UUID */
	public final static String EXTRA_DATA_SRCCHAR = "ch.csem.bluetooth.le.EXTRA_DATA_SRC_CHAR";
	/** Public intent extra field for data array representing the binary data*/
	public final static String EXTRA_DATABIN ="ch.csem.bluetooth.le.EXTRA_DATA_BIN";
	/** Public mandatory extra field identifying the android address of the device which has sent this message */
	public static final String EXTRA_DATA_SRCDEVICEADDRESS="ch.csem.bluetooth.le.EXTRA_DATA_SRC_DEVICE_ADDRESS";
	
	/** Public UUID string code for the client characteristic configuration*/
	public static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** Private address of device last connected */
	private String              mBluetoothDeviceAddress;
	                            
	/** Private implementation of the gatt callback*/                               
	private final BluetoothGattCallback mGattCallback =                             
			new BluetoothGattCallback() {                                           
		/** Private constant flag for notifying service discovery (not evaluated) */
		private final static boolean mAlwaysNotifyServiceDiscovered = true;

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String intentAction;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				/* Good -> we have connected on one device but we must avoid multiple connects on one device... */

				String deviceAddress = gatt.getDevice().getAddress();
				// The platform can report the same state more than once; the connected list makes
				// only the first report act.
				if (!mConnectedDeviceList.contains(deviceAddress)) {
					/* Yes we have a first connect -> so just purge all pending actions for
					 *  this device (only needed if we have reconnected */

					synchronized (BluetoothLEservice.this) {
						Iterator<action> actionIterator = mActionList.iterator();
						while (actionIterator.hasNext()) {
							if (actionIterator.next().mBluetoothGatt.getDevice().getAddress().equalsIgnoreCase(deviceAddress)) {
								actionIterator.remove();
							}
						}
					}
					/* Mark the successfull connection in the list*/

					mConnectedDeviceList.add(deviceAddress);		

					/* Signal this via our intents to the application*/                                
					intentAction = ACTION_GATT_CONNECTED;

					// Sent before discovery starts; receivers must wait for
					// ACTION_GATT_SERVICES_DISCOVERED before calling by UUID.
					broadcastUpdate(intentAction, null, gatt.getDevice());

					if (mDebug)
						Log.i(TAG, "Connected to GATT server on " + gatt.getDevice().getAddress());

					// Attempts to discover services after successful connection.

					BluetoothConnection btcon = mAddressToConnection.get(gatt.getDevice().getAddress());
					// A fresh empty map makes UUID lookups fail until onServicesDiscovered fills
					// it, which is why calls by UUID succeed only after discovery.
					if (btcon != null)
						btcon.mStringToCharacteristicUUID = new HashMap<String, BluetoothGattCharacteristic>();

					// Discovery results arrive in onServicesDiscovered; a false return here is
					// only logged and no SERVICES_DISCOVERED broadcast follows.
					if (!gatt.discoverServices()) {
						Log.e(TAG, "Failed to start service discovery on "	+ gatt.getDevice().getAddress());
					}
				} else {
					if (mDebug)
						Log.i(TAG, "Duplicate connection from GATT server to " + deviceAddress);
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				/* Good -> we have disconnected on one device but we must avoid multiple disconnects on one device... */
				String deviceAddress = gatt.getDevice().getAddress();
				// Only the first disconnect report for a connected address runs the cleanup below.
				if (mConnectedDeviceList.contains(deviceAddress)) {
					/* Yes we have a first disconnect -> so just purge all pending actions for this device */

					synchronized (BluetoothLEservice.this) {
						Iterator<action> actionIterator = mActionList.iterator();
						while (actionIterator.hasNext()) {
							if (actionIterator.next().mBluetoothGatt.getDevice().getAddress().equalsIgnoreCase(deviceAddress)) {
								actionIterator.remove();
							}
						}
						// An operation still pending on the lost link never completes.
						mDirectActionInProgress=false;
					}

					/* Mark the successfull disconnection in the list*/
					mConnectedDeviceList.remove(deviceAddress);

					// Removing the entry from both the map and the list, and closing its GATT handle,
					// makes the next connect() to this address build a new connection and handle.
					BluetoothConnection device = mAddressToConnection.get(deviceAddress);
					if (device != null)
					{
						/* Only drop the connection if it is a device we know */
						mAddressToConnection.remove(device.mBluetoothGatt.getDevice().getAddress());
						mConnectionList.remove(device);
						device.mBluetoothGatt.close();
					}

					/* Drop the referenced characteristic handles of the disconnected device */
					BluetoothConnection btcon = mAddressToConnection.get(gatt.getDevice().getAddress());
					if (btcon != null)
						btcon.mStringToCharacteristicUUID = null;



					// The connection is already dropped when this is sent, so a receiver that
					// calls connect() for this address gets a fresh connection.
					intentAction = ACTION_GATT_DISCONNECTED;
					broadcastUpdate(intentAction, null, gatt.getDevice());
					if (mDebug)
						Log.i(TAG, "Disconnected from GATT server on " + gatt.getDevice().getAddress());
				} else {
					if (mDebug)
						Log.i(TAG, "Duplicate disconnect from GATT server on " + gatt.getDevice().getAddress());
				}

			}
		}

		

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			String intentAction;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				for (BluetoothGattService service : gatt.getServices())
				{
					if (mDebug) Log.d(TAG, "Found service "+ service.getUuid().toString() + " on "+ gatt.getDevice().getAddress());
					for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
					{
						// Keys are UUID.toString(), which Java writes in lower case; the lookups
						// lower-case the caller's string so any case matches.
						String uuid = characteristic.getUuid().toString();
						BluetoothConnection btcon = mAddressToConnection.get(gatt.getDevice().getAddress());
						// The same characteristic object reported twice is skipped; a different
						// characteristic with an equal UUID replaces the earlier one under that
						// key.
						if (btcon.mStringToCharacteristicUUID.containsValue(characteristic))
						{
							if (mDebug)
								Log.i(TAG, "Duplicate characteristic "+ uuid + " from "+gatt.getDevice().getAddress());

						}
						else
							btcon.mStringToCharacteristicUUID.put(uuid, characteristic);
						if (mDebug) Log.d(TAG, "Found characteristic "+uuid);
					}
				}
				intentAction = ACTION_GATT_SERVICES_DISCOVERED;      

				// Sent only on GATT_SUCCESS and after the map is filled, so receivers can use UUID
				// calls from here on.
				broadcastUpdate(intentAction, null, gatt.getDevice());

			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		/**
		 * Dump data blocks of binary data reported from characteristic
		 */
		private void debugDumpCharacteristicData (String prefix,BluetoothGattCharacteristic characteristic)
		{
			if (mDebug)
			{
				byte[] data = characteristic.getValue();
				if (data != null)
				{
					if (data.length>0){
						// Two hex digits per byte, e.g. bytes {0x0A, 0xFF} log as "0AFF"; the
						// formatter renders a negative byte as its unsigned value, so -1 prints
						// "FF".
						final StringBuilder stringBuilder = new StringBuilder(data.length*2);
						for (byte byteChar : data) {
							stringBuilder.append(String.format("%02X", byteChar));
						}
						Log.d(TAG, prefix+": ("+characteristic.getUuid().toString()+")=" + stringBuilder);
					}
					else
						Log.d(TAG, prefix+": ("+characteristic.getUuid().toString()+") zero data");

				}
				else
					Log.d(TAG, prefix+": ("+characteristic.getUuid().toString()+") NULL data!");
			}

		}
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,
				int status) {

			// executeNextAction clears the busy flag and runs the next queued request whatever the
			// status, so a failed read still releases the queue.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				debugDumpCharacteristicData("characteristic read from "+gatt.getDevice().getAddress(), characteristic);
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt.getDevice());
			}
			executeNextAction();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Notifications are unsolicited and do not hold the queue, so nothing is drained here;
			// the value goes out as ACTION_DATA_AVAILABLE like a read result.
			debugDumpCharacteristicData("characteristic notify from "+gatt.getDevice().getAddress(), characteristic);
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt.getDevice());
		}
		@Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Descriptor writes from notification changes complete here; the status is not
			// checked, so a failed write still advances the queue.
			if (mDebug) Log.d(TAG, "onDescriptorWrite from "+ gatt.getDevice().getAddress()+" on "+descriptor.getCharacteristic().getUuid().toString());
			executeNextAction();
        }		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Same release and drain step for characteristic writes, again regardless of status.
			if (mDebug)Log.d(TAG, "onCharacteristicWrite from "+ gatt.getDevice().getAddress()+" on "+characteristic.getUuid().toString());
			executeNextAction();
		}
	};

	/** Private function to refresh the BTLE GATT characteristic cache via the hidden BluetoothGatt.refresh() method */
	private boolean refreshDeviceCache(BluetoothGatt gatt){
	    try {
	        // refresh is not public API, so it is reached by reflection; getMethod throws when it
	        // is absent, and any such failure ends in the catch and returns false.
	        Method refreshMethod = gatt.getClass().getMethod("refresh");
	        if (refreshMethod != null) {
	            return (Boolean) refreshMethod.invoke(gatt);
	        }
	    }
	    catch (Exception e) {
	        Log.e(TAG, "An exception occured while refreshing device");
	    }
	    return false;
	}

	/** Internal broadcast with associated generic update intent
	 * @param action Intent action to be broadcast 
	 */
	private void broadcastUpdate(final String action, BluetoothGattCharacteristic characteristic, BluetoothDevice device) 
	{

		final Intent intent = new Intent(action);
		// Limiting the intent to this app's package keeps the broadcasts from reaching other apps.
		intent.setPackage(getPackageName());

		if (characteristic != null)
		{
			// Characteristic extras are added only when a value exists; connection and discovery
			// events pass no characteristic and carry just the device address.
			byte[] data = characteristic.getValue();
			if (data != null) 
			{
				intent.putExtra(EXTRA_DATA_SRCCHAR, characteristic.getUuid().toString());
				intent.putExtra(EXTRA_DATABIN, data);
			}
		}
		if (device != null)
		{
			intent.putExtra(EXTRA_DATA_SRCDEVICEADDRESS, device.getAddress() );
		}

		sendBroadcast(intent);
	}

	/** Local binder to allow service usage */
	private final IBinder mBinder = new LocalBinder();
	/** Public local binder class used by the broadcaster to find us */
	public class LocalBinder extends Binder {
		public BluetoothLEservice getService() {
			// Returns the running instance so bound clients in the same process call it directly.
			return BluetoothLEservice.this;
		}
	}
	/** Overriden on bind function: we return the binder as our local interface */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	/** On unbind */
	@Override
	public boolean onUnbind(Intent intent) {
		// close() releases nothing, so unbinding leaves connections and queued actions in place.
		close();
		return super.onUnbind(intent);
	}
	/** Releases resources (currently nothing to do) */
	public void close() {}
	/** Initialised function to setup underlying bluetooth communications */
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (mBluetoothManager == null) {
			// Both handles are cached, so repeated calls return true once set up; false means the
			// platform offers no Bluetooth manager or adapter.
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
				return false;
			}
		}
		return true;
	}

	/**
	 * Connects to the GATT server hosted on the bluetooth device.
	 * @param address The device MAC address.
	 * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously.
	 */
	public boolean connect(final String address) {
		// initialize() must have succeeded first; without an adapter or an address nothing is
		// attempted.
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		} else {
			// An existing entry for the address is reused: with a GATT handle the stack reconnects
			// it, otherwise a new handle is made for it.
			BluetoothConnection btconnection = mAddressToConnection.get(address);

			if (btconnection != null) {
				if (mDebug) Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
				if (btconnection.mBluetoothGatt != null)
				{
					if (btconnection.mBluetoothGatt.connect()) {
						mBluetoothDeviceAddress = address;
						return true;
					} else {
						Log.e(TAG, "Bluetooth GATT connect failed!");
						return false;
					}
				}
				else // Handle case of an existing connection without a GATT handle
				{
					final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
					if (device == null) {
						Log.w(TAG, "Device not found.  Unable to connect.");
						return false;
					}
					btconnection.mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
					mBluetoothDeviceAddress = address;
					return true;
				}
			}
			final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			if (device == null) {
				Log.w(TAG, "Device not found.  Unable to connect.");
				return false;
			}
			BluetoothConnection newConnection = new BluetoothConnection();

			// We want to directly connect to the device, so we are setting the autoConnect parameter to false.
			newConnection.mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
			// Stays null until the connected callback installs an empty map, so UUID calls on this
			// connection return false meanwhile.
			newConnection.mStringToCharacteristicUUID = null;
			mConnectionList.add(newConnection);
			mAddressToConnection.put(address, newConnection);

			if (mDebug) Log.d(TAG, "Trying to create a new connection to "+device.getAddress());
			mBluetoothDeviceAddress = address;
			return true;
		}

	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result  is reported asynchronously.
	 */
	public synchronized void disconnect() {
		if (mBluetoothAdapter == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// Only local notification delivery is switched off here; no descriptor is written, so the
		// peripheral is not told. Cleanup of the connection happens when the disconnected callback
		// arrives.
		for (BluetoothConnection device : mConnectionList)
		{
			if (device.mStringToCharacteristicUUID!= null && device.mBluetoothGatt != null) {

				for (BluetoothGattCharacteristic devchar : device.mStringToCharacteristicUUID.values() )
					device.mBluetoothGatt.setCharacteristicNotification(devchar, false);
			}
			/* Also purge all pending actions for this device from the queue */
			Iterator<action> actionIterator = mActionList.iterator();
			while (actionIterator.hasNext()) {
				if (actionIterator.next().mBluetoothGatt.getDevice().getAddress().equalsIgnoreCase(device.mBluetoothGatt.getDevice().getAddress())) {
					actionIterator.remove();
				}
			}

			if (device.mBluetoothGatt != null)
			{
				Log.i(TAG, "disconnecting from device "+device.mBluetoothGatt.getDevice().getAddress());
				device.mBluetoothGatt.disconnect();
			}
		}
	}

	/**
	 * Retrieves a list of supported GATT services on (the) connected device. This should be
	 * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		// The connected device here is the first entry of the connection list, the earliest
		// connection created that has not yet disconnected.
		BluetoothConnection firstconn = mConnectionList.isEmpty() ? null : mConnectionList.get(0);
		if ( firstconn == null ) {
			Log.w(TAG, "getSupportedGattServices: connection list empty!");	
			return null;
		}
		return (firstconn.mBluetoothGatt == null) ? null : firstconn.mBluetoothGatt.getServices();
	}
	/**
	 * Retrieves a GATT service on (the) connected device.
	 * @param serviceUUID The service UUID.
	 * @return Corresponding GATT service or {@code null} if the service does not exist.
	 */
	public BluetoothGattService getGattService (UUID serviceUUID) {
		BluetoothConnection firstconn = mConnectionList.isEmpty() ? null : mConnectionList.get(0);
		if ( firstconn == null ) {
			Log.w(TAG, "getGattService: connection list empty!");	
			return null;
		}
		return (firstconn.mBluetoothGatt == null) ? null : firstconn.mBluetoothGatt.getService(serviceUUID);        
	}
	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
	 * @param characteristic The characteristic to read from.
	 * @param device The specified device 
	 */

	public synchronized void readCharacteristic(BluetoothConnection device, BluetoothGattCharacteristic characteristic ) {
		if (device.mBluetoothGatt != null)
		{
			// Same rule as for notifications: a read joins the queue while another operation is
			// pending, so it cannot overtake earlier requests.
			if (mOnlyOneOperation && (mDirectActionInProgress || mActionList.size() > 0))
			{
				mActionList.add( new action( actionType_e.ACTIONTYPE_READCHAR, characteristic, device.mBluetoothGatt,false ) );
				if (mDebug) Log.d(TAG,"Immediate queuing on "+ device.mBluetoothGatt.getDevice().getAddress()+" reading characteristic "+characteristic.getUuid().toString()+" actionListLength="+mActionList.size());
			}
			else
			{
				// A false return means the stack did not start the read; it is queued and, with
				// nothing in flight to drain the queue, tried again from it at once rather than
				// reported to the caller.
				if (!device.mBluetoothGatt.readCharacteristic( characteristic )) 
				{
					mActionList.add( new action( actionType_e.ACTIONTYPE_READCHAR, characteristic, device.mBluetoothGatt, false ) );
					if (mDebug) Log.d(TAG,"Queuing on "+ device.mBluetoothGatt.getDevice().getAddress()+" reading characteristic "+characteristic.getUuid().toString()+" actionListLength="+mActionList.size());
					executeNextAction();

				}
				else
				{
					// Set only after the stack accepted the read, so onCharacteristicRead clears
					// it and starts the next queued action.
					mDirectActionInProgress=true;
					if (mDebug) Log.d(TAG,"Success reading on "+ device.mBluetoothGatt.getDevice().getAddress()+ " characteristic "+characteristic.getUuid().toString());
				}
			}
		}
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic} on the first device only. The read result is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
	 * @param characteristic The characteristic to read from.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic ) {
		BluetoothConnection firstconn = mConnectionList.isEmpty() ? null : mConnectionList.get(0);
		if ( firstconn == null ) {
			Log.w(TAG, "readCharacteristic: connection list empty!");	
			return;
		}
		readCharacteristic(firstconn, characteristic);
	}
	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
	 * @param characteristicUUID The UUID of the characteristic to read from.
	 */
	public boolean readCharacteristic(BluetoothConnection device,String characteristicUUID ) {
		boolean result=false;
		if (device.mStringToCharacteristicUUID!= null)
		{
			// Matches the lower-case keys built during discovery.
			BluetoothGattCharacteristic characteristic = device.mStringToCharacteristicUUID.get(characteristicUUID.toLowerCase());
			if (characteristic != null)
			{
				readCharacteristic(device, characteristic);
				result=true;
			}
		}
		return result;
	}	

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic} on the first connected device. The read result is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
	 * @param characteristicUUID The UUID of the characteristic to read from.
	 */
	public boolean readCharacteristic(String characteristicUUID ) {
		BluetoothConnection firstconn = mConnectionList.isEmpty() ? null : mConnectionList.get(0);
		if ( firstconn == null ) {
			Log.w(TAG, "readCharacteristic: connection list empty!");	
			return false;
		}
		return readCharacteristic(firstconn, characteristicUUID);
	}	

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
	 * @param deviceAddress The device address, or null for the first connected device.
	 * @param characteristicUUID The UUID of the characteristic to read from.
	 */
	public boolean readCharacteristic(String deviceAddress,String characteristicUUID ) {
		boolean result=false;
		BluetoothConnection device;
		if (deviceAddress == null)
		{
			// A null address selects the first connection in the list.
			device = mConnectionList.isEmpty() ? null : mConnectionList.get(0);
		}
		else
		{
			device = mAddressToConnection.get(deviceAddress);
		}
	    if (device == null){
			Log.w(TAG, "readCharacteristic: Failed to find device!");	
	    }
	    else
	    {
	    	result=false;
		    if (device.mStringToCharacteristicUUID!= null)
			{
				BluetoothGattCharacteristic characteristic = device.mStringToCharacteristicUUID.get(characteristicUUID.toLowerCase());
				if (characteristic != null)
				{
					readCharacteristic(device, characteristic);
					result=true;
				}
			}
		}
	    return result;
	}
	
	/**
	 * Request to write a characteristic on a given {@code BluetoothGattCharacteristic} for a device connection. The write result is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
	 * @param characteristic The characteristic to write to.
	 */
	private synchronized void writeCharacteristic(BluetoothConnection device, BluetoothGattCharacteristic characteristic ) {
		if (device.mBluetoothGatt != null)
		{
			// Same queuing rule as for reads, so a write never overtakes an earlier request.
			if (mOnlyOneOperation && (mDirectActionInProgress || mActionList.size() > 0))
			{
				mActionList.add( new action( actionType_e.ACTIONTYPE_WRITECHAR, characteristic, device.mBluetoothGatt, false ) );
				if (mDebug) Log.d(TAG,"Immediate queuing on "+ device.mBluetoothGatt.getDevice().getAddress()+ " write to "+characteristic.getUuid().toString());
			}
			else
			{
				if (!device.mBluetoothGatt.writeCharacteristic( characteristic ))
				{
					mActionList.add( new action( actionType_e.ACTIONTYPE_WRITECHAR, characteristic, device.mBluetoothGatt, false ) );
					if (mDebug) Log.d(TAG,"Queuing on "+ device.mBluetoothGatt.getDevice().getAddress()+ " write to "+ characteristic.getUuid().toString());
					executeNextAction();
				}
				else
				{
					// Set once the stack accepted the write, so onCharacteristicWrite releases the queue.
					mDirectActionInProgress=true;
				}
			}
		}
	}

	/**
	 * Request to write a characteristic on a given {@code BluetoothGattCharacteristic} for the first connected device. The write result is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
	 * @param characteristic The characteristic to write to.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic ) {
		BluetoothConnection firstconn = mConnectionList.isEmpty() ? null : mConnectionList.get(0);
		if ( firstconn == null ) {
			Log.e(TAG, "writeCharacteristic: connection list empty!");	
			return;
		}
		writeCharacteristic (firstconn, characteristic);
	}	


	/**
	 * Request to write a characteristic for a given {@code BluetoothGattCharacteristic} UUID  for the first connected device. The write result is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
	 * @param characteristicUUID The UUID of the characteristic to write to.
	 * @param value The value to write.
	 */
	public boolean writeCharacteristic(String characteristicUUID, byte[] value ) {
		boolean result=false;
		// With no connection at all this returns false without touching the list.
		if (mConnectionList.size() < 1)
		{
			Log.d(TAG, "writeCharacteristic without connection!!!");
		}
		else
		{
			BluetoothConnection firstconn = mConnectionList.isEmpty() ? null : mConnectionList.get(0);
			if ( firstconn == null ) {
				Log.e(TAG, "writeCharacteristic: connection list empty!");	
				return false;
			}
			if (firstconn.mStringToCharacteristicUUID!= null)
			{
				BluetoothGattCharacteristic characteristic = firstconn.mStringToCharacteristicUUID.get(characteristicUUID.toLowerCase());
				if (characteristic != null)
				{
					// The value is stored in the characteristic object before queueing, so a
					// queued write sends whatever the characteristic holds when it finally runs; a
					// second setValue before then replaces it.
					if (characteristic.setValue(value))
					{
						writeCharacteristic(firstconn, characteristic);
						result=true;
					}
				}
			}
		}
		return result;
	}
	/**
	 * Request to write a characteristic for a given {@code BluetoothGattCharacteristic} UUID  for the specified connected device. The write result is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
	 * @param deviceAddress The device address, or null for the first connected device.
	 * @param characteristicUUID The UUID of the characteristic to write to.
	 * @param value The value to write.
	 */
	public boolean writeCharacteristic(String deviceAddress,String characteristicUUID, byte[] value ) {
		boolean result=false;
		if (mConnectionList.size() < 1)
		{
			Log.d(TAG, "writeCharacteristic without connection!!!");
		}
		else
		{
			BluetoothConnection device;
			if (deviceAddress == null)
			{
				device = mConnectionList.isEmpty() ? null : mConnectionList.get(0);
			}
			else
			{
				device = mAddressToConnection.get(deviceAddress);
			}
			if (device == null){
				Log.w(TAG, "writeCharacteristic: Failed to find device!");	
			}
			else
			{
				if (device.mStringToCharacteristicUUID!= null)
				{
					BluetoothGattCharacteristic characteristic = device.mStringToCharacteristicUUID.get(characteristicUUID.toLowerCase());
					if (characteristic != null)
					{
						// As above, a queued write sends the characteristic's value at execution
						// time, not the value passed here.
						if (characteristic.setValue(value))
						{
							writeCharacteristic(device, characteristic);
							result=true;
						}
					}
				}
			}
		}
		return result;
	}
	/**
	 * Enables or disables notification on a give characteristic for a specified device.
	 * @param characteristic Characteristic to act on.
	 * @param enabled If true, enable notification.  False otherwise.
	 */
	private synchronized void setCharacteristicNotification(BluetoothConnection device, BluetoothGattCharacteristic characteristic, boolean enabled) {

		// Once anything is in flight or queued, new requests go to the back of the queue. Because
		// the flag and the queue are shared, requests to all devices run in call order with one
		// GATT operation outstanding at a time, and the queue drains from the completion callbacks,
		// or at once when the stack refuses a request.
		if (mOnlyOneOperation && (mDirectActionInProgress || mActionList.size() > 0))
		{
			mActionList.add( new action( enabled ? actionType_e.ACTIONTYPE_NOTIFY_ENABLE : actionType_e.ACTIONTYPE_NOTIFY_DISABLE, characteristic, device.mBluetoothGatt,false ) );
			if (mDebug) Log.d(TAG,"Immediate queuing on "+ device.mBluetoothGatt.getDevice().getAddress()+ " changing notification "+characteristic.getUuid().toString());
		}
		else 
		{
			BluetoothGattDescriptor charConfig = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			if (charConfig != null)
			{
				// Writing the client characteristic configuration descriptor is what makes the
				// peripheral start or stop sending; a characteristic without that descriptor is
				// left unchanged and nothing is queued.
				charConfig.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE );
				if (!device.mBluetoothGatt.writeDescriptor(charConfig))
				{
					mActionList.add( new action( enabled ? actionType_e.ACTIONTYPE_NOTIFY_ENABLE : actionType_e.ACTIONTYPE_NOTIFY_DISABLE, characteristic, device.mBluetoothGatt, false ) );
					executeNextAction();
				}
				else
				{
					mDirectActionInProgress=true;
					// The local switch is flipped only after the descriptor write was accepted; if
					// the write is queued instead, the queued action flips it when it runs.
					if (!device.mBluetoothGatt.setCharacteristicNotification(characteristic, enabled))
						Log.e(TAG, "Failed to "+(enabled ? "enable" : "disable" )+" Android notification on " + device.mBluetoothGatt.getDevice().getAddress() + " characteristic " + characteristic.getUuid().toString());
					if (mDebug) Log.d(TAG,"Success changing notification on "+ device.mBluetoothGatt.getDevice().getAddress()+ " characteristic "+characteristic.getUuid().toString());
				}

			}
		}
	}	
	/**
	 * Enables or disables notification on a give characteristic for the first connected device.
	 * @param characteristic Characteristic to act on.
	 * @param enabled If true, enable notification.  False otherwise.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		BluetoothConnection firstconn = mConnectionList.isEmpty() ? null : mConnectionList.get(0);
		if ( firstconn == null ) {
			Log.w(TAG, "writeCharacteristic: connection list empty!");	
			return;
		}
		setCharacteristicNotification(firstconn, characteristic, enabled);
	}


	/**
	 * Enables or disables notification on a give characteristic defined via its UUID for the first connected device.
	 * @param characteristicUUID UUID of the characteristic to act on.
	 * @param enable If true, enable notification.  False otherwise.
	 */
	public boolean setCharacteristicNotification(String characteristicUUID, boolean enable) {
		boolean result = false;
		BluetoothConnection firstconn = mConnectionList.isEmpty() ? null : mConnectionList.get(0);
		if ( firstconn == null ) {
			Log.w(TAG, "setCharacteristicNotification: connection list empty!");	
			return false;
		}
		if (firstconn.mStringToCharacteristicUUID!= null)
		{
			BluetoothGattCharacteristic characteristic = firstconn.mStringToCharacteristicUUID.get(characteristicUUID.toLowerCase());
			if (characteristic != null)
			{
				setCharacteristicNotification(firstconn, characteristic, enable);
				result=true;
			}
		}
		return result;
	}	
	/**
	 * Enables or disables notification on a give characteristic defined via its UUID for the specified connected device.
	 * @param deviceAddress The device address, or null for the first connected device.
	 * @param characteristicUUID UUID of the characteristic to act on.
	 * @param enable If true, enable notification.  False otherwise.
	 */
	public boolean setCharacteristicNotification(String deviceAddress, String characteristicUUID, boolean enable) {
		boolean result = false;
		BluetoothConnection device;
		if (deviceAddress == null)
		{
			device = mConnectionList.isEmpty() ? null : mConnectionList.get(0);
		}
		else
		{
			device = mAddressToConnection.get(deviceAddress);
		}
		if (device == null){
			Log.w(TAG, "readCharacteristic: Failed to find device!");	
		}
		else
		{
			if (device.mStringToCharacteristicUUID!= null)
			{
				BluetoothGattCharacteristic characteristic = device.mStringToCharacteristicUUID.get(characteristicUUID.toLowerCase());
				if (characteristic != null)
				{
					setCharacteristicNotification(device, characteristic, enable);
					result=true;
				}
			}
		}
		return result;
	}	

	/**
	 * Confirms if a characteristic exists for the first connected device.
	 * @param characteristicUUID UUID of the characteristic to look for.
	 */
	public boolean hasCharacteristic(String characteristicUUID) {
		boolean result=false;
		BluetoothConnection firstconn = mConnectionList.isEmpty() ? null : mConnectionList.get(0);
		if ( firstconn == null ) {
			Log.w(TAG, "hasCharacteristic: connection list empty!");	
			return false;
		}
		if (firstconn.mStringToCharacteristicUUID!= null)
		{
			BluetoothGattCharacteristic characteristic = firstconn.mStringToCharacteristicUUID.get(characteristicUUID.toLowerCase());
			if (characteristic != null)
			{
				result=true;
			}
		}
		return result;
	}	
	/**
	 * Confirms if the characteristic exists for a specified connected device.
	 * @param deviceAddress The device address, or null for the first connected device.
	 * @param characteristicUUID UUID of the characteristic to look for.
	 */
	public boolean hasCharacteristic(String deviceAddress, String characteristicUUID) {
		boolean result=false;
		BluetoothConnection device;
		if (deviceAddress == null)
		{
			device = mConnectionList.isEmpty() ? null : mConnectionList.get(0);
		}
		else
		{
			device = mAddressToConnection.get(deviceAddress);
		}
		if (device == null){
			Log.w(TAG, "hasCharacteristic: Failed to find device!");	
		}
		else
		{
			if (device.mStringToCharacteristicUUID!= null)
			{
				BluetoothGattCharacteristic characteristic = device.mStringToCharacteristicUUID.get(characteristicUUID.toLowerCase());
				if (characteristic != null)
				{
					result=true;
				}
			}
		}
		return result;
	}	
	/** Public function to return the number of actions currently queued up */
	public synchronized int getActionListLength(){
		// Counts only waiting actions; an operation already handed to the stack is not included.
		return mActionList.size();
	}	
	/** Public function to provide an intent filter for key notification events that we want to register on*/
	public static final IntentFilter makeGattUpdateIntentFilter() {
		// Receivers registered with this filter get all four broadcasts; each carries the sender's
		// address under EXTRA_DATA_SRCDEVICEADDRESS.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_GATT_CONNECTED);
		intentFilter.addAction(ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

}
