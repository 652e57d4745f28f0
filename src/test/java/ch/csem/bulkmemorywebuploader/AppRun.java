package ch.csem.bulkmemorywebuploader;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Sensor;
import stubs.SntpServer;
import stubs.UploadServer;

/**
 * The start: the app under Robolectric, its host here, with the sensor and upload server
 * stand-ins. Run it with
 * mvn -q test -Dtest=AppRun -Dmemory=FILE -Ddevice=NAME [-DpageSize=128] [-Dbattery=85]
 * [-Dfirmware=1.0] [-Daddress=00:11:22:33:44:55] [-Dseconds=60] [-Dpref.KEY=VALUE ...]
 * Without -Dmemory no sensor is in range. serverURI defaults to the in-process upload server
 * stand-in, and ntp_server to localhost, where the in-process SNTP server stand-in answers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

  @Test
  public void run() throws Exception {
    // Robolectric traces every broadcast on stderr; the run shows the rest of it.
    System.setErr(new PrintStream(System.err, true) {
      @Override
      public PrintStream format(String format, Object... args) {
        return format.startsWith("Intent = ") ? this : super.format(format, args);
      }
    });
    final AppHost host = new AppHost();
    final Map<String, String> settings = new LinkedHashMap<String, String>();
    settings.put("ntp_server", "localhost");
    for (String name : System.getProperties().stringPropertyNames()) {
      if (name.startsWith("pref.")) {
        settings.put(name.substring(5), System.getProperty(name));
      }
    }
    host.enterSettings(settings);
    final SntpServer timeServer = System.getProperty("pref.ntp_server") == null ? new SntpServer(123, System.out) : null;

    UploadServer server = null;
    if (!settings.containsKey("serverURI")) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
      server = new UploadServer(0, prefs.getString("username", null), prefs.getString("password", null), System.out);
      host.enterSettings(Collections.singletonMap("serverURI",
          "http://localhost:" + server.getPort() + "/sensorStorage/"));
    }
    final String memory = System.getProperty("memory");
    if (memory != null) {
      host.sensor = new Sensor(System.getProperty("address", "00:11:22:33:44:55"), System.getProperty("device", "WAW"),
          Files.readAllBytes(Paths.get(memory)), Integer.getInteger("pageSize", 128),
          Integer.getInteger("battery", 85), System.getProperty("firmware", "1.0"));
    }

    host.launch();
    // The cycle has ended once a scan has timed out; a few more steps let the adapter settle.
    host.runUntil(() -> "Waiting...".equals(host.state()), 1000L * Integer.getInteger("seconds", 60));
    for (int i = 0; i < 20; i++) {
      host.step();
    }
    System.out.println("== State line: " + host.state());
    System.out.println("== Log:\n" + host.log());
    System.out.println("== Notification: " + host.notificationText());
    if (server != null) {
      server.stop();
    }
    if (timeServer != null) {
      timeServer.stop();
    }
  }
}
