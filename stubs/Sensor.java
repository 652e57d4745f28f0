package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ch.csem.BluetoothLE.BluetoothLEservice;
import ch.csem.BluetoothLE.PhysiologicalProfileDefinition;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the wearable sensor, a BLE device that can't be had here, built on Robolectric's
 * Bluetooth shadows. It serves the bulk memory service over a file of raw flash pages and answers
 * every command MemoryBulk sends in MemoryBulk's own layout (answer: connection id, command,
 * status, data length, current position U16, total position U16, data); it serves battery level
 * and firmware revision, and keeps the last bytes written to the current time and local time
 * information characteristics. Like a real stack, every callback reaches the app later on the
 * main looper, and a notification carries at most 20 bytes (the rest is read).
 */
public class Sensor {

  private static final UUID BULK_SERVICE = uuid(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_SERVICE);
  private static final UUID BULK_COMMAND = uuid(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_COMMAND);
  private static final UUID BULK_DATA = uuid(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_DATA);
  private static final int NOTIFICATION_SIZE = 20;
  private static final int PAGES_PER_SECTOR = 16;

  private static final int STATUS_OK = 1;
  private static final int STATUS_UNKNOWN_COMMAND = 2;
  private static final int STATUS_IDENTIFIER_NOT_MATCHING = 3;
  private static final int STATUS_PARAMETER_OUT_OF_RANGE = 4;
  private static final int STATUS_END_OF_DOWNLOAD = 20;

  private final BluetoothDevice mDevice;
  private final byte[] mFlash;
  private final int mPageSize;
  private final int mBatteryLevel;
  private final String mFirmware;
  private final Handler mMain = new Handler(Looper.getMainLooper());
  private final Map<UUID, byte[]> mWritten = new HashMap<UUID, byte[]>();
  private int mSession = 0;
  private int mPointer = 0;

  private static UUID uuid(String uuid) {
    return UUID.fromString(uuid);
  }

  private static UUID uuid16(int shortUuid) {
    return uuid(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
  }

  public Sensor(String address, String name, byte[] flash, int pageSize, int batteryLevel, String firmware) {
    mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    mFlash = flash;
    mPageSize = pageSize;
    mBatteryLevel = batteryLevel;
    mFirmware = firmware;
    shadowOf(mDevice).setName(name);
    shadowOf(mDevice).setGattConnectionInterceptor(this::onConnect);
  }

  public BluetoothDevice getDevice() {
    return mDevice;
  }

  /** Advertising data: flags, then the complete local name. */
  public byte[] getAdvertisement() {
    final byte[] name = mDevice.getName().getBytes(StandardCharsets.UTF_8);
    return ByteBuffer.allocate(5 + name.length).put(new byte[]{2, 0x01, 0x06, (byte) (name.length + 1), 0x09})
        .put(name).array();
  }

  /** The last bytes written to a writable characteristic (by its 16-bit UUID), or null. */
  public byte[] getWritten(int shortUuid) {
    return mWritten.get(uuid16(shortUuid));
  }

  private int pageCount() {
    return mFlash.length / mPageSize;
  }

  private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
    final BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (BluetoothGattCharacteristic characteristic : characteristics) {
      service.addCharacteristic(characteristic);
    }
    return service;
  }

