/*
 * Checks ContinuousSignal's handling of a descriptor and of packets notified in 20-byte parts. A
 * Link subclass of BluetoothLEservice records notification requests and tells whether a fifth part
 * exists. parts() builds one packet and splits it, and send() feeds the parts in order. Listeners
 * are set either for one signal name or, with a null name, for every signal. The tests check
 * scaling, timestamps derived from the reference time, the wrap of the 16-bit counter, dropping of
 * out-of-order parts, and refusal of short descriptors.
 */
package ch.csem.BluetoothLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContinuousSignalTest {

  /**
   * The descriptor characteristic; packet parts arrive on 44053011 to 44053015 instead.
   */
  private static final String DESCRIPTOR = "44053001-ec7c-4538-bdb2-9fe798331a7a";

  /** A link to a device that has four or five continuous parts. */
  static class Link extends BluetoothLEservice {
    /**
     * Returned by hasCharacteristic for any UUID; true makes ContinuousSignal expect and subscribe
     * to a fifth part.
     */
    final boolean mFifthPart;
    /**
     * Each UUID ContinuousSignal asked notifications for, in order.
     */
    final List<String> mNotified = new ArrayList<String>();

    Link(boolean fifthPart) {
      mFifthPart = fifthPart;
    }

    @Override
    public boolean setCharacteristicNotification(String uuid, boolean enable) {
      mNotified.add(uuid);
      return true;
    }

    @Override
    public boolean hasCharacteristic(String uuid) {
      return mFifthPart;
    }
  }

  /** Reference 1000/10 = 100 Hz; Accelerometer/X in g, Int16, scaling 1/1000, 50 Hz. */
  static final byte[] DESCRIPTOR_VALUE = {
      0x03, (byte) 0xE8, 0, 10,
      (byte) 0x80, 0x01, (byte) 0x80, 0x01, 0x0E, 0, 0, 0, 1, 0x03, (byte) 0xE8, 0, 50, 0, 1, 0};

  /** A packet at reference time refTS with 12 samples (100 * i - 500), split in 20-byte parts. */
  static byte[][] parts(int refTS, int count) {
    // count × 20 bytes, so four parts make 80 bytes and five make 100. Bytes 0–1 hold refTS
    // big-endian, and byte 2 holds 24, which equals 12 Int16 samples × 2 bytes.
    final byte[] packet = new byte[count * 20];
    packet[0] = (byte) (refTS >> 8);
    packet[1] = (byte) refTS;
    packet[2] = 24;
    for (int i = 0; i < 12; i++) {
      // Example: i = 0 gives -500 (0xFE0C), which scaling 1/1000 turns into -0.5; i = 11 gives
      // 600, read back as 0.6.
      packet[3 + 2 * i] = (byte) ((100 * i - 500) >> 8);
      packet[4 + 2 * i] = (byte) (100 * i - 500);
    }
    // Byte 27 is the first byte after the last sample (3 + 24); all later bytes stay 0.
    packet[27] = (byte) 0xFF;
    final byte[][] parts = new byte[count][];
    for (int p = 0; p < count; p++) {
      parts[p] = Arrays.copyOfRange(packet, 20 * p, 20 * p + 20);
    }
    return parts;
  }

  static void send(ContinuousSignal signal, byte[][] parts) {
    for (int p = 0; p < parts.length; p++) {
      // Part p goes to characteristic 4405301(p + 1) with a null link, so the parts arrive in
      // order from 44053011 upward.
      signal.processCharacteristicNewData(null, "4405301" + (p + 1) + "-ec7c-4538-bdb2-9fe798331a7a", parts[p]);
    }
  }

  @Test
  public void partsAreJoinedParsedAndTimestamped() {
    final ContinuousSignal signal = new ContinuousSignal();
    final Link link = new Link(false);
    final List<ArrayList<Float>> byName = new ArrayList<ArrayList<Float>>();
    final List<ArrayList<Float>> stamps = new ArrayList<ArrayList<Float>>();
    final List<String> all = new ArrayList<String>();
    signal.setListener("Accelerometer/X", (s, t, raw, values) -> { byName.add(values); stamps.add(t); });
    signal.setListener(null, (s, t, raw, values) -> all.add(s.getSignalName()));
    // Parsing the descriptor also subscribes to the parts through the link: four with no fifth
    // part.
    signal.processCharacteristicNewData(link, DESCRIPTOR, DESCRIPTOR_VALUE);

    // 1000 / 10 = 100 Hz, from the first four descriptor bytes.
    assertEquals(100f, signal.getReferenceFrequency(), 0);
    assertEquals(1, signal.getSignalCount());
    assertEquals(0.001f, signal.getSignalAtIndex(0).mScaling, 1e-9);
    assertTrue(signal.hasSignal("accelerometer/x"));
    assertEquals(4, link.mNotified.size());

    send(signal, parts(200, 4));
    assertEquals(1, byName.size());
    assertEquals(Arrays.asList("Accelerometer/X"), all);
    assertEquals(12, byName.get(0).size());
    assertEquals(-0.5f, byName.get(0).get(0), 1e-6);
    assertEquals(0.6f, byName.get(0).get(11), 1e-6);
    // Sample 0 is stamped at refTS / 100 Hz = 200 / 100 = 2.0 s. At 50 Hz the samples are 0.02 s
    // apart, so sample 11 is at 2.0 + 11 × 0.02 = 2.22 s.
    assertEquals(2.0f, stamps.get(0).get(0), 1e-6);
    assertEquals(2.22f, stamps.get(0).get(11), 1e-5);

    // The 16-bit reference time wraps: 0xFFF0 then 0x0010 counts on from 65536.
    send(signal, parts(0xFFF0, 4));
    send(signal, parts(0x0010, 4));
    // After 0xFFF0, the counter value 0x0010 is taken as 65536 + 16, giving 655.52 s.
    assertEquals((65536 + 16) / 100f, stamps.get(2).get(0), 1e-3);

    // A part out of order is dropped, so the packet never completes.
    signal.processCharacteristicNewData(null, "44053011-ec7c-4538-bdb2-9fe798331a7a", parts(300, 4)[0]);
    signal.processCharacteristicNewData(null, "44053013-ec7c-4538-bdb2-9fe798331a7a", parts(300, 4)[2]);
    signal.processCharacteristicNewData(null, "44053014-ec7c-4538-bdb2-9fe798331a7a", parts(300, 4)[3]);
    // Part 2 is missing, so later parts are dropped and only the three earlier packets were
    // delivered.
    assertEquals(3, byName.size());
  }

  @Test
  public void withAFifthPartThePacketEndsOnIt() {
    final ContinuousSignal signal = new ContinuousSignal();
    final Link link = new Link(true);
    final List<Integer> blocks = new ArrayList<Integer>();
    signal.setListener(null, (s, t, raw, values) -> blocks.add(values.size()));
    signal.processCharacteristicNewData(link, DESCRIPTOR, DESCRIPTOR_VALUE);
    assertTrue(link.mNotified.contains("44053015-ec7c-4538-bdb2-9fe798331a7a"));

    final byte[][] parts = parts(200, 5);
    // With a fifth part expected, four parts no longer complete a packet.
    send(signal, Arrays.copyOf(parts, 4));
    assertTrue(blocks.isEmpty());
    signal.processCharacteristicNewData(null, "44053015-ec7c-4538-bdb2-9fe798331a7a", parts[4]);
    assertEquals(Arrays.asList(12), blocks);
  }

  @Test
  public void shortDescriptorsAreRefused() {
    final ContinuousSignal signal = new ContinuousSignal();
    assertFalse(signal.hasSignal("Accelerometer/X"));
    // Three bytes cannot hold even the four-byte reference frequency. Twelve bytes hold it but cut
    // the signal entry short; neither adds a signal.
    assertFalse(signal.parseDescriptor(new byte[]{0, 1, 0}));
    assertFalse(signal.parseDescriptor(Arrays.copyOf(DESCRIPTOR_VALUE, 12)));
    assertEquals(0, signal.getSignalCount());

    // With only the reference frequency described, a packet's channels are all skipped.
    final List<String> all = new ArrayList<String>();
    signal.setListener(null, (s, t, raw, values) -> all.add(s.getSignalName()));
    // Four bytes describe only the reference frequency, so packets reach no listener.
    signal.processCharacteristicNewData(new Link(false), DESCRIPTOR, Arrays.copyOf(DESCRIPTOR_VALUE, 4));
    send(signal, parts(200, 4));
    assertTrue(all.isEmpty());
  }
}
