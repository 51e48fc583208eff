package com.ixlevex.encode;

import com.google.zxing.LuminanceSource;

/**
 * A grey image for ZXing: one byte of luminance per pixel, rows stride bytes apart.
 */
public class GrayImage extends LuminanceSource {
    private byte[] data;
    private int offset;
    private int stride;

    /**
     * getRow and getMatrix read data, so setData must come before either.
     */
    public GrayImage(int width, int height) {
        super(width, height);
    }

    // The width x height area of data whose top-left pixel is at offset.
    protected GrayImage(byte[] data, int offset, int stride, int width, int height) {
        super(width, height);
        this.data = data;
        this.offset = offset;
        this.stride = stride;
    }

    // width and height are those the image was made with.
    public final void setData(byte[] data, int stride, int width, int height) {
        this.data = data;
        // The whole array is the image again, even if an earlier crop had an offset.
        this.offset = 0;
        this.stride = stride;
    }

    @Override
    public final byte[] getRow(int y, byte[] row) {
        int width = getWidth();
        // A row buffer that is long enough is reused, and only its first width bytes are written.
        if (row == null || row.length < width) row = new byte[width];
        System.arraycopy(data, offset + y * stride, row, 0, width);
        return row;
    }

    @Override
    public final byte[] getMatrix() {
        int width = getWidth();
        byte[] matrix = new byte[width * getHeight()];
        for (int y = 0; y < getHeight(); y++) {
            // Copied one row at a time because stride may exceed width.
            System.arraycopy(data, offset + y * stride, matrix, y * width, width);
        }
        return matrix;
    }

    // ZXing crops the image to look for more symbols beside the ones it found.
    @Override
    public final boolean isCropSupported() {
        return true;
    }

    @Override
    public final LuminanceSource crop(int left, int top, int width, int height) {
        // The crop shares the same array. With stride 320, top 10 and left 5, the new offset grows
        // by 3205.
        return new GrayImage(data, offset + top * stride + left, stride, width, height);
    }
}
