/*
 * A mutable holder whose bytes include the BMP headers, so they form a whole file.
 */
package com.brirolin.core.video.mjpeg;

/**
 * A picture as the bytes of a BMP file, given by MjpegJid.decompressToBmp.
 */
public class BmpPic {
    public byte[] data;
}
