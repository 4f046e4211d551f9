/*
 * Checks RccltSdk end to end against a local DeviceServer reached through a RemoteConnection on a
 * free port. A wrong password is refused and the right one connects. The live-video command 0x1FF
 * is answered by 0x200, which echoes it. Three JPEG frames then arrive from cameras 0, 1 and 2 in
 * order. The finally block closes the SDK and the server even when an assertion fails, and after
 * that the status must read disconnected.
 */
package com.tg.rcclt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import device.DeviceServer;
import device.RemoteConnection;

@RunWith(RobolectricTestRunner.class)
public class RccltSdkTest {

    @Test
    public void connectsSendsACommandAndReceivesItsAnswerAndTheFrames() throws Exception {
        DeviceServer devices = new DeviceServer(0, null, null, DeviceServer.DEFAULT_SEED);
        RemoteConnection remote = new RemoteConnection(devices, 0);
        String[] hosts = {"127.0.0.1:" + remote.port()};
        try {
            assertEquals(RccltSdk.RCONN_E_ACCESS_DENIED, RccltSdk.rcltConnect(hosts, 0, "rnv0door0001", "guess", 3000));
            assertEquals(RccltSdk.RCONN_E_OK, RccltSdk.rcltConnect(hosts, 0, "rnv0door0001", "door-pass-1", 3000));
            assertEquals(RccltSdk.RCONN_EVT_CONNECTED, RccltSdk.rcltStauts());

            // start live video, IOCTRL 0x1FF
            assertEquals(RccltSdk.RCONN_E_OK, RccltSdk.sendCmd(0, 0x1FF, RccltSdk.getSessionId(), new byte[8], 1000));
            RccltSdk.RconnCmdPacket answer = RccltSdk.readCmd(3000);
            assertNotNull(answer);
            assertEquals(0x200, answer.cmd);
            assertEquals(1, answer.is_resp);
            // The answer's eight bytes are two little-endian ints, the command 0x1FF and then 0:
            // FF 01 00 00 00 00 00 00.
            assertArrayEquals(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0x1FF).putInt(0).array(), answer.data);

            for (int i = 0; i < 3; i++) {
                // a video's queue exists from its first frame on; before it, reads return at once
                RccltSdk.RconnFramePacket frame = null;
                // Retries 100 ms reads for up to ten seconds; a null here only means no frame has
                // come yet.
                for (long end = System.currentTimeMillis() + 10_000; frame == null && System.currentTimeMillis() < end; ) {
                    frame = RccltSdk.readFrameData(0, 100);
                }
                assertNotNull(frame);
                assertEquals(i, frame.cam_index);
                // The reported length must match the array actually delivered.
                assertEquals(frame.data.length, frame.dataLen);
                assertEquals((byte) 0xFF, frame.data[0]); // a JPEG picture
            }
        } finally {
            RccltSdk.close();
            remote.stop();
        }
        assertEquals(RccltSdk.RCONN_EVT_DISCONNECTED, RccltSdk.rcltStauts());
    }
}
