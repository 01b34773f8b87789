/*
 * Builds the byte payload for one Bluetooth Low Energy property write and picks the characteristic
 * it goes to. generate runs two switches on the property type. The first picks a numeric code: a
 * fixed constant, a MenuReset ordinal, or 0 by default. The second picks a PacketEncoder method
 * and frame, combines that code with the caller's value, and stores the bytes in a new instance.
 * Callers then read the bytes with getData and the target with getCharacteristicType, passing the
 * same type again, since the instance does not keep it.
 */
package com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy;

import com.tellefen.tymappplatform.utils.TACommonDefinitions;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.List;

public class TABLEProxyWriteData {
    /**
     * Set at most once, inside generate; stays null for types that no branch of the second switch
     * handles.
     */
    private byte [] payload = null;

    /**
     * Returns a new instance in every case, though its payload may be null. The runtime type value
     * must have depends on the branch: byte[] for raw, config, room EQ and pairing frames, a List
     * for the room EQ list frames, a non-null object for preset names, and an Integer for the
     * generic default branch. A mismatch throws ClassCastException at the cast.
     */
    public static TABLEProxyWriteData generate(TAPropertyType type, Object value) {
        TABLEProxyWriteData data = new TABLEProxyWriteData();
        int value_int = 10;

        // First pass picks the code. Types not named here fall to default and get 0, so
        // OtaVersion, OtaDfu, ProductName and CurrentPresetConfig all encode a code of 0.
        switch (type) {
            case FactoryReset:
                value_int = 0x23;
                break;
            case ScreenOff:
                value_int = 0x2e;
                break;
            case LockOff:
                value_int = 0x2f;
                break;
            case GDLockOff:
                value_int = 0x5b;
                break;
            case NextPrev:
                // The comparison is by reference with ==, so value_int is 0x0a only when value is
                // the very object kNextCommandValue; any other value, including null, yields 0x0b.
                if (value == TACommonDefinitions.kNextCommandValue)
                    value_int = 0x0a;
                else
                    value_int = 0x0b;
                break;
            case Preset1Load:
                value_int = 0x18;
                break;
            case Preset2Load:
                value_int = 0x19;
                break;
            case Preset3Load:
                value_int = 0x1a;
                break;
            case Preset4Load:
                value_int = 0x1b;
                break;
            case Preset1Save:
                value_int = 0x1c;
                break;
            case Preset2Save:
                value_int = 0x1d;
                break;
            case Preset3Save:
                value_int = 0x1e;
                break;
            case PresetName1:
                value_int = 0x08;
                break;
            case PresetName2:
                value_int = 0x09;
                break;
            case PresetName3:
                value_int = 0x0a;
                break;
            case RstDisplay:
                // Reset codes are the ordinals of MenuReset constants, so reordering or inserting
                // constants in that enum changes the code sent for each reset.
                value_int = TACommonDefinitions.MenuReset.DISPLAY.ordinal();
                break;
            case RstTimeout:
                value_int = TACommonDefinitions.MenuReset.SYSTEM_TIMEOUT.ordinal();
                break;
            case RstStandby:
                value_int = TACommonDefinitions.MenuReset.SYSTEM_STANDBY.ordinal();
                break;
            case RstLpf:
                value_int = TACommonDefinitions.MenuReset.LP.ordinal();
                break;
            case RstHpf:
                value_int = TACommonDefinitions.MenuReset.HP.ordinal();
                break;
            case RstPEQ1:
                value_int = TACommonDefinitions.MenuReset.PEQ1.ordinal();
                break;
            case RstPEQ2:
                value_int = TACommonDefinitions.MenuReset.PEQ2.ordinal();
                break;
            case RstPEQ3:
                value_int = TACommonDefinitions.MenuReset.PEQ3.ordinal();
                break;
            case RstRGC:
                value_int = TACommonDefinitions.MenuReset.RGC.ordinal();
                break;
            case RstPhase:
                value_int = TACommonDefinitions.MenuReset.PHASE.ordinal();
                break;
            case RstPolarity:
                value_int = TACommonDefinitions.MenuReset.POLARITY.ordinal();
                break;
            case RstTurnning:
                value_int = TACommonDefinitions.MenuReset.TURNNING.ordinal();
                break;
            case RstVolume:
                value_int = TACommonDefinitions.MenuReset.VOLUME.ordinal();
                break;
            case RstPresetName:
                value_int = TACommonDefinitions.MenuReset.PRESET_NAME.ordinal();
                break;
            case RstBrightness:
                value_int = TACommonDefinitions.MenuReset.BRIGHTNESS.ordinal();
                break;
            case RstOta:
                value_int = TACommonDefinitions.MenuReset.OTA.ordinal();
                break;
            case RstRoomEQ:
                value_int = TACommonDefinitions.MenuReset.ROOM_EQ.ordinal();
                break;
            case RstBTLockOnOff:
                value_int = TACommonDefinitions.MenuReset.BT_LOCK.ordinal();
                break;
            case RstPEQ4:
                value_int = TACommonDefinitions.MenuReset.PEQ4.ordinal();
                break;
            case RstPEQ5:
                value_int = TACommonDefinitions.MenuReset.PEQ5.ordinal();
                break;
            case RstPEQ6:
                value_int = TACommonDefinitions.MenuReset.PEQ6.ordinal();
                break;
            case Preset1Config:
                // Preset configs, sweep, room EQ, room EQ OLED and room fix each use 1 for the
                // first case and 2 for the second (StopSweep gives 2, for example). The encoder
                // chosen in the second switch is what tells these families apart, not the code.
                value_int = 1;
                break;
            case Preset2Config:
                value_int = 2;
                break;
            case Preset3Config:
                value_int = 3;
                break;
            case StartSweep:
                value_int = 1;
                break;
            case StopSweep:
                value_int = 2;
                break;
            case EnableRoomEQ:
                value_int = 1;
                break;
            case DisableRoomEQ:
                value_int = 2;
                break;
            case EnableRoomEQOLED:
                value_int = 1;
                break;
            case DisableRoomEQOLED:
                value_int = 2;
                break;
            case StartRoomFix:
                value_int = 1;
                break;
            case StopRoomFix:
                value_int = 2;
                break;
            default:
                value_int = 0;
                break;
        }

        // Second pass chooses the frame layout for the type and builds the bytes; types sharing a
        // layout are grouped as fall-through cases.
        switch (type) {
            case FactoryReset:
            case ScreenOff:
            case LockOff:
            case GDLockOff:
            case NextPrev:
            case Preset1Load:
            case Preset2Load:
            case Preset3Load:
            case Preset4Load:
            case Preset1Save:
            case Preset2Save:
            case Preset3Save:
                // Each of these sends its code together with the fixed value (byte)0x01; the
                // caller's value is not used here, apart from the NextPrev choice made above.
                data.payload = PacketEncoder.encodeSingleValue(new PacketEncoder.SingleValueFrame(value_int, (byte)0x01));
                break;

            case RstDisplay:
            case RstTimeout:
            case RstStandby:
            case RstLpf:
            case RstHpf:
            case RstPEQ1:
            case RstPEQ2:
            case RstPEQ3:
            case RstRGC:
            case RstPhase:
            case RstPolarity:
            case RstTurnning:
            case RstVolume:
            case RstPresetName:
            case RstBrightness:
            case RstOta:
            case RstRoomEQ:
            case RstBTLockOnOff:
            case RstPEQ4:
            case RstPEQ5:
            case RstPEQ6:
                // Reset commands carry only the MenuReset ordinal and ignore value.
                data.payload = PacketEncoder.encodeCommandOnly(new PacketEncoder.CommandOnlyFrame(value_int));
                break;

            case PresetName1:
            case PresetName2:
            case PresetName3:
                // The preset name text comes from value.toString(), so a null value throws
                // NullPointerException here.
                data.payload = PacketEncoder.encodeStringValue(new PacketEncoder.StringValueFrame(value_int, value.toString()));
                break;

            case OtaVersion:
                data.payload = PacketEncoder.encodeIntPayload(new PacketEncoder.IntPayloadFrame(value_int));
                break;
            case OtaDfu:
                data.payload = PacketEncoder.encodeIntCommand(new PacketEncoder.IntCommandFrame(value_int));
                break;
            case OtaWrite:
                // Raw OTA bytes are sent unchanged.
                data.payload = (byte[]) value;
                break;
            case STV2OTAReboot:
            case STV2OTABaseAddress:
            case STV2OTARawData:
            case STV2OTAProductName:
            case STV2OTAVersion:
            case STV2OTAFinish:
                // Raw STV2 OTA bytes are sent unchanged.
                data.payload = (byte[]) value;
                break;
            case StartSweep:
            case StopSweep:
                data.payload = PacketEncoder.encodePairValue(new PacketEncoder.PairValueFrame(value_int));
                break;
            case EnableRoomEQ:
            case DisableRoomEQ:
                // The code is paired with the caller's bytes; EnableRoomEQ, for example, sends
                // code 1 with value cast to byte[].
                data.payload = PacketEncoder.encodeByteData(new PacketEncoder.ByteDataFrame(value_int, (byte[]) value));
                break;
            case EnableRoomEQOLED:
            case DisableRoomEQOLED:
                data.payload = PacketEncoder.encodeByteDataPair(new PacketEncoder.ByteDataPairFrame(value_int, (byte[]) value));
                break;
            case StartRoomFix:
            case StopRoomFix:
                data.payload = PacketEncoder.encodeShortCommand(new PacketEncoder.ShortCommandFrame(value_int));
                break;
            case Preset1Config:
            case Preset2Config:
            case Preset3Config:
            case CurrentPresetConfig:
                // The header is four bytes: the code followed by three zeros. Preset2Config gives
                // {2,0,0,0}, and CurrentPresetConfig, which took the default code, gives
                // {0,0,0,0}. The caller's bytes follow the header through encodePrefixedData.
                byte header [] = {(byte)value_int, 0, 0, 0};
                data.payload = PacketEncoder.encodePrefixedData(new PacketEncoder.PrefixedDataFrame(header, (byte[]) value));
                break;
            case ProductName:
                data.payload = PacketEncoder.encodeValueOnly(new PacketEncoder.ValueOnlyFrame(value_int));
                break;
            case BTLockPair:
                data.payload = PacketEncoder.encodeRawByte(new PacketEncoder.RawByteFrame((byte[]) value ));
                break;
            case ROOMFIXToneIncrement:
                data.payload = PacketEncoder.encodeRawData(new PacketEncoder.RawDataFrame((byte[]) value ));
                break;
            case SetRoomEQ1To8AndGainData:
                // The two shorts are ordinals of TAPropertyType constants, so this frame changes
                // if that enum is reordered. The List<Float> cast is unchecked, so only the List
                // type itself is verified here.
                data.payload = PacketEncoder.encodeRoomEqList(new PacketEncoder.RoomEqListFrame(
                        (short) TAPropertyType.ROOMEQ1OnOff.ordinal(),
                        (short) TAPropertyType.ROOMEQ_Gain.ordinal(),
                        (List<Float>) value));
                break;
            case SetRoomEQ9To16Data:
                data.payload = PacketEncoder.encodeRoomEqList(new PacketEncoder.RoomEqListFrame(
                        (short) TAPropertyType.ROOMEQ9OnOff.ordinal(),
                        (short) TAPropertyType.ROOMEQ16QFactor.ordinal(),
                        (List<Float>) value));
                break;

            default:
                // Generic fallback for any type not matched above whose ordinal is at or below
                // that of DISPLAYFlip. The code is twice the ordinal, so ordinal 7 gives 14
                // (0x0e). The value is unboxed from Integer and narrowed to 16 bits, so 70000
                // becomes 4464. Unmatched types past DISPLAYFlip leave payload null.
                if (type.ordinal() <= TAPropertyType.DISPLAYFlip.ordinal()) {
                    data.payload = PacketEncoder.encodeStringValue(new PacketEncoder.StringValueFrame((short)(type.ordinal() * 0x02), ((Integer)value).shortValue()));
                }
                break;
        }

        return data;
    }

