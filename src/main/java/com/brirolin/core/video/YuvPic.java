/*
 * Plain holder for one decoded YUV picture, returned by Mp4Core.decodeVideo and taken by
 * scaleWriteVideo.
 */
package com.brirolin.core.video;

public class YuvPic {
    public int fmt;
    public int width;
    public int height;
    public byte[] pY;
    public byte[] pU;
    public byte[] pV;
    public short uYStride;
    public short uUVStride;
    public int bufferSize;
}
