package app.common;

/**
 * Hex text to bytes and back, under each name the OTA code calls it by.
 */
public final class ByteDecoder {
    private ByteDecoder() {
    }

    /** "0800" gives {0x08, 0x00}; an odd length is read as if it had a leading 0. */
    public static byte[] hexToBytes(String hex) {
        String text = hex.length() % 2 == 0 ? hex : "0" + hex;
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Two upper-case hex digits a byte. */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    public static byte[] decodeHex(String hex) {
        return hexToBytes(hex);
    }

    public static String encodeHex(byte[] bytes) {
        return bytesToHex(bytes);
    }

    public static String toHex(byte[] bytes) {
        return bytesToHex(bytes);
    }
}
