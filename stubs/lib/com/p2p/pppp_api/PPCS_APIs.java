/*
 * Stand-in for the PPCS peer-to-peer library (com.p2p.pppp_api), which is proprietary and not
 * served. A session is one TCP connection to the device stand-in, whose address is the system
 * property "ppcs.device.address" (host:port, 127.0.0.1:32100 by default); the DID and the init
 * string are passed on unchanged. On that connection the client writes the DID (writeUTF) and the
 * connect mode (a byte) and reads an int: 0, or the PPCS error the device answers. Then both sides
 * write frames [byte channel][int length][data], which the client keeps per channel for
 * PPCS_Read. Return codes are PPCS's: 0, -1 not initialized, -2 already initialized, -3 time out,
 * -6 device not online, -11 invalid session, -12 closed by the remote side, -13 closed by timeout.
 * A wake-up connect (mode 127) only knocks and keeps no session.
 */
package com.p2p.pppp_api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PPCS_APIs {

    public static final String ADDRESS_PROPERTY = "ppcs.device.address";

    private static final int WAKE_UP_MODE = 127;

    private static volatile boolean initialized = false;

    private static final AtomicInteger nextHandle = new AtomicInteger(0);

    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();

    private static class Session {
        final Socket socket;
        final DataOutputStream out;
        final Map<Integer, ArrayDeque<byte[]>> channels = new HashMap<>();
        /**
         * Offset already read in the first chunk of each channel.
         */
        final Map<Integer, Integer> offsets = new HashMap<>();
        int closedCode = 0;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void receive(DataInputStream in) {
            try {
                while (true) {
                    int channel = in.readByte() & 0xFF;
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    synchronized (this) {
                        channels.computeIfAbsent(channel, c -> new ArrayDeque<>()).add(data);
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                synchronized (this) {
                    closedCode = socket.isClosed() ? -11 : -12;
                    notifyAll();
                }
            }
        }

        /**
         * Moves up to count buffered bytes of a channel into buf at off.
         */
        synchronized int take(int channel, byte[] buf, int off, int count) {
            ArrayDeque<byte[]> queue = channels.get(channel);
            int taken = 0;
            while (queue != null && !queue.isEmpty() && taken < count) {
                byte[] head = queue.peek();
                int from = offsets.getOrDefault(channel, 0);
                int n = Math.min(head.length - from, count - taken);
                System.arraycopy(head, from, buf, off + taken, n);
                taken += n;
                if (from + n == head.length) {
                    queue.poll();
                    offsets.put(channel, 0);
                } else {
                    offsets.put(channel, from + n);
                }
            }
            return taken;
        }

        synchronized int buffered(int channel) {
            int size = -offsets.getOrDefault(channel, 0);
            ArrayDeque<byte[]> queue = channels.get(channel);
            if (queue != null) {
                for (byte[] chunk : queue) {
                    size += chunk.length;
                }
            }
            return Math.max(size, 0);
        }
    }

    private static InetSocketAddress deviceAddress() {
        String address = System.getProperty(ADDRESS_PROPERTY, "127.0.0.1:32100");
        int colon = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }

    /**
     * The parameter is ignored in this stub and only a flag is set, unlike PPCS, which reads its
     * init string here.
     */
    public static int PPCS_Initialize(byte[] parameter) {
        if (initialized) {
            return -2;
        }
        initialized = true;
        return 0;
    }

    public static int PPCS_DeInitialize() {
        for (Integer handle : sessions.keySet()) {
            PPCS_Close(handle);
        }
        initialized = false;
        return 0;
    }

    /**
     * udpPort is ignored in this stub, unlike PPCS, where it picks the local UDP port.
     */
    public static int PPCS_Connect(String did, byte enableLanSearch, int udpPort) {
        if (!initialized) {
            return -1;
        }
        Socket socket = new Socket();
        try {
            socket.connect(deviceAddress(), 5000);
            socket.setTcpNoDelay(true);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(did == null ? "" : did);
            out.writeByte(enableLanSearch);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int status = in.readInt();
            if (status < 0 || (enableLanSearch & 0xFF) == WAKE_UP_MODE) {
                socket.close();
                return status;
            }
            Session session = new Session(socket);
            int handle = nextHandle.getAndIncrement();
            sessions.put(handle, session);
            Thread reader = new Thread(() -> session.receive(in), "ppcs-session-" + handle);
            reader.setDaemon(true);
            reader.start();
            return handle;
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return -6;
        }
    }

    /**
     * The server string is ignored in this stub and the call is a plain PPCS_Connect, unlike PPCS,
     * which uses it to reach its P2P servers.
     */
    public static int PPCS_ConnectByServer(String did, byte enableLanSearch, int udpPort, String server) {
        return PPCS_Connect(did, enableLanSearch, udpPort);
    }

    /**
     * Reads size[0] bytes of a channel, waiting up to timeoutMs; size[0] is set to what was read.
     */
    public static int PPCS_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Session session = sessions.get(handle);
        if (session == null) {
            return -11;
        }
        int want = size[0];
        int got = 0;
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (session) {
            while (true) {
                got += session.take(channel & 0xFF, buf, got, want - got);
                if (got >= want) {
                    size[0] = got;
                    return 0;
                }
                size[0] = got;
                if (session.closedCode != 0) {
                    return session.closedCode;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return -3;
                }
                try {
                    session.wait(left);
                } catch (InterruptedException e) {
                    return -3;
                }
            }
        }
    }

    public static int PPCS_Write(int handle, byte channel, byte[] buf, int length) {
        Session session = sessions.get(handle);
        if (session == null) {
            return -11;
        }
        synchronized (session.out) {
            try {
                session.out.writeByte(channel);
                session.out.writeInt(length);
                session.out.write(buf, 0, length);
                session.out.flush();
                return length;
            } catch (IOException e) {
                return -12;
            }
        }
    }

    /**
     * Nothing waits to be written here; readSize, when given, gets the bytes waiting to be read.
     */
    public static int PPCS_Check_Buffer(int handle, byte channel, int[] writeSize, int[] readSize) {
        Session session = sessions.get(handle);
        if (session == null) {
            return -11;
        }
        synchronized (session) {
            if (session.closedCode != 0) {
                return session.closedCode;
            }
        }
        // This stub always reports 0 here, because PPCS_Write sends and flushes at once; PPCS
        // reports the bytes still queued for sending.
        if (writeSize != null) {
            writeSize[0] = 0;
        }
        if (readSize != null) {
            readSize[0] = session.buffered(channel & 0xFF);
        }
        return 0;
    }

    public static int PPCS_Check(int handle, st_PPCS_Session info) {
        Session session = sessions.get(handle);
        if (session == null) {
            return -11;
        }
        info.myWanIP = session.socket.getLocalAddress().getHostAddress();
        info.remoteIP = session.socket.getInetAddress().getHostAddress();
        info.remotePort = session.socket.getPort();
        info.mode = 0;
        return 0;
    }

    /**
     * This stub gives fixed loopback addresses, does no detection and ignores udpPort, unlike
     * PPCS, which probes the network and its servers.
     */
    public static int PPCS_NetworkDetect(st_PPCS_NetInfo info, int udpPort) {
        info.myLanIP = "127.0.0.1";
        info.myWanIP = "127.0.0.1";
        return 0;
    }

    public static int PPCS_Close(int handle) {
        Session session = sessions.remove(handle);
        if (session == null) {
            return -11;
        }
        try {
            session.socket.close();
        } catch (IOException ignored) {
        }
        return 0;
    }

    public static int PPCS_ForceClose(int handle) {
        return PPCS_Close(handle);
    }
}
