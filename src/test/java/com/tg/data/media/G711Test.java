/*
 * Round-trips a 160-sample sine wave of amplitude 20,000 through G711A encoding and G711Code A-law
 * decoding. Each sample may be off by 1/16 of its size plus 16; at 20,000 that is ±1266.
 */
package com.tg.data.media;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G711Test {

    @Test
    public void aLawRoundTripKeepsTheSignal() {
        short[] samples = new short[160];
        byte[] pcm = new byte[320];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (20000 * Math.sin(i / 7.0));
            // The samples are packed as 16-bit PCM, low byte first, so 160 samples take 320 bytes.
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        byte[] alaw = new byte[160];
        new G711A().encode(pcm, 0, pcm.length, alaw);
        short[] decoded = new short[160];
        G711Code.G711aDecoder(decoded, alaw, alaw.length);
        for (int i = 0; i < samples.length; i++) {
            assertTrue(i + ": " + samples[i] + " -> " + decoded[i],
                    Math.abs(decoded[i] - samples[i]) <= Math.abs(samples[i]) / 16 + 16);
        }
    }
}
