/*
 * The cloud stand-in's persistent connection (see CloudServer): a socket.io server (netty-socketio,
 * Engine.IO 3 as the app's socket.io-client 1.0.2 speaks) on its own loopback port, which the hub
 * gives as "reg". A client joins the room of its handshake's user_id (the app its user id, a
 * device its uuid). A "message" (JSON text {from, to, type, message}) is relayed to the room of
 * "to" as the event named by "type", e.g. the WebRTC signaling between app and device.
 * Whoever runs the stand-in asks for server events (doorbell, add_device, unbind, device_status,
 * account_status, device_share, device_update_status, app_log_upload) with
 * POST /socket/emit {user_id, event, data}; the answer is how many connections got it.
 */
package cloud;

import static cloud.CloudServer.map;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.Map;

public class SocketRoutes {

    private static final String PATH = "/socket.io";

    void register(CloudServer server) {
        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(freePort());
        configuration.setContext(PATH);
        SocketIOServer io = new SocketIOServer(configuration);
        io.addConnectListener(client -> client.joinRoom(userOf(client)));
        io.addEventListener("message", String.class, (client, text, ack) -> {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            io.getRoomOperations(message.get("to").getAsString())
                    .sendEvent(message.get("type").getAsString(), CloudServer.GSON.fromJson(message, Map.class));
        });
        io.start();
        server.reg = "ws://127.0.0.1:" + configuration.getPort() + PATH;
        System.out.println("[cloud] persistent connections (socket.io) at " + server.reg);
        server.onStop(io::stop);
        server.route("POST", "/socket/emit", false, r -> {
            int reached = io.getRoomOperations(r.text("user_id")).getClients().size();
            io.getRoomOperations(r.text("user_id")).sendEvent(r.text("event"),
                    CloudServer.GSON.fromJson(r.body.get("data"), Map.class));
            return map("reached", reached);
        });
    }

    private static String userOf(SocketIOClient client) {
        String userId = client.getHandshakeData().getSingleUrlParam("user_id");
        return userId == null ? "" : userId;
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
