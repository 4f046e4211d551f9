/*
 * Checks that a LAN search by UDPLanSocket finds every device a local DeviceServer announces, all
 * over loopback. The Wi-Fi DHCP data is faked so that the phone's address is 127.0.0.1. The
 * socket's own port is replaced by a free one because the server holds the search port. The test
 * waits up to ten seconds for one reply per device, then checks the door's serial, P2P id, address
 * and state.
 */
package com.tg.network.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.appbase.custom.base.UDPDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class UDPLanSocketTest {

    @Test
    public void lanSearchFindsTheDeviceStandIns() throws Exception {
        // The port the search must go to is not fixed here; it is read back below through
        // searchPort().
        DeviceServer device = new DeviceServer(0, new InetSocketAddress("127.0.0.1", 0), null, DeviceServer.DEFAULT_SEED);
        device.start(1000);
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, low byte first
        // An all-ones netmask makes the network a single host, so any address derived from the ip
        // and the mask stays 127.0.0.1.
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        UDPLanSocket socket = new UDPLanSocket(context);
        List<UDPDevice> found = new CopyOnWriteArrayList<>();
        socket.setOnReceiveUDPSocketLister(found::add);
        socket.setClientPort(device.searchPort());
        // On one machine the device stand-in holds the search port, so the socket that
        // startUDPSocket() would bind to it is bound to a free port instead.
        socket.client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // These fields are set by hand because startUDPSocket() is not called. Replies land in the
        // socket's own receiveByte buffer, at most TGUDPSocket.BUFFER_LENGTH bytes at a time.
        socket.receivePacket = new DatagramPacket(socket.receiveByte, TGUDPSocket.BUFFER_LENGTH);
        socket.startSocketThread();
        socket.startSearchDevice();

        // Polls every 20 ms for up to ten seconds. The counts are compared afterwards, so a
        // timeout fails with the shortfall instead of hanging.
        long deadline = System.currentTimeMillis() + 10_000;
        while (found.size() < device.devices.size() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        socket.stopUDPSocket();
        device.stop();
        assertEquals(device.devices.size(), found.size());
        UDPDevice door = found.stream().filter(d -> "rnv0door0001".equals(d.sn)).findFirst().get();
        assertEquals("RNVA-000001-AAAAA", door.p2pid);
        assertEquals("127.0.0.1", door.ip);
        assertTrue(door.state != 0);
    }
}
