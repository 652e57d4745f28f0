/*
 * Holds the fixed vocabulary for talking to a Bluetooth LE physiological sensor: characteristic
 * and service UUID strings, numeric codes for sample formats and physical units, and static
 * helpers that turn those codes and raw byte payloads into usable values. The class keeps no
 * state, so call order does not matter. signalIdentifierToString and signalUnitsToString map
 * numeric codes to display text. getSampleSizeInBytes tells how many bytes one sample of a format
 * takes. The byteTo... helpers decode big-endian integers and IEEE-754 single floats from a byte
 * array at a caller-supplied offset.
 */
package ch.csem.BluetoothLE;

/**
 * Defines IDs and similar elements of physiological profile
 */
public class PhysiologicalProfileDefinition {
    /**
     * Standard characteristic UUIDs are written as full 128-bit strings in lowercase 8-4-4-4-12
     * form, the layout java.util.UUID.toString produces, so a lookup by string must use the same
     * case and layout.
     */
    public static final String BT_UUID_BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

    public static final String BT_UUID_DEVICEINFORMATION_HARDWAREREVISIONSTRING = "00002a27-0000-1000-8000-00805f9b34fb";
    public static final String BT_UUID_DEVICEINFORMATION_FIRMWAREREVISIONSTRING = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String BT_UUID_DEVICEINFORMATION_SOFTWAREREVISIONSTRING = "00002a28-0000-1000-8000-00805f9b34fb";
    // time service
    public static final String BT_UUID_TIME_CHAR_CURRENT = "00002a2b-0000-1000-8000-00805f9b34fb";
    public static final String BT_UUID_TIME_CHAR_LOCAL = "00002a0f-0000-1000-8000-00805f9b34fb";
    // user data service
    public static final String BT_UUID_UDS_GENDER = "00002a8c-0000-1000-8000-00805f9b34fb";
    /**
     * Each user data constant names a single characteristic; no service UUID is defined for this
     * group, unlike the bulk memory, continuous and processed groups below.
     */
    public static final String BT_UUID_UDS_AGE = "00002a80-0000-1000-8000-00805f9b34fb";
    public static final String BT_UUID_UDS_HEIGHT = "00002a8e-0000-1000-8000-00805f9b34fb";
    public static final String BT_UUID_UDS_WEIGHT = "00002a98-0000-1000-8000-00805f9b34fb";


    // generic bulk memory
    public static final String CSEM_UUID_BULKMEMORY_SERVICE = "44055000-ec7c-4538-bdb2-9fe798331a7a";
    /**
     * The vendor UUIDs share every group but the first; bulk memory sits at 44055xxx, with the
     * service at 5000, the command characteristic at 5001 and the data characteristic at 5002.
     */
    public static final String CSEM_UUID_BULKMEMORY_CHAR_DATA = "44055002-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_BULKMEMORY_CHAR_COMMAND = "44055001-ec7c-4538-bdb2-9fe798331a7a";

    // streaming/recording profile
    public static final String CSEM_UUID_CONTINUOUS_SERVICE = "44053000-ec7c-4538-bdb2-9fe798331a7a";

    /**
     * The five continuous characteristics are numbered 3011 through 3015, matching the suffix 1 to
     * 5 in their names.
     */
    public static final String CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS1 = "44053011-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS2 = "44053012-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS3 = "44053013-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS4 = "44053014-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_CONTINUOUS_CHAR_CONTINUOUS5 = "44053015-ec7c-4538-bdb2-9fe798331a7a";
    /**
     * Configuration, mask and control characteristics use separate ranges (3001, 3310 and 3311,
     * 3300) from the data characteristics, so all UUIDs in this group stay distinct.
     */
    public static final String CSEM_UUID_CONTINUOUS_CHAR_CONFIGURATION = "44053001-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_CONTINUOUS_CHAR_STREAMING_MASK = "44053310-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_CONTINUOUS_CHAR_SRECORDING_MASK = "44053311-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_CONTINUOUS_CHAR_DEVICE_CONTROL = "44053300-ec7c-4538-bdb2-9fe798331a7a";

    // highlevel events profile
    public static final String CSEM_UUID_PROCESSED_SERVICE = "44051000-ec7c-4538-bdb2-9fe798331a7a";

