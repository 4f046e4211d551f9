/*
 * Creates one DataChannel on a given peer connection, labelled with the decimal channel id and
 * using default Init settings. It registers an observer that forwards state changes and received
 * payloads to a DataChannelListener, tagged with that id. Channel() returns the underlying channel
 * for sending, state checks and closing.
 */
package com.brirolin.module.camera.webrtc;

import android.util.Log;

import java.nio.ByteBuffer;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

public class TGDataChannel {

    private DataChannel dataChannel;
    private int channelId;
    private String logTag = "WebrtcCamera_TGDataChannel";


    public TGDataChannel(int msgID, PeerConnection peerConnection, DataChannelListener listener) {
        channelId = msgID;
        DataChannel.Init avInit = new DataChannel.Init();
        dataChannel = peerConnection.createDataChannel(String.valueOf(msgID), avInit);

        Log.d("TAG", peerConnection.toString() + " peerConnection createDataChannel:" + dataChannel.toString());

        dataChannel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {

            }

            @Override
            public void onStateChange() {
                // A null listener is allowed; events are then ignored.
                if (listener != null) {
                    listener.onChannelState(msgID, dataChannel.state());
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                ByteBuffer byteBuffer = buffer.data;
                // The payload is copied into a new array sized by the buffer's capacity, so the
                // listener gets bytes that do not depend on the WebRTC buffer.
                byte[] bytes = new byte[byteBuffer.capacity()];

                byteBuffer.get(bytes);

                if (listener != null) {
                    listener.onChannelMessage(msgID, bytes);
                }
            }
        });

    }

    public DataChannel Channel() {
        return dataChannel;
    }

    interface DataChannelListener {
        public void onChannelState(int msgId, DataChannel.State state);

        public void onChannelMessage(int msgId, byte[] msg);
    }
}
