package ch.csem.BluetoothLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryOFSparserTest {

  /** A 32-byte page: timestamp 1000 s, divider 10, remainder 5; two channels; terminator. */
  public static byte[] page(int type) {
    return page(type, 5);
  }

  /** The same page with channel 7's 8-bit interval set. */
  static byte[] page(int type, int interval) {
    final byte[] page = new byte[32];
    Arrays.fill(page, (byte) 0xFF);
    final byte[] body = {
        (byte) type, 2, 3, // type, sector cycle, session cycle
        0x03, // timestamp present, 8-bit divider and remainder
        0, 0, 0x03, (byte) 0xE8, 10, 5,
        // channel 7: 16-bit samples, 8-bit time delta 10 and interval
        0x0A, 7, 3, 10, (byte) interval, 0, 100, (byte) 0xFF, (byte) 0xFE, 1, 44,
        // channel 9: one 8-bit sample, no time compression
        0x00, 9, 1, (byte) 0xFB};
    System.arraycopy(body, 0, page, 2, body.length);
    final int crc = crc16.crc16(Arrays.copyOfRange(page, 2, page.length));
    page[0] = (byte) (crc >> 8);
    page[1] = (byte) crc;
    return page;
  }

  @Test
  public void pageParsesToTimestampedChannels() {
    final MemoryOFSparser.OFSblock block = MemoryOFSparser.processRawMemoryPage(page(1), null);
    assertEquals(1, block.pageType);
    assertEquals(2, block.pageSectorCycle);
    assertEquals(3, block.pageSessionCycle);
    assertEquals("[{ \"id\":7,\"data\":[[1001500,100],[1002000,-2],[1002500,300]]},"
        + "{ \"id\":9,\"data\":[[1000500,-5]]}]", block.toJSON());

    // A second page adds to the same block's channels.
    MemoryOFSparser.processRawMemoryPage(page(1), block);
    assertEquals(2, block.channels.size());
    assertEquals(6, block.channels.get(0).values.size());
  }

  @Test
  public void wideEightBitIntervalKeepsItsSamples() {
    // 200 ticks of 1/10 s: the interval byte is unsigned.
    assertEquals("[{ \"id\":7,\"data\":[[1001500,100],[1021500,-2],[1041500,300]]},"
        + "{ \"id\":9,\"data\":[[1000500,-5]]}]",
        MemoryOFSparser.processRawMemoryPage(page(1, 200), null).toJSON());
  }

  @Test
  public void damagedBlankShortAndTruncatedPagesGiveNull() {
    final byte[] wrongCrc = page(1);
    wrongCrc[20] ^= 1;
    assertNull(MemoryOFSparser.processRawMemoryPage(wrongCrc, null));

    final byte[] blank = new byte[32];
    Arrays.fill(blank, (byte) 0xFF);
    assertNull(MemoryOFSparser.processRawMemoryPage(blank, null));

    assertNull(MemoryOFSparser.processRawMemoryPage(new byte[]{1, 2, 3, 4, 5}, null));

    // CRC 0 skips the check; the header announces a timestamp that the page lacks.
    assertNull(MemoryOFSparser.processRawMemoryPage(new byte[]{0, 0, 1, 2, 3, 0x01, 0, 0}, null));
  }
}
