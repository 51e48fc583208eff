/*
 * Checks the trial without a licence on a single harness that decodes one QR frame. Each of the
 * first four decodes yields BASE_ID, and the fifth is refused with BASE_ID + 3, arg1 3, arg2 -5
 * and a square "serial_bitmap". A later refusal still has -5 but no bitmap. A new harness's last
 * construction message carries -6.
 */
package com.ixlevex.fitqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.os.Message;

import com.google.zxing.BarcodeFormat;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Without a licence the trial lets four decoded frames through, then refuses. */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {

	@Test
	public void trialEndsAfterItsFramesAndThenRefusesWithTheSerialCodeOnce() throws Exception {
		SdkHarness app = new SdkHarness(0x500003, 1, "UTF-8");
		byte[] luma = SdkHarness.blank(320, 240);
		SdkHarness.draw(luma, 320, SdkHarness.symbol(BarcodeFormat.QR_CODE, "trial", 100, 100), 60, 40);
		for (int i = 0; i < 4; i++) {
			assertEquals(SdkHarness.BASE_ID, app.decode(SdkHarness.frame(luma, 320, 240)).get(0).what);
		}
		Message refused = app.decode(SdkHarness.frame(luma, 320, 240)).get(0);
		assertEquals(SdkHarness.BASE_ID + 3, refused.what);
		assertEquals(3, refused.arg1);
		assertEquals(-5, refused.arg2);
		Bitmap serial = refused.getData().getParcelable("serial_bitmap");
		assertNotNull(serial);
		assertEquals(serial.getWidth(), serial.getHeight());

		// The frame is blank, so the refusal does not depend on a symbol being present.
		refused = app.decode(SdkHarness.frame(SdkHarness.blank(320, 240), 320, 240)).get(0);
		assertEquals(-5, refused.arg2);
		assertFalse(refused.getData().containsKey("serial_bitmap"));

		// The constructor idles the main looper, so received already holds the messages sent
		// during setParams.
		List<Message> status = new SdkHarness(0x500003, 1, "UTF-8").received;
		assertEquals(-6, status.get(status.size() - 1).arg2);
	}
}
