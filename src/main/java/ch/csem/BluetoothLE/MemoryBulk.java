/*
 * Runs a request/response exchange with a device's bulk memory over two BLE characteristics. Each
 * request method writes a short frame to the command characteristic: session byte, command byte,
 * and for three of them a 4-byte big-endian parameter. Answers arrive as data-characteristic
 * frames in processCharacteristicNewData, which checks the length, branches on status and command,
 * updates the shared session number and cached memory geometry, and forwards decoded results to
 * the memoryActions listener. A session must be opened first to learn its number. Memory
 * information must be fetched before allocation, cycle or page answers can be delivered, since
 * their lengths come from it.
 */
package ch.csem.BluetoothLE;

import android.util.Log;

import java.util.Arrays;

public class MemoryBulk {

    private static final String TAG = ContinuousSignal.class.getName();

    /**
     * Every Log.d call in this class is guarded by this flag, and because it is final and true,
     * all of them run.
     */
    private final boolean mDebug = true;

    /**
     * Byte positions inside a command frame: session number at 0, command code at 1, and the first
     * 4-byte parameter starting at 2.
     */
    private static final int BLECSEMBULKDEF_CMDOFFSET_CONNECTION_ID = 0;
    private static final int BLECSEMBULKDEF_CMDOFFSET_COMMAND_CODE = 1;
    private static final int BLECSEMBULKDEF_CMDOFFSET_PARAMETER1 = 2;
    private static final int BLECSEMBULKDEF_CMDOFFSET_PARAMETER2 = 6;

    /**
     * Byte positions inside a response frame: an 8-byte header (session, command, status, payload
     * length, then two 16-bit position fields at 4 and 6), followed by the payload starting at
     * DATA0.
     */
    private static final int BLECSEMBULKDEF_DATAOFFSET_CONNECTION_ID = 0;
    private static final int BLECSEMBULKDEF_DATAOFFSET_COMMAND_CODE = 1;
    private static final int BLECSEMBULKDEF_DATAOFFSET_COMMAND_STATUS = 2;
    private static final int BLECSEMBULKDEF_DATAOFFSET_DATA_LENGTH = 3;
    private static final int BLECSEMBULKDEF_DATAOFFSET_CURRENT_POSITION = 4;
    private static final int BLECSEMBULKDEF_DATAOFFSET_TOTAL_POSITION = 6;
    private static final int BLECSEMBULKDEF_DATAOFFSET_DATA0 = 8;

    /**
     * Command codes written at CMDOFFSET_COMMAND_CODE; processCharacteristicNewData matches the
     * response's command byte against the same values to choose how to decode the payload.
     */
    private static final int BLECSEMBULKDEF_COMMAND_OPEN_SESSION = 1;
    private static final int BLECSEMBULKDEF_COMMAND_CLOSE_SESSION = 2;
    private static final int BLECSEMBULKDEF_COMMAND_GET_MEMORY_INFORMATION = 4;
    private static final int BLECSEMBULKDEF_COMMAND_GET_MEMORY_ALLOCATION_ARRAY = 8;
    private static final int BLECSEMBULKDEF_COMMAND_GET_MEMORY_CYCLE_ARRAY = 9;
    private static final int BLECSEMBULKDEF_COMMAND_GET_ALLOCATION_FOR_TYPE = 10;
    private static final int BLECSEMBULKDEF_COMMAND_SET_RAW_POINTER = 16;
    private static final int BLECSEMBULKDEF_COMMAND_SET_PER_TYPE_POINTER = 17;
    private static final int BLECSEMBULKDEF_COMMAND_GET_RAW_POINTER = 18;
    private static final int BLECSEMBULKDEF_COMMAND_ERASE_A_SECTOR = 48;
    private static final int BLECSEMBULKDEF_COMMAND_READ_CURRENT_PAGE = 32;
    private static final int BLECSEMBULKDEF_COMMAND_INCREMENT_PAGE_COUNTER_AND_READ = 33;

