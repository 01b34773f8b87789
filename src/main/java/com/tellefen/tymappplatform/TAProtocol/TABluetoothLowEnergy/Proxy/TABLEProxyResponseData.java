/*
 * Turns BLE characteristic updates into a property type plus a map of values. generate chooses by
 * the characteristic looked up from the UUID. Simple characteristics yield one uint8 or string,
 * and OTA characteristics yield raw bytes. TPSignal updates go through parseChunk unless
 * PacketEncoder.enabled is set. parseChunk rebuilds frames that span several notifications in
 * static state shared by every call, so chunks must arrive in stream order. Once a frame is
 * complete, parseResponse checks its CRC, classifies it by packet type and by byte 1, and fills
 * the value map.
 */
package com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.tellefen.tymappplatform.utils.Logger;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class TABLEProxyResponseData {

	//data
	private TAPropertyType propertyType = TAPropertyType.Unknown;
	/**
	 * Keys are TAPropertyType. Values can be Short (range replies), Byte, Integer, String or
	 * byte[], depending on the frame.
	 */
	private HashMap valueMap = new HashMap();

	/**
	 * The reassembly buffer holds at most 1024 bytes. responseSize is the frame length declared in
	 * byte 3, or 0 while unknown. bufferLength counts the bytes collected so far.
	 */
	private static ByteBuffer buffer = ByteBuffer.allocate(1024);
	private static int responseSize = 0;
	private static int  bufferLength = 0;

	/**
	 * Returns null for null or empty input. Each byte becomes two lowercase hex digits followed by
	 * a comma, so {0x0A, 0xFF} gives "0a,ff,".
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
			stringBuilder.append(",");
		}
		return stringBuilder.toString();
	}

	/**
	 * Receives the buffer's whole 1024-byte backing array. The frame ends at bufferLength, not at
	 * data.length.
	 */
	private static TABLEProxyResponseData parseResponse(byte[] data) {

		Logger.e("响应数据", TABLEProxyResponseData.bytesToHexString(data));

		TABLEProxyResponseData responseData = new TABLEProxyResponseData();

		PacketEncoder.ParsedPacket packet = PacketEncoder.parsePacket(data);

		if (packet == null) {
			return null;
		}

		//check crc
		short crc16 = PacketEncoder.readShort(data, bufferLength - 2);
		if (crc16 != packet.crc) {
			Log.i("TABLEProxyResponseData", "CRC error: crc16:" + crc16 + " CRC16:" + packet.crc);
			return null;
		}

		// Frames whose byte 1 is -17 or -31 skip range decoding and go on to classification even
		// when the packet type is 0x04.
		if(data[1] != -17 && data[1] != -31) {
		//decode value

		int start = packet.dataOffset / 2;

		if (packet.packetType == 0x04
                && start < TAPropertyType.values().length
                && start >= 0) {

			// Each two-byte slot maps to the next ordinal. With start 5 and maxIndex 6, index 0, 2
			// and 4 give ordinals 5, 6 and 7, and index 6 stops the loop because 8 > 6.
			short index = 0;
			while (true) {
				if (index + 2 <= packet.maxIndex) {
					TAPropertyType type = TAPropertyType.values()[index / 2 + start];
					short value = packet.readValue(index);
					responseData.valueMap.put(type, value);
				} else {
					break;
				}

				index += 2;
			}

			//response single type
			responseData.propertyType = TAPropertyType.values()[start];
			return responseData;
		}

	}

		// Packet types 0x08 to 0x0A are preset names. Otherwise byte 1 picks the type, and an
		// unrecognised byte 1 returns null.
		switch (packet.packetType) {
			case 0x09: //PreSetName2
				responseData.propertyType = TAPropertyType.PresetName2;
				break;
			case 0x08:
				responseData.propertyType = TAPropertyType.PresetName1;
				break;
			case 0x0A:
				responseData.propertyType = TAPropertyType.PresetName3;
				break;
			default: {

					if (data[1] == -11) {//0xf5
						responseData.propertyType = TAPropertyType.Feature;
					}
					else if (data[1] == -10) {//0xf6
						responseData.propertyType = TAPropertyType.FactoryReset;
					}
					else if(data[1] == -17) {//0xEF
						responseData.propertyType = TAPropertyType.StartSweep;
					}
					else if (data[1] == -19) {//0xED
						responseData.propertyType = TAPropertyType.BTLockPair;
					}
					else if (data[1] == -5) {//0xfB
						responseData.propertyType = TAPropertyType.OtaDfu;
					}
					else if (data[1] == -3) {//0xfD
						responseData.propertyType = TAPropertyType.OtaVersion;
					}
					else if (data[1] == -1) {//0xff
						responseData.propertyType = TAPropertyType.ProductName;
					}
					else if (data[1] == -21) {//0xEB
						responseData.propertyType = TAPropertyType.StartRoomFix;
					}
					else if (data[1] == 0x07) {
						responseData.propertyType = TAPropertyType.InterruptRoomFix;
					}
					else if (data[1] == -23) {//0xE9
						responseData.propertyType = TAPropertyType.EnableRoomEQ;
					}
					else if (data[1] == -25) {//0xE7
						responseData.propertyType = TAPropertyType.ROOMFIXToneIncrement;
					}
					else if (data[1] == -29) {//0xE3
					    // Here the preset number is byte 9, while 0xE5 frames carry it in byte 8.
					    // Both 0 and any unknown number mean the current preset.
					    byte preType = data[9];

					    if  (preType == 0x01) {
							responseData.propertyType = TAPropertyType.Preset1Config;
						} else if  (preType == 0x02) {
							responseData.propertyType = TAPropertyType.Preset2Config;
						}  else if  (preType == 0x03) {
							responseData.propertyType = TAPropertyType.Preset3Config;
						}  else if  (preType == 0x00) {
							responseData.propertyType = TAPropertyType.CurrentPresetConfig;
						} else {
							responseData.propertyType = TAPropertyType.CurrentPresetConfig;
						}

					}
					else if (data[1] == -27) {//0xE5
						byte preType = data[8];

						if  (preType == 0x01) {
							responseData.propertyType = TAPropertyType.Preset1Config;
						} else if  (preType == 0x02) {
							responseData.propertyType = TAPropertyType.Preset2Config;
						}  else if  (preType == 0x03) {
							responseData.propertyType = TAPropertyType.Preset3Config;
						}  else if  (preType == 0x00) {
							responseData.propertyType = TAPropertyType.CurrentPresetConfig;
						} else {
							responseData.propertyType = TAPropertyType.CurrentPresetConfig;
						}

					}else if (data[1] == -31) {//0xE1
						responseData.propertyType = TAPropertyType.SetRoomEQ1To8AndGainData;

					} else {
						return null;
					}

					break;
			}
		}

		// Byte 1 also decides what value is stored. Anything matched by no branch stores the
		// packet's raw payload.
		if (data[1] == -11) {
			//read/write feature
			String stringValue = getStringValue(data);
			responseData.valueMap.put(responseData.propertyType, stringValue);
		}
		else if (data[1] == -10) {
			//read/write factory reset
			responseData.valueMap.put(responseData.propertyType, data[5]);
		}

		else if(data[1] == -17) {
			// Byte 8 chooses start (1) or stop (2), and byte 7 is stored as the value. Any other
			// byte 8 leaves the map empty.
			if (data[8] == 0x01) {
				responseData.valueMap.put(TAPropertyType.StartSweep, data[7]);
			} else if (data[8] == 0x02) {
				responseData.valueMap.put(TAPropertyType.StopSweep, data[7]);
			}

		}

		else if(data[1] == -1) {
			// Byte 9 holds the length of the bytes that follow it.
			byte[] arr = readLengthPrefixed(data, 9);
			responseData.valueMap.put(responseData.propertyType, arr);
		}

		else if(data[1] == -3) {//0xFD
			byte[] arr = readLengthPrefixed(data, 9);
			responseData.valueMap.put(responseData.propertyType, arr);
		}

		else if (data[1] == -19) {//0xED
			responseData.valueMap.put(responseData.propertyType, data[5]);
		}

		else if (data[1] == -21) {//0xEB
			if (data[8] == 0x01) {
				responseData.valueMap.put(TAPropertyType.StartRoomFix, data[7]);
			} else if (data[8] == 0x02) {
				responseData.valueMap.put(TAPropertyType.StopRoomFix, data[7]);
			}
		}

		else if (data[1] == 0x07) {

			if (data[3] == 15) {
				responseData.valueMap.put(TAPropertyType.InterruptRoomFix, data[7]);
			}
		}

		else if (data[1] == -25) {//0xE7
			responseData.valueMap.put(TAPropertyType.ROOMFIXToneIncrement, data[7]);
		} else if (data[1] == -23) {//0xE9

			// Byte 8 chooses enable or disable, and byte 12 chooses the OLED variant.
			if (data[8] == 0x01 && data[12] == 0x01) {//EnableRoomEQOLED
				responseData.valueMap.put(TAPropertyType.EnableRoomEQOLED, data[7]);
			} else if (data[8] == 0x02 && data[12] == 0x01) {//DisableRoomEQOLED
				responseData.valueMap.put(TAPropertyType.DisableRoomEQOLED, data[7]);
			} else if (data[8] == 0x01 && data[12] == 0x00) {//EnableRoomEQ
				responseData.valueMap.put(TAPropertyType.EnableRoomEQ, data[7]);
			} else if (data[8] == 0x02 && data[12] == 0x00) {//DisableRoomEQ
				responseData.valueMap.put(TAPropertyType.DisableRoomEQ, data[7]);
			}

		}


		else if (data[1] == -29) {//0xE3
			// The stored value is the reassembly buffer's own 1024-byte backing array, not a copy
			// trimmed to the frame.
			responseData.valueMap.put(responseData.propertyType, data);
		}

		else if (data[1] == -27) {//0xE5

			responseData.valueMap.put(responseData.propertyType, data);
		}

		else if (data[1] == -31) {//0xE1

			// Byte 7 holds the start id. The second test masks with 0xFF so that ids above 127
			// compare as unsigned.
			if (data[7] == (TAPropertyType.ROOMEQ1OnOff.ordinal() * 2)) {
				responseData.valueMap.put(TAPropertyType.SetRoomEQ1To8AndGainData, data);
			} else if ((data[7] & 0xFF) == (TAPropertyType.ROOMEQ9OnOff.ordinal() * 2)) {
				responseData.valueMap.put(TAPropertyType.SetRoomEQ9To16Data, data);
			}

		}

		else {
			responseData.valueMap.put(responseData.propertyType, packet.rawPayload());
		}
		return responseData;
	}


	/**
	 * The length byte is clamped to the bytes that follow it. With 14 bytes and lengthIndex 9, a
	 * length byte of 10 copies min(10, 4) = 4 bytes, from index 10 to 13.
	 */
	private static byte[] readLengthPrefixed(byte[] data, int lengthIndex) {
		int length = data.length > lengthIndex ? data[lengthIndex] & 0xFF : 0;
		length = Math.min(length, Math.max(0, data.length - lengthIndex - 1));
		byte[] arr = new byte[length];
		System.arraycopy(data, lengthIndex + 1, arr, 0, length);
		return arr;
	}

	private static TABLEProxyResponseData parseChunk(byte[] data) {

		Log.e("Morgan",
				"responseSize==>" + responseSize
						+ "responseInBufferLength==>" + bufferLength
						+ "bufferResponseDataPool==>" + TABLEProxyResponseData.bytesToHexString(buffer.array())
						+ "data===?>" + TABLEProxyResponseData.bytesToHexString(data)
		);

		// An empty notification carries no part of a frame.
		if (data.length == 0) {
			return null;
		}

		// A chunk beginning with -86 starts a new frame. The partial frame is dropped, and the
		// size is read from byte 3 when present.
		if (data[0] == -86) {
			if (data.length > 3) {
				responseSize = data[3]&0xFF;
			}
			((Buffer) buffer).clear();
			bufferLength = 0;
			Log.d("TABLEProxyResponseData", "responseSize:" + responseSize);
		}

		int length = data.length;
		int packageSize = length;

		// packageSize is how many bytes the current frame still needs once its size is known.
		if (responseSize != 0) {
			packageSize = responseSize - bufferLength;
		}


		//过滤超量数据
		if (bufferLength < responseSize || responseSize == 0) {

			// number of bytes of this chunk that belong to the current packet
			int copyLength = length;
			// When fewer than 20 bytes are missing, the chunk is split at the first -86 that lies
			// at or past the frame's end. With size 30, 25 bytes held and -86 at i=5, 25+5 > 29,
			// so 5 bytes are copied. With no such byte, the whole chunk is copied.
			if (responseSize - bufferLength < 20 && data[0] != -86) {
				for (int i = 0; i < data.length; i++) {
					byte value = data[i];
					if (value == -86 && bufferLength + i > responseSize-1) {
						copyLength = packageSize = i;
						break;
					}
				}
			} else if (packageSize < length) {
				copyLength = packageSize;
			}
			buffer.put(data, 0, copyLength);
			bufferLength += copyLength;
			// Re-reads the size in case byte 3 arrived in a later chunk than the first byte.
			if (bufferLength > 3 && buffer.get(0) == -86) {
				responseSize = buffer.get(3)&0xFF;
			}
		}

		if (responseSize == 0 && bufferLength > 3) {
			responseSize = buffer.get(3)&0xFF;
		}

		TABLEProxyResponseData responseData = null;

		// Parses only on an exact fill. An overfilled buffer is discarded below without parsing.
		if (bufferLength == responseSize) {
				responseData = parseResponse(buffer.array());
		}

		// After a frame fills, leftover bytes that begin with -86 start the next frame. If 5 bytes
		// were missing from a 12-byte chunk and data[5] is -86, 7 bytes carry over and the size
		// comes from data[8].
		if (bufferLength >= responseSize && bufferLength > 3) {
			//buffer 满了之后清掉之前的数据, 最新的数据放进去
			((Buffer) buffer).clear();
			bufferLength = 0;
			responseSize = 0;

			if (packageSize < length && data[packageSize] == -86) {
				int lastSize =  length -  packageSize;

				if (lastSize > 3) {
					responseSize = data[packageSize + 3] & 0xFF;
				} else {
					responseSize = 0;
				}

				buffer.put(data, packageSize, lastSize);
				bufferLength = lastSize;
			}
		}

		return responseData;
	}

	public static TABLEProxyResponseData generate(BluetoothGattCharacteristic characteristic) {

		TABluetoothLowEnergyDefaults.CharacteristicType characteristicType = TABluetoothLowEnergyDefaults.getInstance(null).fromUuid(characteristic.getUuid());

		switch (characteristicType) {
			case Battery:
			case Volume:
			case NextPrev:
			case PlayStatus: {

				TABLEProxyResponseData proxyResponse = null;
				try {
					proxyResponse = new TABLEProxyResponseData();
					TAPropertyType type = TABluetoothLowEnergyDefaults.getInstance(null).toPropertyType(characteristicType);

					proxyResponse.propertyType = type;
					// Reads a uint8 at offset 0. Exceptions are printed, and the object is still
					// returned with whatever was filled.
					proxyResponse.valueMap.put(type, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return proxyResponse;
			}

			case SoftwareVersion:
			case HardwareNumber:
			case SerialNumber:
			case ModelNumber: {

				TABLEProxyResponseData proxyResponse = null;
				try {
					proxyResponse = new TABLEProxyResponseData();

					TAPropertyType type = TABluetoothLowEnergyDefaults.getInstance(null).toPropertyType(characteristicType);

					proxyResponse.propertyType = type;
					proxyResponse.valueMap.put(type, characteristic.getStringValue(0));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return proxyResponse;
			}

			case TPSignal:
				// When PacketEncoder.enabled is set, the raw bytes are reported as OtaWrite and
				// reassembly is skipped.
				if (PacketEncoder.enabled) {
					TABLEProxyResponseData proxyResponse = new TABLEProxyResponseData();
					proxyResponse.propertyType = TAPropertyType.OtaWrite;
					proxyResponse.valueMap.put(proxyResponse.propertyType, characteristic.getValue());
					return proxyResponse;
				} else {
					Log.e("Morgan", "TpSignal call back");
					return parseChunk(characteristic.getValue());
				}


			case STV2OTAFinish: {
				TABLEProxyResponseData proxyResponse = new TABLEProxyResponseData();
				proxyResponse.propertyType = TAPropertyType.STV2OTAFinish;
				proxyResponse.valueMap.put(proxyResponse.propertyType, characteristic.getValue());
				return proxyResponse;
			}
			case STV2OTAProductName: {
				TABLEProxyResponseData proxyResponse = new TABLEProxyResponseData();

				// More than 10 bytes means a product name. Otherwise the bytes are taken as a
				// version.
				if (characteristic.getValue().length > 10) {
					proxyResponse.propertyType = TAPropertyType.STV2OTAProductName;
				} else {
					proxyResponse.propertyType = TAPropertyType.STV2OTAVersion;
				}

				proxyResponse.valueMap.put(proxyResponse.propertyType, characteristic.getValue());
				return proxyResponse;
			}
		}

		// Characteristic types not handled above return null.
		return null;
	}


	//for feature
	public static String getStringValue(byte[] data) {

		// Byte 9 is a count, and the values start at byte 11, so byte 10 is skipped. A count of 3
		// with bytes 1, 0, 1 gives "3;1,0,1". Null or short input gives "".
		if (data == null || data.length <= 9) {
			return "";
		}

		//拼接字符串
		StringBuffer sb = new StringBuffer();
		//1.布尔
		int count = data[9] & 0xFF;
		sb.append(String.valueOf(count)); //布尔值个数

		if (count > 0) {
			for (int i = 0; i < count && 11 + i < data.length; i ++) {
				if (i == 0) {
					sb.append(";" + String.valueOf(data[11 + i]));
				} else {
					sb.append("," + String.valueOf(data[11 + i]));
				}

			}
		}

		return sb.toString();
	}

	public TAPropertyType getPropertyType() {
		return propertyType;
	}

	/**
	 * Returns the raw map unchecked, so its value types vary by property.
	 */
	public HashMap<TAPropertyType, Object> getValueMap() {
		return valueMap;
	}

}
