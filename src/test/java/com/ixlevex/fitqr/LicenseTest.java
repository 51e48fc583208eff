/*
 * Checks licence status messages and in-band licence codes through SdkHarness. A licence text sent
 * with message 15 leaves the level at 0. A QR code starting with @FitDid is answered with the text
 * Command Done!. With debugging on, a decoded frame makes the engine send a request to a local
 * server process, which refuses it.
 */
package com.ixlevex.fitqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.google.zxing.BarcodeFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Licence status, licence text, in-band licence codes, licence server. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
	/**
	 * Its lines only follow the shape of a licence text, and the tests expect level 0 with it.
	 */
	private static final String MADE_UP_LICENSE = "----Start\n----Lic:0001\nDeveloperLic=0123456789abcdef0123\n"
			+ "RuntimeLic=00112233445566778899aabbccddeeff\nExpired=0\nDid0001=ffeeddccbbaa99887766554433221100\n";

	/**
	 * Status messages come under id BASE_ID+3 with 3 in arg1 and the level in arg2.
	 */
	private static void assertStatus(int level, Message m) {
		assertEquals(SdkHarness.BASE_ID + 3, m.what);
		assertEquals(3, m.arg1);
		assertEquals(level, m.arg2);
	}

	private static Message last(List<Message> messages) {
		// The status that answers a message is the last message the harness collected.
		return messages.get(messages.size() - 1);
	}

	@Test
	public void withoutLicenseSetParamsSendsLevelZeroAndAMadeUpLicenseStaysAtZero() {
		SdkHarness app = new SdkHarness(0x500003, 1, "UTF-8");
		assertStatus(0, last(app.received));
		assertStatus(0, last(app.send(15, 0, 0, MADE_UP_LICENSE)));
		assertStatus(0, last(app.send(15, 0, 0, null)));
	}

	@Test
	public void licenseCodeAfterALicenseTextIsAnsweredWithCommandDone() throws Exception {
		SdkHarness app = new SdkHarness(0x500003, 1, "UTF-8");
		app.send(15, 0, 0, MADE_UP_LICENSE);
		// The did value matches the Did0001 line of the licence text sent just before.
		String code = "@FitDid=ffeeddccbbaa99887766554433221100;SN=DEV-0042;CMD=Check";
		byte[] luma = SdkHarness.blank(320, 240);
		SdkHarness.draw(luma, 320, SdkHarness.symbol(BarcodeFormat.QR_CODE, code, 100, 100), 60, 40);
		List<Message> got = app.decode(SdkHarness.frame(luma, 320, 240));
		// A status message arrives before the decoded result.
		assertStatus(0, got.get(0));
		assertEquals(SdkHarness.BASE_ID, got.get(1).what);
		assertEquals("Command Done!", ((FitBarResult) got.get(1).obj).symbols()[0].text());

		// A code for another device, with no command, is answered but not applied.
		code = "@FitDid=ffeeddccbbaa99887766554433221100;SN=OTHER-DEVICE";
		luma = SdkHarness.blank(320, 240);
		SdkHarness.draw(luma, 320, SdkHarness.symbol(BarcodeFormat.QR_CODE, code, 100, 100), 60, 40);
		got = app.decode(SdkHarness.frame(luma, 320, 240));
		// For the other device only the answer arrives, with no status message before it.
		assertEquals(1, got.size());
		assertEquals("Command Done!", ((FitBarResult) got.get(0).obj).symbols()[0].text());
	}

	/** The next line of the stand-in's log, or null when none comes within 30 seconds. */
	private static String readLine(BufferedReader log) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		// ready() does not block, so this polls every 50 ms; a line that arrives by the deadline
		// is still read.
		while (!log.ready() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		return log.ready() ? log.readLine() : null;
	}

	@Test
	public void withDebuggingOnAFrameAsksTheServerWhichRefuses() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port, which is closed again here and then
		// handed to the server process.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Launches the single-file source with the running JDK's java launcher; stderr is merged
		// into stdout so both reach the log reader.
		Process server = new ProcessBuilder(java, "stubs/LicenseServer.java", String.valueOf(port))
				.redirectErrorStream(true).start();
		try {
			BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// The first line is read before any request is made, which shows the server process
			// has started.
			assertTrue(readLine(log).startsWith("licence server stand-in"));
			SdkHarness app = new SdkHarness(0x500003, 1, "UTF-8");
			app.send(9, 23, 44, null);
			// Message 16 carries the server URL, and the status it gets in answer is still level
			// 0.
			assertStatus(0, last(app.send(16, 0, 0, "http://127.0.0.1:" + port + "/lic")));
			// A blank frame is enough to set off the request; the check below looks at the query,
			// which names the OS and the device.
			app.decode(SdkHarness.frame(SdkHarness.blank(320, 240), 320, 240));
			String request = readLine(log);
			assertTrue(request, request.startsWith("GET /lic?os=Android&dev=DEV-0042&did="));
			// After the refusal, a recheck still gives level 0.
			assertStatus(0, last(app.send(15, 0, 0, null)));
		} finally {
			// The process is destroyed and then waited for with a time limit, so a hung server
			// cannot stall the test run.
			server.destroy();
			server.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
