/*
 * The door device stand-in's media (see DeviceServer): live video on channel 2 after 511 (MJPEG,
 * 10 frames a second, 320x240 or 160x120 at the lowest quality set with 0x320) until 767; G.711A
 * audio on channel 1 after 768 until 769; talking: 818 is answered {818, 0} and the device then
 * takes the talker's audio on channel 5, while a second talker gets {818, 7} (channel in use) until
 * 849 or the first session ends. Its SD card holds three recordings a day (the one of 23:30 the
 * day before runs past midnight): 0x8000 lists those of the asked day in 0x8001 packets of at most
 * two records, and 794 plays them on channels 3 (video) and 4 (audio): 16 plays from a time
 * (answered 795 [cmd][0][start of the recording, s]), 4 sets the speed (param 0, 1, 2 for x1, x2,
 * x4), 1 stops.
 */
package device;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

public class MediaStreams {

    /**
     * What one session asked for and sent.
     */
    public static class SessionMedia {
        public volatile boolean video;
        public volatile boolean audio;
        public volatile boolean playback;
        public volatile int cameraIndex;
        /**
         * The last quality set with 0x320, 1 (highest) when none was.
         */
        public volatile int quality = 1;
        /**
         * The last speed param of 794 command 4.
         */
        public volatile int speedParam;
        public volatile long playTime;
        private volatile long playEnd;
        public final List<Integer> speedParams = new ArrayList<>();
        public final AtomicLong videoFrames = new AtomicLong();
        public final AtomicLong talkBytes = new AtomicLong();
    }

    private static final int RECORDS_PER_PACKET = 2;
    private static final long FRAME_MS = 100;

    private final Map<DeviceSession, SessionMedia> media = new ConcurrentHashMap<>();
    private final Map<DeviceServer.DoorDevice, DeviceSession> talkers = new ConcurrentHashMap<>();
    private DeviceServer server;

    void register(DeviceServer server) {
        this.server = server;
        server.handle(511, (s, type, p) -> {
            SessionMedia m = of(s);
            m.cameraIndex = ints(p)[1];
            s.reply(type, 0);
            if (!m.video) {
                m.video = true;
                loop("device-video", s, () -> m.video, () -> FRAME_MS, () -> {
                    int seq = (int) m.videoFrames.incrementAndGet();
                    s.send(2, DoorMedia.frame(DoorMedia.CODEC_MJPEG, m.cameraIndex, 1, seq, DoorMedia.timestamp(System.currentTimeMillis()),
                            DoorMedia.jpeg(seq, m.quality >= 5 ? 160 : 320, m.quality >= 5 ? 120 : 240)));
                });
            }
        });
        server.handle(767, (s, type, p) -> {
            of(s).video = false;
            s.reply(type, 0);
        });
        server.handle(768, (s, type, p) -> {
            SessionMedia m = of(s);
            s.reply(type, 0);
            if (!m.audio) {
                m.audio = true;
                AtomicLong sample = new AtomicLong();
                loop("device-audio", s, () -> m.audio, () -> FRAME_MS, () -> s.send(1, DoorMedia.frame(DoorMedia.CODEC_G711A, 0,
                        DoorMedia.AUDIO_8K, (int) (sample.get() / 800), DoorMedia.timestamp(System.currentTimeMillis()),
                        DoorMedia.g711a(sample.getAndAdd(800), 800))));
            }
        });
        server.handle(769, (s, type, p) -> {
            of(s).audio = false;
            s.reply(type, 0);
        });
        server.handle(0x320, (s, type, p) -> {
            of(s).quality = p[4] & 0xFF;
            s.reply(type, 0);
        });
        server.handle(818, (s, type, p) -> {
            DeviceSession talker = talkers.get(s.device);
            if (talker != null && talker != s && server.sessions.contains(talker)) {
                s.reply(type, 7);
                return;
            }
            talkers.put(s.device, s);
            s.reply(type, 0);
        });
        server.handle(849, (s, type, p) -> {
            talkers.remove(s.device, s);
            s.reply(type, 0);
        });
        server.channels.put(5, (s, channel, data) -> {
            if (talkers.get(s.device) == s && data.length > 16) {
                of(s).talkBytes.addAndGet(data.length - 16);
            }
        });
        server.handle(32768, this::listRecords);
        server.handle(794, this::playRecord);
    }

    public SessionMedia of(DeviceSession session) {
        return media.computeIfAbsent(session, s -> new SessionMedia());
    }

    /**
     * The media of the session that talks to the device, or null.
     */
    public SessionMedia talker(String uuid) {
        for (Map.Entry<DeviceServer.DoorDevice, DeviceSession> talker : talkers.entrySet()) {
            if (talker.getKey().uuid.equals(uuid) && server.sessions.contains(talker.getValue())) {
                return of(talker.getValue());
            }
        }
        return null;
    }

    /**
     * The media of the device's newest session.
     */
    public SessionMedia last(String uuid) {
        List<DeviceSession> sessions = new ArrayList<>(server.sessions);
        for (int i = sessions.size() - 1; i >= 0; i--) {
            if (sessions.get(i).device.uuid.equals(uuid)) {
                return of(sessions.get(i));
            }
        }
        return null;
    }