    /**
     * Description n ends in 110n and measurement n in 120n, so the two sets line up by index for n
     * from 1 to 5.
     */
    public static final String CSEM_UUID_PROCESSED_CHAR_DESCRIPTION1 = "44051101-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_PROCESSED_CHAR_DESCRIPTION2 = "44051102-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_PROCESSED_CHAR_DESCRIPTION3 = "44051103-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_PROCESSED_CHAR_DESCRIPTION4 = "44051104-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_PROCESSED_CHAR_DESCRIPTION5 = "44051105-ec7c-4538-bdb2-9fe798331a7a";

    public static final String CSEM_UUID_PROCESSED_CHAR_MEASUREMENT1 = "44051201-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_PROCESSED_CHAR_MEASUREMENT2 = "44051202-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_PROCESSED_CHAR_MEASUREMENT3 = "44051203-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_PROCESSED_CHAR_MEASUREMENT4 = "44051204-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_PROCESSED_CHAR_MEASUREMENT5 = "44051205-ec7c-4538-bdb2-9fe798331a7a";

    /**
     * Control and status use 1300 and 1301; the user marker pair uses 1321 for the code and 1322
     * for the string, the reverse of their declaration order.
     */
    public static final String CSEM_UUID_PROCESSED_DEVICE_CONTROL = "44051300-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_PROCESSED_DEVICE_STATUS = "44051301-ec7c-4538-bdb2-9fe798331a7a";

    public static final String CSEM_UUID_PROCESSED_USER_MARKER_STRING = "44051322-ec7c-4538-bdb2-9fe798331a7a";
    public static final String CSEM_UUID_PROCESSED_USER_MARKER_CODE = "44051321-ec7c-4538-bdb2-9fe798331a7a";
    
    
    
    /**
     * Sample data format for data series in streaming/recording profile.
     * */
    // Byte-aligned unsigned integer
    public static final int SAMPLE_FORMAT_UINT8 = 0x04;
    /**
     * These format codes are case labels in getSampleSizeInBytes, so they must stay compile-time
     * constants with distinct values; a format missing from that switch is sized as one byte.
     */
    public static final int SAMPLE_FORMAT_UINT16 = 0x06;
    public static final int SAMPLE_FORMAT_UINT24 = 0x07;
    public static final int SAMPLE_FORMAT_UINT32 = 0x08;

    // Byte-aligned signed integer, 2’s complement
    public static final int SAMPLE_FORMAT_SINT8 = 0x0C;
    /**
     * Each signed code is its unsigned counterpart plus 8: 0x04 to 0x0C, 0x06 to 0x0E, 0x07 to
     * 0x0F, 0x08 to 0x10.
     */
    public static final int SAMPLE_FORMAT_SINT16 = 0x0E;
    public static final int SAMPLE_FORMAT_SINT24 = 0x0F;
    public static final int SAMPLE_FORMAT_SINT32 = 0x10;

    // IEEE-754-1985 floating point - 1 sign bit, 8/11 exponent bits, rest mantissa (incl. implicit leading bit)
    public static final int SAMPLE_FORMAT_FLOAT754_32 = 0x14;
    /**
     * The 64-bit format is the only one sized at 8 bytes; byteToFloat754simple reads only the
     * 32-bit layout.
     */
    public static final int SAMPLE_FORMAT_FLOAT754_64 = 0x15;


    // IEEE-11073 floating point
    public static final int SAMPLE_FORMAT_FLOAT11073_16 = 0x16;
    /**
     * Both 11073 formats are sized (2 and 4 bytes) by getSampleSizeInBytes, but no helper in this
     * class decodes them.
     */
    public static final int SAMPLE_FORMAT_FLOAT11073_32 = 0x17;

    
    // Base Units
    public static final int PHYSUNIT_UNITLESS = 0x2700;        // 9984
    /**
     * Unit codes are case labels in signalUnitsToString; only the units listed there get a text,
     * and the rest, for example PHYSUNIT_UNITLESS or PHYSUNIT_TIME_MINUTE, map to null.
     */
    public static final int PHYSUNIT_LENGTH_METRE = 0x2701;    // 9985
    public static final int PHYSUNIT_MASS_KILOGRAM = 0x2702;
    public static final int PHYSUNIT_TIME_SECOND = 0x2703;
    public static final int PHYSUNIT_ELECTRIC_CURRENT_AMPERE = 0x2704;
    public static final int PHYSUNIT_LUMINOUS_INTENSITY_CD = 0x2707;

