/*
 * Builds a 10-byte Bluetooth LE Current Time value from the local clock and writes it, along with
 * a two-byte local time info value, through the given BluetoothLEservice. requestNTP queries a
 * time server on a background thread. A later updateCTS uses the clock offset from that query only
 * when the SntpClient reports a valid result. Otherwise it falls back to the device clock.
 */
package ch.csem.bulkmemorywebuploader;

import ch.csem.BluetoothLE.BluetoothLEservice;
import ch.csem.BluetoothLE.PhysiologicalProfileDefinition;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CTSupdate {

  /**
   * Shared between the background request thread and updateCTS, which reads its validity and
   * offset.
   */
  private final SntpClient mSNTPclient = new SntpClient();
  /**
   * Constant true, so every updateCTS call also writes the local time info characteristic.
   */
  private static final boolean mSetLocalInfo = true;

  public CTSupdate() {}

  /**
   * Returns at once. An updateCTS call made before the request finishes sees the client as it was,
   * and failures are only printed.
   */
  public void requestNTP(final String NTPserver) {
    new Thread() {
      public void run() {
        try {
          mSNTPclient.requestTime(NTPserver, 0x0320);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  public void updateCTS(final BluetoothLEservice bluetoothLeService) {
    GregorianCalendar now;
    if (mSNTPclient.getIsValid()) {
      final TimeZone defTZ = TimeZone.getDefault();
      // Folds the server offset into the zone's raw offset, so calendar fields below read as
      // corrected local time.
      defTZ.setRawOffset(defTZ.getRawOffset() + (int) mSNTPclient.getClockOffset());
      now = new GregorianCalendar(defTZ);
    } else {
      now = new GregorianCalendar();
    }
    byte[] vals = new byte[10];
    // Year goes out little-endian: a year of 0x07D0 gives 0xD0 here and 0x07 next.
    vals[0] = (byte) (now.get(Calendar.YEAR) & 0xff);
    vals[1] = (byte) (now.get(Calendar.YEAR) >> 8 & 0xff);
    // Calendar months start at 0, so January becomes 1.
    vals[2] = (byte) (now.get(Calendar.MONTH) + 1 & 0xff);
    vals[3] = (byte) (now.get(Calendar.DATE) & 0xff);
    vals[4] = (byte) (now.get(Calendar.HOUR_OF_DAY) & 0xff);
    vals[5] = (byte) (now.get(Calendar.MINUTE) & 0xff);
    vals[6] = (byte) (now.get(Calendar.SECOND) & 0xff);
    // Maps Calendar's Sunday-first numbering to Monday=1 through Sunday=7; an unmatched value
    // leaves 0.
    switch (now.get(Calendar.DAY_OF_WEEK)) {
      default:
        break;
      case Calendar.MONDAY:
        vals[7] = 1;
        break;
      case Calendar.TUESDAY:
        vals[7] = 2;
        break;
      case Calendar.WEDNESDAY:
        vals[7] = 3;
        break;
      case Calendar.THURSDAY:
        vals[7] = 4;
        break;
      case Calendar.FRIDAY:
        vals[7] = 5;
        break;
      case Calendar.SATURDAY:
        vals[7] = 6;
        break;
      case Calendar.SUNDAY:
        vals[7] = 7;
        break;
    }
    // The two trailing bytes are always sent as zero.
    vals[8] = 0;
    vals[9] = 0;
    // Current Time service - current time
    bluetoothLeService.writeCharacteristic(PhysiologicalProfileDefinition.BT_UUID_TIME_CHAR_CURRENT, vals);
    if (mSetLocalInfo) {
      //Current Time service - local time info
      GregorianCalendar nowRaw = new GregorianCalendar();
      // Offsets are in 15-minute units: UTC+1 is 3600000 ms, which gives 3600000/1000/60/15 = 4.
      final int tz_15min = nowRaw.get(Calendar.ZONE_OFFSET) / 1000 / 60 / 15;
      final int dst_15min = nowRaw.get(Calendar.DST_OFFSET) / 1000 / 60 / 15;
      byte[] lvals = {(byte) tz_15min, (byte) dst_15min};
      bluetoothLeService.writeCharacteristic(PhysiologicalProfileDefinition.BT_UUID_TIME_CHAR_LOCAL, lvals);
    }
  }
}
