package ch.csem.BluetoothLE;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to parse the physiological profile descriptors and theirs signals and do the parsing of the corresponding data
 */
public class ProcessedSignal {
    private static final String TAG = ProcessedSignal.class.getName();
    private final boolean mDebug = true;

    /**
     * List of all the characteristics descriptions known and received
     */
    private List<Characteristic> mCharacteristics = null;

    /**
     * Helper to retrieve quickly a characteristic knowing its UUID
     */
    private Map<String, Characteristic> mUUIDstringToCharacteristic = null;

    /**
     * Interface to define a signal listener which will returns the signal when the data are ready
     */
    public interface SignalListener {
        public void onSignalUpdate(ProcessedSignal.Signal signal, double rawSignal, double scaledSignal);
    }

    /**
     * Keep track of all the signal listeners, could be called with * to trigger all signals
     */
    private final Map<String, SignalListener> mSignalnameToListener = new HashMap<String, SignalListener>();

    /**
     * Interface to be notified when the signal list has been updated
     */
    public interface SignalListUpdatedListener {
        public void onSignalListUpdated();
    }

    /**
     * Listeners notified each time a descriptor has been parsed and the signal list updated
     */
    private final List<SignalListUpdatedListener> mSignalListUpdatedListener = new ArrayList<SignalListUpdatedListener>();

    /**
     * Default constructor: no more action: wait till parseDescriptor returns characteristic descriptors
     */
    public ProcessedSignal() {
    }

    /**
     * @param targetUUID derived from source UUID
     */
    public void parseDescriptor(byte[] descriptor, String targetUUID) {
        //For each new descriptor, we will keep this characteristics which is an object of signal in the Characteristic.mSignals list
        if (mCharacteristics == null || mUUIDstringToCharacteristic == null) {
            // Both containers are created together on the first descriptor. Until then,
            // hasSignal and getCharacteristicWithSignal find nothing.
            mCharacteristics = new ArrayList<Characteristic>();
            mUUIDstringToCharacteristic = new HashMap<String, Characteristic>();
        }

        // Parsing the same target UUID again replaces its entry in both the list and the map, so
        // payloads and name searches use the newest descriptor.
        Characteristic c = new Characteristic(targetUUID, descriptor);
        mCharacteristics.remove(mUUIDstringToCharacteristic.get(targetUUID));
        mCharacteristics.add(c); //for list ordered
        mUUIDstringToCharacteristic.put(targetUUID, c); // for faster access
    }

    /**
     * Private procedure : add a listener to the signal with the given name, or to all signals when the name is null
     */
    private boolean addSignalListener(String signalName, SignalListener listener) {
        boolean result = false;
        // With a null name the listener is attached to every signal and the result stays false.
        // With a name, only the first case-insensitive match across all characteristics gets it.
        for (Characteristic c : mCharacteristics) {
            for (Signal s : c.mSignals) {
                if (signalName==null) { // map all signals together
                    s.mListeners.add(listener);
                } else {
                    if (s.getSignalIdentifier().equalsIgnoreCase(signalName)) {
                        s.mListeners.add(listener);
                        result = true;
                        break;
                    }
                }
            }
            if (result)
                break;
        }
        return result;
    }

    /**
     * At the application level when this ProcessedSignal has been defined elsewhere: register the listener at ProcessedSignal level
     * using signal name, not signal number; a null name registers the listener for all signals
     */
    public void setListener(String signalName, SignalListener listener) {
        if (signalName!=null) {
            // Only one listener is kept per name, so setting a name again replaces the previous
            // one. A null name is stored under "*" and receives every signal.
            mSignalnameToListener.put(signalName, listener);
        } else {
            mSignalnameToListener.put("*", listener);
        }
    }

    /**
     * If object calling ProcessedSignal wants to be notified when the signal list has been updated
     */
    public void setSignalListUpdaterListener(SignalListUpdatedListener listener) {
        // Adding the same listener twice makes it called twice per update.
        mSignalListUpdatedListener.add(listener);
    }

