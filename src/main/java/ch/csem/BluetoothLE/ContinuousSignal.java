/*
 * Decodes physiological signal samples sent over Bluetooth LE. A descriptor read from the
 * configuration characteristic lists the signals. Notifications from four or five continuous
 * characteristics are joined in order into one packet and split into timestamped samples for each
 * signal. processCharacteristicNewData handles each incoming value: it parses the descriptor and
 * enables notifications, or it fills 20-byte slots of mContinuousBuffer. processBuffer decodes a
 * finished packet using the signal list, and processContinuousBuffer passes each channel to the
 * listener for its name and to the wildcard listener. The descriptor has to be handled before
 * packets, because the signal list and the characteristic count decide how packets are sized and
 * read.
 */
package ch.csem.BluetoothLE;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 0x44053001-ec7c-4538-bdb2-9fe798331a7a : static signal descriptor
// 0x44053011-ec7c-4538-bdb2-9fe798331a7a : continuous signal (part 1)
// 0x44053012-ec7c-4538-bdb2-9fe798331a7a : continuous signal (part 2)
// 0x44053013-ec7c-4538-bdb2-9fe798331a7a : continuous signal (part 3)
// 0x44053014-ec7c-4538-bdb2-9fe798331a7a : continuous signal (part 4)
// 0x44053015-ec7c-4538-bdb2-9fe798331a7a : continuous signal (part 5)
//
public class ContinuousSignal {
    /**
     * Log tag for descriptor parse failures, built from the fully qualified class name.
     */
    private static final String TAG = ContinuousSignal.class.getName();
    private final boolean mDebug = false;


    /*******************************************************
     * Public Subclasses                                   *
     *******************************************************/
    public class Signal {
        /**
         * Position of this signal in the descriptor, which is also the channel index it takes in
         * each continuous packet.
         */
        public final int mIndex;
        public final int mIdentification;
        public final int mUnit;
        public final float mScaling;        // denormalization factor
        /**
         * Sample format code; it picks the byte width through getSignalSizeInByte and the decoding
         * branch in getRawSignalAtOffset.
         */
        public final int mFormat;
        public final float mSamplingFrequency;
        public final byte mFlags;

        /**
         * Reads one 16-byte block starting at offset: identifier at +0, unit at +2, format at +4,
         * signed scaling numerator at +5, scaling denominator at +9, sampling numerator at +11,
         * sampling denominator at +13 and flags at +15. The direct flags read past the array end
         * throws ArrayIndexOutOfBoundsException, which parseDescriptor catches.
         */
        private Signal(byte descriptor[], int offset, int index) {
            mIndex = index;

            // Parse the signal descriptor bytes
            mIdentification = PhysiologicalProfileDefinition.byteToU16(descriptor, offset + 0);
            mUnit = PhysiologicalProfileDefinition.byteToU16(descriptor, offset + 2);
            mFormat = PhysiologicalProfileDefinition.byteToU8(descriptor, offset + 2 + 2);
            int scalingN =  PhysiologicalProfileDefinition.byteToS32(descriptor, offset + 2 + 2 + 1);
            int scalingD = PhysiologicalProfileDefinition.byteToU16(descriptor, offset + 2 + 2 + 1 + 4);
            // A positive denominator gives a ratio, e.g. numerator 5 over 1000 yields 0.005. With
            // denominator 0 the numerator is used alone, and a pair that is all zero falls back to
            // 1 so values are left unscaled.
            if (scalingD > 0)
                mScaling = (float) scalingN / scalingD;
            else if (scalingN!=0)
                mScaling = (float) scalingN;
            else
                mScaling = 1.0f;

            int samplingN = PhysiologicalProfileDefinition.byteToU16(descriptor, offset + 2 + 2 + 1 + 4 + 2);
            int samplingD = PhysiologicalProfileDefinition.byteToU16(descriptor, offset + 2 + 2 + 1 + 4 + 2 + 2);
            // Same ratio rule as scaling but with no fallback for a zero numerator, e.g. 500 over
            // 2 gives 250, and 250 over 0 also gives 250.
            if (samplingD > 0)
                mSamplingFrequency = (float) samplingN / samplingD;
            else
                mSamplingFrequency = (float) samplingN;
            mFlags = descriptor[offset + 2 + 2 + 1 + 4 + 2 + 2 + 2];
        }