    /**
     * Values of the response status byte. Only STATUS_OK leads to payload decoding. NO_BUFFER,
     * COMMANDE_IDENTIFIER_NOT_MATCHING, NO_MEMORY_DEVICE and END_OF_DOWNLOAD get their own
     * handling, and any other status only reaches the debug log.
     */
    private static final int BLECSEMBULKDEF_STATUS_NO_RESULT_YET = 0;
    private static final int BLECSEMBULKDEF_STATUS_OK = 1;
    private static final int BLECSEMBULKDEF_STATUS_UNKNOWN_COMMAND = 2;
    private static final int BLECSEMBULKDEF_STATUS_COMMANDE_IDENTIFIER_NOT_MATCHING = 3;
    private static final int BLECSEMBULKDEF_STATUS_PARAMETER_OUT_OF_RANGE = 4;

    private static final int BLECSEMBULKDEF_STATUS_OK_DATA_ALL_FF = 32;
    private static final int BLECSEMBULKDEF_STATUS_OK_DATA_ALL_00 = 33;

    private static final int BLECSEMBULKDEF_STATUS_NO_MEMORY_DEVICE = 17;
    private static final int BLECSEMBULKDEF_STATUS_END_OF_DOWNLOAD = 20;
    private static final int BLECSEMBULKDEF_STATUS_NO_BUFFER = 19;

    /**
     * Bits of the 32-bit flags word at the start of the memory-information payload, split into
     * booleans by memoryInformation's constructor.
     */
    private static final int BLECSEMBULKDEF_FLAGMASK_ISWRITABLE = 0x0001;
    private static final int BLECSEMBULKDEF_FLAGMASK_ISPERTYPE = 0x0002;
    private static final int BLECSEMBULKDEF_FLAGMASK_HASFILENAMES = 0x0004;
    private static final int BLECSEMBULKDEF_FLAGMASK_HASFOLDERS = 0x0008;

    private static final int BLECSEMBULKDEF_STATUS_NOT_AVAILABLE = 18;
    private static final int BLECSEMBULKDEF_STATUS_MEMORY_ERROR = 21;


    /**
     * Receiver of decoded responses; it may be null, and every callback site checks for that.
     */
    private final memoryActions       mMemoryAction;

    private final BluetoothLEservice   mBluetoothLEservice;

    /**
     * Session number placed in byte 0 of every request except openSessionReq. It starts at 0 and
     * is set from the open-session answer. Closing sets it to -1, which the (byte) cast in later
     * requests sends as 0xFF.
     */
    private int mSessionID;

    /**
     * Geometry from the last memory-information answer. Allocation, cycle and page answers are
     * ignored while it is null, because their payload length is taken from its sector count or
     * page size. A close-session answer resets it to null.
     */
    private memoryInformation    mMemoryInformation;

    /**
     * One byte per sector, copied from the last allocation-array answer.
     */
    private byte[]               mMemoryAllocation;

    /**
     * One byte per sector, copied from the last cycle-array answer.
     */
    private byte[]               mMemoryCycles;

    /**
     * Enables notifications on the data characteristic at once, so that answers to later requests
     * can be handed to processCharacteristicNewData. A null service fails here, because it is
     * dereferenced immediately.
     */
    public MemoryBulk(memoryActions myMemoryAction, BluetoothLEservice myBluetoothLEservice)
    {
        mMemoryAction = myMemoryAction;
        mBluetoothLEservice = myBluetoothLEservice;

        mBluetoothLEservice.setCharacteristicNotification(
                PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_DATA, true);
    }



    /**
     * Sends session byte 0 instead of mSessionID; the real session number arrives in the first
     * payload byte of the answer.
     */
    public void openSessionReq() {
        byte[] out = new byte[2];
        out[BLECSEMBULKDEF_CMDOFFSET_CONNECTION_ID] = 0;
        out[BLECSEMBULKDEF_CMDOFFSET_COMMAND_CODE] = BLECSEMBULKDEF_COMMAND_OPEN_SESSION;
        mBluetoothLEservice.writeCharacteristic(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_COMMAND, out);
    }

