package com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Builds the TPSignal frames written to the subwoofer and parses the frames it notifies.
 *
 * Frame: [0] 0xAA, [1] command, [2] 0, [3] total length N, [4] sig type (0 write request,
 * 1 write response, 2 read request, 3 read response), [5] setting id, [6] 0, [7] status,
 * [8..N-3] body, [N-2..N-1] CRC16 (CCITT, big endian) over bytes 0..N-3.
 * A response carries the bit complement of its request's command (ProductName 0x00 -> 0xFF).
 * Setting frames (command 0x06 / 0xF9) have the body: address (2), byte count (2), data; a register
 * read request has address (2) and byte count (1).
 */
public class PacketEncoder {

    public static final int CMD_PRODUCT_NAME = 0x00;
    public static final int CMD_OTA_VERSION = 0x02;
    public static final int CMD_OTA_DFU = 0x04;
    public static final int CMD_SETTING = 0x06;
    public static final int CMD_FEATURE = 0x0A;
    public static final int CMD_MENU_RESET = 0x0C;
    public static final int CMD_SWEEP = 0x10;
    public static final int CMD_BT_LOCK_PAIR = 0x12;
    public static final int CMD_ROOM_FIX = 0x14;
    public static final int CMD_ROOM_EQ = 0x16;
    public static final int CMD_TONE_INCREMENT = 0x18;
    public static final int CMD_PRESET_WRITE = 0x1A;
    public static final int CMD_PRESET_READ = 0x1C;
    public static final int CMD_ROOM_EQ_DATA = 0x1E;

    public static final int SIG_WRITE_REQ = 0;
    public static final int SIG_READ_REQ = 2;

    public static final int SETTING_ID_KEY_EVT = 0x01;
    public static final int SETTING_ID_VALUE = 0x04;
    public static final int SETTING_ID_FEATURE = 0x0C;

    /** True while the device was discovered with the DFU data characteristic FE24. */
    public static boolean hasFe24Characteristic;
    /** True while the legacy OTA exchange runs: TPSignal replies are handed on raw. */
    public static boolean enabled;
    /** The connected product is a VGD model. */
    public static boolean vgdDevice;
    /** With vgdDevice, writes go out as their first byte and then the rest. */
    public static boolean encodingReady;

    public static class IntPacket {
        final int settingId;
        final short address;
        final short count;

        public IntPacket(int settingId) {
            this.settingId = settingId;
            this.address = 0;
            this.count = 0;
        }

        public IntPacket(short address, short count) {
            this.settingId = SETTING_ID_VALUE;
            this.address = address;
            this.count = count;
        }
    }

    public static class BytePacket {
        final byte[] header;

        public BytePacket(byte[] header) {
            this.header = header;
        }
    }

    public static class QueryPacket {
    }

    public static class SingleValueFrame {
        final int key;
        final byte value;

