/*
 * Stand-in for the door devices: each device of the cloud stand-in's seed (uuid, DID, password)
 * answers camera sessions that the PPCS stand-in (stubs/lib/com/p2p/pppp_api) opens over TCP, and
 * the LAN search over UDP, both on loopback. A session checks the password (32770 -> 32771 with 0,
 * or -1 for a wrong one) and then answers IOCTRL requests: 816 -> 817 with the device's name and
 * firmware version, and any other request with the common reply (type 1, [int cmd][int err 0]).
 * With the cloud stand-in's address given, each device reports its firmware version to it every
 * heartbeat (POST /device/report) and takes up the upgrade the cloud names.
 *
 * Start by hand: java ... device.DeviceServer [tcp port] [udp port] [cloud url] [seed file]
 * (32100, 7998, no cloud, stubs/server/cloud/seed.json by default); point the SDK at it with the
 * system property ppcs.device.address=127.0.0.1:<tcp port>.
 *
 * To answer more IOCTRL requests: write an IoctrlHandler and add one handle(type, handler) line in
 * the constructor below. Sessions can also send frames (DeviceSession.sendFrame) on any channel.
 */
package device;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cloud.CloudState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceServer {

    public interface IoctrlHandler {
        void handle(DeviceSession session, int type, byte[] payload) throws IOException;
    }

    public static class DoorDevice {
        public final String uuid;
        public final String did;
        public final String password;
        public final String name;
        public volatile String version;
        /**
         * 0 when no user has bound it.
         */
        public final int state;

        DoorDevice(JsonObject seed) {
            uuid = seed.get("uuid").getAsString();
            did = seed.get("p2p_id").getAsString();
            password = seed.get("password").getAsString();
            name = seed.get("name").getAsString();
            version = seed.get("current_version").getAsString();
            state = seed.has("owner") && seed.get("owner").getAsInt() != 0 ? 1 : 0;
        }
    }

    public static final String DEFAULT_SEED = CloudState.DEFAULT_SEED;

    public final List<DoorDevice> devices = new ArrayList<>();
    public final List<DeviceSession> sessions = new CopyOnWriteArrayList<>();
    final Map<Integer, IoctrlHandler> handlers = new HashMap<>();
    /**
     * Handlers of what clients send on channels other than 0, by channel.
     */
    final Map<Integer, IoctrlHandler> channels = new HashMap<>();
    /**
     * The doors' video, audio, talk and SD card (see MediaStreams).
     */
    public final MediaStreams media = new MediaStreams();
    public final Doorbell doorbell = new Doorbell();
    private final ServerSocket server;
    private final DatagramSocket search;
    private final String cloudUrl;
    private volatile boolean running = true;

    /**
     * @param udp      where the LAN search is answered, null for no answering
     * @param cloudUrl the cloud stand-in to report to, null for none
     */
    public DeviceServer(int tcpPort, InetSocketAddress udp, String cloudUrl, String seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement device : seed.getAsJsonArray("devices")) {
            devices.add(new DoorDevice(device.getAsJsonObject()));
        }
        this.cloudUrl = cloudUrl;
        handle(816, (session, type, payload) -> session.sendIoctrl(817,
                DeviceSession.concat(DeviceSession.text(session.device.name, 64), DeviceSession.text(session.device.version, 64))));
        handle(32774, AccessPointMode.wifiConfiguration(cloudUrl));
        media.register(this);
        doorbell.register(this);
        server = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
        search = udp == null ? null : new DatagramSocket(udp);
    }

    /**
     * Starts on an ephemeral loopback port with the default seed, answering the LAN search at udp.
     */
    public static DeviceServer start(InetSocketAddress udp, String cloudUrl) throws IOException {
        DeviceServer device = new DeviceServer(0, udp, cloudUrl, DEFAULT_SEED);
        device.start(2000);
        return device;
    }

    public static void main(String[] args) throws IOException {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 32100;
        int udpPort = args.length > 1 ? Integer.parseInt(args[1]) : 7998;
        DeviceServer device = new DeviceServer(tcpPort, new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort),
                args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : DEFAULT_SEED);
        device.start(5000);
        System.out.println("[device] sessions on 127.0.0.1:" + device.port() + ", LAN search on udp " + udpPort);
    }

    public void handle(int type, IoctrlHandler handler) {
        handlers.put(type, handler);
    }

    public int port() {
        return server.getLocalPort();
    }

    public int searchPort() {
        return search.getLocalPort();
    }

    public DoorDevice device(String uuid) {
        return devices.stream().filter(d -> d.uuid.equals(uuid)).findFirst().orElse(null);
    }

    /**
     * Starts accepting sessions, answering the search and, with a cloud, the heartbeat.
     */
    public void start(long heartbeatMillis) {
        daemon("device-accept", () -> {
            while (running) {
                try {
                    Socket socket = server.accept();
                    daemon("device-session", () -> new DeviceSession(this, socket).run());
                } catch (IOException e) {
                    return;
                }
            }
        });
        if (search != null) {
            daemon("device-search", () -> answerSearch(search, devices, null));
        }
        if (cloudUrl != null) {
            daemon("device-heartbeat", () -> {
                while (running) {
                    devices.forEach(this::report);
                    try {
                        Thread.sleep(heartbeatMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
        }
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        if (search != null) {
            search.close();
        }
        sessions.forEach(DeviceSession::close);
    }

    static void daemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Answers the LAN search on the socket for the devices, in the given state or, if null, each
     * in its own, until the socket is closed.
     */
    static void answerSearch(DatagramSocket search, List<DoorDevice> devices, Integer state) {
        byte[] buffer = new byte[1024];
        while (!search.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                search.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith("SEARCH * CTP/1.0")) {
                    continue;
                }
                for (DoorDevice device : devices) {
                    byte[] reply = ("REPLY * CTP/1.0\r\n-sn " + device.uuid + "\r\n-state 0x" + (state != null ? state : device.state)
                            + "\r\n-ip " + search.getLocalAddress().getHostAddress() + "\r\n-p2pid " + device.did
                            + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    search.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Tells the cloud the device's version; an upgrade the cloud names is flashed at once, so the
     * next heartbeat reports it.
     */
    private void report(DoorDevice device) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("uuid", device.uuid);
            body.addProperty("version", device.version);
            JsonObject answer = JsonParser.parseString(Doorbell.post(cloudUrl + "/device/report", body)).getAsJsonObject();
            JsonElement data = answer.get("data");
            if (data != null && data.isJsonObject() && !data.getAsJsonObject().get("upgrade_to").getAsString().isEmpty()) {
                device.version = data.getAsJsonObject().get("upgrade_to").getAsString();
                System.out.println("[device] " + device.uuid + " upgraded to " + device.version);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[device] report failed: " + e);
        }
    }
}
