package stubs;

import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

/**
 * Stand-in for the public NTP server (0.pool.ntp.org by default) that the app asks for the time
 * before it sets the sensor's clock, which can't be had here: an SNTP server (RFC 4330) on
 * 127.0.0.1, JDK only, that answers from this machine's clock.
 *
 * Each request of 48 bytes gets a server answer: version as asked, mode 4 (server), stratum 1,
 * originate timestamp = the request's transmit timestamp, receive and transmit timestamps = its
 * own clock. It prints a line per answer.
 *
 * Alone: java stubs/SntpServer.java [PORT] (123, the port the app asks, by default)
 */
public class SntpServer {

  /** Seconds from 1900-01-01, where NTP time starts, to 1970-01-01. */
  private static final long NTP_EPOCH_OFFSET = 2208988800L;

  private final DatagramSocket mSocket;
  private final PrintStream mOut;
  private final Thread mThread;

  public SntpServer(int port, PrintStream out) throws IOException {
    mOut = out;
    mSocket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    mThread = new Thread(this::serve, "SntpServer");
    mThread.setDaemon(true);
    mThread.start();
  }

  public int getPort() {
    return mSocket.getLocalPort();
  }

  public void stop() {
    mSocket.close();
  }

  /** Writes a time as an NTP timestamp: 32 bits of seconds since 1900, 32 bits of fraction. */
  private static void putTimestamp(byte[] packet, int at, long millis) {
    final long seconds = Math.floorDiv(millis, 1000L) + NTP_EPOCH_OFFSET;
    final long fraction = Math.floorMod(millis, 1000L) * 0x100000000L / 1000L;
    for (int i = 0; i < 4; i++) {
      packet[at + i] = (byte) (seconds >> (24 - 8 * i));
      packet[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
    }
  }

  private void serve() {
    final byte[] request = new byte[512];
    while (!mSocket.isClosed()) {
      try {
        final DatagramPacket received = new DatagramPacket(request, request.length);
        mSocket.receive(received);
        final long receiveTime = System.currentTimeMillis();
        if (received.getLength() < 48) {
          continue;
        }
        final int version = (request[0] >> 3) & 7;
        final byte[] answer = new byte[48];
        answer[0] = (byte) ((version << 3) | 4); // no leap warning, version as asked, server mode
        answer[1] = 1; // stratum 1: a reference clock
        answer[2] = request[2]; // poll interval, copied from the request
        answer[3] = -10; // precision: 2^-10 s, about the millisecond of the clock read
        System.arraycopy("LOCL".getBytes(StandardCharsets.US_ASCII), 0, answer, 12, 4); // local clock
        putTimestamp(answer, 16, receiveTime); // reference: the clock is its own reference
        System.arraycopy(request, 40, answer, 24, 8); // originate = the request's transmit
        putTimestamp(answer, 32, receiveTime);
        final long transmitTime = System.currentTimeMillis();
        putTimestamp(answer, 40, transmitTime);
        mSocket.send(new DatagramPacket(answer, answer.length, received.getSocketAddress()));
        mOut.println("sntp answer to " + received.getSocketAddress() + " (version " + version + "): "
            + Instant.ofEpochMilli(transmitTime));
      } catch (IOException e) {
        if (!mSocket.isClosed()) {
          mOut.println("sntp: " + e);
        }
      }
    }
  }

  public static void main(String[] args) throws Exception {
    final SntpServer server = new SntpServer(args.length > 0 ? Integer.parseInt(args[0]) : 123, System.out);
    System.out.println("SNTP server stand-in on udp://127.0.0.1:" + server.getPort());
    server.mThread.join();
  }
}
