package com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy;

/** Block copying for the TPSignal writes, and the brightness pre-read switch. */
public class PacketCodec {

    /** When set, Brightness is read before the screen-off key is sent. Nothing sets it. */
    public static boolean needsPreRead;

    public static void copyChunk(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
        System.arraycopy(src, srcPos, dst, dstPos, len);
    }
}
