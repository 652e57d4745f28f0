/*
 * Drives the downloader service end to end under Robolectric. AppHost carries settings, launch,
 * looper stepping and access to the log, state line and notification; a Sensor from stubs serves
 * flash pages over the shadowed Bluetooth stack; an in-process UploadServer records each post.
 * Each test enters settings before launch, then advances with runUntil or step and asserts on the
 * log, the uploads or the bytes the sensor received. setUp starts the server and points the
 * service at it, and tearDown stops it after every test.
 */
package ch.csem.bulkmemorywebuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ToggleButton;

import ch.csem.BluetoothLE.MemoryOFSparserTest;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Sensor;
import stubs.UploadServer;

/** The upload cycle, the device clock and the adapter, through the sensor and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {

  private final AppHost host = new AppHost();
  private UploadServer server;

  @Before
  public void setUp() throws IOException {
    // Port 0 binds a free port, so serverURI is built from getPort rather than a fixed number;
    // these credentials match the username and password entered below, and serverFailuresAreLogged
    // overrides the password to make the server refuse.
    server = new UploadServer(0, "user", "secret", System.out);
    final Map<String, String> settings = new HashMap<String, String>();
    settings.put("serverURI", "http://localhost:" + server.getPort() + "/sensorStorage/");
    settings.put("username", "user");
    settings.put("password", "secret");
    // A pageCount of 4 is what splits the ten-page sensor of the cycle test into three uploads.
    settings.put("pageCount", "4");
    settings.put("scanSeconds", "10");
    settings.put("ntp_server", "localhost");
    host.enterSettings(settings);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private void sensorWithPages(int pages) {
    // Pages are 32 bytes, the page size also given to Sensor, so the sensor reports exactly
    // `pages` pages; 10 pages make a 320-byte flash.
    final byte[] flash = new byte[pages * 32];
    for (int i = 0; i < pages; i++) {
      // Every page copies the same page(1) content, so every page yields the same number of
      // values.
      System.arraycopy(MemoryOFSparserTest.page(1), 0, flash, 32 * i, 32);
    }
    host.sensor = new Sensor("00:11:22:33:44:55", "WAW_01", flash, 32, 85, "1.0");
  }

  @Test
  public void cycleUploadsThePagesInBlocksAndTheNextFindsThemUploaded() throws Exception {
    sensorWithPages(10);
    final MainActivity activity = host.launch();
    assertTrue(host.runUntil(() -> "Waiting...".equals(host.state()), 20000));
    // Ten pages in blocks of at most four make three uploads of four, four and two pages; the
    // expected value counts 12, 12 and 6 follow that split, the last block giving half as many.
    assertEquals(3, server.getUploads().size());
    final int[] pages = {3, 7, 10};
    final int[] values = {12, 12, 6};
    for (int i = 0; i < 3; i++) {
      final JSONObject upload = new JSONObject(server.getUploads().get(i));
      assertEquals(pages[i], upload.getInt("page"));
      assertEquals(1, upload.getInt("session"));
      assertEquals(0, upload.getInt("cycle"));
      assertEquals(85, upload.getInt("battery_level"));
      assertEquals("1.0", upload.getString("firmwareVersion"));
      // uploadCycleCount numbers the uploads within one cycle, 0, 1, 2.
      assertEquals(i, upload.getInt("uploadCycleCount"));
      assertEquals(values[i], upload.getJSONArray("data").getJSONObject(0).getJSONArray("data").length());
    }
    assertTrue(host.log().contains("Memory download of 10 pages completed..."));
    assertEquals("Waiting...", host.notificationText());

    // The service toggled off and on runs a new cycle at once.
    final ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggleButtonService);
    toggle.performClick();
    // The step between the two clicks lets the stop take effect before the service is started
    // again.
    host.step();
    toggle.performClick();
    assertTrue(host.runUntil(() -> host.log().contains("Memory already downloaded..."), 20000));
    // The second cycle finds the pages already uploaded, so the server still holds the same three
    // posts.
    assertEquals(3, server.getUploads().size());
    // The device is let go and the scan goes on until it times out.
    assertTrue(host.runUntil(() -> "Waiting...".equals(host.state()), 20000));
  }

  @Test
  public void serverFailuresAreLogged() {
    // Entered before launch, the wrong password makes the server answer empty, which the log
    // reports and nothing gets stored.
    host.enterSettings(Collections.singletonMap("password", "wrong"));
    sensorWithPages(1);
    final MainActivity activity = host.launch();
    assertTrue(host.runUntil(() -> host.log().contains(
        "The server sent an empty response!! (mabe an authentification problem?)"), 20000));
    assertTrue(server.getUploads().isEmpty());

    // With the server gone, the next cycle cannot ask it where to start.
    server.stop();
    final ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggleButtonService);
    toggle.performClick();
    host.step();
    toggle.performClick();
    assertTrue(host.runUntil(() -> host.log().contains(
        "Failed to connect to server for initial request! message="), 20000));
  }

  @Test
  public void deviceClockIsWrittenOnConnect() {
    sensorWithPages(1);
    host.launch();
    // Waits for the Local Time Information write (0x2A0F), then reads the Current Time bytes
    // (0x2A2B).
    assertTrue(host.runUntil(() -> host.sensor.getWritten(0x2A0F) != null, 20000));
    final byte[] time = host.sensor.getWritten(0x2A2B);
    // The year is little-endian in bytes 0 and 1 and the month is 1-based, hence time[2] - 1 for
    // GregorianCalendar.
    final GregorianCalendar written = new GregorianCalendar((time[0] & 0xff) | (time[1] & 0xff) << 8,
        time[2] - 1, time[3], time[4], time[5], time[6]);
    assertEquals(System.currentTimeMillis(), written.getTimeInMillis(), 60000);
    // Maps Calendar's Sunday=1 numbering to Monday=1: Sunday gives (1 + 5) % 7 + 1 = 7, Monday (2
    // + 5) % 7 + 1 = 1.
    assertEquals((written.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, time[7]);
    final Calendar now = new GregorianCalendar();
    // Offsets are in 15-minute units of 900000 ms: a zone of UTC+1 gives 3600000 / 900000 = 4.
    assertEquals(now.get(Calendar.ZONE_OFFSET) / 900000, host.sensor.getWritten(0x2A0F)[0]);
    assertEquals(now.get(Calendar.DST_OFFSET) / 900000, host.sensor.getWritten(0x2A0F)[1]);
    assertTrue(host.log().contains("Updating device clock"));
  }

  @Test
  public void scanSeeingNoDeviceRestartsBluetoothWithTheWorkaround() {
    // No sensor is set, so the scan finds nothing.
    host.launch();
    assertTrue(host.runUntil(() -> host.log().contains("Bluetooth on"), 20000));
    final String log = host.log();
    // The log lines must appear in this order, and Bluetooth must end up enabled again.
    assertTrue(log.indexOf("Detected zero BLE devices!") < log.indexOf("Workaround BLE Zero device"));
    assertTrue(log.indexOf("Workaround BLE Zero device") < log.indexOf("Bluetooth off"));
    assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
  }

  @Test
  public void withoutTheWorkaroundBluetoothStaysOn() {
    host.enterSettings(Collections.singletonMap("workaroundBleZeroDevice", "false"));
    host.launch();
    assertTrue(host.runUntil(() -> host.log().contains("Detected zero BLE devices!"), 20000));
    // Ten extra steps leave time for a restart that must not happen.
    for (int i = 0; i < 10; i++) {
      host.step();
    }
    assertFalse(host.log().contains("Bluetooth off"));
    assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
  }

  @Test
  public void serviceDestroyedWhileScanningLeavesBluetoothOn() {
    host.launch();
    assertTrue(host.runUntil(() -> !host.adapter.getLeScanCallbacks().isEmpty(), 20000));
    // Destroyed while a scan callback is registered; the 150 steps give the scan time to run out.
    host.service().onDestroy();
    for (int i = 0; i < 150; i++) {
      host.step();
    }
    assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
  }

  @Test
  public void logKeepsItsNewestLinesWithinItsLimit() {
    host.launch();
    host.step();
    // 1200 STATE_ON broadcasts push the log past its limit.
    for (int i = 0; i < 1200; i++) {
      host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
          .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    }
    host.step();
    final String log = host.log();
    assertTrue(log.length() <= 32768);
    // The log must start with a dd.MM.yyyy date and end with a tab-separated Bluetooth on line, so
    // trimming drops whole oldest lines and keeps the newest.
    assertTrue(log.matches("(?s)\\d\\d\\.\\d\\d\\.\\d{4} .*\tBluetooth on\n"));
  }

  @Test
  public void bluetoothOffIsReported() {
    // Disabled before launch, so the service finds Bluetooth off from its first check.
    host.adapter.setEnabled(false);
    host.launch();
    assertTrue(host.runUntil(() -> host.log().contains("Bluetooth is not enabled!"), 20000));
  }
}
