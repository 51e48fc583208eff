/*
 * Checks that frames run through the SDK's own reader come back with both symbols and their type
 * codes. scene draws a QR code and an EAN-13 symbol onto a white plane, and uprightFrame turns
 * that plane into the 320 x 240 NV21 frame a camera would give. Each test builds its own harness,
 * sends setup messages, decodes one frame and compares the first message's symbols as sorted "hex
 * type:text" strings.
 */
package com.ixlevex.fitqr;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Decode mode 0, through the SDK's own reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderDecodeTest {

	/**
	 * A QR code above an EAN-13 symbol, upright on a 240 x 320 scene, in the frame that a camera
	 * held upright delivers: the scene turned a quarter counter-clockwise, 320 x 240.
	 */
	private static byte[] scene() throws Exception {
		byte[] scene = SdkHarness.blank(240, 320);
		// The 100 x 100 QR code spans columns 70 to 169 and rows 30 to 129, and the 200 x 80
		// EAN-13 spans columns 20 to 219 and rows 200 to 279, so both fit inside the 240 x 320
		// plane without overlapping.
		SdkHarness.draw(scene, 240, SdkHarness.symbol(BarcodeFormat.QR_CODE, "oben", 100, 100), 70, 30);
		SdkHarness.draw(scene, 240, SdkHarness.symbol(BarcodeFormat.EAN_13, "5901234123457", 200, 80), 20, 200);
		return scene;
	}

	private static FitBarImage uprightFrame() throws Exception {
		byte[] scene = scene();
		byte[] luma = new byte[320 * 240];
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 320; x++) {
				// Frame pixel (x, y) takes scene row x, column 239 - y, so frame (0, 0) is the
				// scene's top-right pixel and the scene's right edge becomes the frame's top row.
				luma[y * 320 + x] = scene[x * 240 + (239 - y)];
			}
		}
		return SdkHarness.frame(luma, 320, 240);
	}

	private static List<String> typedTexts(Message result) {
		List<String> found = new ArrayList<String>();
		for (FitBarSymbol symbol : ((FitBarResult) result.obj).symbols()) {
			// The type is written in hex without padding, so 0x800 shows as "800", and sorting is
			// by string, so "500003:oben" comes before "800:5901234123457".
			found.add(Integer.toHexString(symbol.type()) + ":" + symbol.text());
		}
		// Sorting makes the check independent of the order in which the reader reports symbols.
		java.util.Collections.sort(found);
		return found;
	}

	@Test
	public void qrCodeAndEan13AreBothFoundWithTheirTypes() throws Exception {
		SdkHarness app = new SdkHarness(0x500803, 0, "UTF-8");
		app.send(18, 0x500803, 0, null);
		List<Message> got = app.decode(uprightFrame());
		assertEquals(SdkHarness.BASE_ID, got.get(0).what);
		assertEquals(Arrays.asList("500003:oben", "800:5901234123457"), typedTexts(got.get(0)));
		assertEquals(1, ((FitBarResult) got.get(0).obj).engine());
	}

	@Test
	public void onlyTheTypesInTheFlagsAreReported() throws Exception {
		// The constructor's flags 0x500003 lack the 0x800 bit that message 18 carries, and only
		// the QR code is reported.
		SdkHarness app = new SdkHarness(0x500003, 0, "UTF-8");
		app.send(18, 0x500803, 0, null);
		List<Message> got = app.decode(uprightFrame());
		assertEquals(Arrays.asList("500003:oben"), typedTexts(got.get(0)));
	}

	@Test
	public void withTheTurnSwitchedOffAnUprightFrameIsRead() throws Exception {
		SdkHarness app = new SdkHarness(0x500803, 0, "UTF-8");
		app.send(18, 0x500803, 0, null);
		app.send(17, 1, 0, null);
		// After message 17 with arg1 1 the plane is passed as drawn, 240 wide and 320 high,
		// without the quarter turn, and both symbols are still read.
		List<Message> got = app.decode(SdkHarness.frame(scene(), 240, 320));
		assertEquals(Arrays.asList("500003:oben", "800:5901234123457"), typedTexts(got.get(0)));
	}
}