    /**
     * Only the STV2 OTA property types map to their own characteristic; all others use TPSignal.
     * @param type the property type being written
     * @return the characteristic the payload should be written to
     */
    public TABluetoothLowEnergyDefaults.CharacteristicType getCharacteristicType (TAPropertyType type) {
        // Reads no instance state; the result depends only on the type argument, so it matches the
        // payload only when given the same type that was passed to generate.
        switch (type) {
            case STV2OTAReboot:
                return TABluetoothLowEnergyDefaults.CharacteristicType.STV2OTAReboot;
            case STV2OTABaseAddress:
                return TABluetoothLowEnergyDefaults.CharacteristicType.STV2OTABaseAddress;
            case STV2OTARawData:
                return TABluetoothLowEnergyDefaults.CharacteristicType.STV2OTARawData;
            case STV2OTAProductName:
                return TABluetoothLowEnergyDefaults.CharacteristicType.STV2OTAProductName;
            case STV2OTAVersion:
                return TABluetoothLowEnergyDefaults.CharacteristicType.STV2OTAVersion;
            case STV2OTAFinish:
                return TABluetoothLowEnergyDefaults.CharacteristicType.STV2OTAFinish;
            default:
                return TABluetoothLowEnergyDefaults.CharacteristicType.TPSignal;
        }
    }

    /**
     * Returns the stored array itself, or null when generate had no branch that set it for the
     * type.
     */
    public byte [] getData() { return this.payload; }
}
