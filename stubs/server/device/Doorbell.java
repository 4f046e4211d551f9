/*
 * The door device stand-in's doorbell (see DeviceServer): ring(uuid) starts a call at the
 * call-server stand-in (POST {callServerUrl}/device/call/ring with a picture of the door, see
 * call.CallSocket); when the voice of the first session that asked to talk (818) while the door
 * rang arrives, it tells the call server that a seat answered (POST /device/call/answered). The
 * call server's address is the system property call.server.url, or set callServerUrl.
 */
package device;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Doorbell {
    public volatile String callServerUrl = System.getProperty("call.server.url");
    /** uuid -> when the ringing call expires */
    private final Map<String, Long> ringing = new ConcurrentHashMap<>();
    /** the sessions that asked to talk while their door rang, until their voice arrives */
    private final Set<DeviceSession> answering = ConcurrentHashMap.newKeySet();

    void register(DeviceServer server) {
        DeviceServer.IoctrlHandler talk = server.handlers.get(818);
        server.handle(818, (session, type, payload) -> {
            Long expires = ringing.remove(session.device.uuid);
            if (expires != null && expires > System.currentTimeMillis()) {
                answering.add(session);
            }
            talk.handle(session, type, payload);
        });
        DeviceServer.IoctrlHandler speech = server.channels.get(5);
        server.channels.put(5, (session, channel, data) -> {
            speech.handle(session, channel, data);
            if (answering.remove(session)) {
                JsonObject body = new JsonObject();
                body.addProperty("uuid", session.device.uuid);
                post(callServerUrl + "/device/call/answered", body);
            }
        });
    }

    /** Rings at the door: the call server's call notice (JSON), its callRequestId among it. */
    public JsonObject ring(String uuid) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("picture", Base64.getEncoder().encodeToString(DoorMedia.jpeg(0, 320, 240)));
        JsonObject notice = JsonParser.parseString(post(callServerUrl + "/device/call/ring", body)).getAsJsonObject();
        ringing.put(uuid, notice.get("expireTime").getAsLong());
        return notice;
    }

    /** Posts the JSON body to the url; the answer's text. */
    public static String post(String url, JsonObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
