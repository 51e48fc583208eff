/*
 * Runs decode mode 1 through SdkHarness on synthetic frames: a QR or EAN-13 symbol is drawn onto a
 * blank 320x240 luma plane, and the messages the app receives are checked. The three cases are one
 * symbol, two symbols after their types are enabled, and a frame with nothing on it.
 */
package com.ixlevex.fitqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Message;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Decode mode 1, through ZXing. */
@RunWith(RobolectricTestRunner.class)
public class EngineDecodeTest {

	private static FitBarImage qrFrame(String text) throws Exception {
		byte[] luma = SdkHarness.blank(320, 240);
		// The 100x100 QR code is placed at (60,40), so it ends at (160,140), well inside the
		// frame.
		SdkHarness.draw(luma, 320, SdkHarness.symbol(BarcodeFormat.QR_CODE, text, 100, 100), 60, 40);
		return SdkHarness.frame(luma, 320, 240);
	}

	@Test
	public void oneQrCodeGivesItsTextTypeAndBitmap() throws Exception {
		SdkHarness app = new SdkHarness(0x500003, 1, "UTF-8");
		// The umlauts check that the text comes through decoding under the UTF-8 setting.
		List<Message> got = app.decode(qrFrame("Grüße aus Köln"));
		assertEquals(1, got.size());
		Message m = got.get(0);
		assertEquals(SdkHarness.BASE_ID, m.what);
		FitBarSymbol symbol = ((FitBarResult) m.obj).symbols()[0];
		assertEquals("Grüße aus Köln", symbol.text());
		assertEquals(0x500003, symbol.type());
		Bitmap bitmap = m.getData().getParcelable("barcode_bitmap");
		assertNotNull(bitmap);
		// The bitmap keeps the frame's width of 320, not the symbol's width.
		assertEquals(320, bitmap.getWidth());
		assertTrue(m.getData().getInt("frames") > 0);
	}

	@Test
	public void afterTypesAreEnabledEverySymbolOfTheFrameIsFound() throws Exception {
		// 0x500803 is the QR flag 0x500003 with the EAN-13 flag 0x800 added.
		SdkHarness app = new SdkHarness(0x500803, 1, "UTF-8");
		app.send(18, 0x500803, 0, null);
		app.send(21, 7, 0, null);
		byte[] luma = SdkHarness.blank(320, 240);
		SdkHarness.draw(luma, 320, SdkHarness.symbol(BarcodeFormat.QR_CODE, "oben ü", 100, 100), 20, 20);
		SdkHarness.draw(luma, 320, SdkHarness.symbol(BarcodeFormat.EAN_13, "5901234123457", 200, 60), 110, 160);
		List<Message> got = app.decode(SdkHarness.frame(luma, 320, 240));
		assertEquals(SdkHarness.BASE_ID, got.get(0).what);
		// Expected in this order: the EAN-13 text first, then the QR text.
		assertEquals(Arrays.asList("5901234123457", "oben ü"), SdkHarness.texts(got.get(0)));
		// Engine 0 means ZXing found the symbols.
		assertEquals(0, ((FitBarResult) got.get(0).obj).engine());
	}

	@Test
	public void frameWithoutSymbolGivesTheErrorMessage() throws Exception {
		SdkHarness app = new SdkHarness(0x500003, 1, "UTF-8");
		List<Message> got = app.decode(SdkHarness.frame(SdkHarness.blank(320, 240), 320, 240));
		assertEquals(1, got.size());
		// Kind 1 is the error message, so its id is BASE_ID+1.
		assertEquals(SdkHarness.BASE_ID + 1, got.get(0).what);
		assertEquals(1, got.get(0).obj);
	}
}
