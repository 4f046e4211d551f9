/*
 * Builds fixed-size byte payloads for device commands and parses two kinds of reply. Every builder
 * allocates a zero-filled little-endian ByteBuffer of the full struct size and returns its whole
 * backing array. Fields left unwritten, reserved bytes and text padding therefore go out as zeros.
 * STimeDay turns a millisecond time into its 8-byte form for the record list and playback
 * requests, and reads that form back. Tcis_ErrorResp reads the common reply.
 */
package com.tg.app.camera;

import com.tg.appcommon.android.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Payloads of the IOCTRL messages exchanged with a device, all little-endian.
 */
public class AVIOCTRLDEFs {

    /**
     * ByteBuffer.allocate fills the buffer with zeros, and array() returns all of it whatever the
     * position, which is how the reserved tails are sent.
     */
    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Puts text as bytes into a field of the given size, cut or padded with zeros.
     */
    private static void putText(ByteBuffer buffer, byte[] text, int size) {
        byte[] field = new byte[size];
        if (text != null) {
            // A text of size bytes or more leaves no zero terminator, so a 70-byte text keeps its
            // first 64. Cutting UTF-8 at the limit can split a character.
            System.arraycopy(text, 0, field, 0, Math.min(text.length, size));
        }
        buffer.put(field);
    }

    /**
     * [int channel][int camera index]: starts or stops a stream on a channel.
     */
    public static class SMsgAVIoctrlAVStream {
        public static byte[] parseContent(int channel, int cameraIndex) {
            return buffer(8).putInt(channel).putInt(cameraIndex).array();
        }
    }

    /**
     * [int channel][byte quality][3 reserved].
     */
    public static class SMsgAVIoctrlSetStreamCtrlReq {
        public static byte[] parseContent(int channel, byte quality) {
            // quality is written after the 4-byte channel, and bytes 5 to 7 stay zero.
            return buffer(8).putInt(channel).put(quality).array();
        }
    }

    /**
     * [STimeDay start][STimeDay end][byte event][byte status][2 reserved]: lists the records of a
     * time range, given in milliseconds.
     */
    public static class SMsgAVIoctrlExListEventReq {
        public static byte[] parseContent(long startTime, long endTime, int event, byte status) {
            // Writes 20 bytes: two 8-byte times, then event cut to its low 8 bits, then status,
            // then 2 zero bytes.
            return buffer(20).put(STimeDay.parseContent(startTime)).put(STimeDay.parseContent(endTime))
                    .put((byte) event).put(status).array();
        }
    }

    /**
     * [int channel][int command][int param][STimeDay time][4 reserved]: controls record playback
     * from a time in milliseconds.
     */
    public static class SMsgAVIoctrlPlayRecord {
        public static byte[] parseContent(int channel, int command, int param, long time) {
            // Writes 12 bytes of ints, then the 8-byte time at offset 12, then 4 zero bytes to
            // reach 24.
            return buffer(24).putInt(channel).putInt(command).putInt(param)
                    .put(STimeDay.parseContent(time)).array();
        }
    }

