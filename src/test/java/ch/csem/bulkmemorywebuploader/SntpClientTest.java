/*
 * Tests SntpClient against a local UDP responder on the NTP port. The success case answers one
 * request with receive and transmit times one hour ahead and expects that hour back as the clock
 * offset within 200 ms; the silent case never answers and expects an IOException with no valid
 * time. Each test binds its socket in try-with-resources so the port is released for the next.
 */
package ch.csem.bulkmemorywebuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

/** An SNTP responder on 127.0.0.1:123 whose clock runs one hour ahead. */
public class SntpClientTest {

  /**
   * One hour in milliseconds, the offset the responder's clock is given.
   */
  private static final long OFFSET = 3_600_000L;

  private static void putNtpTime(byte[] packet, int at, long millis) {
    // NTP counts seconds from 1900, 2208988800 more than the Unix epoch of 1970.
    final long seconds = millis / 1000 + 2208988800L;
    // The 32-bit fraction is millis scaled to 2^32 per second: 500 ms gives 0x80000000.
    final long fraction = (millis % 1000) * 0x100000000L / 1000;
    for (int i = 0; i < 4; i++) {
      // Both fields are written big-endian, four bytes each.
      packet[at + i] = (byte) (seconds >> (24 - 8 * i));
      packet[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
    }
  }

  @Test(timeout = 10000)
  public void clockOffsetComesFromTheServersTimestamps() throws Exception {
    try (DatagramSocket server = new DatagramSocket(123, InetAddress.getLoopbackAddress())) {
      final Thread responder = new Thread(() -> {
        try {
          final DatagramPacket request = new DatagramPacket(new byte[48], 48);
          server.receive(request);
          final byte[] answer = new byte[48];
          answer[0] = 0x24; // version 4, server mode
          answer[1] = 1; // stratum
          System.arraycopy(request.getData(), 40, answer, 24, 8); // originate = client's transmit
          putNtpTime(answer, 32, System.currentTimeMillis() + OFFSET);
          putNtpTime(answer, 40, System.currentTimeMillis() + OFFSET);
          server.send(new DatagramPacket(answer, 48, request.getSocketAddress()));
        } catch (IOException ignored) {
        }
      });
      responder.start();

      final SntpClient client = new SntpClient();
      // No request yet, so no valid time.
      assertFalse(client.getIsValid());
      client.requestTime("127.0.0.1", 2000);
      assertTrue(client.getIsValid());
      // Both server timestamps carry the same one-hour lead, so the computed offset is that hour
      // up to loop delay.
      assertEquals(OFFSET, client.getClockOffset(), 200);
    }
  }

  @Test(timeout = 10000)
  public void aSilentServerTimesOutAndGivesNoTime() throws Exception {
    try (DatagramSocket server = new DatagramSocket(123, InetAddress.getLoopbackAddress())) {
      final SntpClient client = new SntpClient();
      try {
        // The socket is bound but never replies, so the 300 ms timeout must end the request with
        // an IOException.
        client.requestTime("127.0.0.1", 300);
        fail("no answer, no time");
      } catch (IOException expected) {
        assertFalse(client.getIsValid());
      }
    }
  }
}
