/*
 * Pairs an IOCTRL type with its payload; P2pCamera.sendIOCtrlPacket turns one into type, size and
 * payload bytes.
 */
package com.tg.app.camera;

/**
 * One IOCTRL message waiting to be sent to the device.
 */
public class IOCtrlMsg {

    public int ioType;

    public byte[] ioCtrlBuf;

    public IOCtrlMsg(int ioType, byte[] ioCtrlBuf) {
        this.ioType = ioType;
        this.ioCtrlBuf = ioCtrlBuf;
    }
}
