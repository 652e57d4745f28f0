/*
 * Decodes one raw flash page into timestamped samples grouped by channel. Pages that are all 0xFF,
 * shorter than the fixed header, failing the CRC check, or with a truncated timestamp header
 * return null. Otherwise the page header gives identification bytes, flags and an optional base
 * timestamp with divider and remainder. A list of packets follows, each with flags, channel,
 * count, an optional time delta and interval, then its samples. Results are appended to the
 * OFSblock passed in, or to a new one, and toJSON renders a block as nested JSON arrays.
 */
package ch.csem.BluetoothLE;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class MemoryOFSparser {

    private static final String TAG = "MemoryOFSparser";

    /**
     * One decoded page, or several if the same instance is passed to successive calls. The page
     * fields are overwritten each call, while channels and their values keep growing.
     */
    public static class OFSblock {
        public int pageType;
        public int pageSectorCycle;
        public int pageSessionCycle;
        public ArrayList<channel> channels = new ArrayList<channel>();

        /**
         * Samples for one channel id, kept in the order they were decoded.
         */
        public class channel {
            public int id;
            public ArrayList<value> values = new ArrayList<value>();

            private channel() {}

            /**
             * Appends a single sample with its time already converted to milliseconds.
             */
            private void addValue(long TimeStampMillis, int value1) {
                value newValue = new value();
                newValue.timeStampMillis = TimeStampMillis;
                newValue.value = value1;

                values.add(newValue);
            }

            /**
             * Produces, for example, { "id":3,"data":[[1000700,12],[1000800,15]]}. Only numbers
             * are inserted, so no escaping is needed.
             */
            public final String toJSON() {
                String out = "{ \"id\":" + id + ",\"data\":[";
                boolean isFirst = true;

                for(value val : values) {
                    if(isFirst) isFirst = false;
                    else out += ",";
                    out += val.toJSON();

                }

                out += "]}";
                return out;
            }
        }

        public class value {
            public long timeStampMillis;
            public int value;

            /**
             * Renders a sample as a two-element array: milliseconds first, then the value.
             */
            public final String toJSON() {
                return "["+timeStampMillis+","+value+"]";
            }
        }

        /**
         * Appends without checking for a duplicate id; processRawMemoryPage searches the existing
         * channels before calling this.
         */
        private channel addChannel(int id) {
            channel newchannel = new channel();
            newchannel.id = id;
            channels.add(newchannel);
            return newchannel;
        }

        /**
         * Produces a JSON array of channel objects; a block with no channels gives "[]".
         */
        public final String toJSON() {
            String out = "[";
            boolean isFirst = true;

            for(channel chan : channels) {
                if(isFirst) isFirst = false;
                else out += ",";
                out += chan.toJSON();
            }

            out += "]";
            return out;
        }
    }

    /**
     * Returns the filled block, or null for blank or rejected pages. When outOFS is null, a new
     * block is created.
     */
    public static final OFSblock processRawMemoryPage(byte[] memoryData, OFSblock outOFS) {

        // Only a page where every byte is 0xFF counts as blank; an empty array also counts as
        // blank and returns null.
        boolean isBlank = true;

        for(byte b : memoryData) {
            if(b != (byte)0xFF) {
                isBlank = false;
                break;
            }
        }

        if(!isBlank) {
            // The 6 bytes are 2 for the CRC, 3 for the identifier and 1 for the flags, which are
            // read without further checks below.
            if (memoryData.length < 6) {
                Log.d(TAG, "Page too short: " + memoryData.length);
                return null;
            }

            int headerCrc16;
            // The stored CRC is big-endian. A value of 0 skips the check; any other value must
            // equal crc16.crc16 computed over bytes 2 to the end.
            headerCrc16 = ((memoryData[0] & 0xff) << 8) | ((memoryData[1] & 0xff) << 0);
            if(headerCrc16 != 0) {
                int localCrc16 = crc16.crc16(Arrays.copyOfRange(memoryData, 2, memoryData.length));
                if (localCrc16 != headerCrc16) {
                    Log.d(TAG, "Page CRC16 mismatch: expected " + headerCrc16 + " got " + localCrc16);
                    return null;
                }
            }

            int readIndex = 0;
            int ofspageTimestamp0 = 0;
            int ofspageTimestampDivider = 0;
            int ofspageTimestampReminder = 0;
            byte ofspageVersion = 0;
            byte ofspageFlags;

            if(outOFS == null) {
                outOFS = new OFSblock();
            }
            readIndex += 2; // Skip CRC

            // Page identifier
            outOFS.pageType = memoryData[readIndex + 0] & 0xff;
            outOFS.pageSectorCycle = memoryData[readIndex + 1] & 0xff;
            outOFS.pageSessionCycle = memoryData[readIndex + 2] & 0xff;
            readIndex += 3;

            ofspageFlags = memoryData[readIndex + 0];
            readIndex += 1;

            // Page flags: bit 0 means a timestamp is present, bits 1-2 give the divider/remainder
            // width code, and bits 3-4 give the version. For example, 0x05 has a timestamp, width
            // code 2 (two 16-bit fields, 8 header bytes in total) and version 0.
            ofspageVersion = (byte) ((ofspageFlags >> 3) & 0x3);
            if ((ofspageFlags & 1) != 0) {
                // Needs 4 timestamp bytes plus 4 more for width code 2, 2 more for code 1, and
                // none for codes 0 and 3.
                if (!hasBytes(memoryData, readIndex, 4 + ((((ofspageFlags >> 1) & 3) == 2) ? 4 : ((((ofspageFlags >> 1) & 3) == 1) ? 2 : 0)))) {
                    Log.d(TAG, "Page header truncated!");
                    return null;
                }
                // The base timestamp is a big-endian 32-bit value. The ×1000 at the sample step
                // treats it as whole units of the millisecond field divided by 1000.
                ofspageTimestamp0 = ((memoryData[readIndex + 0] & 0xff) << 24) |
                        ((memoryData[readIndex + 1] & 0xff) << 16) |
                        ((memoryData[readIndex + 2] & 0xff) << 8) |
                        ((memoryData[readIndex + 3] & 0xff) << 0);
                readIndex += 4;

                switch ((ofspageFlags >> 1) & 3) {
                    case 1: // 8 bits
                        ofspageTimestampDivider = memoryData[readIndex + 0] & 0xff;
                        ofspageTimestampReminder = memoryData[readIndex + 1] & 0xff;
                        readIndex += 2;
                        break;

                    case 2: // 16 bits
                        ofspageTimestampDivider = ((memoryData[readIndex + 0] & 0xff) << 8) |
                                ((memoryData[readIndex + 1] & 0xff) << 0);
                        readIndex += 2;
                        ofspageTimestampReminder = ((memoryData[readIndex + 0] & 0xff) << 8) |
                                ((memoryData[readIndex + 1] & 0xff) << 0);
                        readIndex += 2;
                        break;

                    default:
                        ofspageTimestampDivider = 0;
                        ofspageTimestampReminder = 0;
                        break;
                }
            }

            boolean decodingFailure = false;
            // Keeping readIndex below length - 3 leaves at least 4 bytes, so the three
            // packet-header reads stay in range. A decoding failure stops every later packet.
            while (readIndex < memoryData.length-3 && !decodingFailure) {

                byte packetFlags = memoryData[readIndex + 0];
                int packetChannelID = memoryData[readIndex + 1] & 0xff;
                int packetSampleCountOrByteCount = memoryData[readIndex + 2] & 0xff;
                // Packet flags: bits 0-2 give the sample size code, bit 3 means timestamp
                // compression is present, bit 4 selects a 16-bit delta and bit 5 a 16-bit
                // interval.
                int packetSampleSize = packetFlags & 0x7;

                // Check for terminator
                if (packetFlags == -1 && packetChannelID == 0xff && packetSampleCountOrByteCount == 255) break;
                readIndex += 3;

                // Timestamp compression
                int packetTimestampDelta0 = 0;
                int packetInterval = 0;
                double curtimeOffset = 0;

                if ((packetFlags & (1 << 3)) != 0) {
                    // Each field takes 2 bytes if its width bit is set, otherwise 1. For example,
                    // flags 0x38 need 4 bytes and 0x08 need 2.
                    int compressionSize = (((packetFlags & (2 << 3)) != 0) ? 2 : 1) + (((packetFlags & (4 << 3)) != 0) ? 2 : 1);
                    if (!hasBytes(memoryData, readIndex, compressionSize)) {
                        decodingFailure = true;
                        Log.d(TAG, "Packet header truncated! Bailing out!");
                        break;
                    }
                    if ((packetFlags & (2 << 3)) != 0) {
                        // 16bit for timestamp
                        packetTimestampDelta0 = ((memoryData[readIndex + 0] & 0xff) << 8) | ((memoryData[readIndex + 1] & 0xff) << 0);
                        // Sign-extends the 16-bit delta, so 0xFFFE becomes -2.
                        if ((packetTimestampDelta0 & 0x8000) != 0) {
                            packetTimestampDelta0 = packetTimestampDelta0 - 0x10000;
                        }
                        readIndex += 2;
                    } else {
                        // 8bit for timestamp
                        packetTimestampDelta0 = memoryData[readIndex];
                        readIndex += 1;
                    }

                    // The 8-bit delta above keeps Java's signed byte range of -128..127, while the
                    // interval is unsigned in both widths.
                    if ((packetFlags & (4 << 3)) != 0) {
                        // 16bit for interval
                        packetInterval = ((memoryData[readIndex + 0] & 0xff) << 8) | ((memoryData[readIndex + 1] & 0xff) << 0);
                        readIndex += 2;
                    } else {
                        // 8bit for interval
                        packetInterval = memoryData[readIndex] & 0xff;
                        readIndex += 1;
                    }
                }

                // With a divider, the remainder and delta are fractions of a unit. For example,
                // divider 100, remainder 50 and delta 20 give an offset of 0.7. Without a divider,
                // the delta counts whole units.
                if (ofspageTimestampDivider > 0) {
                    curtimeOffset += ((double) ofspageTimestampReminder / ofspageTimestampDivider);
                    curtimeOffset += ((double) packetTimestampDelta0 / ofspageTimestampDivider);
                } else {
                    curtimeOffset += packetTimestampDelta0;
                }

                // Search the channel
                OFSblock.channel curChannel = null;

                // Samples are stored only when the packet has a positive interval or exactly one
                // sample, and its channel id is neither 0 nor 0xFF. Otherwise they are still read,
                // so readIndex advances, but they are discarded.
                if((packetInterval > 0 || packetSampleCountOrByteCount == 1) && packetChannelID != 0 && packetChannelID != 0xff) {
                    // If there is only one data, no interval is required (so NO real sampling rate) - so we can store it it!

                    for (OFSblock.channel dbc : outOFS.channels) {
                        if (dbc.id == packetChannelID) {
                            curChannel = dbc;
                            break;
                        }
                    }
                    // A channel id seen for the first time gets a new channel, so each id appears
                    // at most once in the block.
                    if (curChannel == null) {
                        curChannel = outOFS.addChannel(packetChannelID);
                        curChannel.id = packetChannelID;
                    }
                }

                // Used only by version 1, where the count byte is a byte length. Version 0 treats
                // the count as a number of samples, and for versions 2 and 3 the loop below does
                // not run.
                int readIndexEndSamples = readIndex + packetSampleCountOrByteCount;

                for(int sampleIndex = 0;
                    ((ofspageVersion == 0 && sampleIndex < packetSampleCountOrByteCount) || // Number of samples
                            (ofspageVersion == 1 && readIndex < readIndexEndSamples)); // Number of bytes
                    sampleIndex++) {

                    int value = 0;

                    // Samples are big-endian. Code 0 reads one signed byte, 2 a signed 16-bit
                    // value, 3 an unsigned 24-bit value and 4 a 32-bit int. Codes 5 to 7 stop
                    // decoding.
                    switch (packetSampleSize) {
                        case 0:
                            if (!hasBytes(memoryData, readIndex, 1)) { decodingFailure = true; break; }
                            value = memoryData[readIndex];
                            readIndex += 1;
                            break;
                        case 1:
                            readIndex += (sampleIndex & 1) > 0 ? 2 : 1;
                            break;
                        case 2:
                            if (!hasBytes(memoryData, readIndex, 2)) { decodingFailure = true; break; }
                            value = (memoryData[readIndex + 0] << 8) | (memoryData[readIndex + 1] & 0xff);
                            readIndex += 2;
                            break;
                        case 3:
                            if (!hasBytes(memoryData, readIndex, 3)) { decodingFailure = true; break; }
                            value = ((memoryData[readIndex + 0] & 0xff) << 16) | ((memoryData[readIndex + 1] & 0xff) << 8) | ((memoryData[readIndex + 2] & 0xff) << 0);
                            readIndex += 3;
                            break;
                        case 4:
                            if (!hasBytes(memoryData, readIndex, 4)) { decodingFailure = true; break; }
                            value = ((memoryData[readIndex + 0] & 0xff) << 24) | ((memoryData[readIndex + 1] & 0xff) << 16) | ((memoryData[readIndex + 2] & 0xff) << 8) | ((memoryData[readIndex + 3] & 0xff) << 0);
                            readIndex += 4;
                            break;
                        default:
                            decodingFailure = true;
                            Log.d(TAG, "Sample decoding: unsupported sample size! Bailing out!");
                            break;
                    }

                    // A break inside the switch only leaves the switch, so this line ends the
                    // sample loop, and the while condition then stops the page.
                    if (decodingFailure) break;

                    if (curChannel != null) {
                        // The int base plus the double offset is multiplied by 1000 and truncated
                        // to long; a base of 1000 with offset 0.7 gives 1000700.
                        curChannel.addValue((long) ((ofspageTimestamp0 + curtimeOffset) * 1000), value);
                    }

                    // Each sample moves the time by one interval, scaled by the divider if there
                    // is one. For example, interval 10 with divider 100 adds 0.1, which is 100 ms.
                    if (packetInterval > 0) {
                        if (ofspageTimestampDivider > 0) {
                            curtimeOffset += ((double) packetInterval / ofspageTimestampDivider);
                        } else {
                            curtimeOffset += packetInterval;
                        }
                    }
                }

            }

            // After a decoding failure, samples already added stay in the block, and the block is
            // still returned rather than null.
            return outOFS;
        }
        else {
            Log.d(TAG, "Page is blank!");
            return null;
        }
    }

    /**
     * Rejects negative indexes, and allows index + count to equal the length, since the range end
     * is exclusive.
     */
    private static boolean hasBytes(byte[] data, int index, int count) {
        return index >= 0 && index + count <= data.length;
    }

}
