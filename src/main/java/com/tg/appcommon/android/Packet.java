/*
 * Reads and writes 32-bit ints low byte first, matching the frame and IOCTRL parsing in P2pCamera.
 */
package com.tg.appcommon.android;

/**
 * Little-endian int conversions of the device protocol.
 */
public class Packet {

    /**
     * Needs four bytes starting at from. For example, {1,0,0,0} gives 1 and {FF,FF,FF,FF} gives
     * -1.
     */
    public static int byteArrayToInt_Little(byte[] b, int from) {
        return (b[from] & 0xFF) | ((b[from + 1] & 0xFF) << 8) | ((b[from + 2] & 0xFF) << 16)
                | ((b[from + 3] & 0xFF) << 24);
    }

    public static int byteArrayToInt_Little(byte[] b) {
        return byteArrayToInt_Little(b, 0);
    }

    public static byte[] intToByteArray_Little(int value) {
        // The reverse of byteArrayToInt_Little: 1 becomes {1,0,0,0}.
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }
}
