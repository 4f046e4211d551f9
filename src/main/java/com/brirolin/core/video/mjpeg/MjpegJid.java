/*
 * Keeps a set of live handle numbers and decodes JPEG bytes through BitmapFactory, refusing
 * handles that were never created or were destroyed. Callers create a handle, pass it with each
 * frame and destroy it when done. One path writes a BMP file into a little-endian buffer row by
 * row; the other converts the pixels to I420 luma and chroma planes. The class lock guards the
 * handle set and the counter.
 */
package com.brirolin.core.video.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brirolin.core.video.YuvPic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;

/**
 * JPEG decoder handles: each JPEG frame is decoded into a BMP file's bytes or into I420 planes.
 */
public class MjpegJid {
    private static final Set<Long> handles = new HashSet<>();
    /**
     * Starts at 1 and only grows, so a destroyed handle's number is never handed out again and 0
     * is never valid.
     */
    private static long nextHandle = 1;

    /**
     * Returns a new handle, always above 0.
     */
    public static synchronized long create() {
        long handle = nextHandle++;
        handles.add(handle);
        return handle;
    }

    public static synchronized void destroy(long handle) {
        handles.remove(handle);
    }

    private static synchronized boolean isValid(long handle) {
        return handles.contains(handle);
    }

    private static Bitmap decode(long handle, byte[] data, int len) {
        if (!isValid(handle) || data == null || len <= 0) {
            return null;
        }
        // A len past the array's end is clamped to the array length. BitmapFactory returns null
        // for bytes it cannot decode, and callers pass that null on.
        return BitmapFactory.decodeByteArray(data, 0, Math.min(len, data.length));
    }

    /**
     * Gives a 24-bit bottom-up BMP file, or null when the handle or the JPEG is not valid.
     */
    public static BmpPic decompressToBmp(long handle, int flags, byte[] data, int len) {
        Bitmap bitmap = decode(handle, data, len);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row is padded to a multiple of 4 bytes: width 5 needs 15 bytes, rounded up to 18.
        int rowSize = (width * 3 + 3) & ~3;
        int imageSize = rowSize * height;
        ByteBuffer bmp = ByteBuffer.allocate(54 + imageSize).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the 14-byte file header and then the 40-byte info header, so pixel data starts at
        // offset 54. A positive height marks the image as bottom-up, which is why rows are written
        // from the last one upward.
        bmp.put((byte) 'B').put((byte) 'M').putInt(54 + imageSize).putInt(0).putInt(54);
        bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(imageSize).putInt(2835).putInt(2835).putInt(0).putInt(0);
        int[] row = new int[width];
        for (int y = height - 1; y >= 0; y--) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            int start = bmp.position();
            for (int pixel : row) {
                // Each ARGB int is written as blue, green, red, and alpha is dropped. The position
                // jump after the row skips the pad bytes, which stay zero from allocate.
                bmp.put((byte) pixel).put((byte) (pixel >> 8)).put((byte) (pixel >> 16));
            }
            bmp.position(start + rowSize);
        }
        BmpPic pic = new BmpPic();
        pic.data = bmp.array();
        return pic;
    }

    /**
     * Gives I420 planes (BT.601), chroma at half width and height, or null when the handle or the
     * JPEG is not valid.
     */
    public static YuvPic decompressToYuv(long handle, int flags, byte[] data, int len) {
        Bitmap bitmap = decode(handle, data, len);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounded up so an odd size keeps its last column or row: width 5 gives 3.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        YuvPic pic = new YuvPic();
        pic.width = width;
        pic.height = height;
        pic.pY = new byte[width * height];
        pic.pU = new byte[chromaWidth * chromaHeight];
        pic.pV = new byte[chromaWidth * chromaHeight];
        pic.uYStride = (short) width;
        pic.uUVStride = (short) chromaWidth;
        pic.bufferSize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                // Studio-range BT.601: black gives 16 and white gives 235, since
                // (66+129+25)*255+128 shifted right by 8 is 219.
                pic.pY[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is taken from the top-left pixel of each 2x2 block, without averaging; a
                // grey pixel gives 128 for both U and V.
                if (y % 2 == 0 && x % 2 == 0) {
                    int c = (y / 2) * chromaWidth + x / 2;
                    pic.pU[c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    pic.pV[c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return pic;
    }
}