        public SingleValueFrame(int key, byte value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class CommandOnlyFrame {
        final int command;

        public CommandOnlyFrame(int command) {
            this.command = command;
        }
    }

    public static class StringValueFrame {
        final int settingId;
        final short address;
        final byte[] data;

        public StringValueFrame(int settingId, String text) {
            this.settingId = settingId;
            this.address = 0;
            this.data = text.getBytes(StandardCharsets.UTF_8);
        }

        public StringValueFrame(short address, short value) {
            this.settingId = SETTING_ID_VALUE;
            this.address = address;
            this.data = new byte[]{(byte) (value >> 8), (byte) value};
        }
    }

    public static class IntPayloadFrame {
        final int value;

        public IntPayloadFrame(int value) {
            this.value = value;
        }
    }

    public static class IntCommandFrame {
        final int value;

        public IntCommandFrame(int value) {
            this.value = value;
        }
    }

    public static class ValueOnlyFrame {
        final int value;

        public ValueOnlyFrame(int value) {
            this.value = value;
        }
    }

    public static class PairValueFrame {
        final int command;

        public PairValueFrame(int command) {
            this.command = command;
        }
    }

    public static class ShortCommandFrame {
        final int command;

        public ShortCommandFrame(int command) {
            this.command = command;
        }
    }

    public static class ByteDataFrame {
        final int command;
        final byte[] data;

        public ByteDataFrame(int command, byte[] data) {
            this.command = command;
            this.data = data;
        }
    }

    public static class ByteDataPairFrame {
        final int command;
        final byte[] data;

        public ByteDataPairFrame(int command, byte[] data) {
            this.command = command;
            this.data = data;
        }
    }

    public static class PrefixedDataFrame {
        final byte[] header;
        final byte[] data;

        public PrefixedDataFrame(byte[] header, byte[] data) {
            this.header = header;
            this.data = data;
        }
    }

    public static class RawByteFrame {
        final byte[] data;

        public RawByteFrame(byte[] data) {
            this.data = data;
        }
    }

    public static class RawDataFrame {
        final byte[] data;

        public RawDataFrame(byte[] data) {
            this.data = data;
        }
    }

    public static class RoomEqListFrame {
        final short firstOrdinal;
        final List<?> values;

        public RoomEqListFrame(short firstOrdinal, short lastOrdinal, List<Float> values) {
            this.firstOrdinal = firstOrdinal;
            this.values = values.subList(0, Math.min(values.size(), lastOrdinal - firstOrdinal + 1));
        }
    }

    /** A frame read back: its setting id, address and byte count, and the CRC computed over it. */
    public static class ParsedPacket {
        public short crc;
        /** The setting id of a setting frame; -1 for any other frame. */
        public int packetType = -1;
        public int dataOffset;
        public int maxIndex;
        private final byte[] frame;

        ParsedPacket(byte[] frame) {
            this.frame = frame;
        }

        /** The big-endian short at this byte index of the setting data. */
        public short readValue(int index) {
            return readShort(frame, 12 + index);
        }

        /** The text of a preset-name frame, else the body bytes. */
        public Object rawPayload() {
            if (packetType >= 0x08 && packetType <= 0x0A) {
                return new String(frame, 12, Math.max(0, Math.min(maxIndex, frame.length - 14)), StandardCharsets.UTF_8);
            }
            byte[] body = new byte[Math.max(0, frame.length - 10)];
            System.arraycopy(frame, 8, body, 0, body.length);
            return body;
        }
    }

    /**
     * A register read carries its byte count in one byte, so the frame stays 13 bytes long and the
     * proxy's write echo (frames longer than 13 with setting id 0x04) never takes it for a write.
     */
    public static byte[] encodeInt(IntPacket p) {
        if (p.settingId == SETTING_ID_VALUE) {
            return frame(CMD_SETTING, SIG_READ_REQ, p.settingId, new byte[]{(byte) (p.address >> 8), (byte) p.address, (byte) p.count});
        }
        return frame(CMD_SETTING, SIG_READ_REQ, p.settingId, setting(p.address, p.count, new byte[0]));
    }

    public static byte[] encodeBytes(BytePacket p) {
        return frame(CMD_PRESET_READ, SIG_READ_REQ, 0, p.header);
    }

    public static byte[] encodeQuery(QueryPacket p) {
        return frame(CMD_FEATURE, SIG_READ_REQ, SETTING_ID_FEATURE, new byte[0]);
    }

    public static byte[] encodeSingleValue(SingleValueFrame f) {
        return frame(CMD_SETTING, SIG_WRITE_REQ, SETTING_ID_KEY_EVT, new byte[]{(byte) f.key, f.value});
    }

    public static byte[] encodeCommandOnly(CommandOnlyFrame f) {
        return frame(CMD_MENU_RESET, SIG_WRITE_REQ, 0, new byte[]{(byte) f.command});
    }

    public static byte[] encodeStringValue(StringValueFrame f) {
        return frame(CMD_SETTING, SIG_WRITE_REQ, f.settingId, setting(f.address, f.data.length, f.data));
    }

    public static byte[] encodeIntPayload(IntPayloadFrame f) {
        return frame(CMD_OTA_VERSION, SIG_READ_REQ, 0, new byte[]{(byte) f.value});
    }

    public static byte[] encodeIntCommand(IntCommandFrame f) {
        return frame(CMD_OTA_DFU, SIG_WRITE_REQ, 0, new byte[]{(byte) f.value});
    }

    public static byte[] encodeValueOnly(ValueOnlyFrame f) {
        return frame(CMD_PRODUCT_NAME, SIG_READ_REQ, 0, new byte[]{(byte) f.value});
    }

    public static byte[] encodePairValue(PairValueFrame f) {
        return frame(CMD_SWEEP, SIG_WRITE_REQ, 0, new byte[]{(byte) f.command});
    }

    public static byte[] encodeShortCommand(ShortCommandFrame f) {
        return frame(CMD_ROOM_FIX, SIG_WRITE_REQ, 0, new byte[]{(byte) f.command});
    }

    /** Room EQ on/off: body [sub-command, 0, 0, 0, OLED flag, data...], so [8] and [12] of the frame. */
    public static byte[] encodeByteData(ByteDataFrame f) {
        return roomEq(f.command, 0, f.data);
    }

    public static byte[] encodeByteDataPair(ByteDataPairFrame f) {
        return roomEq(f.command, 1, f.data);
    }

    public static byte[] encodePrefixedData(PrefixedDataFrame f) {
        return frame(CMD_PRESET_WRITE, SIG_WRITE_REQ, 0, concat(f.header, f.data));
    }

    public static byte[] encodeRawByte(RawByteFrame f) {
        return frame(CMD_BT_LOCK_PAIR, SIG_WRITE_REQ, 0, f.data);
    }

    public static byte[] encodeRawData(RawDataFrame f) {
        return frame(CMD_TONE_INCREMENT, SIG_WRITE_REQ, 0, f.data);
    }

    /** Registers firstOrdinal.. in one write, each value rounded to a short. */
    public static byte[] encodeRoomEqList(RoomEqListFrame f) {
        byte[] data = new byte[f.values.size() * 2];
        for (int i = 0; i < f.values.size(); i++) {
            short v = (short) Math.round(((Number) f.values.get(i)).floatValue());
            data[2 * i] = (byte) (v >> 8);
            data[2 * i + 1] = (byte) v;
        }
        return frame(CMD_ROOM_EQ_DATA, SIG_WRITE_REQ, 0, setting(f.firstOrdinal * 2, data.length, data));
    }

    /** Null unless buf starts a whole frame: 0xAA, length at [3]; buf may be longer than the frame. */
    public static ParsedPacket parsePacket(byte[] buf) {
        if (buf == null || buf.length < 10 || buf[0] != (byte) 0xAA) {
            return null;
        }
        int n = buf[3] & 0xFF;
        if (n < 10 || n > buf.length) {
            return null;
        }
        byte[] frame = new byte[n];
        System.arraycopy(buf, 0, frame, 0, n);
        ParsedPacket p = new ParsedPacket(frame);
        p.crc = crc16(frame, n - 2);
        int cmd = frame[1] & 0xFF;
        if ((cmd == CMD_SETTING || cmd == (~CMD_SETTING & 0xFF)) && n >= 13) {
            p.packetType = frame[5] & 0xFF;
            p.dataOffset = readShort(frame, 8) & 0xFFFF;
            p.maxIndex = n < 14 ? 0 : Math.min(readShort(frame, 10) & 0xFFFF, n - 14);
        }
        return p;
    }

    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    /** CRC-16/CCITT-FALSE over the first len bytes. */
    public static short crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }

    /** A whole frame: header, body and CRC. */
    public static byte[] frame(int command, int sig, int settingId, byte[] body) {
        int n = 10 + body.length;
        byte[] out = new byte[n];
        out[0] = (byte) 0xAA;
        out[1] = (byte) command;
        out[3] = (byte) n;
        out[4] = (byte) sig;
        out[5] = (byte) settingId;
        System.arraycopy(body, 0, out, 8, body.length);
        short crc = crc16(out, n - 2);
        out[n - 2] = (byte) (crc >> 8);
        out[n - 1] = (byte) crc;
        return out;
    }

    private static byte[] setting(int address, int count, byte[] data) {
        byte[] head = {(byte) (address >> 8), (byte) address, (byte) (count >> 8), (byte) count};
        return concat(head, data);
    }

    private static byte[] roomEq(int command, int oled, byte[] data) {
        return frame(CMD_ROOM_EQ, SIG_WRITE_REQ, 0, concat(new byte[]{(byte) command, 0, 0, 0, (byte) oled}, data));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + (b == null ? 0 : b.length)];
        System.arraycopy(a, 0, out, 0, a.length);
        if (b != null) {
            System.arraycopy(b, 0, out, a.length, b.length);
        }
        return out;
    }
}
