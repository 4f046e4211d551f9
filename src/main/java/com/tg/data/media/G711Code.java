/*
 * Reverses G711A's encoding. For example, 0xFA XOR 0x55 is 0xAF: mantissa 15 gives 240, segment 2
 * adds 0x108 to make 504, and the shift makes 1008; the sign bit is set, so the result is +1008.
 */
package com.tg.data.media;

/**
 * G.711 A-law decoder.
 */
public class G711Code {

    public static short alawToLinear(byte alaw) {
        int a = (alaw ^ 0x55) & 0xFF;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) {
            t += 8;
        } else if (seg == 1) {
            t += 0x108;
        } else {
            t += 0x108;
            t <<= seg - 1;
        }
        return (short) ((a & 0x80) != 0 ? t : -t);
    }

    /**
     * Decodes len A-law bytes of in into out, one sample a byte.
     */
    public static void G711aDecoder(short[] out, byte[] in, int len) {
        // out must hold at least len samples.
        for (int i = 0; i < len; i++) {
            out[i] = alawToLinear(in[i]);
        }
    }
}
