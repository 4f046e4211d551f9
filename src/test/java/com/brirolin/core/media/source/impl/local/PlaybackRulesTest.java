/*
 * Tests the parsing and decoding rules beneath the playback sources, without a door.
 * DevicePlaybackParser turns SD-card record-list packets into records relative to midnight.
 * CloudDecodeThread turns DES-encrypted cloud objects into frames. AudioDecoder handles audio
 * measured against the video clock, and an AAC frame ending in 0xFF. The record and packet helpers
 * build the little-endian wire layout by hand. The decoders run on their own threads, so each test
 * polls a list filled by listener callbacks until a deadline.
 */
package com.brirolin.core.media.source.impl.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tg.data.http.entity.AVFrames;
import com.tg.data.media.AudioDecoder;
import com.tg.data.media.CloudDecodeThread;
import com.tg.data.media.OnCloudDecodeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import device.DoorMedia;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    /**
     * Builds one 16-byte little-endian record: the year 2026 as a short, month 1, the given day, a
     * byte of 4, the hour, the minute, a zero byte, then the length in seconds as an int, which
     * the parser adds to the start to get the end.
     */
    private static byte[] record(int day, int hour, int minute, int seconds) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 2026).put((byte) 1)
                .put((byte) day).put((byte) 4).put((byte) hour).put((byte) minute).put((byte) 0)
                .putInt(seconds).array();
    }

    /**
     * Builds a record-list packet: a 12-byte header (int 0, the record count as an int, a zero
     * byte, the end flag, the count again as a byte, a zero byte), followed by the 16-byte
     * records.
     */
    private static byte[] packet(boolean end, byte[]... records) {
        ByteBuffer packet = ByteBuffer.allocate(12 + 16 * records.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0).putInt(records.length).put((byte) 0).put((byte) (end ? 1 : 0)).put((byte) records.length).put((byte) 0);
        for (byte[] record : records) {
            packet.put(record);
        }
        return packet.array();
    }

    @Test
    public void recordListPacketsAccumulateSortAndStopAtACutRecord() {
        List<DevicePlaybackParser.PlaybackRecord> records = new ArrayList<>();
        // parse returns the packet's end flag, false here, so more packets are expected; the 12:00
        // record is already added to the list.
        assertEquals(false, DevicePlaybackParser.parse("2026-01-15", packet(false, record(15, 12, 0, 60)), records));
        byte[] last = packet(true, record(15, 8, 0, 30), record(15, 9, 0, 10));
        // the second record is cut after its length: 12 of its 16 bytes arrived
        assertTrue(DevicePlaybackParser.parse("2026-01-15", Arrays.copyOf(last, last.length - 4), records));
        // Records accumulate across packets and come out sorted by start, so the 08:00 record from
        // the last packet precedes the 12:00 one from the first; times are seconds from midnight,
        // so 8 * 3600 = 28800.
        assertEquals(2, records.size());
        assertEquals(8 * 3600, records.get(0).startTime);
        assertEquals(8 * 3600 + 30, records.get(0).endTime);
        assertEquals(12 * 3600, records.get(1).startTime);

        // a record begun at 23:30 on the last day of the month before counts from midnight
        records.clear();
        // The month byte is always 1, so day 31 is the day before the queried date: 23:30 plus
        // 3600 s ends at 00:30, which is kept as 0 to 1800 s.
        assertTrue(DevicePlaybackParser.parse("2026-02-01", packet(true, record(31, 23, 30, 3600)), records));
        assertEquals(0, records.get(0).startTime);
        assertEquals(1800, records.get(0).endTime);
    }

    /**
     * Encrypts with DES/ECB/PKCS5Padding under the key string's UTF-8 bytes, cut or zero-padded to
     * the 8 bytes DES needs.
     */
    private static byte[] desObject(String key, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
        return cipher.doFinal(plain);
    }

    @Test
    public void cloudObjectsDecodeToFramesAndBadOnesReportAnError() throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // A video frame and an audio frame in the door's frame format; the listener reports the
        // video's sort number 7, timestamp 1000 and payload, and the audio's flags and payload.
        plain.write(DoorMedia.frame(DoorMedia.CODEC_MJPEG, 0, 1, 7, 1000, new byte[]{1, 2, 3}));
        plain.write(DoorMedia.frame(DoorMedia.CODEC_G711A, 0, DoorMedia.AUDIO_8K, 7, 1000, new byte[]{4, 5}));
        byte[] good = plain.toByteArray();
        // The plaintext is one byte short, so its last frame, the audio one, is incomplete.
        byte[] cut = Arrays.copyOf(good, good.length - 1);

        List<String> events = new CopyOnWriteArrayList<>();
        AtomicInteger empties = new AtomicInteger();
        CloudDecodeThread decoder = new CloudDecodeThread();
        decoder.setDesKey("k3yd00r1-more");
        decoder.setListener(new OnCloudDecodeListener() {
            @Override
            public void onCloudDecodeVideoData(AVFrames frames) {
                events.add("video " + frames.getSortNo() + " " + frames.getTimestamp() + " " + Arrays.toString(frames.getData()));
            }

            @Override
            public void onCloudDecodeAudioData(AVFrames frames) {
                events.add("audio " + frames.getFlags() + " " + Arrays.toString(frames.getData()));
            }

            @Override
            public void onCloudDecodeFileStart() {
                events.add("start");
            }

            @Override
            public void onCloudDecodeFileError() {
                events.add("error");
            }
        });
        // The empty listener fires when the queue has been drained, and the wait below waits for
        // that.
        decoder.setEmptyListener(empties::incrementAndGet);
        // Three objects are queued in order: an intact one, one encrypted under a key that does
        // not match the decoder's, and a truncated one. The expected events show a start for each
        // object that decrypts, an error without a start for the wrong key, and an error after the
        // intact video frame of the cut object.
        decoder.addData(desObject("k3yd00r1", good));
        decoder.addData(desObject("other-key", good));
        decoder.addData(desObject("k3yd00r1", cut));
        Thread thread = new Thread(decoder);
        thread.start();
        long deadline = System.currentTimeMillis() + 5000;
        while (empties.get() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Once the queue has run dry, stop and interrupt end the decoder thread.
        decoder.stop();
        thread.interrupt();
        assertEquals(Arrays.asList("start", "video 7 1000 [1, 2, 3]", "audio 2 [4, 5]", "error",
                "start", "video 7 1000 [1, 2, 3]", "error"), events);
        // Exactly one empty event: the queue ran dry only once, after the last object.
        assertEquals(1, empties.get());
    }

    /**
     * An audio decoder, started, that adds the timestamp of each frame it decodes to the list.
     */
    private static AudioDecoder startedDecoderInto(List<Long> decoded) {
        AudioDecoder decoder = new AudioDecoder();
        // onRecordFile receives each decoded frame; only its timestamp is kept.
        decoder.onRecordFile = frames -> decoded.add(frames.getTimestamp());
        decoder.start();
        return decoder;
    }

    @Test
    public void audioFarBehindTheVideoIsDroppedAndAudioInStepPlays() throws Exception {
        List<Long> decoded = new CopyOnWriteArrayList<>();
        AudioDecoder decoder = startedDecoderInto(decoded);
        // With the video clock at 10_000 ms, the 9_000 frame is 1000 ms behind and must be
        // dropped, while the 10_040 frame is 40 ms ahead and must play.
        decoder.setVideoSyncPts(10_000);
        decoder.addAudio(new AVFrames(AVFrames.AUDIO_8K_16BITS_MONO, DoorMedia.g711a(0, 320), 9_000));
        decoder.addAudio(new AVFrames(AVFrames.AUDIO_8K_16BITS_MONO, DoorMedia.g711a(0, 320), 10_040));
        long deadline = System.currentTimeMillis() + 5000;
        while (decoded.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // An extra wait, so that a late decode of the dropped frame would appear in the list
        // before it is checked.
        Thread.sleep(200);
        decoder.stop();
        assertArrayEquals(new Object[]{10_040L}, decoded.toArray());
    }

    @Test
    public void aacFrameEndingInAnFfByteLeavesTheDecoderRunning() throws Exception {
        List<Long> decoded = new CopyOnWriteArrayList<>();
        AudioDecoder decoder = startedDecoderInto(decoded);
        AVFrames aac = new AVFrames(AVFrames.AUDIO_8K_16BITS_MONO, new byte[]{0x21, 0x10, 0x05, (byte) 0xFF}, 1_000);
        aac.setMediaCodec(0x86);
        decoder.addAudio(aac);
        // The G.711 frame queued after the frame ending in 0xFF must still be decoded, which shows
        // the decoder thread kept running.
        decoder.addAudio(new AVFrames(AVFrames.AUDIO_8K_16BITS_MONO, DoorMedia.g711a(0, 320), 1_040));
        long deadline = System.currentTimeMillis() + 5000;
        while (!decoded.contains(1_040L) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        decoder.stop();
        assertTrue(decoded.contains(1_040L));
    }
}
