/*
 * Sends message 9 and then message 15 twice, with different arguments to message 9, and checks
 * which lines reach fitlog.txt on mounted external storage. The licence-loading line appears after
 * the first pair, and the checking line is expected only after the second message 9.
 */
package com.ixlevex.fitqr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The file log on external storage. */
@RunWith(RobolectricTestRunner.class)
public class FitLogTest {

	@Test
	public void errorsAlwaysReachTheFileAndInfoOnceItsLevelIsRaised() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File log = new File(Environment.getExternalStorageDirectory(), "fitlog.txt");
		SdkHarness app = new SdkHarness(0x500003, 1, "UTF-8");
		app.send(9, 23, 40, "3");
		app.send(15, 0, 0, null);
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("DecodeHandler:=======finished loading license...false"));
		assertFalse(text, text.contains("checking and sending message"));

		// Only the last two arguments differ from the first message 9: 43 and "2" instead of 40
		// and "3".
		app.send(9, 23, 43, "2");
		app.send(15, 0, 0, null);
		text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("DecodeHandler:======checking and sending message"));
	}
}
