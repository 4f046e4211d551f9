package com.brirolin.core.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirolin.base.toolkit.DateUtil;
import com.brirolin.core.data.structure.Resp;
import com.brirolin.core.media.render.DeviceMediaRender;
import com.brirolin.core.media.source.impl.Speed;
import com.brirolin.core.media.source.impl.cloud.CloudRecord;
import com.brirolin.core.media.source.impl.cloud.CloudStorageMediaSource;
import com.brirolin.core.media.source.impl.cloud.CloudStoragePlayback;
import com.brirolin.core.media.source.impl.local.DeviceStorageMediaSource;
import com.brirolin.core.media.source.impl.local.DeviceStoragePlayback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import device.DoorMedia;
import device.MediaStreams;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends DeviceStandInTest {

    @Test
    public void sdCardRecordsAreListedPlayedAtEachSpeedAndStopped() {
        // The door connection must be up before any playback object queries or streams, so each
        // SD-card test first waits on facade::connected.
        facade.connect();
        until(facade::connected, 50);
        DeviceStoragePlayback playback = new DeviceStoragePlayback(facade);
        AtomicReference<Resp<List<DeviceStoragePlayback.Index>>> list = new AtomicReference<>();
        playback.query("2026-01-15", list::set);
        List<DeviceStoragePlayback.Index> records = result(list).getData();
        // Expected indexes are offsets from local midnight of the queried day: 1_800_000 ms is
        // 00:30, 28_800_000 to 29_400_000 is 08:00 to 08:10, and 45_000_000 to 45_300_000 is 12:30
        // to 12:35.
        long midnight = DateUtil.string2Millis("2026-01-15 00:00:00", "yyyy-MM-dd HH:mm:ss");
        // the recording begun at 23:30 the day before counts from midnight
        assertEquals(Arrays.asList(new DeviceStoragePlayback.Index(midnight, midnight + 1_800_000L),
                new DeviceStoragePlayback.Index(midnight + 28_800_000L, midnight + 29_400_000L),
                new DeviceStoragePlayback.Index(midnight + 45_000_000L, midnight + 45_300_000L)), records);

        DeviceStorageMediaSource source = new DeviceStorageMediaSource(facade);
        DeviceMediaRender render = new DeviceMediaRender(app, source);
        attach(render);
        AtomicBoolean rendered = new AtomicBoolean();
        // The first-frame observer and the part listener are set before any seek, so the first
        // frame and the first part cannot be missed.
        render.observeFirstFrameRendered(() -> rendered.set(true));
        List<Long> parts = new CopyOnWriteArrayList<>();
        source.setOnReceiveNextPart(parts::add);
        render.enableVideoRender(true);
        // a seek past the day's last recording is refused by the door and reports no part
        source.seek(records.get(2).getEnd() + 60_000);
        // 08:01 falls inside the 08:00 to 08:10 record, and the only part reported is that
        // record's start, not the time sought.
        source.seek(records.get(1).getStart() + 60_000);
        until(rendered::get, 50);
        until(() -> !parts.isEmpty(), 50);
        assertEquals(Arrays.asList(records.get(1).getStart()), parts);

        MediaStreams.SessionMedia media = device.media.last(DOOR);
        source.setSpeed(Speed.x2);
        source.setSpeed(Speed.x4);
        // Waits for four entries: the expected list holds two zeros, then 1 for x2 and 2 for x4.
        until(() -> media.speedParams.size() >= 4, 50);
        // each start of playback sends the speed again
        assertEquals(Arrays.asList(0, 0, 1, 2), media.speedParams);

        source.enableVideoProduce(false);
        until(() -> !media.playback, 50);
    }

    @Test
    public void sdCardRecordAskedAtDoubleSpeedIsDecodedAtIt() {
        facade.connect();
        until(facade::connected, 50);
        DeviceStorageMediaSource source = new DeviceStorageMediaSource(facade);
        DeviceMediaRender render = new DeviceMediaRender(app, source);
        attach(render);
        AtomicBoolean rendered = new AtomicBoolean();
        render.observeFirstFrameRendered(() -> rendered.set(true));
        render.enableVideoRender(true);
        // Speed is set before the seek, so the playback that the seek starts must already carry
        // it.
        source.setSpeed(Speed.x2);
        source.seek(DateUtil.string2Millis("2026-01-15 08:01:00", "yyyy-MM-dd HH:mm:ss"));
        until(rendered::get, 50);
        // The render's decoder is reached by reflection, and its speed field must be 2 after
        // Speed.x2 was requested.
        assertEquals(2, (int) ReflectionHelpers.<Integer>getField(ReflectionHelpers.getField(render, "videoDecoder"), "speed"));
    }

    @Test
    public void cloudClipIsListedPlayedFromASeekToTheEnd() {
        // CLIP_START's day in the default time zone names the day whose clips are listed.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(CLIP_START));
        AtomicReference<Resp<List<CloudRecord>>> list = new AtomicReference<>();
        new CloudStoragePlayback(DOOR).query(date, list::set);
        List<CloudRecord> clips = result(list).getData();
        assertEquals(1, clips.size());
        CloudStorageMediaSource.DataSource clip = clips.get(0).toDataSource();
        // The listed clip must begin exactly at CLIP_START for the offsets of the seek and the
        // expected timestamps below to line up.
        assertEquals(CLIP_START, (long) clip.getStartTime());

        CloudStorageMediaSource source = new CloudStorageMediaSource(app, DOOR);
        DeviceMediaRender render = new DeviceMediaRender(app, source);
        attach(render);
        AtomicBoolean complete = new AtomicBoolean();
        render.setRenderStatusObserver(new DeviceMediaRender.RenderStatusObserver() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete() {
                complete.set(true);
            }
        });
        List<Long> times = new CopyOnWriteArrayList<>();
        // End-marker frames are left out, so times holds only real frame timestamps in arrival
        // order.
        source.observeVideoFrame(f -> {
            if (!f.getData().isEnd()) {
                times.add(f.getData().getTimestamp());
            }
        });
        // Production is enabled before the data source is set, and pause(300) lets the clip begin
        // playing before the seek into it.
        source.enableVideoProduce(true);
        source.setDataSource(clip);
        pause(300);
        source.seek(CLIP_START + 10_000);
        until(complete::get, 50);
        // aligned to its 5 s slot, 3 s earlier: the object of CLIP_START + 5 s onwards
        assertEquals(DoorMedia.timestamp(CLIP_START + 5_000), (long) times.get(0));
        // The last real frame before the render reports completion is expected at CLIP_START +
        // 19_900.
        assertEquals(DoorMedia.timestamp(CLIP_START + 19_900), (long) times.get(times.size() - 1));

        // video turned off and on again goes on from the current time
        times.clear();
        // Production is switched off and back on, and frames must come again without a new seek.
        source.enableVideoProduce(false);
        source.enableVideoProduce(true);
        until(() -> !times.isEmpty(), 50);
    }

    /**
     * Start of the single listed cloud clip, in epoch milliseconds; the expected frame timestamps
     * are offsets from it.
     */
    private static final long CLIP_START = 1768469400_000L;
}
