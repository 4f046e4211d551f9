/*
 * The call-server stand-in's incoming calls (see CallServer): its WebSocket on loopback, on the port
 * after the call server's (the app's QianyiWssServer setting), and the routes by which a door
 * device rings and tells that a seat answered. Frames are JSON {type, requestId, timestamp, token, body}: WS_REGISTER with a valid
 * session token is answered {type WS_REGISTER, code SUCCESS} (FAIL otherwise), WS_SUBSCRIBE_TALK
 * with body.userId subscribes that user to the calls of their projects, WS_HEARTBEAT is answered
 * SUCCESS.
 *
 * A call starts by POST /device/call/ring {"uuid": activate code, or "deviceSerial"} (the door
 * device stand-in's doorbell, or whoever runs it, e.g. with curl), optionally with "picture", a
 * Base64 JPEG: it becomes a call notice (CallMessage: callRequestId, type "call", expireTime
 * RING_SECONDS on, uuid, deviceSn, deviceName, picPath) published as WS_PUBLISH_TALK with
 * body.notify to the subscribed members of the device's project, and listed by /user/current/call
 * until it is answered or expires. POST /device/call/answered {"uuid"} (the device, when a seat
 * starts talking) ends the device's current call and publishes its "answered" notice the same way.
 */
package call;

import static cloud.CloudServer.map;
import static cloud.CloudServer.send;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallSocket extends WebSocketServer {
    public static final int RING_SECONDS = 60;

    private final CallServer server;
    private final java.util.Timer expiry = new java.util.Timer("call-expiry", true);
    private final Gson gson = new Gson();
    /** the user each registered connection acts for, and whom it subscribed for calls */
    private final Map<WebSocket, CallServer.User> registered = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> subscribed = new ConcurrentHashMap<>();
    /** the types of the frames received, in order */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private CallSocket(CallServer server, int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.server = server;
        setReuseAddr(true);
    }

    /** Starts the WebSocket on the port, and the device's routes on the call server's HTTP server. */
    static CallSocket start(CallServer server, HttpServer http, int port) {
        CallSocket socket = new CallSocket(server, port);
        socket.start();
        http.createContext("/device/call/", socket::handle);
        return socket;
    }

    void close() {
        expiry.cancel();
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** How many connections are subscribed now. */
    public int subscribers() {
        return subscribed.size();
    }

    // ---- WebSocket ----

    @Override
    public void onStart() {
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
        String type = frame.get("type").getAsString();
        received.add(type);
        String code = "SUCCESS";
        if (type.equals("WS_REGISTER")) {
            CallServer.User user = null;
            try {
                user = server.userOf(frame.has("token") ? frame.get("token").getAsString() : null);
            } catch (Exception e) {
                code = "FAIL";
            }
            if (user != null) {
                registered.put(conn, user);
            }
        } else if (type.equals("WS_SUBSCRIBE_TALK")) {
            CallServer.User user = registered.get(conn);
            String userId = frame.getAsJsonObject("body").get("userId").getAsString();
            if (user != null && user.phone.equals(userId)) {
                subscribed.put(conn, userId);
            } else {
                code = "FAIL";
            }
        }
        conn.send(gson.toJson(map("type", type, "requestId", frame.get("requestId").getAsString(), "code", code)));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        registered.remove(conn);
        subscribed.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.out.println("call server socket: " + e);
    }

    // ---- calls ----

    /** Starts a call from a device (by activate code or serial): the notice as published. */
    public Map<String, Object> ring(String device, byte[] picture) {
        CallServer.Device door = server.devices.stream()
                .filter(d -> device.equals(d.activateCode) || device.equals(d.deviceSerial)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no device " + device));
        String picPath = null;
        if (picture != null) {
            picPath = "/call/" + UUID.randomUUID() + ".jpg";
            server.files.put(picPath, picture);
        }
        Map<String, Object> notice = map("callRequestId", UUID.randomUUID().toString().replace("-", ""),
                "type", "call", "expireTime", System.currentTimeMillis() + RING_SECONDS * 1000L,
                "uuid", door.activateCode, "deviceSn", door.deviceSerial, "deviceName", door.deviceName, "picPath", picPath);
        server.currentCalls.add(notice);
        expiry.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                server.currentCalls.remove(notice);
            }
        }, RING_SECONDS * 1000L);
        publish(notice);
        return notice;
    }

    /** A seat answered the device's current call: it ends, and its "answered" notice goes out. */
    public void answered(String device) {
        for (Map<String, Object> call : server.currentCalls) {
            if (device.equals(call.get("uuid")) || device.equals(call.get("deviceSn"))) {
                server.currentCalls.remove(call);
                Map<String, Object> notice = new LinkedHashMap<>(call);
                notice.put("type", "answered");
                publish(notice);
            }
        }
    }

    private void publish(Map<String, Object> notice) {
        String frame = gson.toJson(map("type", "WS_PUBLISH_TALK", "requestId", UUID.randomUUID().toString(),
                "body", map("notify", notice)));
        subscribed.forEach((conn, phone) -> {
            if (server.callFor(notice, server.users.get(phone)) && conn.isOpen()) {
                conn.send(frame);
            }
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String device = body.has("uuid") ? body.get("uuid").getAsString() : body.get("deviceSerial").getAsString();
            if (exchange.getRequestURI().getPath().endsWith("/ring")) {
                answer = ring(device, body.has("picture") ? Base64.getDecoder().decode(body.get("picture").getAsString()) : null);
            } else {
                answered(device);
                answer = map("answered", device);
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = map("error", e.toString());
        }
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }
}