    /**
     * Parse the payload and dispatch the signal values to the listeners
     * @param sourceUUID characteristic UUID from where data come from
     * @param payload with the signals as regularly sent in BLE communications
     */
    private void parsePayload(String sourceUUID, byte[] payload) {
        if (mUUIDstringToCharacteristic!=null) {
            // The map lookup is case-sensitive. The key is the target UUID string exactly as
            // passed to parseDescriptor, so payloads from an unknown UUID, or those arriving
            // before any descriptor, are ignored.
            Characteristic c = mUUIDstringToCharacteristic.get(sourceUUID);
            if (c!=null && payload!=null) {
                for (Signal curSignal : c.mSignals) {
                    // Signals that do not fit are skipped one by one, so a short payload still
                    // delivers the signals that lie within it.
                    if (!isSignalInPayload(curSignal, payload)) {
                        if (mDebug) Log.d(TAG, "Payload too short for signal: " + curSignal.toString());
                        continue;
                    }
                    double rawSignal = curSignal.getRawSignalAtOffset(payload, curSignal.mCharacteristicOffset);
                    double scaledSignal = rawSignal * curSignal.mScaling;
                    // Listeners are called in this order: those attached to the signal, then the
                    // one set for its name, then the wildcard.
                    for (SignalListener l : curSignal.mListeners) {
                        l.onSignalUpdate(curSignal, rawSignal, scaledSignal);
                    }
                    //listeners registered by signal name
                    SignalListener lg = mSignalnameToListener.get(curSignal.getSignalIdentifier());
                    if (lg!=null) {
                        lg.onSignalUpdate(curSignal, rawSignal, scaledSignal);
                    }
                    SignalListener lwildcard = mSignalnameToListener.get("*");
                    if (lwildcard!=null) {
                        lwildcard.onSignalUpdate(curSignal, rawSignal, scaledSignal);
                    }
                }
            }
        }
    }

    /**
     * Whether the payload holds all the bytes of the given signal
     */
    private static boolean isSignalInPayload(Signal signal, byte[] payload) {
        int size = PhysiologicalProfileDefinition.getSampleSizeInBytes(signal.mFormat);
        int offset = signal.mCharacteristicOffset;
        // Written as offset <= length - size rather than offset + size <= length, so the sum
        // cannot overflow. For example, with a 6-byte payload and a 2-byte sample, offset 4 fits
        // and offset 5 does not. A negative size is rejected.
        return offset >= 0 && size >= 0 && offset <= payload.length - size;
    }

    /**
     * Private class to keep all the signals parsed from a characteristic descriptor
     */
    private class Characteristic {
        public final String mUUID;
        public final List<Signal> mSignals;

        /**
         * Fields read at each 11-byte entry: identification u16 at 0, unit u16 at 2, scaling
         * numerator s32 at 4, scaling denominator u16 at 8, format u8 at 10.
         */
        private Characteristic(String uuid, byte[] descriptor) {
            mUUID = uuid;
            mSignals = new ArrayList<Signal>();
            int offset = 0; //offset in the descriptor, 11 bytes per signal
            int targetOffset = 0; //offset in the signal
            // Each signal takes 11 bytes of the descriptor. Trailing bytes short of a full 11 are
            // ignored, and a descriptor under 11 bytes gives a characteristic with no signals.
            while(offset <= descriptor.length - 11) {
                Signal currentSignal = new Signal(descriptor, offset, targetOffset);
                mSignals.add(currentSignal);
                //update offset and targetOffset for the next load
                offset += 11; //2+2+4+2+1
                // Signals are packed back to back in the payload, in descriptor order. For
                // example, sample sizes of 2 and then 4 bytes give payload offsets 0, 2 and 6 for
                // the first three signals.
                targetOffset += PhysiologicalProfileDefinition.getSampleSizeInBytes(currentSignal.mFormat);

                if (mDebug) Log.d(TAG, "Added processed signal: " + currentSignal.toString());
            }
        }
    }

