/*
 * Checks the settings record that the SDK hands its own reader, and how settings messages change
 * what is decoded. record calls the handler's getParams by reflection, packs the result with
 * CodeReader and wraps the bytes, so tests read fields at fixed byte offsets. minimumLengths walks
 * the record's item list, which holds one entry per type bit. The last test shows a crop setting
 * that limits decoding to part of the frame.
 */
package com.ixlevex.fitqr;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.ixlevex.encode.CodeReader;
import com.ixlevex.encode.RecordWriter;
import com.ixlevex.fitqr.core.DecodeHandler;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings messages, and the settings record that the SDK hands its own reader. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Four type bits, which yield four items in the record, in this order.
	 */
	private static final int FLAGS = 0x500003 | 0x100 | 0x800 | 0x1000;

	/** The record that the SDK hands its own reader, packed. */
	private static ByteBuffer record(SdkHarness app) throws Exception {
		// setAccessible lets the test call getParams whatever its declared access.
		Method getParams = DecodeHandler.class.getDeclaredMethod("getParams");
		getParams.setAccessible(true);
		return ByteBuffer.wrap(new CodeReader(null).pack((RecordWriter) getParams.invoke(app.engine)));
	}

	/** Type flag to minimum length, for each item of the record, in the record's order. */
	private static Map<Integer, Integer> minimumLengths(ByteBuffer record) {
		// The item list starts after a 48-byte head plus the length stored at offset 44, and its
		// first int is the item count.
		record.position(48 + record.getInt(44));
		int count = record.getInt();
		Map<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();
		for (int i = 0; i < count; i++) {
			int start = record.position();
			// getInt with an index does not move the position, so each 85-byte item is read at
			// start (flag) and start + 8 (minimum length), and the position is then set by hand to
			// the next item.
			items.put(record.getInt(start), record.getInt(start + 8));
			record.position(start + 85);
		}
		return items;
	}

	@Test
	public void perTypeSettingLandsInTheRecordOfItsTypesAndARemovedTypeLeavesIt() throws Exception {
		SdkHarness app = new SdkHarness(FLAGS, 0, "UTF-8");
		// After message 9 with obj 6, only the items for 0x800 and 0x1000 carry 6, and the other
		// two stay at 0.
		app.send(9, 18, 14, 6);
		ByteBuffer record = record(app);
		assertEquals(0x10003, record.getInt(0));
		assertEquals(FLAGS, record.getInt(4));
		Map<Integer, Integer> expected = new LinkedHashMap<Integer, Integer>();
		expected.put(0x500003, 0);
		expected.put(0x100, 0);
		expected.put(0x800, 6);
		expected.put(0x1000, 6);
		assertEquals(expected, minimumLengths(record));

		// Message 2 with a flag in arg2 clears that bit from the record's flags and drops its
		// item; with all of FLAGS, the flags become 0 and the count becomes 0.
		app.send(2, 0, 0x1000, null);
		record = record(app);
		assertEquals(FLAGS & ~0x1000, record.getInt(4));
		expected.remove(0x1000);
		assertEquals(expected, minimumLengths(record));

		app.send(2, 0, FLAGS, null);
		record = record(app);
		assertEquals(0, record.getInt(4));
		assertEquals(new LinkedHashMap<Integer, Integer>(), minimumLengths(record));
	}

	@Test
	public void modeAndScanDepthLandInTheRecordOptions() throws Exception {
		SdkHarness app = new SdkHarness(FLAGS, 0, "UTF-8");
		app.send(17, 0, 1, null);
		app.send(5, 2, 0, null);
		// The option word at offset 20 is 0x310000 after message 5 with arg1 2, and 0x320000 with
		// arg1 4.
		assertEquals(0x310000, record(app).getInt(20));
		app.send(5, 4, 0, null);
		assertEquals(0x320000, record(app).getInt(20));
	}

	@Test
	public void cropModeZeroDecodesOnlyTheLowerRightPart() throws Exception {
		// A QR code in the top-left corner is read from the whole frame (BASE_ID), but after
		// messages 17 (0, 2) and (4, 3) the same frame yields BASE_ID + 1.
		SdkHarness app = new SdkHarness(0x500003, 1, "UTF-8");
		byte[] luma = SdkHarness.blank(320, 240);
		SdkHarness.draw(luma, 320, SdkHarness.symbol(BarcodeFormat.QR_CODE, "oben links", 100, 100), 0, 0);
		assertEquals(SdkHarness.BASE_ID, app.decode(SdkHarness.frame(luma, 320, 240)).get(0).what);
		app.send(17, 0, 2, null);
		app.send(17, 4, 3, null);
		assertEquals(SdkHarness.BASE_ID + 1, app.decode(SdkHarness.frame(luma, 320, 240)).get(0).what);

		luma = SdkHarness.blank(320, 240);
		// This symbol covers columns 210 to 309 and rows 130 to 229, the lower-right part the crop
		// still reads.
		SdkHarness.draw(luma, 320, SdkHarness.symbol(BarcodeFormat.QR_CODE, "unten rechts", 100, 100), 210, 130);
		assertEquals("unten rechts", SdkHarness.texts(app.decode(SdkHarness.frame(luma, 320, 240)).get(0)).get(0));
	}
}