    /**
     * [control][speed][point][limit][aux][channel][2 reserved], a byte each.
     */
    public static class SMsgAVIoctrlPtzCmd {
        public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
            // The six single bytes leave the last two of the 8 at zero.
            return buffer(8).put(control).put(speed).put(point).put(limit).put(aux).put(channel).array();
        }
    }

    /**
     * [int left-right][int up-down][int increase][int speed].
     */
    public static class SMsgAVIoctrlPtzShortCmd {
        public static byte[] parseContent(int leftRight, int upDown, int increase, int speed) {
            return buffer(16).putInt(leftRight).putInt(upDown).putInt(increase).putInt(speed).array();
        }
    }

    /**
     * [64 bytes password][int keep]: the session's password check.
     */
    public static class SMsgAVIoctrlExPassWordReq {
        public static byte[] parseContent(byte[] password, int keep4Byte) {
            ByteBuffer buffer = buffer(68);
            putText(buffer, password, 64);
            // The int follows at offset 64, after the padded password.
            return buffer.putInt(keep4Byte).array();
        }
    }

    /**
     * [float x][float y][float z][int mode][int flag].
     */
    public static class Tcis_SetPtzPosReq {
        public static byte[] parseContent(float x, float y, float z, int mode, int flag) {
            return buffer(20).putFloat(x).putFloat(y).putFloat(z).putInt(mode).putInt(flag).array();
        }
    }

    public static class Tcis_AlarmLightState {
        public static byte[] parseContent(int state) {
            // These one-int payloads come from Packet.intToByteArray_Little rather than from
            // buffer().
            return Packet.intToByteArray_Little(state);
        }
    }

    public static class Tcis_SetCameraStatus {
        public static byte[] parseContent(int status) {
            return Packet.intToByteArray_Little(status);
        }
    }

    public static class Tcis_AnswerToCall {
        public static byte[] parseContent(int answer) {
            return Packet.intToByteArray_Little(answer);
        }
    }

    public static class Tcis_SetMicroPhoneReq {
        public static byte[] parseContent(int microphone) {
            return Packet.intToByteArray_Little(microphone);
        }
    }

    public static class Tcis_SetPrimaryView {
        public static byte[] parseContent(int viewMode) {
            return Packet.intToByteArray_Little(viewMode);
        }
    }

    /**
     * [64 bytes Wi-Fi name][64 bytes Wi-Fi password][int user id][64 bytes bind token]: what a
     * device needs to join a network and bind to a user.
     */
    public static class EcpQrcodeContent {
        public static byte[] parseContent(String ssid, String password, int userId, String bindToken) {
            // The layout is 64 + 64 + 4 + 64 = 196 bytes, with the user id at offset 128 and the
            // token at 132.
            ByteBuffer buffer = buffer(196);
            // A null text gives an all-zero field. Each text is encoded as UTF-8 before being cut
            // to 64 bytes.
            putText(buffer, ssid == null ? null : ssid.getBytes(StandardCharsets.UTF_8), 64);
            putText(buffer, password == null ? null : password.getBytes(StandardCharsets.UTF_8), 64);
            buffer.putInt(userId);
            putText(buffer, bindToken == null ? null : bindToken.getBytes(StandardCharsets.UTF_8), 64);
            return buffer.array();
        }
    }

    /**
     * The common reply (type 1): [int cmd][int err], the request it answers and its error, 0 for
     * success.
     */
    public static class Tcis_ErrorResp {
        public int cmd;
        public int err;

        public Tcis_ErrorResp(byte[] data) {
            // A null or shorter array leaves cmd and err at 0, and any bytes after the first 8 are
            // ignored.
            if (data != null && data.length >= 8) {
                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                cmd = buffer.getInt();
                err = buffer.getInt();
            }
        }

        public String asMessage() {
            // For example, cmd 4096 and err 2 read "cmd 0x1000 failed with error 2".
            return String.format("cmd 0x%x failed with error %d", cmd, err);
        }
    }

    /**
     * [short year][month][day][week day][hour][minute][second], local time.
     */
    public static class STimeDay {
        public int year;
        public int month;
        public int day;
        public int wday;
        public int hour;
        public int minute;
        public int second;

        public STimeDay(byte[] data) {
            // data needs at least 8 bytes; fewer make ByteBuffer throw BufferUnderflowException.
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // Masking reads the fields as unsigned, so a byte 0xC8 reads as 200, not -56.
            year = buffer.getShort() & 0xFFFF;
            month = buffer.get() & 0xFF;
            day = buffer.get() & 0xFF;
            wday = buffer.get() & 0xFF;
            hour = buffer.get() & 0xFF;
            minute = buffer.get() & 0xFF;
            second = buffer.get() & 0xFF;
        }

        /**
         * The 8 bytes of a time in milliseconds; 0 gives all zeros.
         */
        static byte[] parseContent(long millis) {
            ByteBuffer buffer = buffer(8);
            // Any value of 0 or below gives all zeros, not only 0.
            if (millis > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(millis);
                // Calendar counts months from 0, so 1 is added. DAY_OF_WEEK starts at 1 for
                // Sunday, so weekday 0 is Sunday. The fields follow the default time zone, and the
                // year is cut to 16 bits.
                buffer.putShort((short) calendar.get(Calendar.YEAR))
                        .put((byte) (calendar.get(Calendar.MONTH) + 1))
                        .put((byte) calendar.get(Calendar.DAY_OF_MONTH))
                        .put((byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1))
                        .put((byte) calendar.get(Calendar.HOUR_OF_DAY))
                        .put((byte) calendar.get(Calendar.MINUTE))
                        .put((byte) calendar.get(Calendar.SECOND));
            }
            return buffer.array();
        }
    }
}
