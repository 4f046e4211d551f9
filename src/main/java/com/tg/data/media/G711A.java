/*
 * Turns each little-endian sample pair into one A-law byte. For example, sample 1000 shifts to
 * 125, which falls in segment 2; its mantissa is 15, giving 0x2F, and XOR with 0xD5 gives 0xFA.
 */
package com.tg.data.media;

/**
 * G.711 A-law encoder for 16-bit little-endian PCM.
 */
public class G711A {

    private static final int[] SEGMENT_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    /**
     * Encodes len bytes of PCM from off (two bytes a sample) into out, one byte a sample.
     */
    public void encode(byte[] pcm, int off, int len, byte[] out) {
        // The loop stops at whichever runs out first, input pairs or out, so an odd trailing byte
        // is ignored.
        for (int i = 0, j = off; j + 1 < off + len && i < out.length; i++, j += 2) {
            out[i] = linearToAlaw((short) ((pcm[j] & 0xFF) | (pcm[j + 1] << 8)));
        }
    }

    private static byte linearToAlaw(short sample) {
        int pcm = sample >> 3;
        int mask;
        if (pcm >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int seg = 0;
        while (seg < 8 && pcm > SEGMENT_END[seg]) {
            seg++;
        }
        if (seg >= 8) {
            // Values past the last segment are clamped to the largest code of their sign.
            return (byte) (0x7F ^ mask);
        }
        int aval = seg << 4;
        aval |= seg < 2 ? (pcm >> 1) & 0x0F : (pcm >> seg) & 0x0F;
        return (byte) (aval ^ mask);
    }
}