    /**
     * Whether a signal with the given name has been described
     */
    public boolean hasSignal(String signalName) {
        boolean result = false;
        // mCharacteristics is null until a descriptor has been parsed, and then no signal is known.
        if (mCharacteristics == null)
            return false;
        for (Characteristic c : mCharacteristics) {
            for (Signal s : c.mSignals) {
                if (s.getSignalIdentifier().equalsIgnoreCase(signalName)) {
                    result = true;
                    break;
                }
            }
            if (result)
                break;
        }
        return result;
    }

    public final String getCharacteristicWithSignal(String signalName) {
        String result = null;
        // Returns the UUID of the first characteristic, in arrival order, holding a signal of that
        // name, or null when none matches or no descriptor has been parsed yet.
        if (mCharacteristics == null)
            return null;
        for (Characteristic c : mCharacteristics) {
            for (Signal s : c.mSignals) {
                if (s.getSignalIdentifier().equalsIgnoreCase(signalName)) {
                    result = c.mUUID;
                    break;
                }
            }
            if (result!=null)
                break;
        }
        return result;
    }

    /**
     * Signals describe what kind of sensor data is in the device: identification, unit, format and scaling
     */
    public class Signal {
        public final int mIdentification; //Measurement Data IDentification in PhysiologicalProfileDefinition
        public final int mUnit; //unit in PhysiologicalProfileDefinition
        public final int mFormat; //format in PhysiologicalProfileDefinition
        public final float mScaling; //to be multiplied by the raw value
        /**
         * The byte position of this signal within the payload, and the sum of the sample sizes of
         * the signals before it.
         */
        public final int mCharacteristicOffset; // in the returned characteristic data: mapping the signal position to the characteristic position
        private final List<SignalListener> mListeners;

        @Override
        public String toString() {
            String out = "";
            out += String.format("ID=0x%04x=%s", mIdentification, getSignalIdentifier());
            // The unit is padded with spaces rather than zeros.
            out += String.format(" Unit=0x%4x Format=%d", mUnit, mFormat);
            out += String.format(" scaling=%f", mScaling);
            return out;
        }

        /**
         * Constructor building the Signal descriptor going through the descriptor bytes and
         * extracting the signal information required to be able to parse the future packets
         * received
         * @param descriptor: characteristic descriptor
         * @param offset: offset of the current signal into the whole descriptor, express in byte unit
         * @param targetOffset: offset of the current signal into the whole payload it will receive, expressed in bytes
         */
        private Signal(byte[] descriptor, int offset, int targetOffset) {
            //Measurement Data IDentification
            mIdentification = PhysiologicalProfileDefinition.byteToU16(descriptor, offset+0);

            mUnit = PhysiologicalProfileDefinition.byteToU16(descriptor, offset+2);

            //scaling numerator
            int scalingN = PhysiologicalProfileDefinition.byteToS32(descriptor, offset+2+2);
            //scaling denominator
            int scalingD = PhysiologicalProfileDefinition.byteToU16(descriptor, offset+2+2+4);
            // With a zero denominator the numerator is used on its own. When both are zero the
            // scaling is 1, so the raw value passes through unchanged. For example, numerator 5
            // and denominator 2 give 2.5.
            if (scalingD>0) {
                mScaling = (float)scalingN / (float) scalingD;
            } else {
                if (scalingN != 0) {
                    mScaling = scalingN;
                } else {
                    mScaling = 1;
                }
            }

            mFormat = PhysiologicalProfileDefinition.byteToU8(descriptor, offset + 2 + 2 + 4 + 2);

            mCharacteristicOffset = targetOffset; // in the returned characteristic data: mapping the signal position to the characteristic position
            mListeners = new ArrayList<SignalListener>();
        }

