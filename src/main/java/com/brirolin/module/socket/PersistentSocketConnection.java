/*
 * Keeps one process-wide Socket.IO connection to a websocket server. It passes server events on to
 * the rest of the app and relays text between the socket and a WebRTC client over Messengers.
 * getInstance builds the singleton, which registers a destroy-broadcast receiver and a network
 * callback. connect() then builds the URL and options, binds the event handlers and starts a
 * HeartBeat whose ticks retry or rebuild an offline socket. A network change that reports internet
 * forces a tick, but only while a heartbeat exists. destroy() removes the socket listeners,
 * disconnects, stops the heartbeat and clears the connected flag.
 */
package com.brirolin.module.socket;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.brirolin.base.toolkit.AppUtil;
import com.brirolin.base.toolkit.PreferenceUtil;
import com.brirolin.core.backend.service.api.CoreApiUrl;
import com.brirolin.core.backend.service.ep.EnvironmentProxy;
import com.brirolin.core.message.distribution.PersistentConnectionMessage;
import com.brirolin.core.trouble.shooting.logging.RuntimeLogging;
import com.tg.app.util.BizLogWrapper;
import com.tg.appcommon.android.TGLog;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

class PersistentSocketConnection implements HeartBeat.HeartBeatListener {

    private static final String TAG = "_PersistentConnection_SocketIoConnection";
    /**
     * Bundle key used in both directions: incoming messages carry the text to emit, and outgoing
     * ones carry a state word or webrtc JSON.
     */
    private static final String DISPATCH_DATA = "RtcIProcess_bundle_data";
    /**
     * Must match the action string SocketIoDestroyReceiver checks; the receiver is registered for
     * this action only.
     */
    private static final String SOCKET_DESTROY_ACTION = "com.brirolin.socket.io.SOCKET_DESTROY_ACTION";
    private static final String EVENT_SOCKET_CONNECT = "socket_connect";
    private static final String EVENT_SOCKET_DISCONNECT = "socket_disconnect";
    private static final String TOPIC_DOORBELL = "doorbell";