    /**
     * Only sends the request; mSessionID and mMemoryInformation are cleared later, when the OK
     * answer for this command is processed.
     */
    public void closeSessionReq() {
        byte[] out = new byte[2];
        out[BLECSEMBULKDEF_CMDOFFSET_CONNECTION_ID] = (byte)mSessionID;
        out[BLECSEMBULKDEF_CMDOFFSET_COMMAND_CODE] = BLECSEMBULKDEF_COMMAND_CLOSE_SESSION;
        mBluetoothLEservice.writeCharacteristic(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_COMMAND, out);
    }

    /**
     * Its answer fills mMemoryInformation, which allocation, cycle and page answers depend on, so
     * this request has to be answered before those are useful.
     */
    public void getMemoryInfoReq() {
        byte[] out = new byte[2];
        out[BLECSEMBULKDEF_CMDOFFSET_CONNECTION_ID] = (byte)mSessionID;
        out[BLECSEMBULKDEF_CMDOFFSET_COMMAND_CODE] = BLECSEMBULKDEF_COMMAND_GET_MEMORY_INFORMATION;
        mBluetoothLEservice.writeCharacteristic(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_COMMAND, out);
    }

    /**
     * The answer is copied into mMemoryAllocation only if memory information is already cached.
     */
    public void getMemoryAllocationReq() {
        byte[] out = new byte[2];
        out[BLECSEMBULKDEF_CMDOFFSET_CONNECTION_ID] = (byte)mSessionID;
        out[BLECSEMBULKDEF_CMDOFFSET_COMMAND_CODE] = BLECSEMBULKDEF_COMMAND_GET_MEMORY_ALLOCATION_ARRAY;
        mBluetoothLEservice.writeCharacteristic(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_COMMAND, out);
    }

    /**
     * The answer is copied into mMemoryCycles only if memory information is already cached.
     */
    public void getMemoryCyclesReq() {
        byte[] out = new byte[2];
        out[BLECSEMBULKDEF_CMDOFFSET_CONNECTION_ID] = (byte)mSessionID;
        out[BLECSEMBULKDEF_CMDOFFSET_COMMAND_CODE] = BLECSEMBULKDEF_COMMAND_GET_MEMORY_CYCLE_ARRAY;
        mBluetoothLEservice.writeCharacteristic(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_COMMAND, out);
    }

    /**
     * Writes a 6-byte frame with the parameter in big-endian order. For example, 0x01020304
     * becomes bytes 01 02 03 04 at indexes 2 to 5, because each (byte) cast keeps only the low 8
     * bits of its shift.
     */
    public void getMemoryAllocationForTypeReq(int number) {
        byte[] out = new byte[2+4];
        out[BLECSEMBULKDEF_CMDOFFSET_CONNECTION_ID] = (byte)mSessionID;
        out[BLECSEMBULKDEF_CMDOFFSET_COMMAND_CODE] = BLECSEMBULKDEF_COMMAND_GET_ALLOCATION_FOR_TYPE;
        out[BLECSEMBULKDEF_CMDOFFSET_PARAMETER1 + 0] = (byte)(number >> 24);
        out[BLECSEMBULKDEF_CMDOFFSET_PARAMETER1 + 1] = (byte)(number >> 16);
        out[BLECSEMBULKDEF_CMDOFFSET_PARAMETER1 + 2] = (byte)(number >> 8);
        out[BLECSEMBULKDEF_CMDOFFSET_PARAMETER1 + 3] = (byte)(number >> 0);
        mBluetoothLEservice.writeCharacteristic(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_COMMAND, out);
    }