        public final String getSignalName() {
            return PhysiologicalProfileDefinition.signalIdentifierToString(mIdentification);
        }
        public final int getSignalSizeInByte() {
            return PhysiologicalProfileDefinition.getSampleSizeInBytes(mFormat);
        }
        // samples are stored big-endian in the continuous stream
        private final long getRawSignalAtOffset(byte data[], int byteoffset) {
            long result;
            // Unsigned formats mask every byte with 0xFF so no sign bits spread. For example,
            // bytes 0xFF 0x10 read as UINT16 give 65296, but as SINT16 the unmasked first byte
            // keeps its sign and gives -240.
            switch(mFormat) {
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_UINT8:
                    result = data[byteoffset+0] & 0xFF;
                    break;
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_UINT16:
                    result = ((data[byteoffset+0] & 0xFF) << 8) |
                            (data[byteoffset+1] & 0xFF);
                    break;
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_UINT24:
                    result = ((data[byteoffset+0] & 0xFF) << 16) |
                            ((data[byteoffset+1] & 0xFF) << 8) |
                            ((data[byteoffset+2] & 0xFF) << 0);
                    break;
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_UINT32:
                    // The int expression turns negative once the top bit is set, so the final
                    // 0xFFFFFFFFL mask widens it to long without a sign, e.g. 0x80000000 stays
                    // 2147483648.
                    result = (((data[byteoffset+0] & 0xFF) << 24) |
                            ((data[byteoffset+1] & 0xFF) << 16) |
                            ((data[byteoffset+2] & 0xFF) << 8) |
                            ((data[byteoffset+3] & 0xFF) << 0)) & 0xFFFFFFFFL;
                    break;
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_SINT8:
                    result = data[byteoffset+0];
                    break;
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_SINT16:
                    result = (data[byteoffset+0] << 8) |
                            (data[byteoffset+1] & 0xFF);
                    break;
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_SINT24:
                    // The first byte is left unmasked so its sign extends into the upper bits,
                    // e.g. bytes 0xFF 0xFF 0xFE give -2.
                    result = (data[byteoffset+0] << 16) |
                            ((data[byteoffset+1] & 0xFF) << 8) |
                            ((data[byteoffset+2] & 0xFF) << 0);
                    break;
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_SINT32:
                    result = (data[byteoffset+0] << 24) |
                            ((data[byteoffset+1] & 0xFF) << 16) |
                            ((data[byteoffset+2] & 0xFF) << 8) |
                            ((data[byteoffset+3] & 0xFF) << 0);
                    break;
                // An unrecognised format code reads no bytes and yields a raw value of 0.
                default:
                    result = 0;
                    break;
            }
            return result;
        }

        /**
         * Builds a one-line summary for logging; the unit is printed in hex padded with spaces,
         * not zeros.
         */
        public String toString() {
            String str="";
            str += String.format("ID=0x%04x=%s", mIdentification, getSignalName());
            str += String.format(" Unit=0x%4x Format=%d", mUnit, mFormat);
            str +=  String.format(" scaling=%f", mScaling);
            str += String.format(" frequency=%f", mSamplingFrequency);
            str += String.format(" flags=0x%x", mFlags);
            return str;
        }
    }

    /**
     * Samples decoded for one signal from one packet. The three lists are filled in step, so entry
     * i of each list belongs to the same sample.
     */
    public class streamedSignalSamplesBlock{
        public final ArrayList<Long> mRawValues = new ArrayList<Long>();
        public final ArrayList<Float> mValues = new ArrayList<Float>();  // already denormalized values
        public final ArrayList<Float> mTimeStamp = new ArrayList<Float>();  // sample time stamps
        public final Signal mSignal;
        private streamedSignalSamplesBlock(Signal channel_signal) {
            mSignal = channel_signal;
        }
    }

    /**
     * Result of one processBuffer call: one samples block per channel index seen, in descriptor
     * order, with capacity reserved for the current signal count.
     */
    public class streamedSignalsBlock {
        public final ArrayList<streamedSignalSamplesBlock> mChannels;
        private streamedSignalsBlock() {
            mChannels = new ArrayList<streamedSignalSamplesBlock>(getSignalCount());
        }
    }


