/*
 * Checks ProcessedSignal against a Link that records read and notify requests. It covers asking a
 * device for its descriptors, parsing a descriptor into signals, and decoding measurement values
 * into raw and scaled numbers for a named listener and a catch-all one. It also checks that a
 * UInt32 value at or above 2^31 stays unsigned.
 */
package ch.csem.BluetoothLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessedSignalTest {

  private static final String DESCRIPTION1 = "44051101-ec7c-4538-bdb2-9fe798331a7a";
  private static final String MEASUREMENT1 = "44051201-ec7c-4538-bdb2-9fe798331a7a";

  /** Records what the signal parser asks of the link. */
  static class Link extends BluetoothLEservice {
    final List<String> mRequests = new ArrayList<String>();

    @Override
    public boolean readCharacteristic(String deviceAddress, String uuid) {
      mRequests.add("read " + uuid);
      return true;
    }

    @Override
    public boolean setCharacteristicNotification(String deviceAddress, String uuid, boolean enable) {
      mRequests.add("notify " + uuid);
      return true;
    }
  }

  /** Heart/Rate UInt8 unscaled, then Temperature Int16 scaled by 1/10. */
  private static final byte[] DESCRIPTOR = {
      0x02, 0x00, 0x27, 0x22, 0, 0, 0, 0, 0, 0, 4,
      (byte) 0x83, 0x00, 0x27, 0x2F, 0, 0, 0, 1, 0, 10, 14};

  @Test
  public void descriptorsAreReadAndValuesReachTheListeners() {
    final ProcessedSignal signals = new ProcessedSignal();
    final Link link = new Link();
    // Five reads are requested, the first on DESCRIPTION1.
    signals.requestDeviceDescriptors(link);
    assertEquals(5, link.mRequests.size());
    assertEquals("read " + DESCRIPTION1, link.mRequests.get(0));

    final List<String> updates = new ArrayList<String>();
    signals.setSignalListUpdaterListener(() -> updates.add("list"));
    signals.setListener("Heart/Rate", (s, raw, scaled) -> updates.add("hr " + raw));
    signals.setListener(null, (s, raw, scaled) -> updates.add(s.getSignalIdentifier() + " " + (float) scaled));
    link.mRequests.clear();
    // The descriptor makes ProcessedSignal subscribe to MEASUREMENT1 and then read it; the list
    // listener is told once.
    signals.processCharacteristicNewData(link, DESCRIPTION1, DESCRIPTOR);
    assertEquals(Arrays.asList("notify " + MEASUREMENT1, "read " + MEASUREMENT1), link.mRequests);

    // Signal names match regardless of case.
    assertTrue(signals.hasSignal("temperature"));
    assertFalse(signals.hasSignal("Breath/Rate"));
    assertEquals(MEASUREMENT1, signals.getCharacteristicWithSignal("Temperature"));
    assertNull(signals.getCharacteristicWithSignal("Breath/Rate"));

    // 72 is the heart rate; 0xFF9C is -100 as Int16, and × 1/10 gives -10.0. For each signal the
    // named listener runs before the catch-all one.
    signals.processCharacteristicNewData(link, MEASUREMENT1, new byte[]{72, (byte) 0xFF, (byte) 0x9C});
    // A payload too short for the second signal still delivers the first.
    signals.processCharacteristicNewData(link, MEASUREMENT1, new byte[]{(byte) 200});
    // Data from a characteristic without a descriptor is ignored.
    signals.processCharacteristicNewData(link, "44051202-ec7c-4538-bdb2-9fe798331a7a", new byte[]{1, 2, 3});
    assertEquals(Arrays.asList("list", "hr 72.0", "Heart/Rate 72.0", "Temperature -10.0",
        "hr 200.0", "Heart/Rate 200.0"), updates);
  }

  @Test
  public void uint32AtOrAbove2To31ReachesTheListenerUnsigned() {
    final ProcessedSignal signals = new ProcessedSignal();
    final Link link = new Link();
    final List<Double> values = new ArrayList<Double>();
    signals.setListener(null, (s, raw, scaled) -> { values.add(raw); values.add(scaled); });
    // Heart/Rate UInt32 scaled by 5/2.
    signals.processCharacteristicNewData(link, DESCRIPTION1, new byte[]{0x02, 0x00, 0x27, 0x22, 0, 0, 0, 5, 0, 2, 8});
    // 0xFFFFFFFE read unsigned is 4294967294, and × 5/2 gives 10737418235.
    signals.processCharacteristicNewData(link, MEASUREMENT1, new byte[]{-1, -1, -1, -2});
    assertEquals(Arrays.asList(4294967294.0, 10737418235.0), values);
  }
}
