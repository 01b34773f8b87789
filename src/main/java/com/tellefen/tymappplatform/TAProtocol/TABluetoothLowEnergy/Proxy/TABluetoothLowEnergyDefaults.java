/*
 * Keeps one shared object of fixed lookup tables that translate between the nested
 * CharacteristicType enum, characteristic UUID strings, the service UUID each characteristic
 * belongs under, and TAPropertyType. An outgoing request typically goes type to
 * getCharacteristicUuid, then that string to getServiceUuid. An incoming UUID goes through
 * fromUuid and then toPropertyType. All lookups are pure, and neither field of the instance is
 * read by the methods shown.
 */
package com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy;

import android.content.Context;

import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.HashMap;
import java.util.UUID;

public class TABluetoothLowEnergyDefaults {

    /**
     * Created lazily by getInstance and never reset, so it lives for the rest of the process.
     */
    private static TABluetoothLowEnergyDefaults instance = null;
    /**
     * Holds whichever Context was passed on the first getInstance call; contexts passed on later
     * calls are ignored.
     */
    private Context appContext;
    private HashMap cache = new HashMap();

    private TABluetoothLowEnergyDefaults(Context context) {
        // Assure singleton
        appContext = context;
    }

    ///
    /// Retrieves the singleton instance
    ///
    public static TABluetoothLowEnergyDefaults getInstance(Context context) {
        // Locking on the class object ensures that concurrent first calls build only one instance.
        synchronized (TABluetoothLowEnergyDefaults.class) {
            // Do We already have initialized object ?
            if (instance == null) {
                instance = new TABluetoothLowEnergyDefaults(context);
            }
        }
        // Read outside the lock; once set, the reference never changes, so every caller gets the
        // same object.
        return instance;
    }

    ///
    /// Forwards characteristic type to characteristic uuid
    ///
    public String getCharacteristicUuid(CharacteristicType characteristicType) {
        // Types with no case here (Unknown, CurrentTrackInfo, Equalizer) reach default and yield
        // null. Callers that pass the result to getServiceUuid must check for null first, because
        // that method calls equals on its argument.
        switch (characteristicType) {
            case Battery:
                return "00002a19-0000-1000-8000-00805f9b34fb";
            case SoftwareVersion:
                return "00002a26-0000-1000-8000-00805f9b34fb";
            case Volume:
                return "44fa50b2-d0a3-472e-a939-d80cf17638bb";
            case PlayStatus:
                return "4446CF5F-12F2-4C1E-AFE1-B15797535BA8";
            case NextPrev:
                return "A3544213-9B34-44E0-BEE0-6E08E95B8F72";
            case TPSignal:
                return "6409D79D-CD28-479C-A639-92F9E1948B43";
            case HardwareNumber:
                return "00002a27-0000-1000-8000-00805f9b34fb";
            case SerialNumber:
                return "00002a25-0000-1000-8000-00805f9b34fb";
            case ModelNumber:
                return "00002a24-0000-1000-8000-00805f9b34fb";
            case DeviceName:
                return "7691B78A-9015-4367-9B95-FC631C412CC6";
            case OTAUpdate:
                return "FA302D24-D775-4343-B9ED-8CC68ACE3284";
            case STV2OTAReboot:
                return "0000FE11-8E22-4541-9D4C-21EDAE82ED19";
            case STV2OTABaseAddress:
                return "0000FE22-8E22-4541-9D4C-21EDAE82ED19";
            case STV2OTARawData:
                return "0000FE24-8E22-4541-9D4C-21EDAE82ED19";
            case STV2OTAFinish:
                return "0000FE23-8E22-4541-9D4C-21EDAE82ED19";
            // Both version-related types share one UUID, so fromUuid cannot tell them apart and
            // maps that UUID back to STV2OTAProductName only.
            case STV2OTAProductName:
            case STV2OTAVersion:
                return "0000FE25-8E22-4541-9D4C-21EDAE82ED19";
            default:
                // No characteristic uuid for this type
                return null;
        }
    }