    /**
     * Receives one signal's samples from a decoded packet. The lists passed in are the block's own
     * index-aligned lists, and each processBuffer call creates a fresh set.
     */
    @SuppressWarnings("WeakerAccess")
    public interface SignalListener {
        public void onSignalBlock(Signal signal, ArrayList<Float> timeStamps, ArrayList<Long> rawValue, ArrayList<Float> values);
    }

    /**
     * Called after every descriptor value handled by processCharacteristicNewData, whatever
     * parseDescriptor returned.
     */
    @SuppressWarnings("WeakerAccess")
    public interface SignalListUpdatedListener {
        public void onSignalListUpdated();
    }

    /*******************************************************
     * Private Members                                     *
     *******************************************************/

    // Device Descriptor Parameters
    private int mPreviousReferenceTimeStamp = 0;
    /**
     * Adds 65536 for each detected wrap of the 16-bit packet timestamp, so timestamps keep rising
     * across rollovers; it is only ever increased.
     */
    private long mTimestampOffset = 0;

    /**
     * Reference ticks per time unit for packet timestamps, taken from the descriptor header; it
     * stays 0 until a descriptor of at least 4 bytes is parsed.
     */
    private float mReferenceFrequency;
    /**
     * Null until the first descriptor of at least 4 bytes; each later descriptor replaces the list
     * rather than merging into it.
     */
    private List<Signal> mSignals = null;

    /**
     * Number of 20-byte notifications that make one packet. It is 0 until a descriptor arrives
     * while a service is present, then 4, or 5 when the fifth characteristic exists.
     */
    private int mContinuousCharacteristicCount = 0;

    /**
     * One listener per exact signal name, plus the wildcard key "*" for a listener that receives
     * every signal.
     */
    private final Map<String,SignalListener> mSignalnameToListener = new HashMap<String,SignalListener>();
    private final List<SignalListUpdatedListener> mSignalListUpdatedListener = new ArrayList<SignalListUpdatedListener>();


    /*******************************************************
     * Continuous Parsing                                  *
     *******************************************************/
    private byte[] mContinuousBuffer = null;
    /**
     * Slot index of the last chunk copied into mContinuousBuffer; a later chunk is accepted only
     * if it directly follows this slot.
     */
    private int mLastContinousCharacteristic = 0;


    /*******************************************************
     * Public Methods (Device Descriptor)                  *
     *******************************************************/
    public boolean parseDescriptor(byte [] SignalDescriptor) {
        // The layout is a 4-byte header holding the reference frequency as numerator and
        // denominator, followed by 16-byte signal blocks. A descriptor shorter than 4 bytes
        // returns false and keeps the previous signal list and frequency.
        boolean result = false;
        if ( SignalDescriptor.length >= 4 ) {
            // parse the reference signal frequency (U16/U16 => nom/denom)
            int refN = PhysiologicalProfileDefinition.byteToU16(SignalDescriptor, 0);
            int refD = PhysiologicalProfileDefinition.byteToU16(SignalDescriptor, 2);
            if ( refD > 0 )
                mReferenceFrequency = ((float) refN)/refD;
            else
                mReferenceFrequency = refN;

            // parse all signal description blocks
            int count = 0;
            int offset = 4;
            // The capacity is only a hint, because a trailing partial block still starts an
            // iteration.
            mSignals = new ArrayList<Signal>((SignalDescriptor.length-4)/16);
            result = true;

            // parse all signals
            try {
                // Each block's index is its position in the list. If a trailing partial block runs
                // past the end, the signals already parsed are kept but false is returned.
                while (offset < SignalDescriptor.length) {
                    Signal s = new Signal(SignalDescriptor,offset,count);
                    mSignals.add(s);
                    offset += 16;
                    count++;
                }
            } catch (ArrayIndexOutOfBoundsException e){
                result = false;
                Log.d(TAG,"Descriptor parsing: out of bound! " + e.toString());
            }
        }
        return result;
    }

    /*******************************************************
     * Getters                                             *
     *******************************************************/
    public final Signal getSignalAtIndex(int index) {
        // Index must not be negative. Returns null before any descriptor or past the last signal,
        // and processBuffer treats that as an unknown channel.
        return ( mSignals != null && index < mSignals.size() ) ? mSignals.get(index) : null;
    }

