/*
 * One camera session of the door device stand-in (see DeviceServer), over the PPCS stand-in's
 * connection: the client names a DID and a connect mode and is answered 0, or -6 for an unknown
 * DID; then both sides send frames [byte channel][int length][data]. Channel 0 carries IOCTRL
 * messages [int type][int size][payload], little-endian; media frames are a 16-byte header
 * (codec, sub type, frame type, 0, record flag, 3-byte sequence number, int size, int timestamp)
 * and their data.
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DeviceSession {

    private final DeviceServer server;
    private final Socket socket;
    private DataOutputStream out;
    public DeviceServer.DoorDevice device;
    /**
     * Set once the client sent the device's password.
     */
    public volatile boolean authenticated = false;
    private final ByteArrayOutputStream ioctrl = new ByteArrayOutputStream();
    private int sequence = 0;

    DeviceSession(DeviceServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            String did = in.readUTF();
            int mode = in.readByte() & 0xFF;
            device = server.devices.stream().filter(d -> d.did.equals(did)).findFirst().orElse(null);
            out.writeInt(device == null ? -6 : 0);
            out.flush();
            if (device == null) {
                close();
                return;
            }
            System.out.println("[device] " + device.uuid + " session opened, mode " + mode);
            server.sessions.add(this);
            while (true) {
                int channel = in.readByte() & 0xFF;
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (channel == 0) {
                    receiveIoctrl(data);
                } else if (server.channels.containsKey(channel)) {
                    server.channels.get(channel).handle(this, channel, data);
                }
            }
        } catch (IOException e) {
            close();
        }
    }

    private void receiveIoctrl(byte[] data) throws IOException {
        ioctrl.write(data);
        byte[] buffer = ioctrl.toByteArray();
        int position = 0;
        while (buffer.length - position >= 8) {
            ByteBuffer head = ByteBuffer.wrap(buffer, position, 8).order(ByteOrder.LITTLE_ENDIAN);
            int type = head.getInt();
            int size = head.getInt();
            if (buffer.length - position - 8 < size) {
                break;
            }
            handle(type, Arrays.copyOfRange(buffer, position + 8, position + 8 + size));
            position += 8 + size;
        }
        ioctrl.reset();
        ioctrl.write(buffer, position, buffer.length - position);
    }

    private void handle(int type, byte[] payload) throws IOException {
        if (type == 32770) {
            String password = new String(payload, 0, Math.min(64, payload.length), StandardCharsets.UTF_8).trim();
            authenticated = device.password.equals(password);
            sendIoctrl(32771, ints(authenticated ? 0 : -1));
            return;
        }
        if (!authenticated) {
            return;
        }
        DeviceServer.IoctrlHandler handler = server.handlers.get(type);
        if (handler != null) {
            handler.handle(this, type, payload);
        } else {
            reply(type, 0);
        }
    }

    public synchronized void send(int channel, byte[] data) throws IOException {
        out.writeByte(channel);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    public void sendIoctrl(int type, byte[] payload) throws IOException {
        send(0, ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(type).putInt(payload.length).put(payload).array());
    }

    /**
     * The common answer (IOCTRL 1): the command answered and its result.
     */
    public void reply(int cmd, int err) throws IOException {
        sendIoctrl(1, ints(cmd, err));
    }

    /**
     * A media frame on a channel: its 16-byte header, then its data.
     */
    public void sendFrame(int channel, int codec, int subType, int frameType, int timestamp, byte[] data) throws IOException {
        send(channel, DoorMedia.frame(codec, subType, frameType, sequence++, timestamp, data));
    }

    /**
     * The values as little-endian ints.
     */
    public static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    public void close() {
        server.sessions.remove(this);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    static byte[] text(String text, int size) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), size);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