    ///
    /// Forwards characteristic uuid to service uuid
    ///
    public String getServiceUuid(String characteristicUuid) {

        // Matching uses String.equals, which is case-sensitive, so an argument must use exactly
        // the letter case returned by getCharacteristicUuid. For example, "4446cf5f-…" in lower
        // case would not match the PlayStatus branch and would fall to the final else.
        if (characteristicUuid.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
            return "0000180f-0000-1000-8000-00805f9b34fb";
        }
        else if (characteristicUuid.equals("00002a26-0000-1000-8000-00805f9b34fb") ||
                characteristicUuid.equals("00002a25-0000-1000-8000-00805f9b34fb") ||
                characteristicUuid.equals("00002a27-0000-1000-8000-00805f9b34fb") ||
                characteristicUuid.equals("00002a24-0000-1000-8000-00805f9b34fb")) {
            return "0000180a-0000-1000-8000-00805f9b34fb";
            }
        else if (characteristicUuid.equals("44fa50b2-d0a3-472e-a939-d80cf17638bb") ||
                characteristicUuid.equals("4446CF5F-12F2-4C1E-AFE1-B15797535BA8") ||
                characteristicUuid.equals("A3544213-9B34-44E0-BEE0-6E08E95B8F72")) {
            // Example: Volume gives "44fa50b2-…" from getCharacteristicUuid, and that string lands
            // here, giving the "085DD862-…" service.
            return "085DD862-1449-433D-8DAE-6B2D0172E9FA";
        }
        else if (characteristicUuid.equals("6409D79D-CD28-479C-A639-92F9E1948B43") ||
                characteristicUuid.equals("7691B78A-9015-4367-9B95-FC631C412CC6") ||
                characteristicUuid.equals("0000FE11-8E22-4541-9D4C-21EDAE82ED19") ||
                characteristicUuid.equals("0000FE22-8E22-4541-9D4C-21EDAE82ED19") ||
                characteristicUuid.equals("0000FE24-8E22-4541-9D4C-21EDAE82ED19") ||
                characteristicUuid.equals("0000FE23-8E22-4541-9D4C-21EDAE82ED19") ||
                characteristicUuid.equals("0000FE25-8E22-4541-9D4C-21EDAE82ED19")) {
            // Groups TPSignal, DeviceName and every STV2OTA characteristic under one service.
            return "1FEE6ACF-A826-4E37-9635-4D8A01642C5D";
        }
        else {
            // Any string not listed above gets the same service as the second branch. This
            // includes the OTAUpdate UUID "FA302D24-…", which appears in no list.
            return "0000180a-0000-1000-8000-00805f9b34fb";
        }

    }

    ///
    /// Forwards a characteristic type into an property type (if any)
    ///
    public TAPropertyType toPropertyType(CharacteristicType characteristicType) {

        // Only nine types have a TAPropertyType counterpart; the rest, such as TPSignal,
        // DeviceName and the OTA types, become TAPropertyType.Unknown.
        switch (characteristicType) {

            case Battery:
                return TAPropertyType.Battery;

            case SoftwareVersion:
                return TAPropertyType.SoftwareVersion;

            case Volume:
                return TAPropertyType.Volume;

            case PlayStatus:
                return TAPropertyType.PlayStatus;

            case NextPrev:
                return TAPropertyType.NextPrev;

            case HardwareNumber:
                return TAPropertyType.HardwareNumber;

            case SerialNumber:
                return TAPropertyType.SerialNumber;

            case ModelNumber:
                return TAPropertyType.ModelNumber;

            case CurrentTrackInfo:
                return TAPropertyType.CurrentTrackInfo;

            // A null argument never reaches here: switching on a null enum throws
            // NullPointerException before any case is chosen.
            default:
                return TAPropertyType.Unknown;

        }

    }

    ///
    /// Forwards a property type into a characteristic type (if any)
    ///
    public CharacteristicType toCharacteristicType(TAPropertyType propertyType) {

        // Inverse of toPropertyType for the same nine types, so a round trip through both methods
        // returns the starting value for each of them and Unknown for everything else.
        switch (propertyType) {

            case Battery:
                return CharacteristicType.Battery;

            case CurrentTrackInfo:
                return CharacteristicType.CurrentTrackInfo;

            case NextPrev:
                return CharacteristicType.NextPrev;

            case PlayStatus:
                return CharacteristicType.PlayStatus;

            case SoftwareVersion:
                return CharacteristicType.SoftwareVersion;

            case Volume:
                return CharacteristicType.Volume;

            case HardwareNumber:
                return CharacteristicType.HardwareNumber;

            case SerialNumber:
                return CharacteristicType.SerialNumber;

            case ModelNumber:
                return CharacteristicType.ModelNumber;

            // Any property type not listed maps to CharacteristicType.Unknown, so callers must
            // check for Unknown before asking getCharacteristicUuid for a UUID, which would return
            // null.
            default:
                return CharacteristicType.Unknown;

        }

    }