    // Derived Units
    public static final int PHYSUNIT_PLANE_ANGLE_RADIAN = 0x2720; // 10016
    public static final int PHYSUNIT_SOLID_ANGLE_STERADIAN = 0x2721;
    public static final int PHYSUNIT_FREQUENCY_HZ = 0x2722;
    public static final int PHYSUNIT_MAGNETIC_FIELD_A_P_M = 0x2718;
    public static final int PHYSUNIT_CELSUIS_TEMPERATURE = 0x272F;

    public static final int PHYSUNIT_ANGULAR_VELOCITY_RAD_P_S = 0x2743;      // 10051
    public static final int PHYSUNIT_ANGULAR_ACCELERATION_RAD_P_S2 = 0x2744; // 10052

    public static final int PHYSUNIT_TIME_MINUTE = 0x2760;
    public static final int PHYSUNIT_TIME_HOUR = 0x2761;
    public static final int PHYSUNIT_TIME_DAY = 0x2762;

    public static final int PHYSUNIT_VOLUME_M3 = 0x2711;
    public static final int PHYSUNIT_ELETR_POTENTIAL_V = 0x2728; // derived from SI base units
    public static final int PHYSUNIT_CAPACITANCE_FARAD = 0x2729;
    public static final int PHYSUNIT_ELECTR_RESIST = 0x272A;     // derived from SI base units

    // Now addressing addtional units related to velocity/acceleration
    public static final int PHYSUNIT_VELOCITY_M_PER_S = 0x2712;        // 10002

    /**
     * Neither metres per second nor metres per second squared has a text in signalUnitsToString,
     * so both return null there.
     */
    public static final int PHYSUNIT_ACCELERATION_M_P_S2 = 0x2713;    // 10003

    // Some strange values that may not be of use
    public static final int PHYSUNIT_STEPS = 0x8002;                  // 32770
    /**
     * The values 0x8001 and 0x8002 equal the accelerometer X and Y signal identifiers, but units
     * and identifiers go through separate switches, so the overlap does not change either lookup.
     */
    public static final int PHYSUNIT_EARTH_ACCELERATION_G = 0x8001;   // 32769

    // Percentage value
    public static final int PHYSUNIT_PERCENTAGE = 0x27AD;

    // Energy units
    public static final int PHYSUNIT_ENERGY_GRAM_CALORIE = 0x27A9;       // 10153
    /**
     * The gram and kilogram calorie codes are adjacent (10153 and 10154) and map to "cal" and
     * "kcal".
     */
    public static final int PHYSUNIT_ENERGY_KILOGRAM_CALORIE = 0x27AA;   // 10154

    // Special units
    public static final int PHYSUNIT_VELOCITY_KM_P_H = 0x27A6;   // 10150

    // Frequency unit - minutes
    public static final int PHYSUNIT_PERIODE_P_MIN = 0x27AF;    // 10159