    public final int getSignalCount() {
        return ( mSignals != null ) ? mSignals.size() : 0;
    }

    public final float getReferenceFrequency() {
        return mReferenceFrequency;
    }

    /*******************************************************
     * Parsing Methods                                     *
     *******************************************************/
    public final streamedSignalsBlock processBuffer(final byte[] continuousData, final int datamax) {
        streamedSignalsBlock result = null;
        final int firstcharacteristicDatalength = 0;
        // Only the first datamax bytes count, clipped to the array length; a null array gives 0
        // and so a null result.
        final int dataEnd = (continuousData != null) ? Math.min(datamax, continuousData.length) : 0;
        // check consistency of buffer (need at least 2bytes time stamp)
        if ( (dataEnd > firstcharacteristicDatalength+2) && (continuousData != null) ) {


            // Compute the time stamp (with 16 bits roolOver)
            int refTS = PhysiologicalProfileDefinition.byteToU16(continuousData, 0);
            // A small timestamp right after a large one is taken as a 16-bit wrap, e.g. previous
            // 0xFF00 then 0x0010 adds 65536. A drop that falls between those bounds is not a wrap,
            // and the first packet is compared against 0.
            if (refTS < 0x1000 && mPreviousReferenceTimeStamp > 0x8000)
                mTimestampOffset += 65536;
            mPreviousReferenceTimeStamp = refTS;

            // Parse all channels
            int continuousOffset = 0+firstcharacteristicDatalength;
            continuousOffset += 2; // jump after the TS (first 2 bytes)
            // A block is returned even when no channel follows, so a non-null result may hold no
            // channels.
            result = new streamedSignalsBlock();

            // The channel index comes only from the order of headers, because a channel header
            // carries no signal number.
            int channelIndex = 0;
            // while there is data and the channel header is not the 0xFF end marker
            while ((continuousOffset < dataEnd -1) && ((continuousData[continuousOffset] & 0xFF) != 0xff)  ) {
                // parse the current channel  index to get his length and his type relative to TS represented in this channels
                int channelLength = PhysiologicalProfileDefinition.byteToU8(continuousData, continuousOffset) & 0x7F;
                boolean hasTS = (continuousData[continuousOffset] & 0x80) != 0;
                int channelTimeStampOffset = 0;
                continuousOffset++;

                if ( hasTS ) {
                    // A timestamp offset cut off by the end of the data stops parsing of the whole
                    // packet.
                    if (continuousOffset + 2 > dataEnd)
                        break;
                    channelTimeStampOffset = PhysiologicalProfileDefinition.byteToS16(continuousData, continuousOffset);
                    continuousOffset += 2;
                }

                // Parse the current Channel Block
                Signal currentSignal = getSignalAtIndex(channelIndex);
                if ( currentSignal != null ) {
                    int sampleNumber = 0;
                    streamedSignalSamplesBlock curSignalSamples;

                    // Get the current Signal Sample Block from the Result
                    if (result.mChannels.size() <= channelIndex) {
                        // The first visit to an index appends its block. Because indices start at
                        // 0 and rise by one, the list position always equals the channel index.
                        curSignalSamples = new streamedSignalSamplesBlock(currentSignal);
                        result.mChannels.add(curSignalSamples);
                    } else
                        curSignalSamples = result.mChannels.get(channelIndex);


                    // while there is data in this channel
                    final int sampleSize = currentSignal.getSignalSizeInByte();
                    // Samples are read until the channel length is used up, the data ends, or the
                    // format size is not positive, e.g. a length of 6 with a 2-byte format gives
                    // three samples.
                    while((sampleSize > 0) && (continuousOffset + sampleSize <= dataEnd) && (channelLength > 0)) {
                        // Parse the samples that are stored in the current channel
                        long curSample = currentSignal.getRawSignalAtOffset(continuousData, continuousOffset);
                        continuousOffset += sampleSize;
                        channelLength -= sampleSize;

                        // Compute Timestamp
                        float curTimeStamp = (float) (mTimestampOffset + refTS + channelTimeStampOffset) / getReferenceFrequency() + (float) sampleNumber / currentSignal.mSamplingFrequency;

                        //Save
                        curSignalSamples.mTimeStamp.add(curTimeStamp);
                        // Timestamp is the packet time in reference ticks plus the channel offset,
                        // divided by the reference frequency, plus the sample's position divided
                        // by the sampling frequency. E.g. ticks 1000, offset -10, reference 1000
                        // and sampling 100 give 0.99 for sample 0 and 1.01 for sample 2.
                        curSignalSamples.mRawValues.add(curSample);
                        // The scaled value is raw times mScaling, e.g. raw 2000 with scaling 0.005
                        // gives 10.0.
                        curSignalSamples.mValues.add((float) curSample * currentSignal.mScaling);
                        sampleNumber++;
                    }
                } else { // we skip the channel that we do not understand
                    // An index with no signal is skipped whole by its header length. This only
                    // happens when no signals are known, since the index wraps at the signal
                    // count.
                    continuousOffset += channelLength;
                }

                // increment the channel index
                channelIndex++;
                // Channels follow descriptor order and wrap back to signal 0, so a signal seen
                // again in the same packet appends to the same samples block. With no descriptor
                // parsed, or one without signal blocks, every channel is skipped by its length.
                if (channelIndex >= getSignalCount())
                    channelIndex = 0;
            }
        }

        return result;
    }