        /**
         * Different format require different extraction
         * @return the converted value from the byte array into the expected integer or float, 0 for an unknown format
         */
        public final double getRawSignalAtOffset(byte[] buffer, int offsetInBytes) {
            //For more information, see PhysiologicalProfileDefinition
            //signed formats keep the sign of the most significant byte
            double value = 0;
            // Multi-byte values are read most significant byte first. A byte masked with 0xFF
            // counts as unsigned; an unmasked leading byte is promoted with its sign, which makes
            // the whole value signed. For example, bytes 0xFF 0xFE give 65534 with format 6 and -2
            // with format 14. Any format not listed leaves the value at 0.
            switch (mFormat) {
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_UINT8:
                    value = buffer[offsetInBytes + 0] & 0xFF;
                    break;
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_SINT8:
                    value = buffer[offsetInBytes + 0];
                    break;
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_UINT16:
                    value = ((buffer[offsetInBytes + 0] & 0xFF) << 8)
                        | ((buffer[offsetInBytes + 1] & 0xFF) << 0);
                    break;
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_SINT16:
                    value = buffer[offsetInBytes + 0] << 8
                        | ((buffer[offsetInBytes + 1] & 0xFF) << 0);
                    break;
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_UINT24:
                    value = ((buffer[offsetInBytes + 0] & 0xFF) << 16)
                        | ((buffer[offsetInBytes + 1] & 0xFF) << 8)
                        | ((buffer[offsetInBytes + 2] & 0xFF) << 0);
                    break;
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_SINT24:
                    value = buffer[offsetInBytes + 0] << 16
                        | ((buffer[offsetInBytes + 1] & 0xFF) << 8)
                        | ((buffer[offsetInBytes + 2] & 0xFF) << 0);
                    break;
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_UINT32:
                    value = (((buffer[offsetInBytes + 0] & 0xFF) << 24)
                        | ((buffer[offsetInBytes + 1] & 0xFF) << 16)
                        | ((buffer[offsetInBytes + 2] & 0xFF) << 8)
                        | ((buffer[offsetInBytes + 3] & 0xFF) << 0)) & 0xFFFFFFFFL;
                    break;
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_SINT32:
                    value = buffer[offsetInBytes + 0] << 24
                        | ((buffer[offsetInBytes + 1] & 0xFF) << 16)
                        | ((buffer[offsetInBytes + 2] & 0xFF) << 8)
                        | ((buffer[offsetInBytes + 3] & 0xFF) << 0);
                    break;
                case PhysiologicalProfileDefinition.SAMPLE_FORMAT_FLOAT754_32:
                    value = PhysiologicalProfileDefinition.byteToFloat754simple(buffer, offsetInBytes);
                    break;
            }
            return value;
        }

        /**
         * @return user friendly name of the signal to make the signal easily identifiable
         */
        public final String getSignalIdentifier() {
            return PhysiologicalProfileDefinition.signalIdentifierToString(mIdentification);
        }
    }

    /**
     * Request the descriptors for all the possible characteristics concerned by the physiological profile
     */
    public void requestDeviceDescriptors(BluetoothLEservice bluetoothLEservice) {
        // A null device address is passed on to the service as is.
        requestDeviceDescriptors(null, bluetoothLEservice);
    }

    /**
     * For a specific device request all the potential physioprofile characteristic descriptors
     */
    public void requestDeviceDescriptors(String deviceAddress, BluetoothLEservice bluetoothLEservice) {
        // These are the five descriptor characteristics recognised by
        // processCharacteristicNewData. Their replies arrive there and are parsed as descriptors.
        bluetoothLEservice.readCharacteristic(deviceAddress, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_DESCRIPTION1);

        bluetoothLEservice.readCharacteristic(deviceAddress, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_DESCRIPTION2);

        bluetoothLEservice.readCharacteristic(deviceAddress, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_DESCRIPTION3);

        bluetoothLEservice.readCharacteristic(deviceAddress, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_DESCRIPTION4);

        bluetoothLEservice.readCharacteristic(deviceAddress, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_DESCRIPTION5);
    }

    private void notifySignalListUpdated() {
        for (SignalListUpdatedListener listener : mSignalListUpdatedListener) {
            listener.onSignalListUpdated();
        }
    }