    ///
    /// Forwards a UUID object into characteristic type
    ///
    public CharacteristicType fromUuid(UUID uuid) {

        // UUID.compareTo returning 0 means the two values are equal. Because UUID.fromString
        // parses hex digits in either case, mixed-case strings such as "4446CF5F-…" match here
        // even though getServiceUuid compares strings exactly. Each call parses the strings again,
        // and the branches are tested in order until one matches.
        if ( (uuid.compareTo(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"))) == 0 ) {
            return CharacteristicType.Battery;
        }
        else if ((uuid.compareTo(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"))) == 0 ) {
            return CharacteristicType.SoftwareVersion;
        }
        else if ((uuid.compareTo(UUID.fromString("44fa50b2-d0a3-472e-a939-d80cf17638bb"))) == 0 ) {
            return CharacteristicType.Volume;
        }
        else if (uuid.compareTo(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")) == 0 ) {
            return CharacteristicType.ModelNumber;
        }
        else if ((uuid.compareTo(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"))) == 0 ) {
            return CharacteristicType.HardwareNumber;
        }
        else if ((uuid.compareTo(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"))) == 0 ) {
            return CharacteristicType.SerialNumber;
        }
        else if ((uuid.compareTo(UUID.fromString("6409D79D-CD28-479C-A639-92F9E1948B43"))) == 0 ) {
            return CharacteristicType.TPSignal;
        }
        else if ((uuid.compareTo(UUID.fromString("7691B78A-9015-4367-9B95-FC631C412CC6"))) == 0 ) {
            return CharacteristicType.DeviceName;
        }
        else if ((uuid.compareTo(UUID.fromString("0000FE11-8E22-4541-9D4C-21EDAE82ED19"))) == 0 ) {
            return CharacteristicType.STV2OTAReboot;
        }
        else if ((uuid.compareTo(UUID.fromString("0000FE22-8E22-4541-9D4C-21EDAE82ED19"))) == 0 ) {
            return CharacteristicType.STV2OTABaseAddress;
        }
        else if ((uuid.compareTo(UUID.fromString("0000FE24-8E22-4541-9D4C-21EDAE82ED19"))) == 0 ) {
            return CharacteristicType.STV2OTARawData;
        }
        else if ((uuid.compareTo(UUID.fromString("0000FE23-8E22-4541-9D4C-21EDAE82ED19"))) == 0 ) {
            return CharacteristicType.STV2OTAFinish;
        }
        else if ((uuid.compareTo(UUID.fromString("0000FE25-8E22-4541-9D4C-21EDAE82ED19"))) == 0 ) {
            // This UUID is shared with STV2OTAVersion in getCharacteristicUuid; this branch
            // resolves it to STV2OTAProductName.
            return CharacteristicType.STV2OTAProductName;
        }
        else if ((uuid.compareTo(UUID.fromString("4446CF5F-12F2-4C1E-AFE1-B15797535BA8"))) == 0 ) {
            return CharacteristicType.PlayStatus;
        }
        else if ((uuid.compareTo(UUID.fromString("A3544213-9B34-44E0-BEE0-6E08E95B8F72"))) == 0 ) {
            return CharacteristicType.NextPrev;
        }
        else {
            // CurrentTrackInfo, Equalizer, OTAUpdate and STV2OTAVersion are never
            // returned from this method.
            return CharacteristicType.Unknown;
        }
    }

    ///
    /// Type definition for all the characteristics supported by the component
    ///
    protected enum CharacteristicType {
        /**
         * Unknown is the fallback returned by fromUuid and toCharacteristicType when nothing
         * matches. getCharacteristicUuid returns null for it.
         */
        Unknown,
        Volume,
        ModelNumber,
        SerialNumber,
        HardwareNumber,
        SoftwareVersion,
        Battery,
        PlayStatus,
        NextPrev,
        CurrentTrackInfo,
        Equalizer,
        TPSignal,
        DeviceName,
        OTAUpdate,
        STV2OTAReboot,
        STV2OTABaseAddress,
        STV2OTARawData,
        STV2OTAFinish,
        STV2OTAProductName,
        STV2OTAVersion
    }
}
