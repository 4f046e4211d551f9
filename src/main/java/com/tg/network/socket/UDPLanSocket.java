/*
 * Wi-Fi LAN variant of the UDP discovery socket. It binds clientPort on all local addresses with
 * broadcast enabled and sends searches to the subnet broadcast address derived from the Wi-Fi DHCP
 * lease. Its receive loop parses replies the same way as the base class and differs only in what
 * it logs.
 */
package com.tg.network.socket;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.appbase.custom.base.UDPDevice;
import com.tg.appcommon.android.TGLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDPLanSocket extends TGUDPSocket {


    private final static String TAG = "UDPLanSocket";
    private final WifiManager wifiManager;

     /**
      * Only the application-context WifiManager is kept, so the passed context is not retained.
      */
     public UDPLanSocket(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }


     @Override
    protected InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null) {
            Log.d(TAG, "Could not get dhcp info");
            return null;
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // Reads the low byte first, so quads comes out in normal octet order, for example
        // 192,168,1,255.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }
    @Override
    protected void receiveMessage() {
        // Same contract as the base loop: it ends when isThreadRunning drops or on the IOException
        // a close causes, stopping the socket on the way out.
        while (isThreadRunning) {
            try {
                if ((client != null) && (!client.isClosed()))
                    client.receive(receivePacket);
                lastReceiveTime = System.currentTimeMillis();
            } catch (IOException ioException) {
                TGLog.e(TAG, "UDP数据包接收失败！线程停止");
                stopUDPSocket();
                ioException.printStackTrace();
                return;
            }
            if ((receivePacket == null) || (receivePacket.getLength() == 0)) {
                continue;
            }
            String strReceive = new String(receivePacket.getData(), 0, receivePacket.getLength());
            TGLog.d(strReceive);
            if (strReceive.contains("REPLY * CTP/1.0")) {
                strReceive = strReceive.replace("REPLY * CTP/1.0\r\n", "");
                String[] replyParam = strReceive.split("\r\n");
                Log.d(TAG, strReceive);
                UDPDevice udpDevice = new UDPDevice();
                for (String replyValue : replyParam) {
                    if (replyValue.contains("-sn")) {
                        replyValue = replyValue.replace("-sn", "").trim();
                        // A serial that is not exactly 12 characters long aborts the remaining
                        // fields of this reply.
                        if (TextUtils.isEmpty(replyValue) || replyValue.length() != 12) {
                            break;
                        }
                        udpDevice.sn = replyValue;
                    } else if (replyValue.contains("-state")) {
                        replyValue = replyValue.replace("-state", "").replace("0x", "").trim();
                        if (!TextUtils.isEmpty(replyValue)) {
                            try {
                                udpDevice.state = Integer.parseInt(replyValue, 16);
                            } catch (NumberFormatException numberFormatException) {
                                TGLog.e(TAG, "invalid state value: " + numberFormatException);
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
                            int index = replyValue.indexOf(",");
                            if (index > 0) {
                                replyValue = replyValue.substring(0, index);
                            }
                            udpDevice.p2pid = replyValue;
                        }
                    }

                }
                if (!TextUtils.isEmpty(udpDevice.sn) && this.onReceiveUDPSocketLister != null) {
                    this.onReceiveUDPSocketLister.onReceive(udpDevice);
                }
            }
            // 重置包长度
            if (receivePacket != null) {
                // Restores the full buffer length, which receive shrank to the last datagram's
                // size.
                receivePacket.setLength(BUFFER_LENGTH);
            }
        }
        TGLog.e(TAG, "UDP数据包接收失败！线程停止");
    }


        @Override
        public void startUDPSocket() {
            if (client != null) {
                return;
            }
            try {
                client = new DatagramSocket(clientPort);
                // Needed so sends to the subnet broadcast address from getBroadcastAddress are
                // permitted.
                client.setBroadcast(true);

                if (receivePacket == null) {
                    receivePacket = new DatagramPacket(receiveByte, BUFFER_LENGTH);
                }
                startSocketThread();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }


}
