/*
 * Stand-in for the door devices' remote-connection service, which the stand-in of librcclt
 * (stubs/native/rcclt.c, for com.tg.rcclt.RccltSdk) reaches over TCP on loopback. A device of the
 * DeviceServer signs in with its uuid and its password as token (answer 0 and a session id, -2 for
 * an unknown uuid, -3 for a wrong token). Command numbers on this wire are one-based, like the
 * video ids: a command n is IOCTRL request n - 1, answered with cmd n (the reply's IOCTRL type,
 * request + 1) and the common reply [int request][int 0]; request 0x1FF (start live video) also
 * sends three MJPEG frames on video 1. Frames the app sends are taken and dropped.
 *
 * Wire format: see stubs/native/rcclt.c.
 *
 * Start by hand: java ... device.RemoteConnection [port] [seed file]   (32200 and the cloud's seed)
 */
package device;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RemoteConnection {

    private static final int SIGN_IN = 1;
    private static final int COMMAND = 2;
    private static final int FRAME = 3;
    private static final int START_LIVE = 0x1FF;

    private final DeviceServer devices;
    private final ServerSocket server;
    private int sessions = 0;

    public RemoteConnection(DeviceServer devices, int port) throws IOException {
        this.devices = devices;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> serve(socket), "device-remote-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "device-remote-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private static void send(DataOutputStream out, int type, byte[]... parts) throws IOException {
        int length = Arrays.stream(parts).mapToInt(p -> p.length).sum();
        out.write(DeviceSession.ints(type, length));
        for (byte[] part : parts) {
            out.write(part);
        }
        out.flush();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DeviceServer.DoorDevice device = null;
            int sequence = 0;
            while (true) {
                byte[] prefix = new byte[8];
                in.readFully(prefix);
                ByteBuffer head = ByteBuffer.wrap(prefix).order(ByteOrder.LITTLE_ENDIAN);
                int type = head.getInt();
                byte[] payload = new byte[head.getInt()];
                in.readFully(payload);
                ByteBuffer body = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                if (type == SIGN_IN) {
                    String[] credentials = new String(payload, StandardCharsets.UTF_8).split("\0");
                    device = devices.device(credentials[0]);
                    int result = device == null ? -2 : credentials.length > 1 && device.password.equals(credentials[1]) ? 0 : -3;
                    synchronized (this) {
                        sessions++;
                    }
                    send(out, SIGN_IN, DeviceSession.ints(result, result == 0 ? sessions : -1));
                    if (result != 0) {
                        return;
                    }
                } else if (type == COMMAND && device != null) {
                    int request = body.getInt() - 1;
                    send(out, COMMAND, DeviceSession.ints(request + 1, sequence++, 1, request, 0));
                    if (request == START_LIVE) {
                        for (int frame = 0; frame < 3; frame++) {
                            send(out, FRAME, DeviceSession.ints(1, DoorMedia.CODEC_MJPEG, 1, frame, frame * 100),
                                    DoorMedia.jpeg(frame, 320, 240));
                        }
                    }
                } else if (type != FRAME) {
                    return;
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    public static void main(String[] args) throws IOException {
        DeviceServer devices = new DeviceServer(0, null, null, args.length > 1 ? args[1] : DeviceServer.DEFAULT_SEED);
        RemoteConnection remote = new RemoteConnection(devices, args.length > 0 ? Integer.parseInt(args[0]) : 32200);
        System.out.println("[device] remote connections on 127.0.0.1:" + remote.port());
    }
}