    /**
     * Asks the service to read the configuration characteristic, whose value
     * processCharacteristicNewData then parses as the descriptor.
     */
    public void requestDeviceDescriptors(BluetoothLEservice bluetoothLEservice) {
        bluetoothLEservice.readCharacteristic(PhysiologicalProfileDefinition.CSEM_UUID_CONTINUOUS_CHAR_CONFIGURATION);
    }

    /*******************************************************
     * Listener Management                                 *
     *******************************************************/
    public void setListener(String signalName, SignalListener listener) {
        // A null name registers the wildcard listener. A later call with the same name replaces
        // the earlier listener, and a null listener stops callbacks for that name.
        if (signalName != null)
            mSignalnameToListener.put(signalName, listener);
        else
            mSignalnameToListener.put("*",listener);
    }

    public void setSignalListUpdaterListener(SignalListUpdatedListener listener) {
        // Listeners are only ever added; one added twice is notified twice.
        mSignalListUpdatedListener.add(listener);
    }

    private void processContinuousBuffer(byte[] continuousBuffer, int validLength) {
        // Each channel goes first to the listener for its name, then to the wildcard one, and both
        // get the same list objects.
        streamedSignalsBlock signals = processBuffer(continuousBuffer, validLength);
        if ( signals == null )
            return;
        for ( streamedSignalSamplesBlock signal: signals.mChannels ) {
            SignalListener l = mSignalnameToListener.get(signal.mSignal.getSignalName());
            if ( l != null )
                l.onSignalBlock(signal.mSignal, signal.mTimeStamp, signal.mRawValues, signal.mValues);
            SignalListener lw = mSignalnameToListener.get("*");
            if ( lw != null )
                lw.onSignalBlock(signal.mSignal, signal.mTimeStamp, signal.mRawValues, signal.mValues);
        }
    }

    private void copyToContinuousSlot(byte[] data, int slot) {
        // Each characteristic owns a 20-byte slot, e.g. slot 3 starts at byte 60. The copy is
        // clipped to the data, the slot and the buffer end, and a shorter chunk leaves the rest of
        // its slot at zero.
        int offset = slot * 20;
        int length = Math.min(data.length, Math.min(20, mContinuousBuffer.length - offset));
        if (length > 0)
            System.arraycopy(data, 0, mContinuousBuffer, offset, length);
    }

