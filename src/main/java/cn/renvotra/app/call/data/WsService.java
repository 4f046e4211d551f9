/*
 * Keeps one process-wide WebSocket session to the call server and turns its pushes into call
 * messages for the app repository. connect builds a client that pings every 40, waits 3000 ms
 * between reconnects and allows up to 1000 reconnects, then starts it through the shared
 * WsManager; close destroys that manager. The handshake runs in a fixed order: on connect
 * WS_REGISTER is sent, a WS_REGISTER reply with code SUCCESS triggers WS_SUBSCRIBE_TALK for the
 * user's phone, and after that each WS_PUBLISH_TALK push becomes a CallMessage stored in
 * AppRepository. Each pong is answered with WS_HEARTBEAT, and every outgoing frame goes through
 * the same envelope builder.
 */
package cn.renvotra.app.call.data;

import cn.renvotra.app.call.data.entity.CallMessage;
import cn.renvotra.app.call.utils.AppConfig;
import cn.renvotra.app.call.utils.Utils;

import com.eurigo.websocketlib.DisConnectReason;
import com.eurigo.websocketlib.IWsListener;
import com.eurigo.websocketlib.WsClient;
import com.eurigo.websocketlib.WsManager;
import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import me.goldze.mvvmhabit.utils.KLog;

import org.java_websocket.framing.Framedata;

public class WsService implements IWsListener {

    /**
     * Eager singleton; connect registers this same instance as the listener, so all callbacks
     * below run on it.
     */
    private static final WsService instance = new WsService();

    public static WsService getInstance() {
        return instance;
    }

    private Gson gson = new Gson();

    public void connect() {
        WsClient wsClient = new WsClient.Builder()
                .setServerUrl(AppConfig.getQianyiWssServer())
                .setListener(this)
                .setPingInterval(40)
                .setReConnectInterval(3000L)
                .setReConnectCount(1000)
                .build();
        WsManager.getInstance().init(wsClient).start();
    }

    public void close() {
        WsManager.getInstance().destroy();
    }

    /**
     * Builds the envelope with type, a fresh requestId, a timestamp and the token, adding body
     * only when non-null. For example, WS_HEARTBEAT goes out with exactly four keys. The token is
     * read from AppRepository on each send, so a token refreshed there is used by the next frame.
     */
    private void sendMessage(String type, Map body) {
        Map<String, Object> message = new HashMap();
        message.put("type", type);
        message.put("requestId", Utils.getUUID());
        message.put("timestamp", Utils.getCallTimestamp());
        message.put("token", AppRepository.getInstance().getToken());
        if (body != null) {
            message.put("body", body);
        }
        WsManager.getInstance().send(gson.toJson(message));
    }

    private void sendMessage(String type) {
        sendMessage(type, null);
    }

    @Override
    public void onConnected(WsClient wsClient) {
        KLog.d("wss connected");
        // Subscribing is not done here: it waits until the server confirms this registration in
        // onMessage.
        sendMessage("WS_REGISTER");
    }

    @Override
    public void onDisconnect(WsClient wsClient, DisConnectReason disConnectReason) {
        KLog.d("wss disconnected");
    }

    @Override
    public void onError(WsClient wsClient, Exception e) {
        IWsListener.super.onError(wsClient, e);
        KLog.d("wss error");
    }

    @Override
    public void onMessage(WsClient wsClient, String text) {
        KLog.d("wss message: " + text);
        try {
            // Gson parses into an untyped Map, so nested objects come back as maps. String.valueOf
            // turns a missing key into "null", which matches neither branch, and the frame is
            // ignored.
            Map resultMap = gson.fromJson(text, Map.class);
            String type = String.valueOf(resultMap.get("type"));
            String code = String.valueOf(resultMap.get("code"));
            // Both comparisons ignore case, so "ws_register"/"success" is accepted too.
            if ("WS_REGISTER".equalsIgnoreCase(type) && "SUCCESS".equalsIgnoreCase(code)) {
                String userId = AppRepository.getInstance().getPhone();
                sendMessage("WS_SUBSCRIBE_TALK", Utils.createMap("userId", userId));
            } else if ("WS_PUBLISH_TALK".equalsIgnoreCase(type)) {
                // The notify object is re-serialized and parsed again to turn the generic map into
                // a CallMessage. If body is missing, a NullPointerException is thrown and caught
                // below, and the push is dropped.
                Map body = (Map) resultMap.get("body");
                Object notify = body.get("notify");
                String json = gson.toJson(notify);
                CallMessage callMessage = gson.fromJson(json, CallMessage.class);
                AppRepository.getInstance().addCallMessage(callMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(WsClient wsClient, ByteBuffer byteBuffer) {
        IWsListener.super.onMessage(wsClient, byteBuffer);
    }

    @Override
    public void onPing(WsClient wsClient, Framedata framedata) {
        KLog.d("wss ping");
    }

    @Override
    public void onPong(WsClient wsClient, Framedata framedata) {
        KLog.d("wss pong");
        // A heartbeat goes out once per pong, so it follows the client's ping interval.
        sendMessage("WS_HEARTBEAT");
    }

    @Override
    public void onSendMessage(WsClient wsClient, String text) {
        // outgoing messages carry the auth token, so their content is not logged
        KLog.d("wss sendmessage");
    }

    @Override
    public void onSendMessage(WsClient wsClient, byte[] bytes) {
        IWsListener.super.onSendMessage(wsClient, bytes);
    }
}
