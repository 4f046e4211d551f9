/*
 * Discovers devices on the local network over UDP. A subclass binds the DatagramSocket and calls
 * startSocketThread, which runs the receive loop on its own thread alongside a one-second
 * heartbeat. Searches are sent to the subclass's broadcast address on clientPort from a thread
 * pool. Each reply containing the CTP REPLY header is parsed into a UDPDevice and passed to the
 * listener when it has a serial. The loop and heartbeat share lastReceiveTime, and stopUDPSocket
 * clears the loop flag, closes the socket and cancels the timer, after which startUDPSocket may
 * run again.
 */
package com.tg.network.socket;

import android.text.TextUtils;
import android.util.Log;

import com.appbase.custom.base.UDPDevice;
import com.brirolin.base.toolkit.TGThreadPool;
import com.tg.appcommon.android.TGLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public abstract class TGUDPSocket {


    public static final int DEFAULT_CLIENT_PORT = 7998;
    public static final int AP_CLIENT_PORT = 7997;
    protected static final int BUFFER_LENGTH = 1024;
    /**
     * After 10 s without a packet the heartbeat re-sends the search on every tick; after 2 min it
     * logs a timeout and restarts the count.
     */
    protected static final long TIME_OUT = 2 * 60 * 1000;
    protected static final long HEARTBEAT_MESSAGE_DURATION = 10 * 1000;

    protected static final String search = "SEARCH * CTP/1.0\r\n\r\n";
    protected DatagramSocket client;
    protected Thread clientThread;
    protected OnReceiveUDPSocketLister onReceiveUDPSocketLister;
    protected DatagramPacket receivePacket;

    protected HeartbeatTimer timer;

    /**
     * Used both as the local port subclasses bind and as the destination port of every send, so
     * set it before startUDPSocket.
     */
    protected int clientPort = DEFAULT_CLIENT_PORT;
    protected final byte[] receiveByte = new byte[BUFFER_LENGTH];

    protected boolean isThreadRunning = false;
    protected long lastReceiveTime = System.currentTimeMillis();


    protected abstract InetAddress getBroadcastAddress() throws IOException;

    /**
     * Loops until isThreadRunning goes false. Any IOException, including the one a blocked receive
     * throws when stopUDPSocket closes the socket, stops the socket and ends the thread.
     */
    protected void receiveMessage() {
        while (isThreadRunning) {
            try {
                if ((client != null) && (!client.isClosed()))
                    client.receive(receivePacket);
                // Stamped on every pass, even when receive was skipped because the socket is null
                // or closed.
                lastReceiveTime = System.currentTimeMillis();
            } catch (IOException ioException) {
                TGLog.e("TGUDPSocket", "UDP数据包接收失败！线程停止 " + ioException);
                stopUDPSocket();
                ioException.printStackTrace();
                return;
            }
            if ((receivePacket == null) || (receivePacket.getLength() == 0)) {
                continue;
            }
            String strReceive = new String(receivePacket.getData(), 0, receivePacket.getLength());
            TGLog.i("TGUDPSocket", "receiveMessage  = " + strReceive);
            if (strReceive.contains("REPLY * CTP/1.0")) {
                strReceive = strReceive.replace("REPLY * CTP/1.0\r\n", "");
                String[] replyParam = strReceive.split("\r\n");
                Log.d("TGUDPSocket", strReceive);
                UDPDevice udpDevice = new UDPDevice();
                for (String replyValue : replyParam) {
                    if (replyValue.contains("-sn")) {
                        replyValue = replyValue.replace("-sn", "").trim();
                        // A serial that is not exactly 12 characters ends parsing of this reply,
                        // so sn is not taken from it and later fields are skipped.
                        if (TextUtils.isEmpty(replyValue) || replyValue.length() != 12) {
                            break;
                        }
                        udpDevice.sn = replyValue;
                    } else if (replyValue.contains("-state")) {
                        // Example: "-state 0x1A" loses its tag and the 0x, leaving "1A", which
                        // parses as hex 26; a non-hex value is only logged.
                        replyValue = replyValue.replace("-state", "").replace("0x", "").trim();
                        if (!TextUtils.isEmpty(replyValue)) {
                            try {
                                udpDevice.state = Integer.parseInt(replyValue, 16);
                            } catch (NumberFormatException numberFormatException) {
                                TGLog.e("TGUDPSocket", "invalid state value: " + numberFormatException);
                            }
                        }
                    } else if (replyValue.contains("-ip")) {
                        replyValue = replyValue.replace("-ip", "").trim();
                        if (!TextUtils.isEmpty(replyValue)) {
                            udpDevice.ip = replyValue;
                        }
                    } else if (replyValue.contains("-p2pid")) {
                        replyValue = replyValue.replace("-p2pid", "").trim();
                        if (!TextUtils.isEmpty(replyValue)) {
                            // Keeps the part before the first comma, so "-p2pid ABC,DEF" gives
                            // ABC; a comma at index 0 keeps the whole value.
                            int index = replyValue.indexOf(",");
                            if (index > 0) {
                                replyValue = replyValue.substring(0, index);
                            }
                            udpDevice.p2pid = replyValue;
                        }
                    }

                }
                TGLog.i("TGUDPSocket", "[receiveMessage] device = " + udpDevice);
                if (!TextUtils.isEmpty(udpDevice.sn) && this.onReceiveUDPSocketLister != null) {
                    this.onReceiveUDPSocketLister.onReceive(udpDevice);
                }
            }
            // 重置包长度
            if (receivePacket != null) {
                // receive shrinks the packet length to the last datagram's size, so without this
                // reset a later, longer reply would be truncated.
                receivePacket.setLength(BUFFER_LENGTH);
            }
        }
        TGLog.e("TGUDPSocket", "UDP数据包接收失败！线程停止");
    }


    /**
     * Each call posts its own task, so the caller never blocks on network I/O. If client is null
     * the packet is built but not sent, and the log lines still run.
     */
    public void sendMessage(final String message) {
        TGThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DatagramPacket sendPacket = new DatagramPacket(message.getBytes(), message.length(), getBroadcastAddress(), clientPort);
                    if (client != null) {
                        client.send(sendPacket);
                    }
                    TGLog.i("TGUDPSocket", "发送请求 message = " + message);
                    TGLog.i("TGUDPSocket", "发送请求 clientPort = " + clientPort);
                } catch (IOException e) {
                    TGLog.i("TGUDPSocket", "发送请求 e = " + e);
                    e.printStackTrace();
                }
            }
        });

    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public void setOnReceiveUDPSocketLister(OnReceiveUDPSocketLister onReceiveUDPSocketLister) {
        this.onReceiveUDPSocketLister = onReceiveUDPSocketLister;
    }


    public interface OnReceiveUDPSocketLister {
        void onReceive(UDPDevice device);
    }

    /**
     * 开启搜索设备
     */
    public void startSearchDevice() {
        sendMessage(search);
    }

    /**
     * 开启UDP Socket
     */
    public abstract void startUDPSocket();

    /**
     * isThreadRunning must be true before the thread starts, or the receive loop would exit at
     * once.
     */
    protected void startSocketThread() {
        TGLog.i("TGUDPSocket", "[startSocketThread] ");
        clientThread = new Thread(new Runnable() {
            @Override
            public void run() {
                TGLog.i("TGUDPSocket", "[startSocketThread] clientThread is running...");
                receiveMessage();
                TGLog.i("TGUDPSocket", "[startSocketThread] clientThread is stop");
            }
        });
        isThreadRunning = true;
        clientThread.start();

        startHeartbeat();

    }


    /**
     * May run more than once: the receive thread calls it again on the exception its own close
     * provokes, and the null checks make repeats harmless. Nulling receivePacket makes subclasses
     * build a fresh one on the next start.
     */
    public void stopUDPSocket() {
        TGLog.i("TGUDPSocket", "[stopUDPSocket] ");
        isThreadRunning = false;
        receivePacket = null;
        if (clientThread != null) {
            // Interrupting does not unblock DatagramSocket.receive; the close below is what makes
            // it throw.
            clientThread.interrupt();
        }
        closeClient();
        exitTimer();

    }

    private void closeClient() {
        TGLog.i("TGUDPSocket", "[closeClient] ");
        if (client != null) {
            client.close();
            client = null;
        }
    }


    /**
     * 心跳包的处理
     */
    private void startHeartbeat() {
        timer = new HeartbeatTimer();
        timer.setOnScheduleListener(new HeartbeatTimer.OnScheduleListener() {
            @Override
            public void onSchedule() {
                TGLog.d("TGUDPSocket", "timer is onSchedule...");
                long duration = System.currentTimeMillis() - lastReceiveTime;
                TGLog.d("TGUDPSocket", "duration:" + duration);
                // Example with the last packet at t=0: ticks from about 11 s to 120 s each send a
                // search, and the tick just past 120 s only logs and resets the stamp. Searching
                // then resumes about 10 s later.
                if (duration > TIME_OUT) {
                    TGLog.d("TGUDPSocket", "超时，对方已经下线");
                    lastReceiveTime = System.currentTimeMillis();
                } else if (duration > HEARTBEAT_MESSAGE_DURATION) {
                    sendMessage(search);
                }
            }
        });
        timer.startTimer(1000, 1000);
    }

    private void exitTimer() {
        TGLog.i("TGUDPSocket", "[exitTimer] ");
        if (timer != null) {
            timer.exit();
        }
    }
}
