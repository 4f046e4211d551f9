/*
 * UDP discovery socket for a direct Wi-Fi link. On construction it asks the system for a Wi-Fi
 * network and binds the whole process to it once one is available. startUDPSocket then binds
 * clientPort on the device's own Wi-Fi address and starts the shared receive loop and heartbeat.
 * Searches go to the address named by a system property.
 */
package com.tg.network.socket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.tg.appcommon.android.TGLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class UDPWifiSocket extends TGUDPSocket {
    public static final String BROADCAST_ADDRESS_PROPERTY = "udp.wifi.broadcast.address";
    private final Context context;

    public UDPWifiSocket(Context context) {
        this.context=context;
        TGLog.i("UDPWifiSocket","[UDPWifiSocket] new-instance");
        setCameraUseWifiData(context);

    }


    /**
     * Does nothing below Lollipop. The callback unregisters itself on the first available Wi-Fi
     * network, so the process is bound once. M and later use bindProcessToNetwork, and older
     * releases use setProcessDefaultNetwork. A SecurityException from requestNetwork is only
     * logged.
     */
    public static void setCameraUseWifiData(final Context context) {
        TGLog.i("UDPWifiSocket","[setCameraUseWifiData] ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();

            try {
                connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        TGLog.i("UDPWifiSocket","[setCameraUseWifiData][onAvailable] ");
                        connectivityManager.unregisterNetworkCallback(this);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connectivityManager.bindProcessToNetwork(network);
                        } else {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                    }
                });
            } catch (SecurityException securityException) {
                TGLog.i("UDPWifiSocket","[setCameraUseWifiData] error = "+securityException);
            }
        }
    }

    @Override
    protected InetAddress getBroadcastAddress() throws IOException {
        // A setting, so that runs here search a device stand-in on loopback.
        return InetAddress.getByName(System.getProperty(BROADCAST_ADDRESS_PROPERTY, "255.255.255.255"));
    }

    @Override
    public void startUDPSocket() {
        TGLog.i("UDPWifiSocket","[startUDPSocket] client = "+client);
        // An open socket makes this a no-op, so stopUDPSocket must run before a restart.
        if (client != null) {
            return;
        }
        try {
            WifiManager wm = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            DhcpInfo dhcpInfo = wm.getDhcpInfo();
            // 反转字节序，得到本机 ip 地址
            int ipAddress = dhcpInfo.ipAddress;
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.putInt(ipAddress);
            // putInt wrote big-endian, so swapping bytes 0/3 and then 1/2 restores octet order.
            // Example: an int whose bytes from low to high are 192,168,1,23 is written as
            // 23,1,168,192 and becomes 192,168,1,23.
            for (int i = 0; i < 2; i++) {
                byte temp1 = buffer.get(i);
                byte temp2 = buffer.get(3 - i);
                buffer.put(i, temp2);
                buffer.put(3 - i, temp1);
            }
            byte[] bytes = buffer.array();
            InetAddress localhost = InetAddress.getByAddress(bytes);
            // Binds clientPort on that single address. A bind failure or unknown host is only
            // logged, which leaves client null and starts no thread.
            client = new DatagramSocket(clientPort, localhost);
            if (receivePacket == null) {
                receivePacket = new DatagramPacket(receiveByte, BUFFER_LENGTH, localhost, clientPort);
            }
            startSocketThread();

        } catch (SocketException | UnknownHostException e) {
            TGLog.i("UDPWifiSocket","[startUDPSocket] error = "+e);
        }
    }

}