    /**
     * Uses the same 6-byte big-endian layout as getMemoryAllocationForTypeReq. The OK answer
     * carries no decoded payload and only triggers onMemoryReadPointerSet.
     */
    public void setReadPointerRawReq(int number) {
        byte[] out = new byte[2+4];
        out[BLECSEMBULKDEF_CMDOFFSET_CONNECTION_ID] = (byte)mSessionID;
        out[BLECSEMBULKDEF_CMDOFFSET_COMMAND_CODE] = BLECSEMBULKDEF_COMMAND_SET_RAW_POINTER;
        out[BLECSEMBULKDEF_CMDOFFSET_PARAMETER1 + 0] = (byte)(number >> 24);
        out[BLECSEMBULKDEF_CMDOFFSET_PARAMETER1 + 1] = (byte)(number >> 16);
        out[BLECSEMBULKDEF_CMDOFFSET_PARAMETER1 + 2] = (byte)(number >> 8);
        out[BLECSEMBULKDEF_CMDOFFSET_PARAMETER1 + 3] = (byte)(number >> 0);
        mBluetoothLEservice.writeCharacteristic(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_COMMAND, out);
    }

    /**
     * Sends command 17 with the type number as the 4-byte parameter. Its OK answer is handled
     * together with the raw-pointer command.
     */
    public void setReadPointerByTypeReq(int typeNumber) {
        byte[] out = new byte[2+4];
        out[BLECSEMBULKDEF_CMDOFFSET_CONNECTION_ID] = (byte)mSessionID;
        out[BLECSEMBULKDEF_CMDOFFSET_COMMAND_CODE] = BLECSEMBULKDEF_COMMAND_SET_PER_TYPE_POINTER;
        out[BLECSEMBULKDEF_CMDOFFSET_PARAMETER1 + 0] = (byte)(typeNumber >> 24);
        out[BLECSEMBULKDEF_CMDOFFSET_PARAMETER1 + 1] = (byte)(typeNumber >> 16);
        out[BLECSEMBULKDEF_CMDOFFSET_PARAMETER1 + 2] = (byte)(typeNumber >> 8);
        out[BLECSEMBULKDEF_CMDOFFSET_PARAMETER1 + 3] = (byte)(typeNumber >> 0);
        mBluetoothLEservice.writeCharacteristic(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_COMMAND, out);
    }

    /**
     * Besides direct use, this is called from the error branch to retry a page request that came
     * back with STATUS_NO_BUFFER.
     */
    public void readCurrentPageReq() {
        byte[] out = new byte[2];
        out[BLECSEMBULKDEF_CMDOFFSET_CONNECTION_ID] = (byte)mSessionID;
        out[BLECSEMBULKDEF_CMDOFFSET_COMMAND_CODE] = BLECSEMBULKDEF_COMMAND_READ_CURRENT_PAGE;
        mBluetoothLEservice.writeCharacteristic(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_COMMAND, out);
    }

    /**
     * The OK answer goes through the same page branch as readCurrentPageReq; end-of-download
     * statuses for it raise onMemoryEOF.
     */
    public void incrementAndReadPageReq() {
        byte[] out = new byte[2];
        out[BLECSEMBULKDEF_CMDOFFSET_CONNECTION_ID] = (byte)mSessionID;
        out[BLECSEMBULKDEF_CMDOFFSET_COMMAND_CODE] = BLECSEMBULKDEF_COMMAND_INCREMENT_PAGE_COUNTER_AND_READ;
        mBluetoothLEservice.writeCharacteristic(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_COMMAND, out);
    }

    /**
     * The answer payload holds a 32-bit row followed by two single bytes, which are passed to
     * onMemoryCurrentReadPointer.
     */
    public void getReadPointerRawReq() {
        byte[] out = new byte[2];
        out[BLECSEMBULKDEF_CMDOFFSET_CONNECTION_ID] = (byte)mSessionID;
        out[BLECSEMBULKDEF_CMDOFFSET_COMMAND_CODE] = BLECSEMBULKDEF_COMMAND_GET_RAW_POINTER;
        mBluetoothLEservice.writeCharacteristic(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_COMMAND, out);
    }

