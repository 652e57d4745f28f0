/*
 * Checks PhysiologicalProfileDefinition's static helpers: identifier and unit names, sample sizes
 * per format, big-endian integer reads at an offset, and IEEE 754 single-precision decoding of
 * zero, subnormal, infinity and NaN.
 */
package ch.csem.BluetoothLE;

import static ch.csem.BluetoothLE.PhysiologicalProfileDefinition.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhysiologicalProfileDefinitionTest {

  @Test
  public void namesAndSampleSizes() {
    assertEquals("Heart/Rate", signalIdentifierToString(0x0200));
    // An identifier without a name is shown as Specific/ followed by its hex value.
    assertEquals("Specific/0x122", signalIdentifierToString(0x0122));
    assertEquals("g", signalUnitsToString(PHYSUNIT_EARTH_ACCELERATION_G));
    assertNull(signalUnitsToString(PHYSUNIT_UNITLESS));
    assertEquals(1, getSampleSizeInBytes(SAMPLE_FORMAT_SINT8));
    assertEquals(3, getSampleSizeInBytes(SAMPLE_FORMAT_UINT24));
    assertEquals(4, getSampleSizeInBytes(SAMPLE_FORMAT_FLOAT754_32));
    assertEquals(8, getSampleSizeInBytes(SAMPLE_FORMAT_FLOAT754_64));
    // The unlisted format 0x7F gets size 1.
    assertEquals(1, getSampleSizeInBytes(0x7F));
  }

  @Test
  public void bigEndianBytes() {
    final byte[] b = {(byte) 0xFF, (byte) 0xFE, 0x12, 0x34};
    // Offset 1 reads the single byte 0xFE as unsigned 254.
    assertEquals(254, byteToU8(b, 1));
    assertEquals(65534, byteToU16(b, 0));
    assertEquals(-2, byteToS16(b, 0));
    assertEquals(0x1234, byteToU16(b, 2));
    assertEquals(0xFFFE1234, byteToU32(b, 0));
    assertEquals(-2, byteToS32(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE}, 0));
  }

  @Test
  public void ieee754SinglePrecision() {
    assertEquals(1.5f, byteToFloat754simple(new byte[]{0x3F, (byte) 0xC0, 0, 0}, 0), 0);
    assertEquals(-0.15625f, byteToFloat754simple(new byte[]{(byte) 0xBE, 0x20, 0, 0}, 0), 0);
    assertEquals(0f, byteToFloat754simple(new byte[]{0, 0, 0, 0}, 0), 0);
    // Exponent 0 with the top fraction bit set is subnormal, half of Float.MIN_NORMAL.
    assertEquals(Float.MIN_NORMAL / 2, byteToFloat754simple(new byte[]{0, 0x40, 0, 0}, 0), 0);
    assertEquals(Float.NEGATIVE_INFINITY, byteToFloat754simple(new byte[]{(byte) 0xFF, (byte) 0x80, 0, 0}, 0), 0);
    // Offset 1 skips the leading byte, so 0x7FC00000 is read, which is NaN.
    assertTrue(Float.isNaN(byteToFloat754simple(new byte[]{0, 0x7F, (byte) 0xC0, 0, 0}, 1)));
  }
}
