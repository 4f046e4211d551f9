/*
 * Decodes a 16-byte little-endian frame header into public fields. Codec, subtype and frame type
 * come from bytes 0 to 2, and byte 3 is not read. The record flag at byte 4 is remapped so that 0
 * becomes 1 and 1 becomes 2.
 */
package com.tg.app.camera;

import com.tg.appcommon.android.Packet;
import com.tg.appcommon.android.TGLog;

public class AVFrameHeader {
    private String tag = "AVFrameHeader";
    public int nCodecId;
    public int subType;
    public int frameType;
    public byte recordEnable;
    public int seqno;
    public int recvSize;
    public int timestamp;

    public AVFrameHeader(byte[] headerBytes) {
        nCodecId = headerBytes[0] & 0xFF;
        subType = headerBytes[1] & 0xFF;
        frameType = headerBytes[2] & 0xFF;
        recordEnable = headerBytes[4];
        if (recordEnable == 0){
            recordEnable = 0x01;
        }else if (recordEnable == 1){
            recordEnable = 0x02;
        }
        TGLog.d(tag,"receiveIOCtrlData enable ==  "+recordEnable);
        // Bytes 5 to 7 form a 24-bit little-endian number; for example 0x01, 0x02, 0x00 gives
        // 0x201 = 513.
        seqno = (headerBytes[5] & 0xFF)
                | ((headerBytes[6] & 0xFF) << 8)
                | ((headerBytes[7] & 0xFF) << 16);
        recvSize = Packet.byteArrayToInt_Little(headerBytes, 8);
        timestamp = Packet.byteArrayToInt_Little(headerBytes, 12);
    }
}