    /**
     * Decodes one data-characteristic value. Frames from other characteristics, and frames too
     * short to hold the length byte, are ignored. A frame shorter than its announced length causes
     * a re-read instead of decoding. An OK status is then decoded per command, while a few error
     * statuses trigger a retry or listener callbacks. Callbacks run synchronously inside this
     * call, after the shared fields have been updated.
     */
    public void processCharacteristicNewData(BluetoothLEservice bluetoothLEservice, String characteristicUUID,
                                             byte[] bulkOut) {

        if (characteristicUUID.contentEquals(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_DATA)) {
            // The length byte sits at index 3, so at least 4 bytes are needed before it can be
            // read; shorter frames are dropped without any action.
            if (bulkOut.length > BLECSEMBULKDEF_DATAOFFSET_DATA_LENGTH) {
                int len = bulkOut[BLECSEMBULKDEF_DATAOFFSET_DATA_LENGTH] & 0xff;

                // A full frame is the 8-byte header plus len payload bytes; for example, len 24
                // needs 32 bytes. A shorter value is not decoded, and a read of the data
                // characteristic is issued instead.
                if (bulkOut.length < BLECSEMBULKDEF_DATAOFFSET_DATA0 + len) {
                    bluetoothLEservice.readCharacteristic(PhysiologicalProfileDefinition.CSEM_UUID_BULKMEMORY_CHAR_DATA);
                } else {
                    // Masking with 0xff turns the signed bytes into 0..255, so codes such as 33 or
                    // 48 compare correctly with the int constants.
                    int cmd = bulkOut[BLECSEMBULKDEF_DATAOFFSET_COMMAND_CODE] & 0xff;
                    int status = bulkOut[BLECSEMBULKDEF_DATAOFFSET_COMMAND_STATUS] & 0xff;

                    if(mDebug) Log.d(TAG, "Got bulk response status " + Integer.toHexString(status) + " for command " + Integer.toHexString(cmd));

                    if (status == BLECSEMBULKDEF_STATUS_OK) {

                        if(mDebug) Log.d(TAG, "Bulk result ok: command=" + cmd);

                        switch (cmd) {
                            case BLECSEMBULKDEF_COMMAND_OPEN_SESSION:
                                // hasData counts bytes after DATA0, so one payload byte means the
                                // frame must be at least 9 bytes long.
                                if (!hasData(bulkOut, 1)) break;

                                mSessionID = bulkOut[BLECSEMBULKDEF_DATAOFFSET_DATA0] & 0xff;

                                if(mDebug) Log.d(TAG, "Opened session " + mSessionID);

                                if(mMemoryAction != null) mMemoryAction.onSessionOpened();

                                break;

                            case BLECSEMBULKDEF_COMMAND_CLOSE_SESSION:
                                // From here on, requests carry 0xFF as their session byte until a
                                // new open-session answer arrives.
                                mSessionID = -1;
                                mMemoryInformation = null;
                                break;

                            case BLECSEMBULKDEF_COMMAND_GET_MEMORY_INFORMATION: {

                                // The 24 payload bytes are 4+2+2+2+2+4+4+4, matching the eight
                                // fields read below.
                                if (!hasData(bulkOut, 24)) break;

                                // Field order in the payload: flags, type count, page size, pages
                                // per sector, sectors per device, free space, total space and
                                // flash identification.
                                mMemoryInformation = new memoryInformation(
                                        PhysiologicalProfileDefinition.byteToU32(bulkOut, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 0),
                                        PhysiologicalProfileDefinition.byteToU16(bulkOut, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 4),
                                        PhysiologicalProfileDefinition.byteToU16(bulkOut, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 6),
                                        PhysiologicalProfileDefinition.byteToU16(bulkOut, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 8),
                                        PhysiologicalProfileDefinition.byteToU16(bulkOut, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 10),
                                        PhysiologicalProfileDefinition.byteToU32(bulkOut, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 12),
                                        PhysiologicalProfileDefinition.byteToU32(bulkOut, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 16),
                                        PhysiologicalProfileDefinition.byteToU32(bulkOut, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 20)
                                );

                                if(mDebug) Log.d(TAG, "Got memory information...");

                                if(mMemoryAction != null) mMemoryAction.onMemoryInfo(mMemoryInformation);

                                break;
                            }
                            case BLECSEMBULKDEF_COMMAND_GET_MEMORY_ALLOCATION_ARRAY:

                                // Copies mSectorsPerDevice bytes starting at DATA0; for example,
                                // 16 sectors copies frame bytes 8 to 23. Arrays.copyOfRange fills
                                // with zeros any part that lies past the end of the frame.
                                if(mMemoryInformation != null) {
                                    mMemoryAllocation = Arrays.copyOfRange(bulkOut, BLECSEMBULKDEF_DATAOFFSET_DATA0, BLECSEMBULKDEF_DATAOFFSET_DATA0 + mMemoryInformation.mSectorsPerDevice);

                                    if(mMemoryAction != null) mMemoryAction.onMemoryAllocation(mMemoryInformation, mMemoryAllocation);
                                }

                                break;

                            case BLECSEMBULKDEF_COMMAND_GET_MEMORY_CYCLE_ARRAY:

                                if(mMemoryInformation != null) {
                                    // Copies with the same length rule as the allocation array,
                                    // one byte per sector.
                                    mMemoryCycles = Arrays.copyOfRange(bulkOut, BLECSEMBULKDEF_DATAOFFSET_DATA0, BLECSEMBULKDEF_DATAOFFSET_DATA0 + mMemoryInformation.mSectorsPerDevice);

                                    if(mMemoryAction != null) mMemoryAction.onMemoryCycles(mMemoryInformation, mMemoryCycles);
                                }

                                break;

                            case BLECSEMBULKDEF_COMMAND_GET_ALLOCATION_FOR_TYPE:

                                if(mDebug) Log.d(TAG, "Got ALLOCATION FOR TYPE...");

                                // The 14 bytes are 2+1+1+4+4+1+1, the fields
                                // memoryAllocationForType reads. mMemoryInformation is passed
                                // along even when it is still null.
                                if (!hasData(bulkOut, 14)) break;

                                if(mMemoryAction != null) mMemoryAction.onMemoryAllocationForType(mMemoryInformation, new memoryAllocationForType(bulkOut));

                                break;

                            // Both pointer-setting commands share one acknowledgement callback,
                            // and no payload is read.
                            case BLECSEMBULKDEF_COMMAND_SET_RAW_POINTER:
                            case BLECSEMBULKDEF_COMMAND_SET_PER_TYPE_POINTER:
                                if(mDebug) Log.d(TAG, "Got set pointer acq...");

                                if(mMemoryAction != null) mMemoryAction.onMemoryReadPointerSet();

                                break;
                            case BLECSEMBULKDEF_COMMAND_GET_RAW_POINTER:

                                // Requires 6 payload bytes: a 32-bit row, then two single-byte
                                // values.
                                if (!hasData(bulkOut, 6)) break;

                                if(mDebug) Log.d(TAG, "Got memory pointer row=" + PhysiologicalProfileDefinition.byteToU32(bulkOut, BLECSEMBULKDEF_DATAOFFSET_DATA0));

                                if(mMemoryAction != null) mMemoryAction.onMemoryCurrentReadPointer(
                                        PhysiologicalProfileDefinition.byteToU32(bulkOut, BLECSEMBULKDEF_DATAOFFSET_DATA0),
                                        PhysiologicalProfileDefinition.byteToU8(bulkOut, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 4),
                                        PhysiologicalProfileDefinition.byteToU8(bulkOut, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 5));

                                break;

                            case     BLECSEMBULKDEF_COMMAND_READ_CURRENT_PAGE:
                            case     BLECSEMBULKDEF_COMMAND_INCREMENT_PAGE_COUNTER_AND_READ:

                                // This branching only chooses the log text; both page commands are
                                // delivered identically below.
                                if(cmd == BLECSEMBULKDEF_COMMAND_READ_CURRENT_PAGE) {
                                    if(mDebug) Log.d(TAG, "Got memory page...");
                                }
                                else if(cmd == BLECSEMBULKDEF_COMMAND_INCREMENT_PAGE_COUNTER_AND_READ)
                                {
                                    if(mDebug) Log.d(TAG, "Got next page...");
                                }

                                // The page length comes from mPageSize, so pages are dropped until
                                // memory information is cached. The current and total positions
                                // are the 16-bit header fields at offsets 4 and 6, not part of the
                                // page payload.
                                if(mMemoryAction != null && mMemoryInformation != null)
                                {
                                    byte[] page = Arrays.copyOfRange(bulkOut, BLECSEMBULKDEF_DATAOFFSET_DATA0, BLECSEMBULKDEF_DATAOFFSET_DATA0 + mMemoryInformation.mPageSize);

                                    mMemoryAction.onMemoryPage(page,
                                            PhysiologicalProfileDefinition.byteToU16(bulkOut, BLECSEMBULKDEF_DATAOFFSET_CURRENT_POSITION),
                                            PhysiologicalProfileDefinition.byteToU16(bulkOut, BLECSEMBULKDEF_DATAOFFSET_TOTAL_POSITION));
                                }
                                break;
                        }
                    } else {

                        // Non-OK statuses: most are only logged, and the three cases below act on
                        // page or session state.
                        if(mDebug) Log.d(TAG, "Bulk status=" + status + " command=" + cmd);

                        switch (status) {
                            // A page request that found no buffer is retried with a plain
                            // current-page read, even when the failed request was the increment
                            // variant, so the retry repeats the read without incrementing again.
                            case BLECSEMBULKDEF_STATUS_NO_BUFFER:
                                switch (cmd) {
                                    case BLECSEMBULKDEF_COMMAND_READ_CURRENT_PAGE:
                                    case BLECSEMBULKDEF_COMMAND_INCREMENT_PAGE_COUNTER_AND_READ:
                                        readCurrentPageReq();
                                        break;
                                }
                                break;

                            // A session-number mismatch is reported to the listener whatever the
                            // command was.
                            case BLECSEMBULKDEF_STATUS_COMMANDE_IDENTIFIER_NOT_MATCHING:
                                if (mMemoryAction != null) mMemoryAction.onSessionFailure();
                                break;

                            // These two statuses end a download only when they answer a page
                            // command; for any other command they are merely logged.
                            case BLECSEMBULKDEF_STATUS_NO_MEMORY_DEVICE:
                            case BLECSEMBULKDEF_STATUS_END_OF_DOWNLOAD:
                                switch (cmd) {
                                    case BLECSEMBULKDEF_COMMAND_READ_CURRENT_PAGE:
                                    case BLECSEMBULKDEF_COMMAND_INCREMENT_PAGE_COUNTER_AND_READ:

                                        if(mDebug) Log.d(TAG, "Got end of download!");

                                        if (mMemoryAction != null) mMemoryAction.onMemoryEOF();
                                        break;
                                }
                                break;
                        }
                    }

                }
            }
        }
    }

