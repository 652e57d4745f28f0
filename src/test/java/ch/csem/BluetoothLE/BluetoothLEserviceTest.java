/*
 * Exercises BluetoothLEservice under Robolectric against the stubs.Sensor device. Each test binds
 * a fresh service and records every broadcast that matches the service's own intent filter. The
 * main looper is run by hand, so queued GATT work only completes at each idle call. The first test
 * follows connect, discovery, a queued read and write, a notified bulk-memory answer and
 * disconnect, and checks the broadcasts in order. The second checks that refused requests and a
 * lost link leave the request queue able to move on.
 */
package ch.csem.BluetoothLE;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Sensor;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEserviceTest {

  /**
   * The address the Sensor stub is built with and the service connects to; data broadcasts carry
   * it back as their source device.
   */
  private static final String ADDRESS = "00:11:22:33:44:55";
  /**
   * Bluetooth SIG 16-bit UUIDs in base-UUID form: 0x2A19 is Battery Level and 0x2A2B is Current
   * Time, the latter matching sensor.getWritten(0x2A2B) below.
   */
  private static final String BATTERY = "00002a19-0000-1000-8000-00805f9b34fb";
  private static final String CURRENT_TIME = "00002a2b-0000-1000-8000-00805f9b34fb";

  /**
   * Every intent the receiver sees, in arrival order; the tests index into it, so both the count
   * and the order of broadcasts are checked.
   */
  private final List<Intent> broadcasts = new ArrayList<Intent>();
  /**
   * The battery read later broadcasts {85}, the value passed here.
   */
  private final Sensor sensor = new Sensor(ADDRESS, "WAW_01", new byte[32], 32, 85, "1.0");

  /**
   * The receiver uses the service's own filter, so only its actions are recorded. The service is
   * then reached through its LocalBinder directly, and initialize must succeed before connect is
   * used.
   */
  private BluetoothLEservice initializedService() {
    RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, BluetoothLEservice.makeGattUpdateIntentFilter());
    final BluetoothLEservice service = ((BluetoothLEservice.LocalBinder)
        Robolectric.buildService(BluetoothLEservice.class).create().get().onBind(null)).getService();
    assertTrue(service.initialize());
    return service;
  }

  /**
   * Counts only ACTION_DATA_AVAILABLE intents, so connection-state broadcasts do not change the
   * totals the second test checks.
   */
  private int dataBroadcasts() {
    int count = 0;
    for (Intent intent : broadcasts) {
      count += BluetoothLEservice.ACTION_DATA_AVAILABLE.equals(intent.getAction()) ? 1 : 0;
    }
    return count;
  }

  @Test
  public void requestsRunOneAtATimeAndResultsAreBroadcast() {
    final BluetoothLEservice service = initializedService();
    // Before any connection, a read finds no device and answers false.
    assertFalse(service.readCharacteristic(BATTERY));

    // connect answers true at once; the connected and services-discovered broadcasts only arrive
    // once the looper is idled.
    assertTrue(service.connect(ADDRESS));
    shadowOf(getMainLooper()).idle();
    assertEquals(BluetoothLEservice.ACTION_GATT_CONNECTED, broadcasts.get(0).getAction());
    assertEquals(BluetoothLEservice.ACTION_GATT_SERVICES_DISCOVERED, broadcasts.get(1).getAction());
    assertEquals(ADDRESS, broadcasts.get(1).getStringExtra(BluetoothLEservice.EXTRA_DATA_SRCDEVICEADDRESS));
    // The stub offers four services, Battery Service 0x180F among them.
    assertEquals(4, service.getSupportedGattServices().size());
    assertTrue(service.getGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")) != null);
    // The upper-case UUID is still found, so the lookup does not depend on case.
    assertTrue(service.hasCharacteristic(BATTERY.toUpperCase()));

    // A write asked for while a read is in flight waits for the read to complete.
    assertTrue(service.readCharacteristic(BATTERY));
    // The write is accepted while the read is in flight. It stays as the one queued action, and
    // nothing reaches the sensor until the looper runs the read's completion.
    assertTrue(service.writeCharacteristic(CURRENT_TIME, new byte[]{1, 2}));
    assertEquals(1, service.getActionListLength());
    assertNull(sensor.getWritten(0x2A2B));
    shadowOf(getMainLooper()).idle();
    assertEquals(0, service.getActionListLength());
    assertArrayEquals(new byte[]{1, 2}, sensor.getWritten(0x2A2B));
    // Index 2, because the connected and services-discovered broadcasts came first.
    final Intent data = broadcasts.get(2);
    assertEquals(BluetoothLEservice.ACTION_DATA_AVAILABLE, data.getAction());
    assertEquals(ADDRESS, data.getStringExtra(BluetoothLEservice.EXTRA_DATA_SRCDEVICEADDRESS));
    assertEquals(BATTERY, data.getStringExtra(BluetoothLEservice.EXTRA_DATA_SRCCHAR));
    assertArrayEquals(new byte[]{85}, data.getByteArrayExtra(BluetoothLEservice.EXTRA_DATABIN));

    // Notifications enabled, a command written to the bulk memory is answered by notification.
    assertTrue(service.setCharacteristicNotification("44055002-ec7c-4538-bdb2-9fe798331a7a", true));
    // Writing {0, 1} to the bulk command characteristic makes the stub answer on 44055002, whose
    // notifications were just enabled; the nine-byte answer arrives as data.
    assertTrue(service.writeCharacteristic("44055001-ec7c-4538-bdb2-9fe798331a7a", new byte[]{0, 1}));
    shadowOf(getMainLooper()).idle();
    assertArrayEquals(new byte[]{1, 1, 1, 1, 0, 0, 0, 1, 1},
        broadcasts.get(3).getByteArrayExtra(BluetoothLEservice.EXTRA_DATABIN));
    // With a null first argument, the two-argument form still finds the characteristic on the
    // connected device.
    assertTrue(service.hasCharacteristic(null, "44055001-ec7c-4538-bdb2-9fe798331a7a"));

    service.disconnect();
    shadowOf(getMainLooper()).idle();
    assertEquals(BluetoothLEservice.ACTION_GATT_DISCONNECTED, broadcasts.get(4).getAction());
    // Five in all: connected, services discovered, two data and disconnected, so writes and
    // enabling notifications broadcast nothing.
    assertEquals(5, broadcasts.size());
  }

  @Test
  public void refusedRequestsAndALostLinkLeaveTheQueueMoving() {
    final BluetoothLEservice service = initializedService();
    assertTrue(service.connect(ADDRESS));
    shadowOf(getMainLooper()).idle();

    // A read asked for while a write is in flight waits for it.
    assertTrue(service.writeCharacteristic(CURRENT_TIME, new byte[]{3}));
    assertTrue(service.readCharacteristic(BATTERY));
    assertEquals(1, service.getActionListLength());
    shadowOf(getMainLooper()).idle();
    // The single data broadcast comes from the read that waited behind the write.
    assertEquals(1, dataBroadcasts());

    // Queued actions the stack refuses (notification without its descriptor, read of a
    // write-only characteristic) are dropped after one retry, and the queue goes on.
    assertTrue(service.readCharacteristic(BATTERY));
    assertTrue(service.setCharacteristicNotification(BATTERY, true));
    assertTrue(service.readCharacteristic(CURRENT_TIME));
    assertTrue(service.readCharacteristic(BATTERY));
    shadowOf(getMainLooper()).idle();
    // Only the two battery reads add data, taking the count from 1 to 3. The notification on
    // BATTERY and the read of write-only CURRENT_TIME are retried once, then dropped.
    assertEquals(3, dataBroadcasts());
    assertEquals(0, service.getActionListLength());

    // The same for a refused read with nothing in flight.
    assertTrue(service.readCharacteristic(CURRENT_TIME));
    // The refused read is not left queued, although the call answered true.
    assertEquals(0, service.getActionListLength());
    assertTrue(service.readCharacteristic(BATTERY));
    shadowOf(getMainLooper()).idle();
    assertEquals(4, dataBroadcasts());

    // The sensor goes out of range with a read unanswered: the handle is closed, and once back
    // in range a new connection serves reads again.
    final BluetoothGatt gatt = shadowOf(sensor.getDevice()).getBluetoothGatts().get(0);
    // The callback of the first handle opened on the sensor is wrapped so only connection-state
    // changes pass through; the read's answer no longer reaches the service, leaving it
    // unanswered.
    final BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
    shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        link.onConnectionStateChange(g, status, newState);
      }
    });
    assertTrue(service.readCharacteristic(BATTERY));
    shadowOf(gatt).notifyDisconnection(ADDRESS);
    shadowOf(getMainLooper()).idle();
    // The lost link makes the service close this handle.
    assertTrue(shadowOf(gatt).isClosed());
    assertTrue(service.connect(ADDRESS));
    shadowOf(getMainLooper()).idle();
    assertTrue(service.readCharacteristic(BATTERY));
    shadowOf(getMainLooper()).idle();
    // The read on the new connection adds the fifth data broadcast.
    assertEquals(5, dataBroadcasts());
  }
}