    /**
     * Replaced on each connect(); the previous socket has its listeners removed and is
     * disconnected first.
     */
    private Socket socket;
    /**
     * SocketIO心跳
     */
    private HeartBeat heartBeat;
    /**
     * SocketIO心跳监听
     */
    private HeartBeat.HeartBeatListener heartBeatListener;
    /**
     * SocketIO是否连接
     */
    private boolean connected = false;
    /**
     * SocketIO心跳重试次数
     */
    private int retryCount = 0;
    /**
     * 接收WebRtc通信Messenger
     */
    private final Messenger messenger = new Messenger(new Handler(){
        /**
         * 处理WebRTC发送过来的消息
         * @param msg 消息内容
         * 将通信内容通过socket发送消息
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each incoming message overwrites the reply Messenger, so the last sender gets
            // sendEventToRtc and handleRtcEvent output; until a first message arrives, nothing
            // goes toward WebRTC.
            clientMessenger = msg.replyTo;
            String event = msg.getData().getString(DISPATCH_DATA);
            TGLog.i(TAG, "[receiveEventFromRTC] is-connected = " + ((socket != null) && (socket.connected())));
            TGLog.i(TAG, "[receiveEventFromRTC] data = " + event);
            // 进行一次状态检查
            if (socket != null && socket.connected()) {
                // Empty or missing text is skipped even when online; while the socket is offline
                // the message is only logged and dropped, not queued.
                if (!TextUtils.isEmpty(event)) {
                    // socket.send emits the text under the Socket.IO "message" event.
                    socket.send(event);
                    TGLog.i(TAG, "[receiveEventFromRTC] sent via socket");
                }
            } else {
                TGLog.i(TAG, "[receiveEventFromRTC] socket offline");
            }
        }
    });
    private Messenger clientMessenger;
    /**
     * volatile so the double-checked lock in getInstance publishes a fully built object to other
     * threads.
     */
    private volatile static PersistentSocketConnection instance;
    private Context context;
    /**
     * Stays 0 until setUserId is called; connect() reads it into the query string, so set it
     * before connecting.
     */
    private int userId;

    /**
     * Runs once per process through getInstance with the application context, so the receiver and
     * network callback registered here stay in place for the process lifetime.
     */
    private PersistentSocketConnection(Context context) {
        this.context = context;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SOCKET_DESTROY_ACTION);
        // From Android 13 a runtime-registered receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED accepts broadcasts from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(new SocketIoDestroyReceiver(), intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(new SocketIoDestroyReceiver(), intentFilter);
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                handleNetworkCapabilities(networkCapabilities);
            }
            @Override
            public void onLost(Network network) {
                super.onLost(network);
                // When a network goes away, the remaining active network is inspected so that a
                // fallback with internet forces a check; below API 23 getActiveNetwork is
                // unavailable and nothing happens.
                if (connectivityManager != null) {
                    Network activeNetwork = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        activeNetwork = connectivityManager.getActiveNetwork();
                    }
                    if (activeNetwork == null) return;
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    handleNetworkCapabilities(networkCapabilities);
                }
            }
        };
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        if (connectivityManager != null) {
            connectivityManager.registerNetworkCallback(builder.build(),networkCallback);
        }
    }

    /**
     * socket.io事件监听
     */
    private void bindSocketEvents() {
        if (socket != null) {
            // On connect, WebRTC is told first, then the flag is set, then the pending
            // socket_connect log opened in connect() or on reconnect is closed with status
            // connect.
            socket.on("connect", args -> {
                TGLog.i(TAG, "[receive-event]: EVENT_CONNECT");
                sendEventToRtc("connect");
                connected = true;
                uploadEventEndLog(EVENT_SOCKET_CONNECT, "connect");
            });
            // connect_timeout is bound twice (again below), and both handlers run, so a timeout
            // closes the event log and is logged twice.
            socket.on("connect_timeout", args -> {
                uploadEventEndLog(EVENT_SOCKET_CONNECT, "connect_timeout");
                TGLog.i(TAG, "[receive-event]: EVENT_CONNECT_TIMEOUT" + Arrays.toString(args));
            });
            socket.on("connecting", args -> {
                TGLog.i(TAG, "[receive-event]: EVENT_CONNECTING ");
            });
            // Opens a new socket_connect event that a later connect, connect_error or
            // connect_timeout closes.
            socket.on("reconnect", args -> {
                BizLogWrapper.uploadEventStart(EVENT_SOCKET_CONNECT);
                TGLog.i(TAG, "[receive-event]: EVENT_RECONNECT" + Arrays.toString(args));
            });
            // Closes socket_disconnect, notifies WebRTC, then clears the flag the heartbeat also
            // maintains.
            socket.on("disconnect", args -> {
                uploadEventEndLog(EVENT_SOCKET_DISCONNECT, "disconnect");
                sendEventToRtc("disconnect");
                connected = false;
                TGLog.i(TAG, "[receive-event]: EVENT_DISCONNECT " + Arrays.toString(args));
            });
            socket.on("error", args -> TGLog.i(TAG, "[receive-event]: EVENT_ERROR " + Arrays.toString(args)));
            socket.on("ping", args -> {
                TGLog.i(TAG, "[receive-event]: EVENT_PING ...");
            });
            socket.on("pong", args -> {
                TGLog.i(TAG, "[receive-event]: EVENT_PONG " + Arrays.toString(args));
            });
            socket.on("connect_error", args -> {
                uploadEventEndLog(EVENT_SOCKET_CONNECT, "connect_error");
                // connect_error normally carries an exception, whose full stack trace is logged;
                // any other payload is logged as is.
                if (args.length > 0 && args[0] instanceof Throwable) {
                    TGLog.i(TAG, "[receive-event]: EVENT_CONNECT_ERROR " + Log.getStackTraceString((Throwable) args[0]));
                } else {
                    TGLog.i(TAG, "[receive-event]: EVENT_CONNECT_ERROR " + Arrays.toString(args));
                }
            });
            socket.on("connect_timeout", args -> TGLog.i(TAG, "[receive-event]: EVENT_CONNECT_TIMEOUT " + Arrays.toString(args)));
            socket.on("reconnect_error", args -> TGLog.i(TAG, "[receive-event]: EVENT_RECONNECT_ERROR " + Arrays.toString(args)));
            socket.on("reconnect_attempt", args -> TGLog.i(TAG, "[receive-event]: EVENT_RECONNECT_ATTEMPT " + Arrays.toString(args)));

            // These six server events become package-scoped broadcasts that carry the event name
            // and JSON text; see dispatchEvent.
            socket.on("add_device", args -> dispatchEvent("add_device", args));
            socket.on("unbind", args -> dispatchEvent("unbind", args));
            socket.on("device_status", args -> dispatchEvent("device_status", args));
            socket.on("account_status", args -> dispatchEvent("account_status", args));
            socket.on("device_share", args -> dispatchEvent("device_share", args));
            socket.on("device_update_status", args -> dispatchEvent("device_update_status", args));

            socket.on("doorbell", args -> handleDoorbell(args));
            socket.on("webrtc", args -> handleRtcEvent(args));
            // Server-requested log upload; the event payload is ignored.
            socket.on("app_log_upload", args -> uploadLoggingEvent());
        }
    }

    /**
     * 门铃回调
     */
    private void handleDoorbell(Object... args) {
        // Only a JSONObject first argument is handled. The same JSON text goes to in-process
        // subscribers of the doorbell topic and out as a push RECEIVE broadcast under "extra".
        if (args.length > 0 && args[0] instanceof JSONObject) {
            JSONObject data = (JSONObject) args[0];
            TGLog.i(TAG, "[ring-event]: " + data);
            Intent intent = new Intent();
            com.brirolin.core.message.distribution.Message innerMessage =
                    new com.brirolin.core.message.distribution.Message(TOPIC_DOORBELL, data.toString());
            PersistentConnectionMessage.INSTANCE.dispatch(innerMessage);
            // setPackage keeps this implicit broadcast inside the app.
            intent.setPackage(context.getPackageName());
            intent.setAction("com.brirolin.push.action.RECEIVE");
            intent.putExtra("extra", data.toString());
            context.sendBroadcast(intent);
        } else {
            TGLog.i(TAG, "[ring-event]: data error");
        }
    }

    /**
     * WebRTC 事件转发
     */
    private void handleRtcEvent(Object... args) {
        // Only JSONObject payloads are forwarded, as what=1 messages so the client can tell them
        // from the what=0 state words; with no client Messenger yet they are dropped.
        if (args.length > 0) {
            if (args[0] instanceof JSONObject) {
                Message msg = new Message();
                msg.what = 1;
                TGLog.i(TAG, "[rtc-event] " + args[0]);
                try {
                    if (clientMessenger != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(DISPATCH_DATA, ((JSONObject) args[0]).toString());
                        msg.setData(bundle);
                        clientMessenger.send(msg);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取WebRTC通信Messenger
     */
    public Messenger getMessenger() {
        // The WebRTC client sends text through this Messenger and sets replyTo to get events back.
        return this.messenger;
    }

    /**
     * 心跳监听
     */
    @Override
    public synchronized void onHeartBeat() {
        // Four failed ticks call socket.connect() on the same socket. The fifth rebuilds through
        // connect(), which also replaces the heartbeat that is calling back here. Ticks and
        // network callbacks come on different threads, so they run one at a time.
        if (socket != null && !socket.connected()) {
            // Example: ticks 1 to 4 find the socket offline, raise retryCount to 1..4 and each
            // call socket.connect(); tick 5 reaches 5, rebuilds through connect() and resets the
            // count to 0.
            connected = false;
            retryCount++;
            if (retryCount >= 5) {
                TGLog.i(TAG, "[heart-beat]: NOT connected too many times, rebuild connection");
                this.connect();
                // Reset after connect(), which has already replaced heartBeat with a new one; a
                // connected tick leaves the count untouched.
                retryCount = 0;
            } else {
                TGLog.i(TAG, "[heart-beat]: NOT connected, retry");
                socket.connect();
            }
        } else {
            connected = true;
            TGLog.i(TAG, "[heart-beat]: connected");
        }

        // The outside listener is notified on every tick, forced ones included, after the check.
        if (heartBeatListener != null) {
            heartBeatListener.onHeartBeat();
        }
    }

    /**
     * 上传日志信息
     */
    private void uploadLoggingEvent() {
        TGLog.i(TAG, "[notifyUploadLoggingEvent] ");
        // The response is only logged; nothing is sent back over the socket.
        RuntimeLogging.INSTANCE.upload(resp -> TGLog.i(TAG, "[notifyUploadLoggingEvent] resp = " + resp));
    }

    /**
     * 移除事件监听
     */
    private void unbindSocketEvents() {
        // Removes listeners by name for these eleven events.
        if (socket != null) {
            socket.off("connect");
            socket.off("connect_timeout");
            socket.off("connecting");
            socket.off("reconnect");
            socket.off("disconnect");
            socket.off("add_device");
            socket.off("unbind");
            socket.off("device_status");
            socket.off("device_share");
            socket.off("account_status");
            socket.off("doorbell");
        }
    }

    /**
     * WebSocket是否连接
     */
    public boolean isConnected() {
        // Reflects the last connect or disconnect event or heartbeat check, not a live query of
        // the socket.
        return connected;
    }

    /**
     * 销毁WebSocket连接
     */
    public void destroy() {
        TGLog.i(TAG, "[destroy]: destroy connection");
        if (socket != null) {
            if (socket.connected()) {
                TGLog.i(TAG, "[destroy]: now socket is connected");
            }
            // Listeners go first so the disconnect below fires no handler; WebRTC is told on the
            // next lines instead.
            socket.off();
            socket.disconnect();
            sendEventToRtc("disconnect");
            TGLog.i(TAG, "[destroy]: call disconnect ...");
            // The five-second re-check only logs, and it reads the field, which may hold a newer
            // socket if connect() ran meanwhile.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                boolean isSocketConnected = socket != null && socket.connected();
                if (isSocketConnected) {
                    TGLog.i(TAG, "[destroy]: re-check , socket is still connected");
                } else {
                    TGLog.i(TAG, "[destroy]: re-check , socket is disconnect");
                }
            },5000L);
        } else {
            TGLog.i(TAG, "[destroy]: socket is null");
        }
        unbindSocketEvents();
        // A null heartbeat also stops network callbacks from forcing checks, since
        // handleNetworkCapabilities requires one.
        if (heartBeat != null) {
            heartBeat.stop();
            heartBeat = null;
        }
        // The outside listener is cleared too and must be set again after a later connect.
        heartBeatListener = null;
        connected = false;
    }

    public static PersistentSocketConnection getInstance(Context context) {
        // Double-checked locking; only the application context is kept, so the singleton never
        // holds an Activity.
        if (instance == null) {
            synchronized (PersistentSocketConnection.class) {
                if (instance == null) {
                    instance = new PersistentSocketConnection(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 处理网络状态变化
     */
    private void handleNetworkCapabilities(NetworkCapabilities networkCapabilities) {
        // Null capabilities, such as from getNetworkCapabilities on a network that has gone, are
        // ignored.
        if (networkCapabilities == null) return;
        boolean hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Only while the heartbeat runs, so a destroyed connection is not opened again.
        if (hasInternet && heartBeat != null) {
            // 强制走一次心跳检查
            onHeartBeat();
        }
    }

    /**
     * 设置心跳监听器
     */
    public void setHeartBeatListener(HeartBeat.HeartBeatListener heartBeatListener) {
        this.heartBeatListener = heartBeatListener;
    }

    public void setUserId(int userId) {
        TGLog.i(TAG, "[setUserId] " + userId);
        this.userId = userId;
    }

    /**
     * socket 连接
     */
    public void connect(){
        TGLog.i(TAG, "[connect] *************************************** start ...");
        if (context == null) {
            TGLog.i(TAG, "[connect] context == null");
            return;
        }
        // The old socket is muted and closed before a new one is built, so its late events reach
        // no handler.
        if(socket!=null){
            socket.off();
            socket.disconnect();
        }
        try {
            String defaultUrl = CoreApiUrl.TG_WS;
            // A non-empty URL saved under pre_websocket_url overrides the built-in default.
            String imsUrl = PreferenceUtil.getString(context,"pre_websocket_url");
            TGLog.i(TAG, "[connect] localUrl = " + imsUrl);
            if(!TextUtils.isEmpty(imsUrl)){
                defaultUrl = imsUrl;
            }

            // wss --> https , ws --> http
            String rawUrl = defaultUrl.replace("wss://", "https://").replace("ws://", "http://");
            if (EnvironmentProxy.isDebug()) {
                rawUrl = rawUrl.replace("https://", "http://");
            }
            // URL throws on a bad or unknown scheme; the catch below logs it, no new socket is
            // created, and a heartbeat still starts.
            URL realUrl = new URL(rawUrl);
            int port = realUrl.getPort();
            if (port == -1) {
                if (TextUtils.equals(realUrl.getProtocol(), "https")) {
                    port = 443;
                } else {
                    port = 80;
                }
            }
            String socketUrl = String.format("%s://%s:%s", realUrl.getProtocol(), realUrl.getHost(), port);
            TGLog.i(TAG, "[connect] socketUrl = " + socketUrl);

            IO.Options options = new IO.Options();
            options.path = realUrl.getPath();
            // Query carries user_id (0 if setUserId was never called), target, platform and app
            // version.
            options.query = "user_id="+userId+
                    "&target=app&platform=android&app_version="+ AppUtil.getVersionName(context);
            // Websocket transport only, with no polling fallback.
            options.transports = new String[]{"websocket"};
            TGLog.i(TAG, "[connect] options.query = " + options.query);

            this.socket = IO.socket(socketUrl, options);
            bindSocketEvents();
            TGLog.i(TAG, "[connect] calling connect ...");
            // Cleared before connecting; the connect handler sets it once the handshake succeeds.
            connected = false;
            socket.connect();
            // Opens the socket_connect event that the connect, connect_error and connect_timeout
            // handlers close.
            BizLogWrapper.uploadEventStart(EVENT_SOCKET_CONNECT);
        } catch (Throwable t) {
            TGLog.i(TAG, "[connect] error -  " + Log.getStackTraceString(t));
        }

        // The previous heartbeat stops before a new one starts, so one ticks at a time.
        if(heartBeat!=null){
            heartBeat.stop();
        }
        heartBeat = new HeartBeat(this);
        heartBeat.start();
        TGLog.i(TAG, "[connect] start heart beat ...");
        TGLog.i(TAG, "[connect] *************************************** end ...");
    }

    /**
     * 上传socket事件
     * @param event 事件名称
     * @param status 事件状态
     */
    private void uploadEventEndLog(String event, String status){
        HashMap<String, String> logParams = new HashMap<>();
        // socket.id() is assigned at handshake and may be null before it; HashMap accepts null
        // values.
        logParams.put("socket_id", socket.id());
        logParams.put("user_id", String.valueOf(userId));
        logParams.put("status", status);
        TGLog.i(TAG, "[uploadEnd-event] " + event + " stauts：" + status);
        // The upload itself is posted to run on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> BizLogWrapper.uploadEventEnd(event, logParams));
    }

    /**
     * 向WebRTC发送消息
     * @param event 消息内容
     */
    private void sendEventToRtc(String event) {
        Message msg = new Message();
        // what=0 marks a connection-state word ("connect" or "disconnect"), unlike the what=1 JSON
        // messages from handleRtcEvent.
        msg.what = 0;
        try {
            TGLog.i(TAG, "[sendEventToRTC] " + event);
            if (clientMessenger != null) {
                Bundle bundle = new Bundle();
                bundle.putString(DISPATCH_DATA, event);
                msg.setData(bundle);
                clientMessenger.send(msg);
            }
        } catch (Exception e) {
            // A failed send, such as to a dead client process, is only logged with its binder
            // liveness; clientMessenger is kept.
            if (clientMessenger != null) {
                TGLog.i(TAG, "[sendEventToRTC] send to webretc message failed, clientMessenger  " + clientMessenger.getBinder().isBinderAlive());
            }
        }
    }

    /**
     * 转发WebSocket事件
     * @param event 事件名称
     * @param args 事件参数
     */
    private void dispatchEvent(String event, Object... args){
        if(context==null){
            TGLog.i(TAG, "[dispatch-event]: context == null， ignore event");
            return;
        }
        TGLog.i(TAG, "[dispatch-event]: event = " + event);
        // Non-JSON payloads are logged and dropped.
        if (args.length > 0 && args[0] instanceof JSONObject) {
            JSONObject data = (JSONObject) args[0];
            TGLog.i(TAG, "[dispatch-event]: data = " + data);
            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction("com.brirolin.socket.io.SOCKET_EVENT_ACTION");
            intent.putExtra("com.brirolin.socket.io.SOCKET_EVENT", event);
            intent.putExtra("com.brirolin.socket.io.SOCKET_PARAM", data.toString());
            context.sendBroadcast(intent);
        } else {
            TGLog.i(TAG, "[dispatch-event]: data error");
        }
    }
}
