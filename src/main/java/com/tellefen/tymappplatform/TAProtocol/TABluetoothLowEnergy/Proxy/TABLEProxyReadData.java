/*
 * Builds the outgoing read request for a property, as a request payload plus the BLE
 * characteristic it targets. The single-property overload turns the property into a numeric id and
 * encodes the payload in one of four shapes, chosen by property group. The list overload asks for
 * one contiguous range of ids. generateReadData only picks a characteristic and leaves the payload
 * null.
 */
package com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy;

import android.util.Log;

import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.ArrayList;

public class TABLEProxyReadData {

	private byte[] data;
	/**
	 * Defaults to TPSignal. Only generateReadData assigns another characteristic.
	 */
	private TABluetoothLowEnergyDefaults.CharacteristicType characteristicType = TABluetoothLowEnergyDefaults.CharacteristicType.TPSignal;

	public static TABLEProxyReadData generateTPSignalReadData(TAPropertyType tpType) {
		TABLEProxyReadData readData = new TABLEProxyReadData();

		// Stays -1 for Feature and for properties after DISPLAYFlip, but neither case encodes it.
		int propertyId = -1;

		switch (tpType) {
			case Preset1Config:
				propertyId = 1;
				break;
			case Preset2Config:
				propertyId = 2;
				break;
			case Preset3Config:
				propertyId = 3;
				break;
			case PresetName1:
				propertyId = 8;
				break;
			case PresetName2:
				propertyId = 9;
				break;
			case PresetName3:
				propertyId = 10;
				break;
			case CurrentPresetConfig:
				propertyId = 0;
				break;
			case Feature:
				break;

			default:
				int id = tpType.ordinal();
				if (id <= TAPropertyType.DISPLAYFlip.ordinal()) {
					// The id is twice the ordinal. For example, ordinal 5 gives id 10, the same
					// numbering the list overload uses for its range start.
					propertyId = id * 2;
				}
				break;
		}

		switch (tpType) {
			case PresetName1:
			case PresetName2:
			case PresetName3:
				// Preset names use the one-argument IntPacket, not the id-plus-count form used for
				// the other properties.
				readData.data = PacketEncoder.encodeInt(new PacketEncoder.IntPacket(propertyId));
				break;
			case Preset1Config:
			case Preset2Config:
			case Preset3Config:
			case CurrentPresetConfig:
				//current preset config
				byte currentPreset = (byte) propertyId; //如：2---->Preset2
				// Four-byte payload with the preset number first and zeros after it. For example,
				// Preset2Config gives {2,0,0,0}.
				byte[] one = new byte[4];
				one[0] = currentPreset;
				one[1] = 0x00;
				one[2] = 0x00;
				one[3] = 0x00;
				//create data
				readData.data = PacketEncoder.encodeBytes(new PacketEncoder.BytePacket(one));
				break;

			case Feature:
				readData.data = PacketEncoder.encodeQuery(new PacketEncoder.QueryPacket());
				break;
			default:
				// The second argument 0x02 equals the count a one-element list gives, (0+1)*2.
				// Types past DISPLAYFlip leave data null.
				if (tpType.ordinal() <= TAPropertyType.DISPLAYFlip.ordinal()) {
					readData.data = PacketEncoder.encodeInt(new PacketEncoder.IntPacket((short) propertyId, (short) 0x02));
				}
				break;
		}

		return readData;
	}


	/**
	 * Asks for every id from the lowest to the highest ordinal, including ordinals in between that
	 * are not in the list. Ordinals 3, 7 and 5 give start 6 and length (7-3+1)*2 = 10. Order and
	 * duplicates do not matter. Returns null for a null or empty list.
	 */
	public static TABLEProxyReadData generateTPSignalReadData(ArrayList<TAPropertyType> tpType) {
		if (tpType != null && tpType.size() > 0) {

			int minID = tpType.get(0).ordinal();
			int maxID = tpType.get(0).ordinal();

			for (TAPropertyType property : tpType) {
				Log.e("Morgan", "TPSignalPackage.ReadPackage========>" + property.name());
				int id = property.ordinal();
				if (id > maxID) {
					maxID = id;
				}
				if (id < minID) {
					minID = id;
				}
			}

			//create packet
			TABLEProxyReadData readData = new TABLEProxyReadData();
			short readPackage = (short) (minID * 2);
			short max = (short) ((maxID - minID + 1) * 2);
			Log.e("Morgan", "TPSignalPackage.ReadPackage readPackage==>" + readPackage + "max===>" + max);
			readData.data = PacketEncoder.encodeInt(new PacketEncoder.IntPacket(readPackage, max));
			return readData;
		} else {
			return null;
		}
	}

	public static TABLEProxyReadData generateReadData(TAPropertyType tpType) {
		TABLEProxyReadData readData = new TABLEProxyReadData();
		// Only the characteristic is set, so getData returns null for this request.
		readData.characteristicType = TABluetoothLowEnergyDefaults.getInstance(null).toCharacteristicType(tpType);
		return readData;
	}

	public TABluetoothLowEnergyDefaults.CharacteristicType getCharacteristicType() {
		return this.characteristicType;
	}

	public byte[] getData() {
		return this.data;
	}
}