    /**
     * True when the frame holds at least count payload bytes after the 8-byte header; for example,
     * count 24 needs a length of 32 or more.
     */
    private static boolean hasData(byte[] data, int count) {
        return data.length >= BLECSEMBULKDEF_DATAOFFSET_DATA0 + count;
    }

    /**
     * Immutable view of one memory-information answer. The flag word is split into four booleans,
     * and the other values are kept as given. Its constructor is private, so only MemoryBulk
     * creates instances.
     */
    public class memoryInformation {

        public final boolean mIsWritable;
        public final boolean mIsPerType;
        public final boolean mHasFilenames;
        public final boolean mHasFolders;
        public final int mNbTypes;
        public final int mPageSize;
        public final int mPagesPerSector;
        public final int mSectorsPerDevice;
        public final int mFreeSpace;
        public final int mTotalSpace;
        public final int mFlashIdentifcation;

        private memoryInformation(
                int flags,
                int nbTypes,
                int pageSize,
                int pagesPerSector,
                int sectorsPerDevice,
                int freeSpeace,
                int totalSpace,
                int flashIdentifcation
        )
        {
            // Bit 0 is writable, bit 1 per-type, bit 2 filenames and bit 3 folders; flags 0x5, for
            // example, set mIsWritable and mHasFilenames.
            mIsWritable = (flags & BLECSEMBULKDEF_FLAGMASK_ISWRITABLE) != 0;
            mIsPerType = (flags & BLECSEMBULKDEF_FLAGMASK_ISPERTYPE) != 0;
            mHasFilenames = (flags & BLECSEMBULKDEF_FLAGMASK_HASFILENAMES) != 0;
            mHasFolders = (flags & BLECSEMBULKDEF_FLAGMASK_HASFOLDERS) != 0;

            mNbTypes = nbTypes;
            mPageSize = pageSize;
            mPagesPerSector = pagesPerSector;
            mSectorsPerDevice = sectorsPerDevice;
            mFreeSpace = freeSpeace;
            mTotalSpace = totalSpace;
            mFlashIdentifcation = flashIdentifcation;
        }
    }