    /**
     * New data received from the remote peripheral, delegated with no device address and
     * notification registration on configuration
     * @param bluetoothLEservice module to read characteristics from the remote peripheral
     * @param characteristicUUID characteristic of the signal arrived
     * @param payload freshly arrived signals as byte array, usually regular payload list
     */
    public void processCharacteristicNewData(BluetoothLEservice bluetoothLEservice, String characteristicUUID, byte[] payload) {
        // The device address is null, and notifications are enabled for each data characteristic
        // once its descriptor arrives.
        processCharacteristicNewData(bluetoothLEservice, null, characteristicUUID, payload, true);
    }

    /**
     * Listen to new data receives from the remote peripheral: parse a descriptor or the signal data
     * @param bluetoothLEservice module to read characteristics from the remote peripheral
     * @param characteristicUUID characteristic of the signal arrived
     * @param payload freshly arrived signals as byte array, usually regular payload list
     */
    public void processCharacteristicNewData(BluetoothLEservice bluetoothLEservice, String deviceAddress, String characteristicUUID, byte[] payload, boolean registerNotificationsOnConfiguration) {
        // Descriptor characteristics 4405110x map one-to-one to data characteristics 4405120x. Any
        // UUID not listed here is treated as signal data.
        if (characteristicUUID.equalsIgnoreCase(PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_DESCRIPTION1)) {
            // The descriptor is parsed before notifications are enabled and the data
            // characteristic is read. That way the replies find their Characteristic in the map
            // instead of being dropped.
            parseDescriptor(payload, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_MEASUREMENT1);
            // Without a service, the descriptor is only parsed and nothing is requested from the
            // peripheral.
            if (bluetoothLEservice!=null) {
                if (registerNotificationsOnConfiguration)
                    bluetoothLEservice.setCharacteristicNotification(deviceAddress, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_MEASUREMENT1, true);
                bluetoothLEservice.readCharacteristic(deviceAddress, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_MEASUREMENT1);
            }
            // Listeners are told after every descriptor, even when it held no signals.
            notifySignalListUpdated();
        } else if (characteristicUUID.equalsIgnoreCase(PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_DESCRIPTION2)) {
            parseDescriptor(payload, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_MEASUREMENT2);
            if (bluetoothLEservice!=null) {
                if (registerNotificationsOnConfiguration)
                    bluetoothLEservice.setCharacteristicNotification(deviceAddress, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_MEASUREMENT2, true);
                bluetoothLEservice.readCharacteristic(deviceAddress, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_MEASUREMENT2);
            }
            notifySignalListUpdated();
        } else if (characteristicUUID.equalsIgnoreCase(PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_DESCRIPTION3)) {
            parseDescriptor(payload, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_MEASUREMENT3);
            if (bluetoothLEservice!=null) {
                if (registerNotificationsOnConfiguration)
                    bluetoothLEservice.setCharacteristicNotification(deviceAddress, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_MEASUREMENT3, true);
                bluetoothLEservice.readCharacteristic(deviceAddress, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_MEASUREMENT3);
            }
            notifySignalListUpdated();
        } else if (characteristicUUID.equalsIgnoreCase(PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_DESCRIPTION4)) {
            parseDescriptor(payload, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_MEASUREMENT4);
            if (bluetoothLEservice!=null) {
                if (registerNotificationsOnConfiguration)
                    bluetoothLEservice.setCharacteristicNotification(deviceAddress, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_MEASUREMENT4, true);
                bluetoothLEservice.readCharacteristic(deviceAddress, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_MEASUREMENT4);
            }
            notifySignalListUpdated();
        } else if (characteristicUUID.equalsIgnoreCase(PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_DESCRIPTION5)) {
            parseDescriptor(payload, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_MEASUREMENT5);
            if (bluetoothLEservice!=null) {
                if (registerNotificationsOnConfiguration)
                    bluetoothLEservice.setCharacteristicNotification(deviceAddress, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_MEASUREMENT5, true);
                bluetoothLEservice.readCharacteristic(deviceAddress, PhysiologicalProfileDefinition.CSEM_UUID_PROCESSED_CHAR_MEASUREMENT5);
            }
            notifySignalListUpdated();
        } else {
            parsePayload(characteristicUUID, payload);
        }
    }

}
