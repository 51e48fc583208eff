/*
 * Converts an image file into an NV21 camera frame and pushes it through DecodeHandler the way an
 * app would, printing the messages that reach the app's handler. setParams comes first, then two
 * setup messages in any mode other than 1, then the frame as message 0. Idling the main looper at
 * the end runs the messages queued there before the test returns.
 */
package com.ixlevex.fitqr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixlevex.fitqr.core.DecodeHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Decodes a picture through the SDK as an app would, and prints what reaches the app:
 * mvn -q test -Dtest=DecodeExample -Dimage=PATH [-Dmode=0]
 */
@RunWith(RobolectricTestRunner.class)
public class DecodeExample {
	/**
	 * The union of the flags FormatLists asks for, which covers every ItemSpec type.
	 */
	private static final int ALL_TYPES = 0x500003 | 0x80000C | 0x1000030 | 0x3003ff00;

	@Test
	public void decodePicture() throws Exception {
		String path = System.getProperty("image");
		if (path == null || !new File(path).isFile()) {
			System.out.println("No picture to decode: give an image file with -Dimage=PATH (was: " + path + ")");
			return;
		}
		BufferedImage picture = ImageIO.read(new File(path));
		if (picture == null) {
			System.out.println("Not a PNG or JPEG picture: " + path);
			return;
		}
		int width = picture.getWidth();
		int height = picture.getHeight();
		// NV21 is a full-size Y plane followed by an interleaved chroma plane of half that size; a
		// 640x480 picture takes 640*480*3/2 = 460800 bytes. The chroma bytes are set to 128, the
		// neutral value, so only luminance carries the picture.
		byte[] nv21 = new byte[width * height * 3 / 2];
		Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = picture.getRGB(x, y);
				// Luma from RGB with weights in thousandths; white (255,255,255) gives
				// (299+587+114)*255/1000 = 255.
				nv21[y * width + x] = (byte) ((299 * ((rgb >> 16) & 0xFF) + 587 * ((rgb >> 8) & 0xFF) + 114 * (rgb & 0xFF)) / 1000);
			}
		}

		final Handler app = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					for (FitBarSymbol symbol : ((FitBarResult) msg.obj).symbols()) {
						System.out.println("symbol 0x" + Integer.toHexString(symbol.type()) + ": " + symbol.text());
					}
				} else if (msg.what == 1) {
					System.out.println("no symbol found (error " + msg.obj + ")");
				} else if (msg.what == 3) {
					System.out.println("licence status: " + msg.arg2);
				}
			}
		};
		FitBarDecodeListener listener = new FitBarDecodeListener() {
			@Override
			public Handler getHandler() {
				return app;
			}

			@Override
			public int getUserMessageID(int kind) {
				// Returning the kind itself makes each message id equal its kind, so what 0 is a
				// result, 1 an error and 3 a licence status.
				return kind;
			}
		};

		// Mode defaults to 1 when -Dmode is not given.
		int mode = Integer.parseInt(System.getProperty("mode", "1"));
		DecodeHandler sdk = new DecodeHandler();
		sdk.setParams(RuntimeEnvironment.getApplication(), listener, ALL_TYPES, mode, "UTF-8", "EXAMPLE", null);
		if (mode != 1) {
			// The picture is upright: no quarter turn, and every type through the SDK's own reader.
			sdk.obtainMessage(17, 1, 0).sendToTarget();
			sdk.obtainMessage(18, ALL_TYPES, 0).sendToTarget();
		}
		// Format 17 marks the data as NV21, and the crop rectangle covers the whole picture.
		sdk.obtainMessage(0, new FitBarImage(nv21, width, height, 17, new Rect(0, 0, width, height))).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