    /**
     * Translates signal identifier into human readable name.
     * */
    public static final String signalIdentifierToString(int signalIdentifier) {
        // Each case and the default assign this variable before breaking, which satisfies Java's
        // definite assignment rule for the single return at the end.
        String stringIdentifier;

        // Codes below 0x8000 are grouped by high byte (0x01 activity, 0x02 heart and breath), and
        // codes from 0x8001 upward name per-axis or per-channel signals such as Accelerometer/X or
        // ECG/1; cases are exact matches, not ranges, so gaps such as 0x0122 fall to the default.
        switch (signalIdentifier) {
            /* Activity */
            case 0x0100:
                stringIdentifier = "Activity/Class";            break;
            case 0x0101:
                stringIdentifier = "Activity/Pace";             break;
            case 0x0102:
                stringIdentifier = "Activity/MET";              break;
            case 0x0103:
                stringIdentifier = "Activity/Energy";           break;
            case 0x0104:
                stringIdentifier = "Activity/Posture";          break;

            /* Sleep */
            case 0x0108:
                stringIdentifier = "Activity/Sleep/Class";      break;

            /* Steps */
            case 0x0110:
                stringIdentifier = "Activity/Steps/Walking";    break;
            case 0x0111:
                stringIdentifier = "Activity/Steps/Running";    break;
            case 0x0112:
                stringIdentifier = "Activity/Steps/Bike";       break;
            case 0x0113:
                stringIdentifier = "Activity/Steps/Other";      break;

            case 0x011A:
                stringIdentifier = "Activity/Step_cadence";     break;
            case 0x011B:
                stringIdentifier = "Activity/Speed";            break;

            /* Distance */
            case 0x0120:
                stringIdentifier = "Activity/Distance/Walking"; break;
            case 0x0121:
                stringIdentifier = "Activity/Distance/Running"; break;
            case 0x0123:
                stringIdentifier = "Activity/Distance/Other";   break;
            case 0x0124:
                stringIdentifier = "Activity/Distance/Total";   break;

            /* Chocs */
            case 0x0130:
                stringIdentifier = "Activity/Choc/Low";         break;
            case 0x0131:
                stringIdentifier = "Activity/Choc/Medium";      break;
            case 0x0132:
                stringIdentifier = "Activity/Choc/High";        break;
            case 0x0138:
                stringIdentifier = "Activity/Choc/Maximum";     break;

            case 0x0139:
                stringIdentifier = "Activity/Gmeter/Mean";      break;
            case 0x013A:
                stringIdentifier = "Activity/Gmeter/Maximum";   break;

            /* --- Cardio --- */
            case 0x0200:
                stringIdentifier = "Heart/Rate";                break;
            case 0x0201:
                stringIdentifier = "Heart/Rate/Variability";    break;

            case 0x0202:
                stringIdentifier = "Heart/Quality";             break;

            /* --- Respiration --- */
            case 0x0280:
                stringIdentifier = "Breath/Rate";               break;

            /* --- Inertial --- */
            // 3D accelerometer
            case 0x8001:
                // Accelerometer axes are 0x8001 to 0x8003, and the gyroscope and magnetometer
                // repeat the same low digit 1 to 3 at 0x801x and 0x802x.
                stringIdentifier = "Accelerometer/X";           break;
            case 0x8002:
                stringIdentifier = "Accelerometer/Y";           break;
            case 0x8003:
                stringIdentifier = "Accelerometer/Z";           break;

            // 3D gyroscope
            case 0x8011:
                stringIdentifier = "Gyroscope/X";               break;
            case 0x8012:
                stringIdentifier = "Gyroscope/Y";               break;
            case 0x8013:
                stringIdentifier = "Gyroscope/Z";               break;

            // 3D magnetometer/compass sensor
            case 0x8021:
                stringIdentifier = "Magnetometer/X";            break;
            case 0x8022:
                stringIdentifier = "Magnetometer/Y";            break;
            case 0x8023:
                stringIdentifier = "Magnetometer/Z";            break;

            // Euler orientation
            case 0x8031:
                stringIdentifier = "Inertial/heading";          break;
            case 0x8032:
                stringIdentifier = "Inertial/pitch";            break;
            case 0x8033:
                stringIdentifier = "Inertial/roll";             break;

            // Quaternion based orientation
            case 0x8034:
                // Quaternion components continue the 0x803x run after the Euler angles, 0x8034 to
                // 0x8037 for Qx, Qy, Qz and Qw.
                stringIdentifier = "Inertial/Qx";               break;
            case 0x8035:
                stringIdentifier = "Inertial/Qy";               break;
            case 0x8036:
                stringIdentifier = "Inertial/Qz";               break;
            case 0x8037:
                stringIdentifier = "Inertial/Qw";               break;

            /* --- ECG --- */
            case 0x8101:
                stringIdentifier = "ECG/1";                     break;
            case 0x8102:
                stringIdentifier = "ECG/2";                     break;
            case 0x8103:
                stringIdentifier = "ECG/3";                     break;
            case 0x8104:
                stringIdentifier = "ECG/4";                     break;

            /* --- Respiration --- */
            case 0x8201:
                stringIdentifier = "Respiration";               break;

            /* --- Temperature --- */
            case 0x8300:
                stringIdentifier = "Temperature";               break;

            /* --- Power --- */
            case 0x8340:
                stringIdentifier = "Battery/Voltage";           break;

            /* --- PPG (Photopletysmography) --- */
            // PPG 0
            case 0x8401:
                // The second-lowest hex digit picks the PPG set and the lowest picks the channel,
                // so 0x8412 becomes "PPG/1/2".
                stringIdentifier = "PPG/0/1";                   break;
            case 0x8402:
                stringIdentifier = "PPG/0/2";                   break;
            case 0x8403:
                stringIdentifier = "PPG/0/3";                   break;
            case 0x8404:
                stringIdentifier = "PPG/0/4";                   break;
            // PPG 1
            case 0x8411:
                stringIdentifier = "PPG/1/1";                   break;
            case 0x8412:
                stringIdentifier = "PPG/1/2";                   break;
            case 0x8413:
                stringIdentifier = "PPG/1/3";                   break;
            case 0x8414:
                stringIdentifier = "PPG/1/4";                   break;

            default:
                // Unknown codes keep their number: Integer.toHexString gives lowercase hex without
                // leading zeros, so 0x0122 yields "Specific/0x122" and 0x80AB yields
                // "Specific/0x80ab"; a negative int prints all eight hex digits.
                stringIdentifier = "Specific/0x" + Integer.toHexString(signalIdentifier);
                break;
        }

        return stringIdentifier;
    }

