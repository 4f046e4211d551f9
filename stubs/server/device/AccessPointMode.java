/*
 * Stand-in for a new door device in access-point mode (see DeviceServer), before it joins the
 * user's Wi-Fi: at its access point's address it takes the Wi-Fi configuration over HTTP
 * (POST :20202/setwifi, JSON ssid, key, userid, bind_token) and answers the device search on UDP
 * 7997; over a camera session it takes it as IOCTRL 32774 (an EcpQrcodeContent: ssid[64],
 * password[64], int user id, bind token[64]) and answers 32775 with [int 0]. Once configured the
 * device joins the network and registers with the cloud stand-in under the bind token
 * (POST /device/register).
 *
 * Start by hand: java ... device.AccessPointMode <address> <device uuid> <cloud url> [seed file]
 */
package device;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import cloud.CloudServer;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class AccessPointMode {

    public static final int HTTP_PORT = 20202;
    public static final int SEARCH_PORT = 7997;

    private final DeviceServer.DoorDevice device;
    private final String cloudUrl;
    private HttpServer http;
    private DatagramSocket search;
    /**
     * The Wi-Fi the device was told to join, null until configured.
     */
    public volatile String joinedSsid;

    public AccessPointMode(DeviceServer.DoorDevice device, String cloudUrl) {
        this.device = device;
        this.cloudUrl = cloudUrl;
    }

    /**
     * The answer to IOCTRL 32774, for DeviceServer.
     */
    static DeviceServer.IoctrlHandler wifiConfiguration(String cloudUrl) {
        return (session, type, payload) -> {
            session.sendIoctrl(32775, DeviceSession.ints(0));
            new AccessPointMode(session.device, cloudUrl).configured(payload);
        };
    }

    /**
     * Takes an EcpQrcodeContent: ssid[64], password[64], int user id, bind token[64].
     */
    void configured(byte[] content) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(Arrays.copyOf(content, 196)).order(ByteOrder.LITTLE_ENDIAN);
        String ssid = text(buffer, 64);
        text(buffer, 64);
        buffer.getInt();
        configured(ssid, text(buffer, 64));
    }

    private static String text(ByteBuffer buffer, int size) {
        byte[] bytes = new byte[size];
        buffer.get(bytes);
        int end = 0;
        while (end < size && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    /**
     * Opens the access point's HTTP configuration and device search at the address.
     */
    public void start(InetAddress address) throws IOException {
        http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
        http.createContext("/setwifi", exchange -> {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            CloudServer.send(exchange, 200, null, "{\"result\":0}".getBytes(StandardCharsets.UTF_8));
            configured(body.get("ssid").getAsString(), body.get("bind_token").getAsString());
        });
        http.start();
        search = new DatagramSocket(new InetSocketAddress(address, SEARCH_PORT));
        DeviceServer.daemon("device-ap-search", () -> DeviceServer.answerSearch(search, List.of(device), 0));
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (search != null) {
            search.close();
        }
    }

    /**
     * Joins the Wi-Fi and registers with the cloud under the bind token.
     */
    public void configured(String ssid, String bindToken) throws IOException {
        joinedSsid = ssid;
        System.out.println("[device] " + device.uuid + " joins " + ssid);
        if (cloudUrl == null) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("uuid", device.uuid);
        body.addProperty("bind_token", bindToken);
        Doorbell.post(cloudUrl + "/device/register", body);
    }

    public static void main(String[] args) throws IOException {
        String seedFile = args.length > 3 ? args[3] : DeviceServer.DEFAULT_SEED;
        for (JsonElement seed : JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedFile)),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("devices")) {
            if (seed.getAsJsonObject().get("uuid").getAsString().equals(args[1])) {
                new AccessPointMode(new DeviceServer.DoorDevice(seed.getAsJsonObject()), args[2]).start(InetAddress.getByName(args[0]));
                System.out.println("[device] " + args[1] + " in access-point mode at " + args[0]);
            }
        }
    }
}
