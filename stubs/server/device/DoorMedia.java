/*
 * Media that the door device stand-in makes itself, for its streams and for the cloud stand-in's
 * storage objects: MJPEG pictures that differ frame by frame (the frame counter drawn as bars),
 * G.711 A-law audio of a 440 Hz tone, and AV frames with the 16-byte header the P2P stream uses.
 */
package device;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

public final class DoorMedia {

    public static final int CODEC_MJPEG = 0x4F;
    public static final int CODEC_G711A = 0x8A;
    /**
     * The audio frame type: 8 kHz, 16-bit, mono.
     */
    public static final int AUDIO_8K = 2;
    public static final int SAMPLE_RATE = 8000;

    private DoorMedia() {
    }

    /**
     * A JPEG picture of the counter: 16 bars, white for a set bit, on a background whose hue moves
     * with the counter.
     */
    public static byte[] jpeg(int counter, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((counter % 64) / 64f, 0.8f, 0.6f));
        g.fillRect(0, 0, width, height);
        int bar = width / 16;
        for (int bit = 0; bit < 16; bit++) {
            g.setColor((counter >> bit & 1) == 1 ? Color.WHITE : Color.BLACK);
            g.fillRect(bit * bar, height / 3, bar - 1, height / 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * count samples of the tone, from sample number first on, A-law coded.
     */
    public static byte[] g711a(long first, int count) {
        byte[] out = new byte[count];
        for (int i = 0; i < count; i++) {
            out[i] = alaw((int) (8000 * Math.sin(2 * Math.PI * 440 * (first + i) / SAMPLE_RATE)));
        }
        return out;
    }

    private static byte alaw(int pcm) {
        int mask = 0xD5;
        int value = pcm >> 3;
        if (value < 0) {
            mask = 0x55;
            value = -value - 1;
        }
        int segment = 0;
        while (segment < 8 && value > (0x20 << segment) - 1) {
            segment++;
        }
        if (segment >= 8) {
            return (byte) (0x7F ^ mask);
        }
        int code = segment << 4 | (segment < 2 ? value >> 1 : value >> segment) & 0x0F;
        return (byte) (code ^ mask);
    }

    /**
     * The 16-byte header (codec, sub type, frame type, 0, record flag, 3-byte sequence number,
     * int size, int timestamp, little-endian) and the data.
     */
    public static byte[] frame(int codec, int subType, int frameType, int seq, int timestamp, byte[] data) {
        return ByteBuffer.allocate(16 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) codec).put((byte) subType).put((byte) frameType).put((byte) 0).put((byte) 0)
                .put((byte) seq).put((byte) (seq >> 8)).put((byte) (seq >> 16))
                .putInt(data.length).putInt(timestamp).put(data).array();
    }

    /**
     * A frame timestamp (an int of milliseconds) for a time in milliseconds.
     */
    public static int timestamp(long millis) {
        return (int) (millis % 1_000_000_000L);
    }
}