    /**
     * Translates signal units (well known constants) into human readable name.
     * */
    public static final String signalUnitsToString(int unitIdentifier) {
        // Starting at null makes null the result for every unit not matched below; callers that
        // print the text need to handle that case.
        String stringUnit = null;

        // Case labels use the PHYSUNIT constants rather than literals, so changing a constant's
        // value changes which code this switch recognises.
        switch(unitIdentifier) {
            case PHYSUNIT_TIME_SECOND:
                stringUnit = "s";
                break;
            case PHYSUNIT_LENGTH_METRE:
                stringUnit = "m";
                break;
            case PHYSUNIT_ELECTRIC_CURRENT_AMPERE:
                stringUnit = "A";
                break;
            case PHYSUNIT_CAPACITANCE_FARAD:
                stringUnit = "F";
                break;
            case PHYSUNIT_LUMINOUS_INTENSITY_CD:
                stringUnit = "cd";
                break;
            case PHYSUNIT_MASS_KILOGRAM:
                stringUnit = "kg";
                break;
            // The earth-gravity code 0x8001 maps to lowercase "g", distinct from "kg" for the mass
            // unit.
            case PHYSUNIT_EARTH_ACCELERATION_G:
                stringUnit = "g";
                break;
            case PHYSUNIT_FREQUENCY_HZ:
                stringUnit = "Hz";
                break;
            case PHYSUNIT_ELETR_POTENTIAL_V:
                stringUnit = "V";
                break;
            case PHYSUNIT_CELSUIS_TEMPERATURE:
                stringUnit = "\u00B0C";
                break;

            // Special units
            case PHYSUNIT_VELOCITY_KM_P_H:
                stringUnit = "km/h";
                break;

            // Energy units
            case PHYSUNIT_ENERGY_GRAM_CALORIE:
                stringUnit = "cal";
                break;
            case PHYSUNIT_ENERGY_KILOGRAM_CALORIE:
                stringUnit = "kcal";
                break;

            // Some strange values that may not be of use
            case PHYSUNIT_STEPS:
                stringUnit = "steps";
                break;

            // Percentage value
            case PHYSUNIT_PERCENTAGE:
                stringUnit = "%";
                break;

            // Other units have no readable name here
            default:
                break;
        }

        return stringUnit;
    }


    /**
     * Return the size of a sample in units of the given format, in bytes
     */
    public static final int getSampleSizeInBytes(int sampleFormat) {
        int sizeInBytes;

        // Sizes follow the bit width in the format name; for example SAMPLE_FORMAT_UINT24 (0x07)
        // and SAMPLE_FORMAT_SINT24 (0x0F) share a case and both give 3.
        switch (sampleFormat) {
            case SAMPLE_FORMAT_UINT16:
            case SAMPLE_FORMAT_SINT16:
            case SAMPLE_FORMAT_FLOAT11073_16:
                sizeInBytes = 2;
                break;

            case SAMPLE_FORMAT_UINT24:
            case SAMPLE_FORMAT_SINT24:
                sizeInBytes = 3;
                break;

            case SAMPLE_FORMAT_UINT32:
            case SAMPLE_FORMAT_SINT32:
            case SAMPLE_FORMAT_FLOAT11073_32:
            case SAMPLE_FORMAT_FLOAT754_32:
                sizeInBytes = 4;
                break;

            case SAMPLE_FORMAT_FLOAT754_64:
                sizeInBytes = 8;
                break;

            case SAMPLE_FORMAT_UINT8:
            case SAMPLE_FORMAT_SINT8:
            // The default shares the one-byte branch, so any unrecognised format code returns 1
            // instead of failing.
            default:
                sizeInBytes = 1;
                break;
        }

        return sizeInBytes;
    }

    // Utility functions since the byte stream is raw "unsigned bytes", big-endian
    public static int byteToU8(byte[] buf, int offset) {
        // Masking with 0x0ff undoes Java's sign extension of byte, so 0xFF reads as 255, not -1.
        // None of these helpers check bounds; an offset too close to the array end throws
        // ArrayIndexOutOfBoundsException.
        return buf[offset + 0] & 0x0ff;
    }

