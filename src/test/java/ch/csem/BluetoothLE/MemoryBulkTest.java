/*
 * Checks MemoryBulk's request encoding and answer decoding. A Link records every notify, write and
 * read it is asked for, and an Actions listener records each callback as text. answer() builds the
 * notified answers. The first test walks one session through every kind of request and compares
 * both logs in full. The second checks a failure status, a retried page, a short notification and
 * answers that must be ignored.
 */
package ch.csem.BluetoothLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryBulkTest {

  /**
   * Requests are written here; answers arrive by notification on DATA.
   */
  private static final String COMMAND = "44055001-ec7c-4538-bdb2-9fe798331a7a";
  private static final String DATA = "44055002-ec7c-4538-bdb2-9fe798331a7a";

  /** Records what MemoryBulk asks of the link. */
  static class Link extends BluetoothLEservice {
    final List<String> mRequests = new ArrayList<String>();

    @Override
    public boolean setCharacteristicNotification(String uuid, boolean enable) {
      mRequests.add("notify " + uuid);
      return true;
    }

    @Override
    public boolean writeCharacteristic(String uuid, byte[] value) {
      // Writes to COMMAND are logged as their bytes so request encodings can be compared; any
      // other write is logged by UUID.
      mRequests.add(uuid.equals(COMMAND) ? Arrays.toString(value) : uuid);
      return true;
    }

    @Override
    public boolean readCharacteristic(String uuid) {
      mRequests.add("read " + uuid);
      return true;
    }
  }

  /** Records the memoryActions calls. */
  static class Actions implements MemoryBulk.memoryActions {
    final List<String> mCalls = new ArrayList<String>();

    public void onSessionOpened() {
      mCalls.add("opened");
    }

    public void onSessionFailure() {
      mCalls.add("failure");
    }

    public void onMemoryInfo(MemoryBulk.memoryInformation info) {
      mCalls.add("info writable=" + info.mIsWritable + " perType=" + info.mIsPerType + " types=" + info.mNbTypes
          + " page=" + info.mPageSize + " sector=" + info.mPagesPerSector + " sectors=" + info.mSectorsPerDevice
          + " free=" + info.mFreeSpace + " total=" + info.mTotalSpace);
    }

    public void onMemoryAllocation(MemoryBulk.memoryInformation info, byte[] allocation) {
      mCalls.add("allocation " + Arrays.toString(allocation));
    }

    public void onMemoryCycles(MemoryBulk.memoryInformation info, byte[] cycles) {
      mCalls.add("cycles " + Arrays.toString(cycles));
    }

    public void onMemoryAllocationForType(MemoryBulk.memoryInformation info, MemoryBulk.memoryAllocationForType type) {
      mCalls.add("type " + type.mTypeNumber + " first " + type.mFirstPage + " last " + type.mLastPage
          + " sessions " + type.mFirstSessionCounter + "-" + type.mLastSessionCounter);
    }

    public void onMemoryReadPointerSet() {
      mCalls.add("pointer set");
    }

    public void onMemoryCurrentReadPointer(int row, int session, int lap) {
      mCalls.add("pointer " + row + " " + session + " " + lap);
    }

    public void onMemoryEOF() {
      mCalls.add("end");
    }

    public void onMemoryPage(byte[] page, int position, int total) {
      mCalls.add("page " + page.length + " " + page[0] + " at " + position + "/" + total);
    }
  }

  /**
   * The header is byte 7, the command, the status, the data length, then the shorts 5 and 10
   * big-endian (ByteBuffer's default order), followed by the data. A page answer reports 5 and 10
   * as its position and total ("at 5/10").
   */
  static byte[] answer(int command, int status, byte[] data) {
    return ByteBuffer.allocate(8 + data.length).put((byte) 7).put((byte) command).put((byte) status)
        .put((byte) data.length).putShort((short) 5).putShort((short) 10).put(data).array();
  }

  private final Link mLink = new Link();
  private final Actions mActions = new Actions();
  private final MemoryBulk mBulk = new MemoryBulk(mActions, mLink);

  private void receive(byte[] value) {
    mBulk.processCharacteristicNewData(mLink, DATA, value);
  }

  @Test
  public void requestsAndAnswersFollowTheBulkLayout() {
    // The first open enables notifications on DATA and then writes [0, 1].
    mBulk.openSessionReq();
    receive(answer(1, 1, new byte[]{7}));
    mBulk.getMemoryInfoReq();
    // Twenty-four bytes that the listener reports as writable and per-type (from the int 3), 1
    // type, page 32, 16 pages per sector, 2 sectors, 704 free and 1024 total.
    receive(answer(4, 1, ByteBuffer.allocate(24).putInt(3).putShort((short) 1).putShort((short) 32)
        .putShort((short) 16).putShort((short) 2).putInt(704).putInt(1024).putInt(0).array()));
    mBulk.getMemoryAllocationReq();
    receive(answer(8, 1, new byte[]{0, 1}));
    mBulk.getMemoryCyclesReq();
    receive(answer(9, 1, new byte[]{3, 4}));
    mBulk.getMemoryAllocationForTypeReq(0);
    // Type 0, first page 0, last page 10, reported as sessions 1-2 from the bytes 1 and 2.
    receive(answer(10, 1, ByteBuffer.allocate(14).putShort((short) 0).put((byte) 1).put((byte) 0)
        .putInt(0).putInt(10).put((byte) 2).put((byte) 0).array()));
    // The pointer is sent big-endian after the command byte: [7, 16, 1, 2, 3, 4].
    mBulk.setReadPointerRawReq(0x01020304);
    receive(answer(16, 1, new byte[0]));
    mBulk.readCurrentPageReq();
    final byte[] page = new byte[32];
    page[0] = 42;
    // Thirty-two bytes, the page size given by the memory information.
    receive(answer(32, 1, page));
    mBulk.incrementAndReadPageReq();
    // Status 20 on increment-and-read is reported as end of memory, not as a failure.
    receive(answer(33, 20, new byte[0]));
    mBulk.getReadPointerRawReq();
    // Reported as row 9, session 1, lap 0.
    receive(answer(18, 1, new byte[]{0, 0, 0, 9, 1, 0}));
    mBulk.closeSessionReq();
    receive(answer(2, 1, new byte[0]));
    // Reopening writes [0, 1] again, but the log shows notifications enabled only once.
    mBulk.openSessionReq();

    assertEquals(Arrays.asList("notify " + DATA, "[0, 1]", "[7, 4]", "[7, 8]", "[7, 9]", "[7, 10, 0, 0, 0, 0]",
        "[7, 16, 1, 2, 3, 4]", "[7, 32]", "[7, 33]", "[7, 18]", "[7, 2]", "[0, 1]"), mLink.mRequests);
    assertEquals(Arrays.asList("opened",
        "info writable=true perType=true types=1 page=32 sector=16 sectors=2 free=704 total=1024",
        "allocation [0, 1]", "cycles [3, 4]", "type 0 first 0 last 10 sessions 1-2", "pointer set",
        "page 32 42 at 5/10", "end", "pointer 9 1 0"), mActions.mCalls);
  }

  @Test
  public void failuresRetriesAndShortNotifications() {
    // Status 3 is reported as a failure even though no session was opened.
    receive(answer(33, 3, new byte[0]));
    assertEquals(Arrays.asList("failure"), mActions.mCalls);

    // No buffer yet: the page is asked for again.
    receive(answer(33, 19, new byte[0]));
    // Status 19 asks for the current page again; the first byte is 0 here, while after the first
    // test's session it was 7.
    assertEquals("[0, 32]", mLink.mRequests.get(mLink.mRequests.size() - 1));

    // A notification shorter than its length byte makes MemoryBulk read the whole value.
    receive(Arrays.copyOf(answer(32, 1, new byte[32]), 20));
    // A 20-byte notification whose length byte announces 32 data bytes leads to a read of DATA for
    // the whole value, and no callback.
    assertEquals("read " + DATA, mLink.mRequests.get(mLink.mRequests.size() - 1));
    assertEquals(1, mActions.mCalls.size());

    // Answers on another characteristic, and pages before the memory information, are ignored.
    mBulk.processCharacteristicNewData(mLink, COMMAND, answer(1, 1, new byte[]{7}));
    receive(answer(32, 1, new byte[32]));
    assertEquals(1, mActions.mCalls.size());
    // Only the failure callback and three requests remain: the retry, the read, and nothing from
    // the ignored answers.
    assertTrue(mLink.mRequests.size() == 3);
  }
}
