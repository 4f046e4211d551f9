package com.brirolin.feature.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.brirolin.core.StandInTest;
import com.brirolin.core.access.token.Authentication;
import com.brirolin.core.access.token.Token;
import com.brirolin.core.data.structure.Resp;
import com.brirolin.core.data.structure.Ret;
import com.brirolin.feature.binding.constants.DeviceBindingError;
import com.brirolin.feature.binding.connect.ap.DeviceBindingConnectionByAccessPoint;
import com.brirolin.feature.binding.connect.bt.DeviceBindingConnectionByBluetooth;
import com.brirolin.feature.binding.prepare.DeviceBindingConfiguration;
import com.brirolin.feature.binding.qrcode.DeviceBindingQrcode;
import com.brirolin.feature.binding.query.DeviceBindingDirectly;
import com.brirolin.feature.binding.query.DeviceBindingQuery;
import com.brirolin.feature.binding.search.DeviceBindingSearchBluetooth;
import com.brirolin.feature.binding.search.DeviceBindingSearchLan;
import com.brirolin.feature.binding.search.DeviceBindingSearchWiFi;
import com.brirolin.feature.binding.search.SearchedDevice;
import com.brirolin.module.add.PhoneWifi;
import com.brirolin.module.add.ap.DefaultApMatchRule;
import com.brirolin.module.add.ap.DeviceApScanner;
import com.brirolin.module.add.bind.DeviceBinding;
import com.brirolin.module.add.configure.DeviceApNetworkConfigure;
import com.brirolin.module.add.connect.DeviceApConnect;
import com.brirolin.module.camera.hub.CameraHub;
import com.brirolin.module.qrcode.QrCodeTest;
import com.brirolin.module.socket.SocketIoConnectionService;
import com.p2p.pppp_api.PPCS_APIs;
import com.tg.data.http.entity.BindDeviceBean;
import com.tg.network.socket.UDPLanSocket;
import com.tg.network.socket.UDPWifiSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;
import cloud.CloudState;
import device.AccessPointMode;
import device.BluetoothPeripheral;
import device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceBindingTest extends StandInTest {

    static final String NEW_DOOR = "rnv0new00003";
    /**
     * Name of the door's own access point; its prefix is what DefaultApMatchRule matches in the
     * scanner test.
     */
    static final String DEVICE_AP = "BRIROLIN-CYEEJ";
    static final byte[] DEVICE_ADDRESS = {127, 0, 0, 2};

    /**
     * Filled by the connection and binding callbacks, which each test waits on.
     */
    private final AtomicReference<Ret> ret = new AtomicReference<>();
    private DeviceServer devices;
    private AccessPointMode accessPoint;

    @Before
    public void signInWithDevicesAround() throws Exception {
        // The camera SDK is initialised before anything opens a camera session with a device.
        CameraHub.getInstance().initSDK(app);
        // signing in launches the persistent connection's service; here it only has to be bound
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketIoConnectionService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        AtomicReference<Resp<Token>> token = new AtomicReference<>();
        Authentication.INSTANCE.configure("tok-alice", token::set);
        assertTrue(result(token).getSuccess());
        // Android needs fine location permission before it gives Wi-Fi and Bluetooth scan results.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        devices = DeviceServer.start(null, cloud.url());
        System.setProperty(UDPWifiSocket.BROADCAST_ADDRESS_PROPERTY, "127.0.0.2");
        System.setProperty(PPCS_APIs.ADDRESS_PROPERTY, "127.0.0.1:" + devices.port());
        accessPoint = new AccessPointMode(devices.device(NEW_DOOR), cloud.url());
    }

    @After
    public void stopDevices() {
        // the P2P provisioning's search falls back to connecting 3 s after it started
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        accessPoint.stop();
        devices.stop();
    }

    /**
     * Asks the cloud for a configuration for HomeNet and waits for it; a refusal fails the test
     * with the cloud's message.
     */
    private String configuration() {
        AtomicReference<Resp<String>> resp = new AtomicReference<>();
        DeviceBindingConfiguration.INSTANCE.create("HomeNet", "home-pass", resp::set);
        Resp<String> configuration = result(resp);
        assertTrue(configuration.getMessage(), configuration.getSuccess());
        return configuration.getData();
    }

    /**
     * The pre-bind status names the device that registered under the configuration's token.
     */
    private String boundDevice(String configuration) {
        AtomicReference<Resp<String>> resp = new AtomicReference<>();
        // Polls the pre-bind status for the configuration's token; the long wait covers a device
        // that registers only some time after it was configured.
        new DeviceBindingQuery().start(configuration, resp::set);
        until(() -> resp.get() != null, 1000);
        return resp.get().getData();
    }

    @Test
    public void bindingQueryPollsOnWhileTheStatusNamesNoDeviceUntilItTimesOut() {
        List<Object> routes = ReflectionHelpers.getField(cloud, "routes");
        // Answers every status poll with a null device_id, so the query never finds a device.
        cloud.route("GET", "/v2/device/pre-bind/status/.*", true, r -> CloudServer.map("device_id", null));
        routes.add(0, routes.remove(routes.size() - 1));
        try {
            DeviceBindingQuery query = new DeviceBindingQuery();
            // Six-second limit; once it passes, the query must give up with ERROR_TIMEOUT instead
            // of polling on.
            query.setDuration(6000);
            AtomicReference<Resp<String>> resp = new AtomicReference<>();
            query.start(configuration(), resp::set);
            until(() -> resp.get() != null, 10);
            assertEquals(DeviceBindingError.ERROR_TIMEOUT, resp.get().getCode());
        } finally {
            routes.remove(0);
        }
    }

    @Test
    public void configurationCarriesTokenWifiAndUserAndReadsBackFromItsQrCode() throws Exception {
        String configuration = configuration();
        String[] lines = configuration.split("\n");
        // Four lines split on newlines: a 16-character bind token, the SSID, the password and the
        // user id 1001.
        assertEquals(4, lines.length);
        assertEquals(16, lines[0].length());
        assertEquals("HomeNet", lines[1]);
        assertEquals("home-pass", lines[2]);
        assertEquals("1001", lines[3]);

        // QR round trip: decoding the 300 by 300 code must give back the exact configuration
        // string.
        assertEquals(configuration, QrCodeTest.decode(DeviceBindingQrcode.INSTANCE.create(configuration, 300, 300)));
    }

    @Test
    public void accessPointConnectionPostsTheConfigurationAndTheDeviceRegisters() throws Exception {
        accessPoint.start(InetAddress.getByAddress(DEVICE_ADDRESS));
        String configuration = configuration();
        // SSID and capability pairs: the home network is secured and the door's access point is
        // open.
        PhoneWifi.inRange(app, "HomeNet", "[WPA2-PSK-CCMP][ESS]", DEVICE_AP, "[ESS]");

        // The connection first asks Wi-Fi to join DEVICE_AP; the test waits for that request and
        // completes the join itself, after which the configuration is posted.
        new DeviceBindingConnectionByAccessPoint(app, DEVICE_AP).sendAfterConnected(configuration, ret::set);
        until(() -> DEVICE_AP.equals(PhoneWifi.requested()), 100);
        PhoneWifi.join(app, DEVICE_AP, DEVICE_ADDRESS);

        until(() -> ret.get() != null, 100);
        Ret posted = ret.get();
        assertTrue(posted.getMessage(), posted.getSuccess());
        assertEquals("HomeNet", accessPoint.joinedSsid);
        // The device registered under the configuration's token, so the pre-bind status now names
        // it.
        assertEquals(NEW_DOOR, boundDevice(configuration));
    }

    @Test
    public void bluetoothConnectionWritesTheConfigurationThenTheDeviceIsQueriedAndBound() {
        BluetoothPeripheral peripheral = new BluetoothPeripheral(devices.device(NEW_DOOR), "BRIROLIN-CYEEJ",
                "0A:1B:2C:3D:4E:5F", cloud.url());
        // The peripheral advertises under the door's access point name and a fixed Bluetooth
        // address, and the connection writes to it by that address.
        peripheral.advertise(app);
        String configuration = configuration();

        new DeviceBindingConnectionByBluetooth(app, "0A:1B:2C:3D:4E:5F").sendAfterConnected(configuration, ret::set);
        assertTrue(result(ret).getSuccess());
        assertEquals("HomeNet", peripheral.joinedSsid());

        String deviceId = boundDevice(configuration);
        assertEquals(NEW_DOOR, deviceId);
        // Binding gives the device the name "Porch", and the cloud state must then show user 1001
        // as owner and that name.
        DeviceBindingDirectly.INSTANCE.require(deviceId, "Porch", ret::set);
        assertTrue(result(ret).getSuccess());
        CloudState.Device bound = cloud.state.device(NEW_DOOR);
        assertEquals(1001, bound.owner);
        assertEquals("Porch", bound.name);
    }

    @Test
    public void lanSearchFindsTheDeviceThatIsFreeToBind() throws Exception {
        devices.stop();
        // The device server from setup is replaced by one given a loopback socket address, which
        // the LAN search below reaches.
        devices = new DeviceServer(0, new InetSocketAddress("127.0.0.1", 0), null, DeviceServer.DEFAULT_SEED);
        devices.start(1000);
        PhoneWifi.join(app, "HomeNet", new byte[]{127, 0, 0, 1});
        AtomicReference<Resp<List<String>>> found = new AtomicReference<>();
        DeviceBindingSearchLan search = new DeviceBindingSearchLan(app, found::set);
        // on one machine the device stand-in holds the search port: the search's socket takes a free
        // one (as in UDPLanSocketTest), with the DHCP netmask making 127.0.0.1 the broadcast address
        UDPLanSocket socket = ReflectionHelpers.getField(search, "socket");
        socket.setClientPort(devices.searchPort());
        ReflectionHelpers.setField(socket, "client", new DatagramSocket(0, InetAddress.getLoopbackAddress()));
        ReflectionHelpers.setField(socket, "receivePacket", new DatagramPacket(new byte[1024], 1024));
        ReflectionHelpers.callInstanceMethod(socket, "startSocketThread");

        search.start();
        until(() -> found.get() != null, 10);
        search.stop();
        // The search reports the one free device, by its id.
        assertEquals(Collections.singletonList(NEW_DOOR), found.get().getData());

        // a new search leaves the results given before as they were
        search.start();
        search.stop();
        assertEquals(Collections.singletonList(NEW_DOOR), found.get().getData());
    }

    @Test
    public void wifiSearchOffersTheHomeNetworksButNotTheDevicesAccessPoints() {
        // Three networks in range: the secured home network, the door's open access point and
        // another open network.
        PhoneWifi.inRange(app, "HomeNet", "[WPA2-PSK-CCMP][ESS]", DEVICE_AP, "[ESS]", "Cafe", "[ESS]");
        AtomicReference<Resp<List<String>>> found = new AtomicReference<>();
        DeviceBindingSearchWiFi search = new DeviceBindingSearchWiFi(app, found::set);

        search.start();
        until(() -> found.get() != null, 100);
        search.stop();
        // The door's access point is filtered out, and the other networks keep the order in which
        // they were put in range.
        assertEquals(Arrays.asList("HomeNet", "Cafe"), found.get().getData());
    }

    @Test
    public void bluetoothSearchFindsTheAdvertisingDevice() {
        new BluetoothPeripheral(devices.device(NEW_DOOR), "BRIROLIN-CYEEJ", "0A:1B:2C:3D:4E:5F", cloud.url()).advertise(app);
        AtomicReference<Resp<List<SearchedDevice>>> found = new AtomicReference<>();
        DeviceBindingSearchBluetooth search = new DeviceBindingSearchBluetooth(app, found::set);
        // The shadowed Bluetooth adapter must report itself enabled before the search starts.
        assertTrue(search.isBluetoothEnabled());

        search.start();
        // Moves the main looper's clock 6 s ahead, so the scan's posted steps run before the
        // results are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        until(() -> found.get() != null, 100);
        search.stop();
        assertEquals(Collections.singletonList(new SearchedDevice("BRIROLIN-CYEEJ", "0A:1B:2C:3D:4E:5F")),
                found.get().getData());
    }

    @Test
    public void apScannerSplitsTheDeviceAccessPointsFromTheOtherNetworks() {
        PhoneWifi.inRange(app, "HomeNet", "[WPA2-PSK-CCMP][ESS]", DEVICE_AP, "[ESS]", "Cafe", "[ESS]");
        List<String> aps = new ArrayList<>();
        List<String> others = new ArrayList<>();
        // DefaultApMatchRule decides which scan results are door access points; all other results
        // go to onWiFiRefresh.
        DeviceApScanner scanner = DeviceApScanner.create(app, new DefaultApMatchRule("BRIROLIN"), new DeviceApScanner.Callback() {
            @Override
            public void onWiFiRefresh(List<ScanResult> wifiScanResults) {
                others.clear();
                wifiScanResults.forEach(r -> others.add(r.SSID));
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError(int error) {
            }

            @Override
            public void onDeviceApRefresh(List<ScanResult> apScanResults) {
                aps.clear();
                apScanResults.forEach(r -> aps.add(r.SSID));
            }
        });
        scanner.startScan();
        scanner.stopScan();
        // Checked straight after stopScan, so the results must already have been delivered while
        // startScan ran.
        assertEquals(Collections.singletonList(DEVICE_AP), aps);
        // The other networks are expected as "Cafe" then "HomeNet", not in the order in which they
        // were put in range.
        assertEquals(Arrays.asList("Cafe", "HomeNet"), others);
    }

    @Test
    public void apConnectJoinsTheScannedAccessPoint() {
        // The access point is secured, so the connect has to use the password it was given.
        PhoneWifi.inRange(app, DEVICE_AP, "[WPA2-PSK-CCMP][ESS]");
        AtomicReference<Boolean> connected = new AtomicReference<>();
        AtomicInteger connections = new AtomicInteger();
        DeviceApConnect connect = DeviceApConnect.create(app, DEVICE_AP, "ap-pass", new DeviceApConnect.Callback() {
            @Override
            public void onScanned(boolean hasPassword) {
            }

            @Override
            public void onConnected() {
                connected.set(true);
                connections.incrementAndGet();
            }

            @Override
            public void onError(int error) {
                connected.set(false);
            }
        });
        connect.start();
        until(() -> DEVICE_AP.equals(PhoneWifi.requested()), 100);
        PhoneWifi.join(app, DEVICE_AP, DEVICE_ADDRESS);
        // the system's broadcast of the join reports it before the pending recheck, which then
        // reports nothing more
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        until(() -> connected.get() != null, 100);
        // Four more seconds on the looper run the pending recheck, and connections must stay at 1,
        // so the join is reported only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        connect.destroy();
        assertTrue(connected.get());
        assertEquals(1, connections.get());
    }

    /**
     * Configures the home network over the door's open access point, for user 1001 with an empty
     * access point password. It returns the token reported on success, or "failed " plus the error
     * code, so the wait ends either way and a failure shows in the assertion.
     */
    private String configureOverTheAccessPoint(String bindToken) {
        PhoneWifi.inRange(app, DEVICE_AP, "[ESS]");
        PhoneWifi.join(app, DEVICE_AP, DEVICE_ADDRESS);
        AtomicReference<String> configured = new AtomicReference<>();
        DeviceApNetworkConfigure configure = DeviceApNetworkConfigure.create(app, 1001, DEVICE_AP, "", "HomeNet",
                "home-pass", new DeviceApNetworkConfigure.Callback() {
                    @Override
                    public void onSuccess(String token) {
                        configured.set(token);
                    }

                    @Override
                    public void onFailed(int errorCode) {
                        configured.set("failed " + errorCode);
                    }
                });
        // The preset bind token is what onSuccess is expected to hand back.
        configure.setPresetBindToken(bindToken);
        configure.send();
        // the looper's clock keeps pace with the camera session's threads
        until(() -> configured.get() != null, 5);
        return configured.get();
    }

    @Test
    public void networkConfigureReachesTheDeviceOverHttpAndOverACameraSession() throws Exception {
        // With the device server stopped, only the access point's HTTP can take the configuration.
        devices.stop();
        accessPoint.start(InetAddress.getByAddress(DEVICE_ADDRESS));
        assertEquals("ap-token", configureOverTheAccessPoint("ap-token"));
        assertEquals("HomeNet", accessPoint.joinedSsid);

        // without the access point's HTTP, over a camera session with the device
        accessPoint.stop();
        // The server comes back on a new port, so the P2P address property must be set again.
        devices = DeviceServer.start(null, cloud.url());
        System.setProperty(PPCS_APIs.ADDRESS_PROPERTY, "127.0.0.1:" + devices.port());
        String configuration = configuration();
        // The bind token is the first line of the configuration.
        String bindToken = configuration.split("\\n")[0];
        assertEquals(bindToken, configureOverTheAccessPoint(bindToken));
        // Configured over the camera session, the device also registers with the cloud under the
        // token.
        assertEquals(NEW_DOOR, boundDevice(configuration));
    }

    @Test
    public void networkConfigureTriesAgainWhenTheDeviceNeverAnswers() throws Exception {
        devices.stop();
        List<Socket> accepted = new CopyOnWriteArrayList<>();
        // A server socket on DEVICE_ADDRESS, port 20202, that accepts connections and never
        // replies; closing it at the end of the try ends the accepting thread through the
        // IOException.
        try (ServerSocket silent = new ServerSocket(20202, 50, InetAddress.getByAddress(DEVICE_ADDRESS))) {
            new Thread(() -> {
                try {
                    while (true) {
                        accepted.add(silent.accept());
                    }
                } catch (IOException closed) {
                }
            }).start();
            PhoneWifi.inRange(app, DEVICE_AP, "[ESS]");
            PhoneWifi.join(app, DEVICE_AP, DEVICE_ADDRESS);
            DeviceApNetworkConfigure configure = DeviceApNetworkConfigure.create(app, 1001, DEVICE_AP, "", "HomeNet",
                    "home-pass", new DeviceApNetworkConfigure.Callback() {
                        @Override
                        public void onSuccess(String token) {
                        }

                        @Override
                        public void onFailed(int errorCode) {
                        }
                    });
            configure.send();
            // More than one accepted connection shows that the configure opened a new connection
            // after the first got no answer.
            until(() -> accepted.size() > 1, 100);
            // destroy stops the retries before the silent socket is closed.
            configure.destroy();
        }
    }

    @Test
    public void deviceBindingGivesTheDeviceToTheUser() {
        AtomicReference<Object> bound = new AtomicReference<>();
        // Binds NEW_DOOR to the signed-in user; onError stores the error text, so the wait ends
        // and the assertion message shows the text.
        DeviceBinding.create().request(NEW_DOOR, new DeviceBinding.Callback() {
            @Override
            public void onSuccess(BindDeviceBean bean) {
                bound.set(bean);
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                bound.set(errorInfo);
            }
        });
        until(() -> bound.get() != null, 100);
        assertTrue(String.valueOf(bound.get()), bound.get() instanceof BindDeviceBean);
        // The cloud state must now show user 1001 as the owner.
        assertEquals(1001, cloud.state.device(NEW_DOOR).owner);
    }
}
