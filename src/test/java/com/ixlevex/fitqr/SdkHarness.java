package com.ixlevex.fitqr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.ixlevex.fitqr.core.DecodeHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** The app's part: a listener that keeps what reaches it, and frames drawn for the decoder. */
public class SdkHarness implements FitBarDecodeListener {
	public static final int BASE_ID = 1000;

	public final List<Message> received = new ArrayList<Message>();
	public final DecodeHandler engine = new DecodeHandler();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A copy, because the looper recycles the delivered message once handleMessage
			// returns.
			received.add(Message.obtain(msg));
		}
	};

	public SdkHarness(int flags, int mode, String encoding) {
		engine.setParams(RuntimeEnvironment.getApplication(), this, flags, mode, encoding, "DEV-0042", null);
		// Idles the main looper so that messages posted during setParams are in received before
		// the constructor returns. TrialTest reads them from there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public int getUserMessageID(int kind) {
		// A reply of kind k arrives with what = 1000 + k; for example, kind 3 gives 1003.
		return BASE_ID + kind;
	}

	/** Sends one message to the SDK and returns what reached the listener for it. */
	public List<Message> send(int what, int arg1, int arg2, Object obj) {
		// Cleared so that the returned list holds only the replies to this message.
		received.clear();
		engine.obtainMessage(what, arg1, arg2, obj).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		// A copy, so that later sends do not change a list already returned.
		return new ArrayList<Message>(received);
	}

	public List<Message> decode(FitBarImage frame) {
		// Message 0 with the frame in obj asks for one decode.
		return send(0, 0, 0, frame);
	}

	/** The texts of the symbols of a result message, sorted. */
	public static List<String> texts(Message result) {
		List<String> texts = new ArrayList<String>();
		for (FitBarSymbol symbol : ((FitBarResult) result.obj).symbols()) {
			texts.add(symbol.text());
		}
		java.util.Collections.sort(texts);
		return texts;
	}

	public static BitMatrix symbol(BarcodeFormat format, String text, int width, int height) throws Exception {
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		return new MultiFormatWriter().encode(text, format, width, height, hints);
	}

	/** A white luminance plane of width x height. */
	public static byte[] blank(int width, int height) {
		byte[] luma = new byte[width * height];
		Arrays.fill(luma, (byte) 255);
		return luma;
	}

	/** Draws the symbol into the plane with its top-left corner at (left, top). */
	public static void draw(byte[] luma, int width, BitMatrix symbol, int left, int top) {
		for (int y = 0; y < symbol.height; y++) {
			for (int x = 0; x < symbol.width; x++) {
				// The symbol must fit inside the plane. A symbol too wide for the plane wraps into
				// the next row, and one too low throws.
				luma[(top + y) * width + left + x] = (byte) (symbol.get(x, y) ? 0 : 255);
			}
		}
	}

	/** An NV21 frame of the plane: its luma, then neutral chroma; the crop is the whole frame. */
	public static FitBarImage frame(byte[] luma, int width, int height) {
		// NV21 is the luma plane followed by interleaved chroma at half resolution, 1.5 bytes per
		// pixel. For 320 x 240 that is 76800 + 38400 = 115200 bytes.
		byte[] nv21 = Arrays.copyOf(luma, width * height * 3 / 2);
		Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		// 17 is the value of ImageFormat.NV21.
		return new FitBarImage(nv21, width, height, 17, new Rect(0, 0, width, height));
	}
}