    /**
     * Decoded answer to a per-type allocation request: the type number, the first and last page,
     * and the session and cycle bytes recorded at each end.
     */
    public class memoryAllocationForType {

        public final int mTypeNumber;
        public final int mFirstSessionCounter;
        public final int mFirstCycleCounter;
        public final int mFirstPage;
        public final int mLastPage;
        public final int mLastSessionCounter;
        public final int mLastCycleCounter;

        /**
         * Takes the whole response frame and reads at offsets relative to DATA0. The caller must
         * already have checked, with hasData(..., 14), that all fields are present.
         */
        private memoryAllocationForType(byte[] bulkinfo) {
            mTypeNumber = PhysiologicalProfileDefinition.byteToU16(bulkinfo, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 0);
            mFirstSessionCounter = PhysiologicalProfileDefinition.byteToU8(bulkinfo, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 2);
            mFirstCycleCounter = PhysiologicalProfileDefinition.byteToU8(bulkinfo, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 3);
            mFirstPage = PhysiologicalProfileDefinition.byteToU32(bulkinfo, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 4);
            mLastPage = PhysiologicalProfileDefinition.byteToU32(bulkinfo, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 8);
            mLastSessionCounter = PhysiologicalProfileDefinition.byteToU8(bulkinfo, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 12);
            mLastCycleCounter = PhysiologicalProfileDefinition.byteToU8(bulkinfo, BLECSEMBULKDEF_DATAOFFSET_DATA0 + 13);
        }
    }

    /**
     * Callbacks called from processCharacteristicNewData, one for each decoded answer kind.
     * onSessionFailure and onMemoryEOF come only from the non-OK status branch.
     */
    public interface memoryActions {
        void onSessionOpened();
        void onSessionFailure();
        void onMemoryInfo(memoryInformation memoryinfo);
        void onMemoryAllocation(memoryInformation information, byte[] allocation);
        void onMemoryCycles(memoryInformation information, byte[] cycles);
        void onMemoryAllocationForType(memoryInformation information, memoryAllocationForType allocationtype);
        void onMemoryReadPointerSet();
        /**
         * currentRow is the 32-bit pointer value; currentSession and currentLap are the two single
         * bytes after it.
         */
        void onMemoryCurrentReadPointer(int currentRow, int currentSession, int currentLap);
        void onMemoryEOF();
        /**
         * page is a fresh copy of mPageSize payload bytes. currentPosition and totalPosition are
         * the two 16-bit header fields.
         */
        void onMemoryPage(byte[] page,
                          int currentPosition,
                          int totalPosition);
    }
}
