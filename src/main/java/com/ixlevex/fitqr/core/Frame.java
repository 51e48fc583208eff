package com.ixlevex.fitqr.core;

import com.ixlevex.encode.GrayImage;

/**
 * The luminance of a frame's Y plane inside a crop rectangle.
 */
final class Frame extends GrayImage {

	Frame(byte[] yuv, int dataWidth, int dataHeight, int left, int top, int width, int height) {
		// The offset of the crop's top-left pixel: a 640-wide frame with left 10 and top 2 gives
		// 1290. Only the Y plane is read.
		super(yuv, top * dataWidth + left, dataWidth, width, height);
	}
}
