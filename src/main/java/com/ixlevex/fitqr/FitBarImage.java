package com.ixlevex.fitqr;

import android.graphics.Rect;

/**
 * A camera frame to decode: its bytes (NV21 for format 17), size, picture format and the area
 * to decode.
 */
public class FitBarImage {
	private byte[] data;
	private final int width;
	private final int height;
	private final int format;
	private final Rect cropRect;

	/**
	 * The array itself is kept, so refilling it changes what a later decode sees.
	 */
	public FitBarImage(byte[] data, int width, int height, int format, Rect cropRect) {
		this.data = data;
		this.width = width;
		this.height = height;
		this.format = format;
		this.cropRect = cropRect;
	}

	public byte[] data() {
		return data;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	public int format() {
		return format;
	}

	public Rect cropRect() {
		return cropRect;
	}

	/** Lets go of the frame's data once it has been decoded. */
	public void reset() {
		// After this, data() returns null; the size, format and crop stay as they were.
		data = null;
	}
}
