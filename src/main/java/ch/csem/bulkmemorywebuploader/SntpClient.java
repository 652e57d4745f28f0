package ch.csem.bulkmemorywebuploader;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;

/**
 * SNTP query (RFC 4330): the clock offset is computed from the four timestamps of one exchange.
 */
public class SntpClient {

  private volatile boolean mIsValid = false;
  private volatile long mClockOffset;

  /**
   * Blocks until the server answers or timeoutMs passes; throws on failure and leaves the last
   * result in place.
   */
  public void requestTime(String host, int timeoutMs) throws IOException {
    final NTPUDPClient client = new NTPUDPClient();
    client.setDefaultTimeout(timeoutMs);
    try {
      final TimeInfo info = client.getTime(InetAddress.getByName(host));
      info.computeDetails();
      if (info.getOffset() == null) {
        throw new IOException("No clock offset from " + host);
      }
      mClockOffset = info.getOffset();
      mIsValid = true;
    } finally {
      client.close();
    }
  }

  public boolean getIsValid() {
    return mIsValid;
  }

  /** Milliseconds to add to the local clock. */
  public long getClockOffset() {
    return mClockOffset;
  }
}