    /**
     * Routes one characteristic value by UUID, compared ignoring case. The configuration value is
     * the descriptor; continuous values are assembled only in the order 1, 2, 3, 4 and then 5 if
     * present, and a chunk out of order is dropped.
     */
    public void processCharacteristicNewData(BluetoothLEservice bluetoothLEservice, String uuid, byte[] data) {
        if ( uuid.equalsIgnoreCase(PhysiologicalProfileDefinition.CSEM_UUID_CONTINUOUS_CHAR_CONFIGURATION) ) {
            // Parse the descriptors
            parseDescriptor(data);

            // Enable notification of all continuous signals if there is an IGD to work with
            if ( bluetoothLEservice != null ) {
                bluetoothLEservice.setCharacteristicNotification(PhysiologicalProfileDefinition.CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS1, true);
                bluetoothLEservice.setCharacteristicNotification(PhysiologicalProfileDefinition.CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS2, true);
                bluetoothLEservice.setCharacteristicNotification(PhysiologicalProfileDefinition.CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS3, true);
                bluetoothLEservice.setCharacteristicNotification(PhysiologicalProfileDefinition.CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS4, true);
                // The first four continuous characteristics are enabled unconditionally, the fifth
                // only if the service reports it.
                mContinuousCharacteristicCount = 4;

                if (bluetoothLEservice.hasCharacteristic(PhysiologicalProfileDefinition.CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS5)) {
                    mContinuousCharacteristicCount = 5;
                    bluetoothLEservice.setCharacteristicNotification(PhysiologicalProfileDefinition.CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS5, true);
                }
            }

            // ----- inform the listener that the new list is ready -----
            for (SignalListUpdatedListener ll : mSignalListUpdatedListener)
                ll.onSignalListUpdated();
        } else if (uuid.equalsIgnoreCase(PhysiologicalProfileDefinition.CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS1)) {
            // An unfinished packet is still decoded over the slots filled so far, e.g. after slots
            // 0 and 1 only the first 40 bytes.
            if ( mContinuousBuffer != null ) {
                //initiate a new packet for the first continuous characteristic : means that previous buffer was not completed
                // it is not normal thus this can mainly append on the first run
                processContinuousBuffer(mContinuousBuffer, (mLastContinousCharacteristic + 1) * 20);
                mContinuousBuffer = null;
            }

            // this is the begin of a packet, so clear and create accorting buffer
            mContinuousBuffer = new byte[mContinuousCharacteristicCount * 20];
            copyToContinuousSlot(data, 0);
            mLastContinousCharacteristic = 0;
        } else if (uuid.equalsIgnoreCase(PhysiologicalProfileDefinition.CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS2)) {
            // Accepted only right after slot 0. Otherwise the chunk is ignored, and later slots
            // are refused until characteristic 1 starts a new packet.
            if ((mLastContinousCharacteristic == 0) && (mContinuousBuffer != null)) {
                copyToContinuousSlot(data, 1);
                mLastContinousCharacteristic = 1;
            }
        } else if (uuid.equalsIgnoreCase(PhysiologicalProfileDefinition.CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS3)) {
            if ((mLastContinousCharacteristic == 1)  && (mContinuousBuffer != null)) {
                copyToContinuousSlot(data, 2);
                mLastContinousCharacteristic = 2;
            }
        } else if (uuid.equalsIgnoreCase(PhysiologicalProfileDefinition.CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS4)) {
            if ((mLastContinousCharacteristic == 2)  && (mContinuousBuffer != null)) {
                copyToContinuousSlot(data, 3);
                mLastContinousCharacteristic = 3;
                // With four characteristics the packet ends here and is decoded over all 80 bytes;
                // with five it waits for the fifth.
                if (mContinuousCharacteristicCount == 4) {
                    // That was the last characteristic, so the packet is complete, let process it
                    processContinuousBuffer(mContinuousBuffer, (mLastContinousCharacteristic + 1) * 20);
                    mContinuousBuffer = null;
                }
            }
        } else if (uuid.equalsIgnoreCase(PhysiologicalProfileDefinition.CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS5)) {
            // In four-characteristic mode this chunk is ignored, because the buffer was cleared
            // after slot 3.
            if ((mLastContinousCharacteristic == 3)  && (mContinuousBuffer != null)) {
                copyToContinuousSlot(data, 4);
                mLastContinousCharacteristic = 4;
                if (mContinuousCharacteristicCount == 5) {
                    // That was the last characteristic, so the packet is complete, let process it
                    processContinuousBuffer(mContinuousBuffer, (mLastContinousCharacteristic + 1) * 20);
                    mContinuousBuffer = null;
                }
            }
        }
    }

    public boolean hasSignal(String name) {
        boolean result = false;
        // Matching here ignores case, while listener lookup by name is exact. Before any
        // descriptor there is no signal to find.
        if (mSignals == null)
            return false;
        for (Signal curSignal : mSignals) {
            if ( curSignal.getSignalName().equalsIgnoreCase(name)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
