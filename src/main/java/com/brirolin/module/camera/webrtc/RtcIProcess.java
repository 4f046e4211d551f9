/*
 * Process-wide singleton that binds to a service and exchanges Bundle strings with it through
 * Messengers. connectService binds once; when the bind completes it keeps the service Messenger
 * and sends an empty message whose replyTo points at mReplyMessenger. Replies with what 0 are
 * events broadcast to every listener, and a "disconnect" event clears mServiceConnection so the
 * next connectService binds again. Any other what is parsed as JSON, and its "from" field selects
 * the single listener registered under that key. sendMessage does nothing until the service
 * Messenger exists.
 */
package com.brirolin.module.camera.webrtc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.tg.appcommon.android.TGLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * description ： 进程间通讯
 */
public class RtcIProcess {

    public static final String BUNDLE_DATA = "RtcIProcess_bundle_data";
    /**
     * Declared volatile for the double-checked locking in getInstance.
     */
    private volatile static RtcIProcess mInstance;
    private Messenger mServiceMessenger;
    /**
     * Keyed by the "from" string; adding under an existing key replaces the earlier listener.
     */
    private HashMap<String, RtcIProcessListener> mListeners = new HashMap<>();

    /**
     * Non-null while a bind has been requested; connectService returns early on it to avoid
     * binding twice.
     */
    private ServiceConnection mServiceConnection;

    private RtcIProcess() {
    }

    public static RtcIProcess getInstance() {
        if (mInstance == null) {
            synchronized (RtcIProcess.class) {
                if (mInstance == null) {
                    mInstance = new RtcIProcess();
                }
            }
        }
        return mInstance;
    }

    /**
     * Handler for receiving message
     */
    private Messenger mReplyMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final String messageString = msg.getData().getString(BUNDLE_DATA);
            Log.i("SocketIO#RtcIProcess", "mReplyMessenger_>>mReplyMessenger: 》》 " + messageString);
            if (msg.what == 0) {
                // Clearing the connection lets a later connectService call bind afresh.
                if (TextUtils.equals("disconnect", messageString)) {
                    mServiceConnection = null;
                }
                for (Map.Entry<String, RtcIProcessListener> entry : mListeners.entrySet()) {
                    RtcIProcessListener listener = entry.getValue();
                    if (listener != null) {
                        listener.receivedEvent(messageString);
                    }
                }
            } else {
                try {
                    JSONObject response = new JSONObject(messageString);
                    String from = response.optString("from");
                    // A message with no "from", or whose "from" has no listener, is dropped.
                    if (TextUtils.isEmpty(from)) {
                        return;
                    }
                    RtcIProcessListener listener = mListeners.get(from);
                    if (listener != null) {
                        listener.receivedMessage(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    });

    /**
     * add listener to list
     */
    public void addRtcIProcessListener(String from, RtcIProcessListener listener) {
        if (!TextUtils.isEmpty(from) && listener != null) {
            mListeners.put(from, listener);
        }
    }

    public void connectService(Context context, Intent intent) {
        TGLog.i("SocketIO#RtcIProcess", "[RtcIProcess] connectService");
        if (mServiceConnection != null) {
            return;
        }
        // Connection to Service
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                TGLog.i("SocketIO#RtcIProcess", "[RtcIProcess] onServiceConnected");
                mServiceMessenger = new Messenger(service);
                // The empty message carries only replyTo, which hands the service the reply
                // Messenger as soon as the bind completes.
                sendMessage(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                TGLog.i("SocketIO#RtcIProcess", "[RtcIProcess] onServiceDisconnected");
            }
        };
        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * remove listener from list
     */
    public void removeRtcIProcessListener(String from) {
        if (mListeners != null && mListeners.containsKey(from)) {
            mListeners.remove(from);
        }
    }

    public void sendMessage(String msg) {
        if (mServiceMessenger != null) {
            Message message = new Message();
            Bundle data = new Bundle();
            Log.d("SocketIO#RtcIProcess", "sendMessage>>> " + msg);
            // A null or empty msg sends a Bundle without the BUNDLE_DATA key.
            if (!TextUtils.isEmpty(msg)) {
                data.putString(BUNDLE_DATA, msg);
            }
            message.setData(data);
            message.replyTo = mReplyMessenger;
            try {
                mServiceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void unbindService(Context context) {
        TGLog.i("SocketIO#RtcIProcess", "[RtcIProcess] unbindService");
        try {
            context.unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even if unbinding throws, so connectService can bind again afterwards.
        mServiceConnection = null;
    }
}