  private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
    final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    characteristic.setValue(value);
    return characteristic;
  }

  private static BluetoothGattCharacteristic writable(UUID uuid) {
    return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE);
  }

  private void onConnect(BluetoothGatt gatt) {
    final ShadowBluetoothGatt shadow = shadowOf(gatt);
    final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(BULK_DATA,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PERMISSION_READ);
    data.addDescriptor(new BluetoothGattDescriptor(BluetoothLEservice.CLIENT_CHARACTERISTIC_CONFIG,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    shadow.addDiscoverableService(service(BULK_SERVICE, writable(BULK_COMMAND), data));
    shadow.addDiscoverableService(service(uuid16(0x180F),
        readable(uuid(PhysiologicalProfileDefinition.BT_UUID_BATTERY_LEVEL), new byte[]{(byte) mBatteryLevel})));
    shadow.addDiscoverableService(service(uuid16(0x180A),
        readable(uuid(PhysiologicalProfileDefinition.BT_UUID_DEVICEINFORMATION_FIRMWAREREVISIONSTRING),
            mFirmware.getBytes(StandardCharsets.UTF_8))));
    shadow.addDiscoverableService(service(uuid16(0x1805),
        writable(uuid(PhysiologicalProfileDefinition.BT_UUID_TIME_CHAR_CURRENT)),
        writable(uuid(PhysiologicalProfileDefinition.BT_UUID_TIME_CHAR_LOCAL))));
    shadow.allowCharacteristicNotification(data);
    shadow.setGattCallback(new Link(shadow.getGattCallback(), data));
    mMain.post(() -> shadow.notifyConnection(mDevice.getAddress()));
  }

  /** Hands the stack's callbacks to the app's on the main looper, and serves what the app writes. */
  private class Link extends BluetoothGattCallback {
    private final BluetoothGattCallback mApp;
    private final BluetoothGattCharacteristic mData;
    private boolean mNotifying;

    Link(BluetoothGattCallback app, BluetoothGattCharacteristic data) {
      mApp = app;
      mData = data;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      mMain.post(() -> mApp.onConnectionStateChange(gatt, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      mMain.post(() -> mApp.onServicesDiscovered(gatt, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
        byte[] value, int status) {
      mMain.post(() -> mApp.onCharacteristicRead(gatt, characteristic, value, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      mMain.post(() -> mApp.onDescriptorWrite(gatt, descriptor, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      final byte[] value = characteristic.getValue().clone();
      mMain.post(() -> mApp.onCharacteristicWrite(gatt, characteristic, status));
      if (!characteristic.getUuid().equals(BULK_COMMAND)) {
        mWritten.put(characteristic.getUuid(), value);
      } else if (mNotifying) {
        final byte[] answer = answer(value);
        mMain.post(() -> {
          mData.setValue(Arrays.copyOf(answer, Math.min(answer.length, NOTIFICATION_SIZE)));
          mApp.onCharacteristicChanged(gatt, mData);
          mData.setValue(answer);
        });
      }
    }
  }

  private byte[] answer(byte[] command) {
    final int code = command[1] & 0xff;
    final int parameter = command.length >= 6 ? ByteBuffer.wrap(command, 2, 4).getInt() : 0;
    if (code != 1 && (mSession == 0 || (command[0] & 0xff) != mSession)) {
      return reply(command, STATUS_IDENTIFIER_NOT_MATCHING, new byte[0], 0);
    }
    final int sectors = Math.max(1, (pageCount() + PAGES_PER_SECTOR - 1) / PAGES_PER_SECTOR);
    switch (code) {
      case 1: // open session
        mSession = mSession % 255 + 1;
        return reply(command, STATUS_OK, new byte[]{(byte) mSession}, 0);
      case 2: // close session
        mSession = 0;
        return reply(command, STATUS_OK, new byte[0], 0);
      case 4: // memory information: flags (per type), types, page size, pages per sector,
              // sectors, free space, total space, flash identification
        return reply(command, STATUS_OK, ByteBuffer.allocate(24).putInt(0x0002).putShort((short) 1)
            .putShort((short) mPageSize).putShort((short) PAGES_PER_SECTOR).putShort((short) sectors)
            .putInt(sectors * PAGES_PER_SECTOR * mPageSize - mFlash.length)
            .putInt(sectors * PAGES_PER_SECTOR * mPageSize).putInt(0).array(), 0);
      case 8: // allocation array: every sector holds type 0
      case 9: // cycle array: every sector in cycle 0
        return reply(command, STATUS_OK, new byte[sectors], 0);
      case 10: // allocation for type: type, first session and cycle, first page, last page,
               // last session and cycle
        if (parameter != 0) {
          return reply(command, STATUS_PARAMETER_OUT_OF_RANGE, new byte[0], 0);
        }
        return reply(command, STATUS_OK, ByteBuffer.allocate(14).putShort((short) 0).put((byte) 1)
            .put((byte) 0).putInt(0).putInt(pageCount()).put((byte) 1).put((byte) 0).array(), 0);
      case 16: // set raw pointer
        mPointer = parameter;
        return reply(command, STATUS_OK, new byte[0], 0);
      case 17: // set pointer to the first page of a type
        mPointer = 0;
        return reply(command, STATUS_OK, new byte[0], 0);
      case 18: // get raw pointer: row, session, cycle
        return reply(command, STATUS_OK, ByteBuffer.allocate(6).putInt(mPointer).put((byte) 1)
            .put((byte) 0).array(), 0);
      case 33: // increment, then read
        if (mPointer < pageCount()) {
          mPointer++;
        }
        // fall through
      case 32: // read the current page
        if (mPointer >= pageCount()) {
          return reply(command, STATUS_END_OF_DOWNLOAD, new byte[0], mPointer);
        }
        return reply(command, STATUS_OK,
            Arrays.copyOfRange(mFlash, mPointer * mPageSize, (mPointer + 1) * mPageSize), mPointer);
      default:
        return reply(command, STATUS_UNKNOWN_COMMAND, new byte[0], 0);
    }
  }

  private byte[] reply(byte[] command, int status, byte[] data, int position) {
    return ByteBuffer.allocate(8 + data.length).put((byte) mSession).put(command[1]).put((byte) status)
        .put((byte) data.length).putShort((short) position).putShort((short) pageCount()).put(data).array();
  }
}
