package com.brirolin.core.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.brirolin.core.media.render.DeviceMediaRender;
import com.brirolin.core.media.source.impl.live.DeviceLiveMediaSource;
import com.brirolin.core.media.source.impl.live.LiveQuality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import device.MediaStreams;

@RunWith(RobolectricTestRunner.class)
public class LiveMediaTest extends DeviceStandInTest {

    @Test
    public void liveVideoIsRenderedAtTheQualityAsked() {
        DeviceLiveMediaSource source = new DeviceLiveMediaSource(facade);
        DeviceMediaRender render = new DeviceMediaRender(app, source);
        attach(render);
        AtomicBoolean rendered = new AtomicBoolean();
        render.observeFirstFrameRendered(() -> rendered.set(true));
        AtomicInteger frames = new AtomicInteger();
        source.observeVideoFrame(f -> frames.incrementAndGet());
        source.setQuality(LiveQuality.MIN);

        facade.connect();
        source.enableVideoProduce(true);
        render.enableVideoRender(true);
        until(rendered::get, 50);

        MediaStreams.SessionMedia media = device.media.last(DOOR);
        assertTrue(media.video);
        assertEquals(5, media.quality);
        int seen = frames.get();
        until(() -> frames.get() > seen + 3, 50);
        Bitmap shot = render.screenshot();
        assertNotNull(shot);
        assertEquals(160, shot.getWidth());

        source.setQuality(LiveQuality.MAX);
        until(() -> media.quality == 1, 50);
    }
}