    public static int byteToU16(byte[] buf, int offset) {
        // The byte at offset is the high byte, so {0x01, 0x02} gives 0x0102 = 258; results range
        // from 0 to 65535.
        return (buf[offset + 0] & 0x0ff) << 8 | (buf[offset + 1] & 0x0ff);
    }

    public static int byteToU32(byte[] buf, int offset) {
        // Four bytes, most significant first, so {0x00, 0x00, 0x01, 0x00} gives 256. The result is
        // a Java int, so a first byte of 0x80 or more produces a negative number with the same
        // bits as the unsigned value.
        return (buf[offset + 0] & 0x0ff) << 24 | (buf[offset + 1] & 0x0ff) << 16
                    | (buf[offset + 2] & 0x0ff) << 8 | (buf[offset + 3] & 0x0ff) << 0;
    }

    public static int byteToS32(byte[] buf, int offset) {
        // The first byte is not masked, but shifting it left by 24 pushes its sign-extended bits
        // out of the int, so the result equals byteToU32 on the same bytes and the sign comes from
        // bit 7 of the first byte: {0xFF, 0xFF, 0xFF, 0xFE} gives -2.
        return buf[offset + 0] << 24 | (buf[offset + 1] & 0x0ff) << 16
                | (buf[offset + 2] & 0x0ff) << 8 | (buf[offset + 3] & 0x0ff) << 0;
    }

    public static int byteToS16(byte[] buf, int offset) {
        // The int built here is sign-extended from the first byte; the cast to short keeps the low
        // 16 bits and reads bit 15 as the sign, so {0xFF, 0xFE} gives -2 and {0x7F, 0xFF} gives
        // 32767.
        return (short) (buf[offset + 0] << 8 | (buf[offset + 1] & 0x0ff) << 0);
    }

    /**
     * Helper function converting byte stream into single precision floating point number
     */
    public static float byteToFloat754simple(byte []buffer, int offset){

        int iMantissa = 0;
        int iExponent = 0;
        // Starting at 1 supplies the implicit leading mantissa bit; the loop only adds the 23
        // stored fraction bits on top of it. A stored exponent of 0 (zero and subnormals) has no
        // leading bit and scales by 2^-126.
        float value = 1.F;

        // According to 754 convention 1 bits sign, 8/11 bits exponent (depending on precision)
        iExponent = (buffer[offset] & 0x7f) << 1  | (buffer[offset + 1] & 0x80) >> 7;
        // The exponent takes the low 7 bits of the first byte plus the top bit of the second; the
        // mantissa takes the other 7 bits of the second byte and the next two bytes, 23 bits in
        // all. Example: bytes 3F C0 00 00 give exponent 127 and mantissa 0x400000.
        iMantissa = (buffer[offset + 1] & 0x7f) << 16 | (buffer[offset + 2] & 0x0ff) << 8 | (buffer[offset + 3] & 0x0ff) << 0;

        // Evaluate value
        if (iExponent == 255) {
            // An all-ones exponent marks special values: a zero mantissa gives infinity with the
            // sign from bit 7 of the first byte, and any other mantissa gives NaN, which carries
            // no sign here.
            if (iMantissa == 0 ) {
                value = (buffer[offset] &0x80) != 0 ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY;
            } else {
                value = Float.NaN;
            }
        } else {
            // Resetting value to 0 drops the implicit bit; with all bytes zero the result is 0.0,
            // and with only the sign bit set the final negation turns it into -0.0.
            if (iExponent == 0) {
                value = 0.F;
                iExponent = 1;
            }
            int iShifter = 0;
            // Each set bit i of the mantissa adds 2^(i-23), so bit 22 adds 0.5; for bytes 3F C0 00
            // 00 only bit 22 is set and value becomes 1.5.
            for (iShifter = 0; iShifter < 23; iShifter++) {			// 23 bit mantissa length
                if ((iMantissa & (1 << iShifter)) != 0) {
                    // Math.pow returns a double; the compound += narrows the sum back to float at
                    // each step.
                    value += Math.pow(2, iShifter - 23);           // implied leading bit at the radix point
                }
            }

            // Subtracting the bias of 127 means exponent 127 scales by 1, so the example stays
            // 1.5, while exponent 128 would double it to 3.0.
            value *= Math.pow(2, iExponent - 127);
            // The sign is applied last, from the top bit of the first byte, so bytes BF C0 00 00
            // decode to -1.5.
            value  = (buffer[offset] & 0x80) != 0 ? -value : value;
        }

        return value;
    }
}
