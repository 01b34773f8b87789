/*
 * Reads Intel HEX style firmware lines to find where the image's addresses start and end, turns
 * that span into a page count, and builds checksummed frames listing consecutive page numbers.
 * parseRecords must run first, since it fills the four two-byte address buffers that
 * startAddresses, endAddresses and pageCount only read; before parsing they hold zeros. The
 * constructor makes itself the shared instance returned by getInstance, so parse state is shared
 * by every user of that instance.
 */
package app.common;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class OtaFrameCodec {
    /**
     * Overwritten by each constructor call, so getInstance returns the most recently built codec.
     */
    private static OtaFrameCodec instance;
    private boolean isFirstRecord;
    private byte[] libAddressHighEnd;
    private byte[] libAddressHighStart;
    private byte[] libAddressLowEnd;
    private byte[] libAddressLowStart;

    public OtaFrameCodec() {
        instance = this;
        this.libAddressHighStart = new byte[2];
        this.libAddressHighEnd = new byte[2];
        this.libAddressLowEnd = new byte[2];
        this.libAddressLowStart = new byte[2];
        this.isFirstRecord = true;
    }

    /**
     * Big-endian: masking each byte with 255 stops negative bytes from sign-extending, e.g. 00 01
     * 04 00 reads as 0x00010400, which is 66560; offset + 3 must lie inside the array.
     */
    public static int readInt(byte[] dataBytes, int offset) {
        int addr = (dataBytes[offset] & 255) << 24;
        return addr | ((dataBytes[offset + 1] & 255) << 16) | ((dataBytes[offset + 2] & 255) << 8) | (dataBytes[offset + 3] & 255);
    }

    // The last byte must be the two's complement of the sum of all preceding bytes.
    public static boolean verifyChecksum(byte[] dataBytes) {
        int sum = 0;
        for (int i = 0; i < dataBytes.length - 1; i++) {
            if (dataBytes[i] < 0) {
                sum += dataBytes[i] + 256;
            } else {
                sum += dataBytes[i];
            }
        }
        // Example: 02 FE 00 sums to 256, 256 % 256 is 0, and 256 - 0 cast to byte is 0, so a final
        // 00 passes; an empty array throws ArrayIndexOutOfBoundsException on index -1.
        if (dataBytes[dataBytes.length - 1] != ((byte) (256 - (sum % 256)))) {
            return false;
        }
        return true;
    }

    public static OtaFrameCodec getInstance() {
        if (instance == null) {
            instance = new OtaFrameCodec();
        }
        return instance;
    }

    /**
     * Uses only bt[0] and returns it followed by its bitwise complement, e.g. 5A gives 5A A5.
     */
    public static byte[] mirrorPair(byte[] bt) {
        return new byte[]{bt[0], (byte) (~bt[0])};
    }

    // XOR of all bytes, passed through a hex string at each step.
    private byte[] checksumByte(byte[] targetStr) {
        int localInt;
        byte[] local = ByteDecoder.hexToBytes(Integer.toHexString(targetStr[0] & 255));
        for (int i = 1; i < targetStr.length; i++) {
            if (targetStr[i] < 0) {
                localInt = targetStr[i] + 256;
            } else {
                localInt = targetStr[i];
            }
            // Adding 256 when local[0] is negative keeps the running XOR in 0 to 255, e.g. 12 then
            // 34 gives 0x26.
            if (local[0] < 0) {
                local = ByteDecoder.hexToBytes(Integer.toHexString((local[0] + 256) ^ localInt));
            } else {
                local = ByteDecoder.hexToBytes(Integer.toHexString(local[0] ^ localInt));
            }
        }
        return local;
    }

    /**
     * Keeps only the low 8 bits of value in buf[1] and leaves buf[0] at 0, e.g. 300 gives 00 2C.
     */
    private byte[] encodeIndex(int value) {
        byte[] buf = new byte[2];
        buf[1] = (byte) value;
        return buf;
    }

    /**
     * An odd final character is dropped by the length/2 division, a pair that fails to parse
     * leaves 0 in its slot, and if building the string throws, the input hex is returned; e.g.
     * 4869 gives Hi.
     */
    public static String hexToUtf8(String hex) {
        String str = hex;
        byte[] byte_3 = new byte[(hex.length() / 2)];
        for (int i = 0; i < byte_3.length; i++) {
            try {
                byte_3[i] = (byte) (Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16) & 255);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            str = new String(byte_3, "utf-8");
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return str;
    }

    /**
     * E.g. start 00 01 00 00 (65536) and end 00 01 08 00 (67584) differ by 2048, which divides to
     * 2 pages of 1024, plus 2, giving 4; the division truncates.
     */
    public int pageCount() {
        byte[] end = endAddresses();
        byte[] start = startAddresses();
        Log.e("alex", "endAddresses = " + ByteDecoder.bytesToHex(end) + " startAddresses = " + ByteDecoder.bytesToHex(start));
        return ((readInt(end, 0) - readInt(start, 0)) / 1024) + 2;
    }

    /**
     * Frame is a count byte of index - 1, then index numbers counting up from start, each cut to 8
     * bits, then the XOR byte; the ST layout gives each value two bytes with the first 0. Example:
     * start 5, index 3 gives 02 05 06 07 before the checksum.
     */
    public byte[] buildFrame(int start, int index) {
        if (AppConstants.mcuTypeSt.equals("ST")) {
            ByteBuffer buffer = ByteBuffer.allocate((index + 1) * 2);
            buffer.put(encodeIndex((index - 1) & 255));
            for (int i = 0; i < index; i++) {
                buffer.put(encodeIndex((start + i) & 255));
            }
            return appendChecksum(buffer.array());
        }
        ByteBuffer buffer = ByteBuffer.allocate(index + 1);
        buffer.put((byte) ((index - 1) & 255));
        for (int i = 0; i < index; i++) {
            buffer.put((byte) ((start + i) & 255));
        }
        return appendChecksum(buffer.array());
    }

    public byte[] endAddresses() {
        ByteBuffer buffer = ByteBuffer.allocate(this.libAddressHighEnd.length + this.libAddressLowEnd.length);
        buffer.put(this.libAddressHighEnd);
        buffer.put(this.libAddressLowEnd);
        return buffer.array();
    }

    public byte[] startAddresses() {
        ByteBuffer buffer = ByteBuffer.allocate(this.libAddressHighStart.length + this.libAddressLowStart.length);
        buffer.put(this.libAddressHighStart);
        buffer.put(this.libAddressLowStart);
        return buffer.array();
    }

    public byte[] appendChecksum(byte[] bytes) {
        byte[] buffer = new byte[(bytes.length + 1)];
        for (int i = 0; i < bytes.length; i++) {
            buffer[i] = bytes[i];
        }
        buffer[bytes.length] = checksumByte(bytes)[0];
        return buffer;
    }

    // Record type 0 carries a low address, 1 ends the data, 4 carries a high address.
    public boolean parseRecords(String[] filedata) {
        if (filedata == null) {
            return false;
        }
        Log.e("Sam", "filedata不为空=====》" + Arrays.toString(filedata));
        for (int i = 0; i < filedata.length; i++) {
            String[] lineData = filedata[i].split(":");
            if (lineData.length > 1) {
                byte[] byteData = ByteDecoder.hexToBytes(lineData[1]);
                if (!verifyChecksum(byteData)) {
                    Log.e("Sam", "getCheck(byteData)失败");
                    return false;
                } else if (byteData[3] == 0) {
                    if (this.isFirstRecord) {
                        this.libAddressLowStart[0] = byteData[1];
                        this.libAddressLowStart[1] = byteData[2];
                        this.isFirstRecord = false;
                    }
                    this.libAddressLowEnd[0] = byteData[1];
                    this.libAddressLowEnd[1] = byteData[2];
                } else if (byteData[3] == 1) {
                    return true;
                } else {
                    // High address record: bytes 4 and 5 update the end, and also the start while
                    // no data record has been seen yet; other record types are ignored.
                    if (byteData[3] == 4) {
                        if (this.isFirstRecord) {
                            this.libAddressHighStart[0] = byteData[4];
                            this.libAddressHighStart[1] = byteData[5];
                        }
                        this.libAddressHighEnd[0] = byteData[4];
                        this.libAddressHighEnd[1] = byteData[5];
                    }
                }
            }
        }
        return true;
    }
}