    /**
     * The recordings of the day that holds dayMillis: {start ms, length s}.
     */
    public static List<long[]> recordings(long dayMillis) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(dayMillis);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long midnight = day.getTimeInMillis();
        List<long[]> records = new ArrayList<>();
        records.add(new long[]{midnight - 30 * 60_000L, 3600});
        records.add(new long[]{midnight + 8 * 3600_000L, 600});
        records.add(new long[]{midnight + 12 * 3600_000L + 30 * 60_000L, 300});
        return records;
    }

    private void listRecords(DeviceSession s, int type, byte[] p) throws IOException {
        List<long[]> records = recordings(time(p, 0));
        for (int first = 0; first < records.size(); first += RECORDS_PER_PACKET) {
            int count = Math.min(RECORDS_PER_PACKET, records.size() - first);
            boolean end = first + count >= records.size();
            ByteBuffer packet = ByteBuffer.allocate(12 + 16 * count).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(0).putInt(records.size()).put((byte) (first / RECORDS_PER_PACKET))
                    .put((byte) (end ? 1 : 0)).put((byte) count).put((byte) 0);
            for (int i = first; i < first + count; i++) {
                packet.put(timeDay(records.get(i)[0])).putInt((int) records.get(i)[1]).putInt(0);
            }
            s.sendIoctrl(0x8001, packet.array());
        }
    }

    private void playRecord(DeviceSession s, int type, byte[] p) throws IOException {
        SessionMedia m = of(s);
        int command = ints(p)[1];
        if (command == 4) {
            m.speedParam = ints(p)[2];
            m.speedParams.add(m.speedParam);
        } else if (command == 1) {
            m.playback = false;
        }
        if (command != 16) {
            s.reply(type, 0);
            return;
        }
        long[] record = recordAt(time(p, 12));
        if (record == null) {
            s.sendIoctrl(795, DeviceSession.ints(command, -1, 0));
            return;
        }
        m.playTime = Math.max(time(p, 12), record[0]);
        m.playEnd = record[0] + record[1] * 1000;
        s.sendIoctrl(795, DeviceSession.ints(command, 0, (int) (record[0] / 1000)));
        if (!m.playback) {
            m.playback = true;
            loop("device-playback", s, () -> m.playback && m.playTime < m.playEnd, () -> FRAME_MS >> m.speedParam, () -> {
                int ts = DoorMedia.timestamp(m.playTime);
                int seq = (int) (m.playTime / FRAME_MS);
                s.send(3, DoorMedia.frame(DoorMedia.CODEC_MJPEG, 0, 1, seq, ts, DoorMedia.jpeg(seq, 320, 240)));
                s.send(4, DoorMedia.frame(DoorMedia.CODEC_G711A, 0, DoorMedia.AUDIO_8K, seq, ts,
                        DoorMedia.g711a(m.playTime * DoorMedia.SAMPLE_RATE / 1000, 800)));
                m.playTime += FRAME_MS;
            });
        }
    }

    /**
     * The recording that holds the time, or the first after it on that day.
     */
    private static long[] recordAt(long millis) {
        for (long[] record : recordings(millis)) {
            if (millis < record[0] + record[1] * 1000) {
                return record;
            }
        }
        return null;
    }

    private interface Step {
        void run() throws IOException, InterruptedException;
    }

    /**
     * Waits delay ms, then runs step, while the condition holds and the session is open.
     */
    private void loop(String name, DeviceSession s, BooleanSupplier condition, LongSupplier delay, Step step) {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(delay.getAsLong());
                    if (!condition.getAsBoolean() || !server.sessions.contains(s)) {
                        break;
                    }
                    step.run();
                }
            } catch (IOException | InterruptedException e) {
                System.out.println("[device] " + name + " ended: " + e);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static int[] ints(byte[] p) {
        ByteBuffer buffer = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        int[] ints = new int[p.length / 4];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = buffer.getInt();
        }
        return ints;
    }

    /**
     * The STimeDay at offset as local milliseconds.
     */
    private static long time(byte[] p, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(p, offset, 8).order(ByteOrder.LITTLE_ENDIAN);
        Calendar calendar = Calendar.getInstance();
        int year = buffer.getShort() & 0xFFFF;
        int month = buffer.get();
        int day = buffer.get();
        buffer.get();
        calendar.set(year, month - 1, day, buffer.get(), buffer.get(), buffer.get());
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static byte[] timeDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) c.get(Calendar.YEAR))
                .put((byte) (c.get(Calendar.MONTH) + 1)).put((byte) c.get(Calendar.DAY_OF_MONTH))
                .put((byte) (c.get(Calendar.DAY_OF_WEEK) - 1)).put((byte) c.get(Calendar.HOUR_OF_DAY))
                .put((byte) c.get(Calendar.MINUTE)).put((byte) c.get(Calendar.SECOND)).array();
    }
}
