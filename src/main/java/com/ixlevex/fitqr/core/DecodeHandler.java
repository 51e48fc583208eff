/*
 * Decodes camera frames delivered as Handler messages and reports results, failures and license
 * status back to the listener's handler. Other message codes configure symbology flags, decode
 * mode, charset, crop geometry, per-type options and log levels before frames arrive. A frame goes
 * to one of three paths: the hint-driven BarcodeReader (decodeSingle, decodeWithEngine), the
 * CodeReader pipeline on a cropped and optionally rotated gray image (decodeImage via
 * processFrame), or the BlurDecoder/BlurBars byte buffers. Every successful decode passes a
 * license gate fed by static state that loadLicense fills from several sources and validateLicense
 * turns into licenseLevel. setParams must run first, because it sets the context, the listener and
 * the message ids that later paths use.
 */
package com.ixlevex.fitqr.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.ixlevex.scan.BarcodeReader;
import com.ixlevex.scan.HintKey;
import com.ixlevex.scan.ItemSpec;
import com.ixlevex.scan.ScanResult;
import com.ixlevex.encode.CodeReader;
import com.ixlevex.encode.GrayImage;
import com.ixlevex.encode.ItemInfo;
import com.ixlevex.encode.ReadResults;
import com.ixlevex.encode.RecordWriter;
import com.ixlevex.fitqr.FitBarDecodeListener;
import com.ixlevex.fitqr.FitBarEncodings;
import com.ixlevex.fitqr.FitBarImage;
import com.ixlevex.fitqr.FitBarResult;
import com.ixlevex.fitqr.FitBarSymbol;
import com.ixlevex.fitqr.IFitBarDecoding;
import com.ixlevex.fitqr.IFitBarEngine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.http.util.EncodingUtils;

public class DecodeHandler extends Handler implements IFitBarEngine {
	/**
	 * Set after the serial info file is written. While true, createSerialBitmap returns null, and
	 * each decode request with no license retries loadLicense until saveLicenseLog clears it.
	 */
	private static boolean licenseChanged;

	private static String licKey;

	private static String appId;

	private static String devCode;

	private static String subscriberId;

	private static String imei;

	private static String androidId;

	private static String deviceSerial;

	private static String macAddress;

	private static String cpuSerial;

	private static String serialNo;

	/**
	 * Full text of the last parsed license. handleCommand rewrites it, saveLicenseFile persists
	 * it, and it is the payload of the license failure message.
	 */
	private static String licenseNo;

	/**
	 * Every header line (Expired, Install, Frames, CodeTypes, Edition and any unrecognized line),
	 * joined in file order. validateLicense appends it to each hashed string, so a change to any
	 * header line changes every hash.
	 */
	private static String licenseHeader;

	/**
	 * Hex runtime key. validateLicense needs at least 32 hex digits and compares its first 16
	 * bytes with masked hashes.
	 */
	private static String runtimeLic;

	/**
	 * Payloads of the Did lines of types 1, 3 and 2. validateLicense compares them with the masked
	 * hashes of the MAC address, the device serial and the Android ID, in that order.
	 */
	private static String didPart1;

	private static String didPart3;

	private static String didPart2;

	/**
	 * Expected hash of didText plus salt plus licenseHeader, taken from the Did line of type 0.
	 */
	private static String didCheck;

	/**
	 * Every Did line of type 1 or above, joined whole. It only counts as checked when it is longer
	 * than 32 characters.
	 */
	private static String didText;

	private static String developerLic;

	/**
	 * Fixed string set in setParams and placed between the identifier and the header in every
	 * hash.
	 */
	private static String salt;

	private static String packageName;

	/**
	 * Upper-cased phone identifier returned by collectDeviceInfo. It goes into the license server
	 * query and into the hash that is compared with runtimeLic.
	 */
	private static String deviceId;

	/**
	 * Packed 16-byte keys from Did lines of type 4 and above. The array grows in 16384-byte steps,
	 * and matchKey walks it in 16-byte strides.
	 */
	private static byte[] didKeys;

	/**
	 * Number of bytes of didKeys in use, always a multiple of 16.
	 */
	private static int didKeyLength;

	/**
	 * Install deadline as (year*100+zero-based month)*10+day. It applies only to licenses not read
	 * from the private file, and 0 disables it.
	 */
	private static int installDate;

	/**
	 * Expiry in the same date number form as installDate. 0 means no expiry.
	 */
	private static long expireDate;

	/**
	 * Maximum frameCount allowed by the license. 0 means unlimited.
	 */
	private static int frameLimit;

	private static int codeTypes;

	private static int edition;

	private static int licenseLevel;

	private static int licenseSource;

	/**
	 * Verbosity threshold: above 0 logs errors, 3 and above logs progress, 4 and above logs
	 * geometry. Message 9 with arg1 23 and arg2 40 sets it.
	 */
	private static int logLevel = 0;

	/**
	 * loadLicenseFromHttp returns false until message 9/23/44 sets this to 1.
	 */
	private static int debugLicense = 0;

	static final String tag = DecodeHandler.class.getSimpleName();

	/**
	 * Milliseconds summed over all frames, split by decode path (fit for CodeReader, g for the
	 * hint reader) and by outcome. The totals are copied into every result.
	 */
	private static long fitFailCost = 0;

	private static long fitOkCost = 0;

	private static long gFailCost = 0;

	private static long gOkCost = 0;

	/**
	 * Counts every frame handled by processFrame and by the single-result path, found or not.
	 * isWithinFrameLimit compares it with frameLimit.
	 */
	private static int frameCount = 0;

	private static int fitPassCount = 0;

	private static int gPassCount = 0;

	private static int unusedCount = 0;

	/**
	 * Extra license server tried before the built-in one. Message 16 sets it.
	 */
	private static String serverUrl = null;

	/**
	 * Both decoders are created on demand and set back to null after each frame, so every frame
	 * uses a new instance.
	 */
	private static BlurBars blurBars = null;

	private static BlurDecoder blurDecoder = null;

	/**
	 * Becomes true once BlurBars accepts the packed params. Until then a licensed frame sends the
	 * params instead of image data.
	 */
	private static boolean blurPrimed = false;

	/**
	 * Last serial bitmap. getSerialBitmap hands one out only while this is null, so it is sent
	 * once until handleCommand clears it.
	 */
	private static Bitmap cachedBitmap = null;

	private static byte[] keyTable = null;

	/**
	 * Values stored in licenseSource. validateLicense skips the install check only for
	 * sourcePrivateFile, and copies a license accepted from any of the other three real sources
	 * into the private file.
	 */
	private static int sourceNone = 0;

	private static int sourceResource = 1;

	private static int sourcePrivateFile = 2;

	private static int sourceHttp = 3;

	private static int sourceSdcard = 4;

	/**
	 * Successful decodes still allowed with no valid license. Each success lowers it, and the
	 * license gate applies only once it reaches 0.
	 */
	private static int trialFrames = 5;

	/**
	 * Cached server response. Once set, fetchLicense returns true at once and later HTTP loads
	 * reparse these bytes.
	 */
	private static byte[] licenseBytes = null;

	/**
	 * Set while in trial to ask handleMessage to start a background license fetch.
	 */
	private static boolean licenseWanted = false;

	/**
	 * True while a fetch is running. Every exit of fetchLicense and fetchLicenseFrom clears it,
	 * and loadLicenseFromHttp polls it.
	 */
	private static boolean licenseLoading = false;

	private static int devSerialCalls = 0;


	private Rect clipRegion;

	private FitBarEncodings encodings;

	/**
	 * Passed to each new CodeReader.
	 */
	private IFitBarDecoding decoding;

	/**
	 * Created by applyEncodings. decodeSingle and decodeWithEngine return null while it is null.
	 */
	private BarcodeReader decoder;

	private Context context;

	private FitBarDecodeListener listener;

	/**
	 * Symbology bitmask. 0x500003 bits select the 2D path and formats, 0x3003ff00 bits the 1D
	 * ones.
	 */
	private int decodeFlags;

	/**
	 * 1 selects the hint-driven BarcodeReader. Any other value uses CodeReader or the Blur
	 * decoders.
	 */
	private int decodeMode;

	/**
	 * When nonzero, frames go to processFrame. When zero, the single-result or Blur path is used.
	 */
	private int enabledFlags;

	private int extraFlags;

	/**
	 * Bounds and crop in frame pixels, with the scale between them. Message 11 sets all four.
	 */
	private Rect boundsRect;

	private Rect cropRect;

	private float scaleX;

	private float scaleY;

	/**
	 * Fallback frame format for buildFrame when the image reports format 0.
	 */
	private String formatName;

	private int formatCode;

	private String encoding;

	/**
	 * 0 adds no scan hints, 1 adds DEEP_SCAN, 2 or more also adds FULL_SCAN.
	 */
	private int multiLevel;

	private int requestedMode;

	/**
	 * Frame being decoded. getCropRect reads it, and it is reset and cleared after each decode
	 * message.
	 */
	private FitBarImage image;

	private Bitmap barcodeBitmap = null;

	/**
	 * Reused luminance buffer. It is reallocated only when a rotated crop needs more than
	 * bufferLength bytes.
	 */
	private byte[] rotatedBuffer = null;

	private int spareA = 0;

	private int spareB = 0;

	private int bufferLength = 0;

	private byte[] unusedBuffer = null;

	/**
	 * When true, decodeImage and BlurBars get the crop rotated by 90 degrees. Message 17 with arg2
	 * 0 sets it.
	 */
	private boolean rotate90 = true;

	/**
	 * Chooses scale 7 (true) or 3 (false) for the CodeReader params.
	 */
	private boolean extendedScan = true;

	/**
	 * -1 uses the whole crop. 0 to 3 keep one corner after cutting 1/cropDivisor of the width and
	 * height.
	 */
	private int cropMode = -1;

	private int cropDivisor = 4;

	private ByteBuffer spareBuffer = null;

	/**
	 * Created on first use with the current decoding. setParams resets it to null.
	 */
	private CodeReader reader = null;

	/**
	 * Built once by getParams. After that only setFeatures, setMode and setName update it.
	 */
	private RecordWriter params = null;

	private boolean spareFlag = true;

	/**
	 * Type bits of the last CodeReader item. decodeImage uses them to pick the ItemSpec.
	 */
	private int lastCodeType = 65535;

	private byte[] spareBytes = null;

	private int spareC1 = 0;

	private int spareC2 = 0;

	private int spareC3 = 0;

	/**
	 * Default what codes, replaced by the listener's own ids in setContext and setParams.
	 */
	private int resultMessageId = 0;

	private int errorMessageId = 1;

	private int messageId2 = 2;

	private int failMessageId = 3;

	private int messageId4 = 4;

	/**
	 * Maps an ItemSpec constant to the flag bits reported in FitBarSymbol, for example TYPE_800 to
	 * 2048 (0x800). An unlisted type gives 0.
	 */
	private static int typeToFlag(ItemSpec type) {
		if (type == ItemSpec.TYPE_500003)
			return 5242883;
		int flag = 0;
		if (type == ItemSpec.TYPE_80000C)
			flag = 8388620;
		else if (type == ItemSpec.TYPE_1000030)
			flag = 16777264;
		else if (type == ItemSpec.TYPE_800)
			flag = 2048;
		else if (type == ItemSpec.TYPE_1000)
			flag = 4096;
		else if (type == ItemSpec.TYPE_100)
			flag = 256;
		else if (type == ItemSpec.TYPE_2000)
			flag = 8192;
		else if (type == ItemSpec.TYPE_200)
			flag = 512;
		else if (type == ItemSpec.TYPE_400)
			flag = 1024;
		else if (type == ItemSpec.TYPE_10000)
			flag = 65536;
		else if (type == ItemSpec.TYPE_20000)
			flag = 131072;
		else if (type == ItemSpec.TYPE_8000)
			flag = 32768;
		else if (type == ItemSpec.TYPE_10000000) {
			flag = 268435456;
		}
		return flag;
	}

	private boolean handleCommand(String value) {
		boolean res = false;
		if ((value.length() >= 40) && value.startsWith("@FitDid=")
				&& (licenseNo != null) && (runtimeLic != null)
				&& (runtimeLic.length() >= 32)) {
			// Fields are separated by ';'. ID= fields are read but have no effect.
			String[] parts = value.split(";");
			String kDidId = String.format("@%stD%s=", "Fi","id");
			String kLicValue = null;
			String kDevCode = null;
			String kCommand = null;
			for (int i = 0; i < parts.length; ++i) {
				if (parts[i].startsWith(kDidId)) {
					kLicValue = parts[i]
							.substring(kDidId.length());
				} else if (parts[i].startsWith("ID=")) {
					parts[i].substring("ID=".length());
				} else if (parts[i].startsWith("SN=")) {
					kDevCode = parts[i].substring("SN=".length());
				} else if (parts[i].startsWith("CMD=")) {
					kCommand = parts[i].substring("CMD=".length());
				}
			}
			if ((kCommand != null)
					&& (kCommand.compareTo("Serial") == 0)) {
				cachedBitmap = null;
			}
			// A command with no key value is consumed without changing anything.
			if (kLicValue == null) {
				return true;
			}
			// A serial that differs from devCode (case ignored) aborts the command, unless some
			// CMD is also present.
			if (kDevCode != null) {
				if ((kCommand == null)
						&& (DecodeHandler.devCode
								.compareToIgnoreCase(
										kDevCode) != 0)) {
					return true;
				}
			}
			// Puts the new key everywhere the old runtime key appears. replaceAll reads runtimeLic
			// as a regular expression, which a hex string matches literally.
			String kLicText = licenseNo.replaceAll(
					runtimeLic, kLicValue);
			parseLicense(context, kLicText);
			// Marks the text as coming from the sdcard, so validateLicense copies it to the
			// private file once it is accepted.
			licenseSource = sourceSdcard;
			sendLicenseStatus();
			// CMD=Reset also writes the new text to the private file straight away.
			if ((kCommand != null) && (kCommand.compareTo("Reset") == 0)) {
				saveLicenseFile(context, kLicText.getBytes());
			}
			cachedBitmap = null;
			res = true;
		}
		return res;
	}

	/**
	 * Returns 1 if some 16-byte slot of didKeys equals key, else 0. A null key, a wrong length or
	 * fewer than 16 stored bytes also give 0.
	 */
	private static int matchKey(byte[] key) {
		if ((key != null) && (key.length == 16) && (didKeyLength >= 16)) {
			for (int i = 0; i < didKeyLength; i += 16) {
				int sum = 0;
				for (int j = 0; j < 16; j++) {
					if (didKeys[i + j] == key[j]) {
						sum++;
					} else {
						break;
					}
				}
				if (sum == 16) {
					return 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Scans the slots in order. In each slot key1 is tested first and returns 2, then key2 returns
	 * 1. Either key may be null, but not both.
	 */
	private static int matchKeys(byte[] key1, byte[] key2) {
		if (((key1 != null) || (key2 != null)) && ((key1 == null) || (key1.length == 16)) && ((key2 == null) || (key2.length == 16)) && (didKeyLength >= 16)) {
			for (int i = 0; i < didKeyLength; i += 16) {
				int sum = 0;
				if (key1 != null) {
					for (int j = 0; j < 16; j++) {
						if (didKeys[i + j] == key1[j]) {
							sum++;
						} else {
							break;
						}
					}
					if (sum == 16) {
						return 2;
					}
				}
				sum = 0;
				if (key2 != null) {
					for (int k = 0; k < 16; k++) {
						if (didKeys[i + k] == key2[k]) {
							sum++;
						} else {
							break;
						}
					}
					if (sum == 16) {
						return 1;
					}
				}
			}
		}
		return 0;
	}

	// Converts the YUV420 crop area into an ARGB bitmap.
	private Bitmap cropToBitmap(int width, int height, byte[] data) {
		// Only the top-left corner and a positive size are checked. The right and bottom edges are
		// not clamped to the frame.
		Rect rect = new Rect(getCropRect());
		int w = rect.width();
		int h = rect.height();
		if ((w <= 0) || (h <= 0) || (rect.top < 0)
				|| (rect.top > height) || (rect.left < 0)
				|| (rect.left > width)) {
			return null;
		}
		int[] pixels = new int[w * h];
		int pic = width * height;
		int index1 = 0;
		for (int y = rect.top; y < rect.bottom; y++) {
			int ptr = ((y * width) + rect.left);
			int u = 0;
			int v = 0;
			// The chroma plane starts after width*height luma bytes, and each chroma row serves
			// two luma rows, so row y uses chroma row y>>1 with interleaved V then U.
			int uvp = pic + ((y >> 1) * width) + rect.left;
			for (int x = rect.left; x < rect.right; x++) {
				int r, g, b;
				int yp = data[ptr] & 0x000000ff;
				// The 0xff mask keeps yp in 0 to 255, so this test does not pass and each pixel is
				// written as gray from its Y byte. The other branch uses fixed-point coefficients
				// scaled by 1024.
				if (yp > 256) {
					yp -= 16;
					if (yp < 0) {
						yp = 0;
					}
					if ((x & 0x1) == 0) {
						v = (data[uvp] & 0x000000ff) - 128;
						uvp++;
						u = (data[uvp] & 0x000000ff) - 128;
						uvp++;
					}
					int y1192 = 1192 * yp;
					r = (y1192 + 1634 * v);
					g = (y1192 - 833 * v - 400 * u);
					b = (y1192 + 2066 * u);
					// 262143 is 2^18-1. Clamping to it and shifting right by 10 leaves a channel
					// in 0 to 255.
					r = ((r < 0) ? 0
							: ((r > 262143) ? 262143 : r));
					g = ((g < 0) ? 0
							: ((g > 262143) ? 262143 : g));
					b = ((b < 0) ? 0
							: ((b > 262143) ? 262143 : b));

					r = ((r >> 10) & 255);
					g = ((g >> 10) & 255);
					b = ((b >> 10) & 255);
				} else
					b = g = r = yp;
				pixels[index1++] = (0xff000000 | (r << 16) | (g << 8) | b);
				ptr++;
			}
		}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);
		return bmp;
	}

	/**
	 * Passes value to every ItemSpec whose bit group overlaps flag. A flag from commandToFlag can
	 * hit several types, for example 0x31800 reaches TYPE_800, TYPE_1000, TYPE_10000 and
	 * TYPE_20000. Nothing happens before applyEncodings has created the decoder.
	 */
	private void applyTypeValue(int flag, int value) {
		if (decoder == null) {
			return;
		}
		if ((flag & 0x500003) != 0) {
			ItemSpec.TYPE_500003.setValue(value);
		}
		if ((flag & 0x100) != 0) {
			ItemSpec.TYPE_100.setValue(value);
		}
		if ((flag & 0x4000) != 0) {
			ItemSpec.TYPE_4000.setValue(value);
		}
		if ((flag & 0x2000) != 0) {
			ItemSpec.TYPE_2000.setValue(value);
		}
		if ((flag & 0x200) != 0) {
			ItemSpec.TYPE_200.setValue(value);
		}
		if ((flag & 0x400) != 0) {
			ItemSpec.TYPE_400.setValue(value);
		}
		if ((flag & 0x8000) != 0) {
			ItemSpec.TYPE_8000.setValue(value);
		}
		if ((flag & 0x800) != 0) {
			ItemSpec.TYPE_800.setValue(value);
		}
		if ((flag & 0x1000) != 0) {
			ItemSpec.TYPE_1000.setValue(value);
		}
		if ((flag & 0x10000) != 0) {
			ItemSpec.TYPE_10000.setValue(value);
		}
		if ((flag & 0x20000) != 0) {
			ItemSpec.TYPE_20000.setValue(value);
		}
		if ((flag & 0x80000C) != 0) {
			ItemSpec.TYPE_80000C.setValue(value);
		}
		if ((flag & 0x10000000) != 0) {
			ItemSpec.TYPE_10000000.setValue(value);
		}
		if ((flag & 0x20000000) != 0) {
			ItemSpec.TYPE_20000000.setValue(value);
		}
	}

	/**
	 * Updates enabledFlags and toggles each ItemSpec from typesForFlags. Bits with no entry there,
	 * such as 0x8000, change only the mask.
	 */
	private void setTypeEnabled(int flag, boolean value) {
		if (value) {
			enabledFlags |= flag;
		} else {
			enabledFlags &= (~flag);
		}
		ItemSpec[] types = typesForFlags(flag);
		if (types != null) {
			for (int i = 0; i < types.length; ++i) {
				types[i].setEnabled(value);
			}
		}
	}

	/**
	 * Statistics persist across frames in static counters, and every outcome is reported through
	 * the listener's handler.
	 */
	private void processFrame(byte[] image, int width, int height) {
		ScanResult[] fitResults = null;
		ScanResult[] gResults = null;

		long t1 = System.currentTimeMillis();
		// Device identifiers are read lazily on the first frame, since getParams and
		// validateLicense hash them.
		if (imei == null) {
			imei = readDeviceIds(context);
		}
		barcodeBitmap = null;
		boolean ok = false;
		// In mode 1 only the hint reader runs. ok stays true, so the CodeReader path below is
		// skipped even when nothing is found.
		if (decodeMode == 1) {
			gResults = decodeWithEngine(image, width, height);
			ok = true;
		}
		long t2 = System.currentTimeMillis();
		long cost1 = t2 - t1;
		if (gResults != null) {
			gPassCount++;
			gOkCost += cost1;
		} else {
			gFailCost += cost1;
		}
		if (gResults == null && (decodeMode != 1 || !ok)) {
			fitResults = decodeImage(image, width, height);
			long cost2 = System.currentTimeMillis() - t2;
			if (fitResults != null) {
				fitPassCount++;
				fitOkCost += cost2;
			} else {
				fitFailCost += cost2;
			}
		}
		ScanResult[] results = null;
		if (gResults != null) {
			results = gResults;
		} else if (fitResults != null) {
			results = fitResults;
		}
		frameCount++;
		int rAgainIndex = -1;
		if (results != null) {
			for (int i = 0; i < results.length; i++) {
				results[i].frames = frameCount;
				results[i].fitPass = fitPassCount;
				results[i].gPass = gPassCount;
				results[i].fitCost = fitFailCost + fitOkCost;
				results[i].gCost = gFailCost + gOkCost;
				results[i].fitOkCost = fitOkCost;
				results[i].gOkCost = gOkCost;
				results[i].imageWidth = width;
				results[i].imageHeight = height;
				// A command symbol is applied here, and its index makes the report show "Command
				// Done!" instead of the payload.
				if (handleCommand(results[i].getText())) {
					rAgainIndex = i;
				}
			}
		}
		Handler h = listener.getHandler();

		// Only successful frames use up the trial allowance.
		if ((trialFrames > 0) && (results != null)) {
			trialFrames--;
		}
		// After the trial, a missing or expired license or too many frames turns the frame into a
		// failure message: arg1 3, arg2 -5, the license text, and the serial bitmap on first use.
		if ((trialFrames <= 0)
				&& ((licenseLevel <= 0) || !isNotExpired() || !isWithinFrameLimit())) {
			if (h != null) {
				Message m = Message.obtain(h, failMessageId, 3, -5, licenseNo);
				Bitmap bmp = getSerialBitmap();
				if (bmp != null) {
					Bundle data = new Bundle();
					data.putParcelable("serial_bitmap", bmp);
					m.setData(data);
				}
				m.sendToTarget();
			}
		} else if (results != null) {
			String str;
			byte[] raw;
			long t3 = System.currentTimeMillis();
			FitBarSymbol[] symbols = new FitBarSymbol[results.length];
			for (int i = 0; i < results.length; i++) {
				raw = results[i].getRawBytes();
				if (i == rAgainIndex) {
					str = "Command Done!";
					raw = str.getBytes();
				} else {
					// With raw bytes present the text is re-decoded in the chosen charset. A null
					// or unsupported charset throws and falls back to the reader's text.
					if (raw == null) {
						raw = results[i].getRawBytes();
						str = results[i].getText();
					} else {
						try {
							str = new String(raw, encoding);
						} catch (Exception e) {
							str = results[i].getText();
						}
					}
				}
				symbols[i] = new FitBarSymbol(
						typeToFlag(results[i].getFormat()), str, raw, 0);
			}
			FitBarResult result = null;
			// The fourth FitBarResult argument records the path: 0 for the hint reader, 1 for
			// CodeReader.
			if ((gResults != null) && (fitResults == null)) {
				result = new FitBarResult(
						0, symbols, (int) (t3 - t1),
						0, frameCount);
			} else if ((fitResults != null) && (gResults == null)) {
				result = new FitBarResult(
						0, symbols, (int) (t3 - t1),
						1, frameCount);
			} else {
				result = new FitBarResult(
						0, symbols, (int) (t3 - t1),
						2, frameCount);
			}

			if (h != null) {
				Message m = Message.obtain(h, resultMessageId, 0, 0,
						result);
				Bundle data = new Bundle();
				if (barcodeBitmap != null) {
					data.putParcelable("barcode_bitmap", barcodeBitmap);
				}

				data.putLong("decoding_cost", t3 - t1);
				data.putInt("frames", frameCount);
				data.putInt("fitpass", fitPassCount);
				data.putLong("fitcost", fitFailCost + fitOkCost);
				data.putLong("fitokcost", fitOkCost);
				data.putInt("gpass", gPassCount);
				data.putLong("gcost", gFailCost + gOkCost);
				data.putLong("gokcost", gOkCost);

				m.setData(data);
				m.sendToTarget();
			}
		}

		else if (h != null) {
			Message.obtain(h, errorMessageId, Integer.valueOf(1))
					.sendToTarget();
		}
	}

	/**
	 * Fetches the license text over HTTP into licenseBytes. The query carries devCode, deviceId
	 * and the package name, and a custom serverUrl is tried before the built-in address.
	 */
	static boolean fetchLicense(Context context) {
		if (licenseBytes != null) {
			return true;
		}
		boolean fromCache = false;
		String s1 = context.getPackageName();
		if (deviceId == null) {
			deviceId = collectDeviceInfo(context);
		}
		String szText = String.format("os=Android&dev=%s&did=%s&app=%s&uid=%s%d", devCode, deviceId, s1,
				"examplecorp", Integer.valueOf(2013));

		if ((serverUrl != null) && (!"http://license.example/gl417.aspx".equalsIgnoreCase(serverUrl))) {
			fromCache = fetchLicenseFrom(serverUrl, szText);
			if (fromCache) {
				return true;
			}
		}

		szText = String.format("%s?%s", "http://license.example/gl417.aspx", szText);
		try {
			URL myURL = new URL(szText);
			InputStream in = myURL.openStream();
			if (in != null) {
				// The buffer is sized from available() and filled by a single read. Any positive
				// count counts as success.
				int length = in.available();
				if (length > 0) {
					byte[] buf = new byte[length];
					int count = in.read(buf);
					if (count > 0) {
						licenseBytes = buf;
						licenseLoading = false;
						return true;
					}
				}
			}
		} catch (Error err) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1005: Server unreachable!");
			}
		} catch (IOException e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1006: Read server failed!");
			}
		} catch (Exception e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1007: Fetch license failed.");
			}
		}
		// Clearing licenseLoading on failure releases loadLicenseFromHttp from its polling loop.
		licenseLoading = false;
		return false;
	}

	/**
	 * Parses newline-separated license lines into the static fields and stores the whole text in
	 * licenseNo. didKeys is appended to, not cleared, so callers other than loadLicense add to
	 * earlier keys. A malformed number or a short Did line throws to the caller.
	 */
	private static boolean parseLicense(Context context, String txt) {
		boolean res = false;
		if (deviceId == null) {
			deviceId = collectDeviceInfo(context);
		}
		licenseHeader = "";
		didText = "";
		if (txt == null) {
			return false;
		}
		String[] status = txt.split("\n");
		if (status != null) {
			for (int i = 0; i < status.length; i++) {
				String part = status[i].trim();
				// Marker lines starting with "----" give licKey and appId and stay out of
				// licenseHeader.
				if (part.startsWith("----")) {

					if (part.startsWith("----Lic:")) {
						licKey = part.substring("----Lic:".length());
					} else if (part.startsWith("----App:")) {
						appId = part.substring("----App:".length());
					}

				} else if (part
						.startsWith("DeveloperLic=")) {
					developerLic = part
							.substring("DeveloperLic=".length());
				} else if (part.startsWith("RuntimeLic=")) {
					runtimeLic = part.substring("RuntimeLic=".length());
				} else if (part.startsWith("Expired=")) {
					licenseHeader += part;
					expireDate = Long
							.parseLong(part.substring("Expired="
									.length()).trim());
				} else if (part.startsWith("Install=")) {
					licenseHeader += part;
					installDate = Integer
							.parseInt(part.substring("Install="
									.length()).trim());
				} else if (part.startsWith("Frames=")) {
					licenseHeader += part;
					frameLimit = Integer
							.parseInt(part.substring("Frames="
									.length()).trim());
				} else if (part.startsWith("CodeTypes=0x")) {
					licenseHeader += part;
					codeTypes = Integer.parseInt(
							part.substring("CodeTypes=0x".length())
									.trim(), 16);
				} else if (part.startsWith("Edition=")) {
					licenseHeader += part;
					edition = Integer.parseInt(part.substring(
							"Edition=".length()).trim());
				} else if (part.startsWith("Did")) {
					String didTypeHex = part.substring("Did".length(),
							"Did".length() + 4);
					int didType = Integer.parseInt(didTypeHex, 16);
					if (didType == 0) {
						didCheck = part.substring("Did".length()
								+ 4 + 1);
					} else if (didType == 1) {
						didText += part;
						didPart1 = part.substring("Did".length()
								+ 4 + 1);
					} else if (didType == 2) {
						didText += part;
						didPart2 = part.substring("Did".length()
								+ 4 + 1);
					} else if (didType == 3) {
						didText += part;
						didPart3 = part.substring("Did".length()
								+ 4 + 1);
					} else {
						// Type 4 and above: each payload is a 32-digit hex key decoded to 16 bytes
						// and appended to didKeys. Payloads of any other length are skipped.
						didText += part;
						byte[] bin = LicenseCrypto
								.fromHex(part
										.substring("Did".length()
												+ 4
												+ 1));
						if ((bin != null) && (bin != null)
								&& (bin.length == 16)) {
							if (didKeys == null) {
								didKeys = new byte[16384];
							}
							if (didKeyLength + 16 > didKeys.length) {
								byte[] newDids = new byte[didKeyLength + 16384];
								if (didKeyLength > 0) {
									System.arraycopy(didKeys,
											0, newDids,
											0, didKeyLength);
								}
								didKeys = newDids;
							}
							if (didKeys != null) {
								System.arraycopy(bin, 0,
										didKeys,
										didKeyLength, 16);
								didKeyLength += 16;
							}
						}
					}
				} else {
					licenseHeader += part;
				}
			}
			res = true;
			licenseNo = txt;
		}
		return res;
	}

	/**
	 * Overwrites the app-private serial file. loadSerialFromPrivateFile reads it back.
	 */
	private static boolean saveSerialFile(Context context, byte[] data) {
		boolean res = false;
		if (logLevel > 0) {
			FitLog.debug(tag, "======saveSerialnoToPrivateFile To private File");
		}
		try {
			OutputStream out = context.openFileOutput("FitSN.txt",
					Context.MODE_PRIVATE);
			out.write(data);
			out.close();
			if (logLevel > 0) {
				FitLog.debug(tag, "======saveSerialnoToPrivateFile To private File okay");
			}
			res = true;
		} catch (Exception e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1016: Failed to store serial to user file.");
			}
			res = false;
		}
		return res;
	}

	/**
	 * Same read and failure handling as fetchLicense, for one given server address.
	 */
	private static boolean fetchLicenseFrom(String url, String param) {
			String szText = String.format("%s?%s", url, param);
			try {
				URL myURL = new URL(szText);
				InputStream in = myURL.openStream();
				if (in != null) {
					int length = in.available();
					if (length > 0) {
						byte[] buf = new byte[length];
						int count = in.read(buf);
						if (count > 0) {
							licenseBytes = buf;
							licenseLoading = false;
							return true;
						}
					}
				}
			} catch (Error err) {
				if (logLevel > 0) {
					FitLog.error(tag, "E1005: Server unreachable!");
				}
			} catch (IOException e) {
				if (logLevel > 0) {
					FitLog.error(tag, "E1006: Read server failed!");
				}
			} catch (Exception e) {
				if (logLevel > 0) {
					FitLog.error(tag, "E1007: Fetch license failed.");
				}
			}
			licenseLoading = false;
			return false;
	}

	/**
	 * Collects the ItemSpec constants whose bit groups overlap flag, in a fixed order. Returns
	 * null for 0 or when no bit is recognized, and callers treat null as nothing to do.
	 */
	private static ItemSpec[] typesForFlags(int flag) {
		if (flag == 0) {
			return null;
		}
		Vector<ItemSpec> array = new Vector<ItemSpec>();
		if ((flag & 0x500003) != 0) {
			array.add(ItemSpec.TYPE_500003);
		}
		if ((flag & 0x400) != 0) {
			array.add(ItemSpec.TYPE_400);
		}
		if ((flag & 0x200) != 0) {
			array.add(ItemSpec.TYPE_200);
		}
		if ((flag & 0x100) != 0) {
			array.add(ItemSpec.TYPE_100);
		}

		if ((flag & 0x800) != 0) {
			array.add(ItemSpec.TYPE_800);
		}

		if ((flag & 0x1000) != 0) {
			array.add(ItemSpec.TYPE_1000);
		}

		if ((flag & 0x10000) != 0) {
			array.add(ItemSpec.TYPE_10000);
		}

		if ((flag & 0x20000) != 0) {
			array.add(ItemSpec.TYPE_20000);
		}
		if ((flag & 0x2000) != 0) {
			array.add(ItemSpec.TYPE_2000);
		}
		if ((flag & 0x10000000) != 0) {
			array.add(ItemSpec.TYPE_10000000);
		}
		if ((flag & 0x20000000) != 0) {
			array.add(ItemSpec.TYPE_20000000);
		}

		int count = array.size();
		if (count == 0) {
			return null;
		}
		ItemSpec[] types = new ItemSpec[count];
		for (int i = 0; i < count; i++) {
			types[i] = array.elementAt(i);
		}
		return types;
	}

	/**
	 * Maps a per-type command number from message 9 to flag bits. 18 gives 0x31800, 19 gives
	 * 0x3000E700, 20 gives 0x3003FF00, 21 gives 0x1D0003F, and 22 is 20 and 21 combined. Unknown
	 * numbers give 0, which typesForFlags turns into a no-op.
	 */
	private static int commandToFlag(int command) {
		switch (command) {
		case 3:
			return 1;
		case 4:
			return 4;
		case 5:
			return 16;
		case 6:
			return 256;
		case 7:
			return 1024;
		case 8:
			return 512;
		case 9:
			return 2048;
		case 10:
			return 4096;
		case 11:
			return 65536;
		case 12:
			return 131072;
		case 13:
			return 8192;
		case 14:
			return 16384;
		case 15:
			return 32768;
		case 16:
			return 268435456;
		case 17:
			return 536870912;
		case 18:
			return 202752;
		case 19:
			return 805365504;
		case 20:
			return 805568256;
		case 21:
			return 30408767;
		case 22:
			return 835977023;
		}
		return 0;
	}

	/**
	 * Re-runs validateLicense, which may also persist the license, and sends failMessageId with
	 * arg1 3. arg2 is licenseLevel when valid or still in trial, otherwise -6 with the serial
	 * bitmap. Needs the listener from setParams.
	 */
	private void sendLicenseStatus() {
		Handler h = listener.getHandler();
		if (logLevel >= 3) {
			FitLog.info(tag, "======checking and sending message:" + h);
		}
		if (h != null) {
			Message m = null;
			if (validateLicense(context)) {
				m = Message.obtain(h, failMessageId, 3, licenseLevel);
			} else {
				if (trialFrames > 0) {
					m = Message.obtain(h, failMessageId, 3, licenseLevel);
				} else {
					m = Message.obtain(h, failMessageId, 3, -6);
					Bitmap bmp = getSerialBitmap();
					if (bmp != null) {
						Bundle b = new Bundle();
						b.putParcelable("serial_bitmap", bmp);
						m.setData(b);
					}
				}
			}
			if (logLevel >= 3) {
				FitLog.info(tag, "======sending message");
			}
			if (m != null) {
				m.sendToTarget();
			} else {
				if (logLevel >= 0) {
					FitLog.error(tag, "E1000: Invalid using order!!!");
				}
			}
		}
	}

	/**
	 * Rebuilds the reader hints from decodeFlags, the charset and multiLevel, and creates the
	 * decoder on first use. Message 21, setParams-driven modes and the single-result path call it.
	 */
	private void applyEncodings(String encoding) {
		Hashtable<HintKey, Object> table = new Hashtable<HintKey, Object>(3);
		Vector<Object> formats = new Vector<Object>();
		if ((decodeFlags & 0x3003ff00) != 0) {
			formats.addAll(FormatLists.oneDFormats);
		}
		if ((decodeFlags & 0x500003) != 0) {
			formats.addAll(FormatLists.twoDFormats);
		}
		table.put(HintKey.FORMATS, formats);
		if (encoding != null) {
			table.put(HintKey.CHARSET, encoding);
		}
		if (multiLevel > 0) {
			// DEEP_SCAN and FULL_SCAN act by being present; the stored value is just the key
			// itself.
			table.put(HintKey.DEEP_SCAN, HintKey.DEEP_SCAN);
		}
		if (multiLevel > 1) {
			table.put(HintKey.FULL_SCAN, HintKey.FULL_SCAN);
		}
		if (decoder == null) {
			decoder = new BarcodeReader();
		}
		decoder.setHints(table);
	}

	/**
	 * Writes app and device info to the external serial file and builds the serial bitmap. Setting
	 * licenseChanged then makes the next decode requests retry loading the license.
	 */
	private boolean createSerialFileOrSkip(Context context) {
		boolean res = true;
		StringBuilder builder = new StringBuilder();
		builder.append("app=").append(packageName).append("\n").append("dev=").append(devCode).append("\n");
		try {
			FileStore fs = new FileStore(context);
			fs.writeFile(".fitqr//.FitDid.txt", builder.toString());
			createSerialBitmap();
			licenseChanged = true;
		} catch (Exception e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1015: Failed to create serial information.");
			}
			res = false;
		}
		return res;
	}

	/**
	 * Overwrites the app-private license file that loadLicenseFromFile reads. Failures are logged
	 * and return false.
	 */
	private static boolean saveLicenseFile(Context context, byte[] buff) {
		boolean res = false;
		if (logLevel > 0) {
			FitLog.debug(tag, "======saveLicToFile");
		}
		try {
			OutputStream out = context.openFileOutput("FitLic.txt",
					Context.MODE_PRIVATE);

			out.write(buff);
			out.close();
			if (logLevel > 0) {
				FitLog.debug(tag, "======saveLicToFile okay");
			}
			res = true;
		} catch (Exception e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1001: Failed to store license to user file.");
			}
		}
		return res;
	}

	/**
	 * Runs CodeReader on the crop and converts each item to a ScanResult. The crop is clamped to
	 * the frame and either rotated 90 degrees or copied row by row into a gray image.
	 */
	private ScanResult[] decodeImage(byte[] image, int width, int height) {
		long t1 = System.currentTimeMillis();
		Rect selectedRect = new Rect(getCropRect());
		if (logLevel >= 4) {
			Log.d(tag, "image size:" + width + "x" + height);
			Log.d(tag, "clipBox=(" + selectedRect.left + ","
					+ selectedRect.top + ") size=" + selectedRect.width()
					+ "x" + selectedRect.height());
		}
		if (reader == null) {
			reader = new CodeReader(decoding);
		}
		RecordWriter params = getParams();
		if (selectedRect.left < 0) {
			selectedRect.left = 0;
		}
		if (selectedRect.top < 0) {
			selectedRect.top = 0;
		}
		if (selectedRect.right > width) {
			selectedRect.right = width;
		}
		if (selectedRect.bottom > height) {
			selectedRect.bottom = height;
		}
		int sw1 = selectedRect.width();
		int sh1 = selectedRect.height();
		if (keyTable == null) {
			keyTable = new byte[64];
			for (int i = 0; i < 64; i++) {
				keyTable[i] = (byte) (-64 - i);
			}
		}
		GrayImage src;
		if (rotate90) {
			// A crop 100 pixels wide or less, or wider than the frame, falls back to the full
			// frame width. The crop height replaces height only when it fits.
			if ((sw1 > width) || (sw1 <= 100)) {
				sw1 = width;
			}
			if ((sh1 <= height) && (sw1 > 100)) {
				height = sh1;
			}
			if (logLevel >= 4) {
				FitLog.debug(tag, "decoding(R90) on (" + selectedRect.left
						+ "," + selectedRect.top + ") size=" + sw1 + "x" + height
						+ " rotate to " + height + "x" + sw1);
			}
			int rlen = sw1 * height;
			if (rlen > bufferLength) {
				rotatedBuffer = null;
				rotatedBuffer = new byte[rlen];
				bufferLength = rlen;
			}
			int i = selectedRect.left;
			if (i < 0) {
				i = 0;
			}
			// Starts at the crop's bottom-left pixel. Each column is read upward to become one
			// output row, which turns the crop clockwise. For example a 640x200 crop becomes a
			// 200x640 image.
			int k = selectedRect.left + (selectedRect.bottom - 1) * width;
			if (k >= i) {
				i = k;
			}
			int ofs = 0;
			// Copies the crop area column by column, rotating it by 90 degrees.
			for (int x = 0; x < sw1; x++) {
				k = i;
				for (int y = height - 1; y >= 0; --y) {
					rotatedBuffer[ofs++] = image[k];
					k -= width;
				}
				i++;
			}
			src = new GrayImage(height, sw1);
			src.setData(rotatedBuffer, height, height, sw1);
		} else {
			ByteBuffer buffer = ByteBuffer.allocate(sw1 * sh1);
			// Without rotation the crop rows are copied one by one, stepping a full frame width
			// between rows.
			for (int i = selectedRect.top * width + selectedRect.left, line = selectedRect.top; line < selectedRect.bottom; line++) {
				buffer.put(image, i, sw1);
				i += width;
			}
			rotatedBuffer = buffer.array();
			src = new GrayImage(sw1, sh1);
			src.setData(rotatedBuffer, sw1, sw1, sh1);
			if (logLevel >= 4) {
				FitLog.debug(tag, "decodingMulti =" + sw1 + "x" + sh1
						+ " on (" + selectedRect.left + ","
						+ selectedRect.top + ")");
			}
			height = sh1;
		}
		ReadResults rs = reader
				.read(src, params);
		long t2 = System.currentTimeMillis();
		long gap = t2 - t1;
		if (rs != null) {
			int count = rs.count();
			if (count > 0) {
				ScanResult[] res = new ScanResult[count];
				for (int f = 0; f < count; f++) {
					ItemInfo result = rs.get(f);
					if (result != null) {
						lastCodeType = result.getType();
						try {
							String ss;
							// A null or empty charset decodes the raw bytes as GB2312.
							if (encoding == null) {
								ss = EncodingUtils.getString(result.getRawData(), "GB2312");
							} else if (encoding.length() == 0) {
								ss = EncodingUtils.getString(result.getRawData(), "GB2312");
							} else {
								ss = EncodingUtils.getString(result.getRawData(), encoding);
							}
							ScanResult res2;
							// The first matching bit group picks the type. 2D and stacked groups
							// keep the raw bytes, 1D types get null raw data, and unknown bits
							// fall back to TYPE_800.
							if ((lastCodeType & 0x500003) != 0) {
								res2 = new ScanResult(ss, result.getRawData(),
										ItemSpec.TYPE_500003, gap);
							} else if ((lastCodeType & 0x80000C) != 0) {
								res2 = new ScanResult(ss, result.getRawData(),
										ItemSpec.TYPE_80000C, gap);
							} else if ((lastCodeType & 0x1000030) != 0) {
								res2 = new ScanResult(ss, result.getRawData(),
										ItemSpec.TYPE_1000030, gap);
							} else if ((lastCodeType & 0x800) != 0) {
								res2 = new ScanResult(ss, null, ItemSpec.TYPE_800, gap);
							} else if ((lastCodeType & 0x1000) != 0) {
								res2 = new ScanResult(ss, null, ItemSpec.TYPE_1000, gap);
							} else if ((lastCodeType & 0x10000) != 0) {
								res2 = new ScanResult(ss, null, ItemSpec.TYPE_10000, gap);
							} else if ((lastCodeType & 0x20000) != 0) {
								res2 = new ScanResult(ss, null, ItemSpec.TYPE_20000, gap);
							} else if ((lastCodeType & 0x100) != 0) {
								res2 = new ScanResult(ss, null, ItemSpec.TYPE_100, gap);
							} else if ((lastCodeType & 0x6000) != 0) {
								res2 = new ScanResult(ss, null, ItemSpec.TYPE_2000, gap);
							} else if ((lastCodeType & 0x200) != 0) {
								res2 = new ScanResult(ss, null, ItemSpec.TYPE_200, gap);
							} else if ((lastCodeType & 0x400) != 0) {
								res2 = new ScanResult(ss, null, ItemSpec.TYPE_400, gap);
							} else if ((lastCodeType & 0x8000) != 0) {
								res2 = new ScanResult(ss, null, ItemSpec.TYPE_8000, gap);
							} else {
								res2 = new ScanResult(ss, null, ItemSpec.TYPE_800, gap);
							}
							res2.regionWidth = sw1;
							res2.regionHeight = height;
							// An item whose conversion throws leaves its slot null.
							res[f] = res2;
						} catch (Exception e) {
						}
					}
				}
				return res;
			}
		}
		return null;
	}

	/**
	 * Wraps the frame for the hint reader. Formats 16 and 17 (NV16 and NV21 in Android's
	 * ImageFormat) or a format name of yuv420p are accepted; anything else throws
	 * IllegalArgumentException.
	 */
	private Frame buildFrame(byte[] image, int width, int height) {
		int format = this.image.format();
		Frame frame = null;
		Rect cropRect = new Rect(getCropRect());
		String format_name;
		// When any 1D flag is set, the crop spans the full frame width.
		if ((decodeFlags & 0x3003ff00) != 0) {
			cropRect.left = 0;
			cropRect.right = width;
		}
		if (formatName == null)
			format_name = "";
		else {
			format_name = formatName;
		}
		if (format == 0) {
			format = formatCode;
		}
		switch (format) {
		case 16:
		case 17:
			frame = new Frame(image, width, height, cropRect.left,
					cropRect.top, cropRect.width(), cropRect.height());
			break;
		default:
			if ("yuv420p".equals(format_name)) {
				frame = new Frame(image, width, height, cropRect.left,
						cropRect.top, cropRect.width(), cropRect.height());
			} else {
				throw new IllegalArgumentException(
						"Unsupported picture format: " + format + "/"
								+ format_name);
			}
			break;
		}
		return frame;
	}

	/**
	 * Records the license outcome in an external log file. Success clears licenseChanged, which
	 * stops the per-frame reload.
	 */
	private boolean saveLicenseLog() {
		StringBuilder builder = new StringBuilder();
		if (licenseLevel > 0) {
			builder.append("Licensed okay:").append(licenseLevel);
		} else {
			builder.append("License check failed!");
		}
		builder.append("\n");
		try {
			FileStore fs = new FileStore(context);
			fs.writeFile(".fitqr//.FitLic.log", builder.toString());
			licenseChanged = false;
			return true;
		} catch (Exception e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1033: Update license status failed.");
			}
		}
		return false;
	}

	/**
	 * Reads the license bundled in the app's assets. Only a read that returns all available()
	 * bytes is parsed.
	 */
	private static boolean loadLicenseFromAssets(Context context) {
		if (logLevel > 0) {
			FitLog.debug(tag, "=======loadLicFromResource");
		}
		boolean res = false;
		try {
			InputStream in = context.getResources().getAssets()
					.open("FitLic.txt");
			int length = in.available();
			byte[] buf = new byte[length];
			int count = in.read(buf);
			if (count == length) {
				res = parseLicenseBytes(context, buf);
				if (logLevel > 0) {
					FitLog.debug(tag, "loadLicFromBytes=" + res);
				}
			}
		} catch (Error err) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1030: Failed to load license from resource.");
			}
		} catch (IOException e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1031: Failed to load license from resource.");
			}
		} catch (Exception e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1032: Failed to load license from resource.");
			}
		}
		return res;
	}

	/**
	 * Requires at least 32 bytes and the "----Start" marker. ISO-8859-1 maps each byte to one
	 * char, so no byte is lost or rejected.
	 */
	private static boolean parseLicenseBytes(Context context, byte[] buf) {
		if ((buf == null) || (buf.length < 32)) {
			return false;
		}
		String szText = EncodingUtils.getString(buf, "iso-8859-1");
		boolean res = false;
		if ((szText != null) && (szText.startsWith("----Start"))) {
			res = parseLicense(context, szText);
		}
		return res;
	}

	/**
	 * Returns a new bitmap only while none is cached. Later calls return null until handleCommand
	 * clears cachedBitmap.
	 */
	private Bitmap getSerialBitmap() {
		if (cachedBitmap != null) {
			return null;
		}
		cachedBitmap = createSerialBitmap();
		return cachedBitmap;
	}

	/**
	 * Reads the external license file. If that fails it tries a file named after the MAC address
	 * with ':' replaced by '_', so "xx:xx:xx:xx:xx:00" looks for xx_xx_xx_xx_xx_00.txt. The text
	 * must be longer than 32 characters.
	 */
	private static boolean loadLicenseFromSdcard(Context context) {
		boolean res = false;
		FileStore fs = null;
		String szText = null;
		try {
			fs = new FileStore(context);
		} catch (Exception e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1016: Default License file not exist in sdcard.");
			}
			return false;
		}
		String name = String.format(".f%sqr%sF%sL%s.t%s", "it", "/.", "it","ic","xt");
		try {
			szText = fs.readFile(name);
		} catch (Exception e) {
			try {
				name = String.format("%s.txt", macAddress);
				szText = fs.readFile(name.replaceAll(":", "_"));
			} catch (Exception e2) {
				if (logLevel > 0) {
					FitLog.error(tag, "E1016: Device License file not exist in sdcard.");
				}
				return false;
			}
		}
		if ((szText != null) && (szText.length() > 32)) {
			res = parseLicense(context, szText);
		}
		return res;
	}

	/**
	 * Decodes every symbol through the hint reader on a HybridBinarizer over the frame. The reader
	 * is reset in finally, so its state does not carry into the next frame.
	 */
	private ScanResult[] decodeWithEngine(byte[] image, int width, int height) {
		if (decoder != null) {
			Frame frame = buildFrame(image, width, height);
			BinaryBitmap buffer = new BinaryBitmap(
					new HybridBinarizer(frame));
			try {
				return decoder.decodeAll(buffer);
			} catch (ReaderException e) {
				return null;
			} finally {
				decoder.reset();
			}
		}
		return null;
	}

	/**
	 * Gets the first CodeReader item with no image and draws its processed data as a bitmap: 0
	 * becomes opaque black, anything else white. Returns null while licenseChanged is set or the
	 * data is shorter than the reported size.
	 */
	private Bitmap createSerialBitmap() {
		RecordWriter params = new RecordWriter();
		if (reader == null) {
			reader = new CodeReader(decoding);
		}
		ReadResults rs = reader.read(null, params);
		ItemInfo result = null;
		if (rs != null) {
			result = rs.get(0);
		}
		if (result == null) {
			return null;
		}
		byte[] data = result.getProcessedData();
		Point size = result.size();
		int pixels = size.x * size.y;
		if (licenseChanged || (data == null || pixels > data.length)) {
			return null;
		}
		int[] pic = new int[pixels];
		for (int i = 0; i < pixels; i++) {
			if (data[i] == 0) {
				pic[i] = -16777216;
			} else {
				pic[i] = -1;
			}
		}
		Bitmap bmp = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
		bmp.setPixels(pic, 0, size.x, 0, 0, size.x, size.y);
		cachedBitmap = bmp;
		return bmp;
	}

	/**
	 * Single-symbol form of decodeWithEngine, used by the mode-1 path in handleMessage.
	 */
	private ScanResult decodeSingle(byte[] image, int width, int height) {
		if (decoder != null) {
			Frame frame = buildFrame(image, width, height);
			BinaryBitmap buffer = new BinaryBitmap(
					new HybridBinarizer(frame));
			try {
				return decoder.decode(buffer);
			} catch (ReaderException e) {
				return null;
			} finally {
				decoder.reset();
			}
		}
		return null;
	}

	/**
	 * Reads the license saved by saveLicenseFile. Any error returns false without changing state.
	 */
	private static boolean loadLicenseFromFile(Context context) {
		if (logLevel > 0) {
			FitLog.debug(tag, "=======loadLicFromFile");
		}
		boolean res = false;
		try {
			InputStream in = context.openFileInput("FitLic.txt");
			int length = in.available();
			if (length > 0) {
				byte[] buf = new byte[length];
				int count = in.read(buf);
				if (count == length) {
					res = parseLicenseBytes(context, buf);
				}
			}
			in.close();
			if (logLevel > 0) {
				FitLog.debug(tag, "loadLicFromBytes=" + res);
			}
		} catch (Error err) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1002: Failed to load license from file.");
			}
		} catch (FileNotFoundException e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1003: Failed to load license from file.");
			}
		} catch (Exception e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1004: Failed to load license from file.");
			}
		}
		return res;
	}

	/**
	 * Builds today's number as (year*100+month)*10+day, with Calendar's zero-based month. Any
	 * value above expireDate means expired.
	 */
	private static boolean isNotExpired() {
		boolean res = true;
		if (expireDate != 0) {
			Calendar c = Calendar.getInstance();
			int datenr = (c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH)) * 10;
			datenr += c.get(Calendar.DAY_OF_MONTH);
			if (datenr > expireDate) {
				return false;
			}
		}
		return res;
	}

	/**
	 * Reads the app-private serial. It succeeds only when the read returns all available() bytes
	 * and at least one.
	 */
	private static boolean loadSerialFromPrivateFile(Context context) {
		boolean res = false;
		if (logLevel > 0) {
			FitLog.debug(tag, "=======loadSerialnoFromPrivateFile");
		}
		try {
			InputStream in = context.openFileInput("FitSN.txt");
			int length = in.available();
			int count = 0;
			byte[] buf = null;
			if (length > 0) {
				buf = new byte[length];
				count = in.read(buf);
			}
			in.close();
			if ((count == length) && (count > 0)) {
				serialNo = new String(buf);
				res = true;
			}

		} catch (Error err) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1017: Failed to load serial from user file.");
			}
		} catch (FileNotFoundException e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1018: Failed to load serial from user file.");
			}
		} catch (Exception e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1019: Failed to load serial from user file.");
			}
		}
		return res;
	}

	/**
	 * With the default frameLimit of 100 from setParams, frame 101 fails the check.
	 */
	private static boolean isWithinFrameLimit() {
		return (frameLimit == 0) || (frameCount <= frameLimit);
	}

	/**
	 * Returns false until debugLicense is set. Cached bytes are parsed at once. In trial it only
	 * sets licenseWanted for the background thread. While a fetch runs it polls up to 1000 times
	 * 50 ms, 50 seconds, and otherwise it fetches synchronously.
	 */
	private static boolean loadLicenseFromHttp(Context context) {
		boolean res = false;
		if (debugLicense == 0)
			return false;
		if (licenseBytes != null) {
			res = parseLicenseBytes(context, licenseBytes);
		}
		else if (trialFrames > 0) {
			licenseWanted = true;
		} else if (licenseLoading) {
			int k = 1000;
			do {
				k--;
				try {
					Thread.sleep(50L);
				} catch (Exception ignored) {
				}
			} while ((licenseLoading) && (k != 0));
			if (licenseBytes != null) {
				res = parseLicenseBytes(context, licenseBytes);
			}
		} else if (fetchLicense(context)) {
			res = parseLicenseBytes(context, licenseBytes);
		}
		return res;
	}

	/**
	 * Keeps the previous androidId when the lookup throws.
	 */
	public static String getAndroidID(Context context) {
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
		} catch (Exception e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1034: Failed to retrive AID.");
			}
		}
		return androidId;
	}

	/**
	 * Reads the system property through reflection. Returns "unknown_sn" when the property is
	 * missing and "00000000" when reflection fails.
	 */
	public static String getDevSerial() {
		devSerialCalls++;
		String serial = "00000000";
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			serial = (String) (get.invoke(c, "ro.serialno", "unknown_sn"));
		} catch (Exception ignored) {
		}
		return serial;
	}

	/**
	 * Builds the CodeReader parameters once from device identifiers and settings. macAddress and
	 * deviceSerial must already be read. Placeholder MAC values are left out, and an unknown
	 * serial is replaced by serialNo.
	 */
	private RecordWriter getParams() {
		if (params != null) {
			return params;
		}
		if (logLevel >= 3) {
			FitLog.debug(tag, "create params...");
		}
		params = new RecordWriter();
		params.setNote(devCode);
		params.setCategory(imei);
		params.setDescription(packageName);
		if (!macAddress.startsWith("xx:xx:xx:xx:xx:")) {
			params.setSource(macAddress);
		}
		if (!deviceSerial.startsWith("unknown_sn")) {
			params.setTag(deviceSerial);
		} else {
			params.setTag(serialNo);
		}
		params.setTarget(androidId);
		params.setLabel("200120050315000");
		params.setFeatures(decodeFlags);
		params.setMode(decodeMode);
		if (extendedScan) {
			params.setScale(7);
		} else {
			params.setScale(3);
		}
		params.setName(licenseNo);
		return params;
	}

	// Tries the sdcard file, the private file, the bundled asset and finally the server.
	private static boolean loadLicense(Context context) {
		// Clears the fields parsed from earlier text, so keys and Did parts do not carry over
		// between sources.
		licenseHeader = "";
		runtimeLic = "";
		didPart2 = "";
		didPart1 = "";
		didPart3 = "";
		didCheck = "";
		didText = "";
		licenseNo = "";
		developerLic = "";
		didKeys = null;
		didKeyLength = 0;
		FitLog.debug(tag, "=======loading license from sdcard file...");
		// licenseSource is set before each attempt, because validateLicense uses it to decide
		// whether to skip the install check and whether to persist.
		licenseSource = sourceSdcard;
		boolean res = loadLicenseFromSdcard(context);
		if (res) {
			res = validateLicense(context);
		}
		FitLog.debug(tag, "License checked by " + licenseSource + " done with=" + res);
		if (!res) {
			FitLog.debug(tag, "=======loading license from private file...");
			licenseSource = sourcePrivateFile;
			try {
				res = loadLicenseFromFile(context);
				if (res) {
					res = validateLicense(context);
				}
				FitLog.debug(tag, "License checked by " + licenseSource + "(private file) done with " + res);
			} catch (Error err) {
				if (logLevel > 0) {
					FitLog.error(tag, "E1008: Failed to load license from file.");
				}
			} catch (Exception e) {
				if (logLevel > 0) {
					FitLog.error(tag, "E1009: Failed to load license from file.");
				}
			}
		}
		if (!res) {
			FitLog.debug(tag, "=======loading license from resource...");
			licenseSource = sourceResource;
			try {
				res = loadLicenseFromAssets(context);
				if (res) {
					res = validateLicense(context);
				}
				FitLog.debug(tag, "License checked by " + licenseSource + "(resource) done with=" + res);
			} catch (Error err) {
				if (logLevel > 0) {
					FitLog.error(tag, "E1010: Failed to load license from resource.");
				}
			} catch (Exception e) {
				if (logLevel > 0) {
					FitLog.error(tag, "E1011: Failed to load license from resource.");
				}
			}
		}
		if (!res) {
			FitLog.error(tag, "=======loading license from http...");
			licenseSource = sourceHttp;
			res = loadLicenseFromHttp(context);
			if (res) {
				res = validateLicense(context);
			}
			FitLog.debug(tag, "License checked by " + licenseSource + " done with=" + res);
		}
		FitLog.error(tag, "=======finished loading license..." + res);
		return res;
	}

	/**
	 * Example with cropDivisor 4 on a 0,0,800,600 crop: wd 200 and hd 150. Mode 0 keeps
	 * 200,150,800,600, mode 1 keeps 200,0,800,450, mode 2 keeps 0,0,600,450 and mode 3 keeps
	 * 0,150,600,600. cropDivisor must be nonzero.
	 */
	private Rect getCropRect() {
		if (image == null) {
			return null;
		}
		Rect rect = image.cropRect();
		int wd = rect.width() / cropDivisor;
		int hd = rect.height() / cropDivisor;
		int l, r, t, b;
		switch (cropMode) {
		case 0:
			l = rect.left + wd;
			t = rect.top + hd;
			r = rect.right;
			b = rect.bottom;
			break;
		case 2:
			l = rect.left;
			t = rect.top;
			r = rect.right - wd;
			b = rect.bottom - hd;
			break;
		case 1:
			l = rect.left + wd;
			t = rect.top;
			r = rect.right;
			b = rect.bottom - hd;
			break;
		case 3:
			l = rect.left;
			t = rect.top + hd;
			r = rect.right - wd;
			b = rect.bottom;
			break;
		default:
			l = rect.left;
			r = rect.right;
			t = rect.top;
			b = rect.bottom;
		}
		return new Rect(l, t, r, b);
	}

	/**
	 * Sets licenseLevel from hashed identifiers and returns true when it is positive. Each hash is
	 * identifier + salt + header, decoded from hex, and its first 16 bytes are XORed with g9, the
	 * hash of header + salt + devCode. Level 2 means the package hash matched. Level 1 means a
	 * device hash matched.
	 */
	private static boolean validateLicense(Context context) {
		if (developerLic == null) {
			return false;
		}
		if (developerLic.length() < 16) {
			return false;
		}
		if (runtimeLic == null) {
			return false;
		}
		if (runtimeLic.length() < 32) {
			return false;
		}
		try {
			LicenseCrypto crypto = new LicenseCrypto();
			byte[] lic_runtime = LicenseCrypto.fromHex(runtimeLic);
			byte[] d1 = LicenseCrypto.fromHex(didPart1);
			byte[] d2 = LicenseCrypto.fromHex(didPart3);
			byte[] d3 = LicenseCrypto.fromHex(didPart2);
			boolean fine;
			// Did parts count only when didText is long enough and its hash matches didCheck.
			if (didText.length() <= 32) {
				fine = false;
			} else {

				fine = crypto.hash(didText + salt
						+ licenseHeader).equalsIgnoreCase(didCheck);

			}
			String text7 = deviceId + salt + licenseHeader;
			String text5 = imei + salt + licenseHeader;
			String text3;
			if (macAddress.startsWith("xx:xx:xx:xx:xx:"))

				text3 = null;
			else {
				text3 = macAddress + salt + licenseHeader;
			}
			String text6 = androidId + salt + licenseHeader;
			String text4;
			// The hardware serial is used unless it is "unknown_sn", in which case the stored
			// serialNo is used.
			if ("unknown_sn".equals(deviceSerial))

				text4 = serialNo + salt + licenseHeader;
			else {
				text4 = deviceSerial + salt + licenseHeader;
			}
			byte[] t;
			if (text3 == null) {
				t = null;
			} else {
				t = LicenseCrypto
						.fromHex(crypto.hash(text3));
			}
			byte[] s1 = LicenseCrypto.fromHex(crypto
							.hash(text6));
			byte[] s2 = LicenseCrypto.fromHex(crypto
					.hash(text4));
			String en7 = crypto
							.hash(text7);
			String en5 = crypto
					.hash(text5);

			byte[] d7 = LicenseCrypto.fromHex(en7);
			byte[] d5 = LicenseCrypto.fromHex(en5);
			byte[] g7 = LicenseCrypto
					.fromHex(crypto
							.hash(packageName + salt + licenseHeader));
			byte[] g9 = LicenseCrypto
					.fromHex(crypto
							.hash(licenseHeader + salt + devCode));
			int mt1 = 0;
			int dt1 = 0;
			int st1 = 0;
			int dt5 = 0;
			int dt7 = 0;
			int mt9 = 0;
			for (int i = 0; i < 16; i++) {
				d7[i] = (byte) ((d7[i] ^ g9[i]) & 0xff);
				if (d7[i] == lic_runtime[i]) {
					dt7++;
				}
				d5[i] = (byte) ((d5[i] ^ g9[i]) & 0xff);
				if (d5[i] == lic_runtime[i]) {
					dt5++;
				}
				g7[i] = (byte) ((g7[i] ^ g9[i]) & 0xff);
				if (g7[i] == lic_runtime[i]) {
					mt9++;
				}
				// The MAC, Android ID and serial hashes are masked and compared only when the Did
				// checksum holds. Otherwise they reach matchKey unmasked.
				if (fine) {
					if ((t != null) && (d1 != null)) {
						t[i] = (byte) ((t[i] ^ g9[i]) & 0xff);
						if (t[i] == d1[i]) {
							mt1++;
						}
					}
					if ((s1 != null) && (d3 != null)) {
						s1[i] = (byte) ((s1[i] ^ g9[i]) & 0xff);
						if (s1[i] == d3[i]) {
							dt1++;
						}
					}
					if ((s2 != null) && (d2 != null)) {
						s2[i] = (byte) ((s2[i] ^ g9[i]) & 0xff);
						if (s2[i] == d2[i]) {
							st1++;
						}
					}
				}
			}
			if (mt9 == 16) {
				licenseLevel = 2;
			} else if ((dt7 != 16) && (dt1 != 16) && (st1 != 16) && (mt1 != 16) && (dt5 != 16)) {
				licenseLevel = matchKeys(g7, d7);
				if (licenseLevel == 0) {
					licenseLevel = matchKey(d5);
				}
				if (licenseLevel == 0) {
					licenseLevel = matchKey(s1);
				}
				if (licenseLevel == 0) {
					licenseLevel = matchKey(t);
				}
				if (licenseLevel == 0) {
					licenseLevel = matchKey(s2);
				}
			} else {
				licenseLevel = 1;
			}
			// The install deadline is skipped for a license read from the private file, so it only
			// limits a license the first time it is accepted.
			if (licenseSource != sourcePrivateFile) {
				boolean ok;
				if (installDate != 0) {
					Calendar c123 = Calendar.getInstance();
					int datenr = c123.get(Calendar.YEAR) * 100 + (c123.get(Calendar.MONTH));
					datenr *= 10;
					datenr += c123.get(Calendar.DAY_OF_MONTH);
					if (datenr > installDate) {
						ok = false;
					} else ok = true;
				} else ok = true;

				if (!ok) {
					licenseLevel = 0;
				}
			}
			// A license accepted from the server, the sdcard or the assets is copied to the
			// private file and relabeled, so later loads find it there.
			if ((licenseLevel > 0)
					&& ((licenseSource == sourceHttp)
					|| (licenseSource == sourceSdcard) || (licenseSource == sourceResource))) {
				saveLicenseFile(context, licenseNo.getBytes());
				licenseSource = sourcePrivateFile;
				return true;
			}
			if (licenseLevel > 0) {
				return true;
			}
		} catch (Error err) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1012: Create object error.");
			}
		} catch (Exception e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1013: Initialize error.");
			}
		}
		return false;
	}

	/**
	 * Runs a shell to read /proc/cpuinfo and trims the text after the colon on lines that contain
	 * "Serial". Errors are printed and swallowed.
	 */
	private static String readCpuSerial() {
		String str = "";
		try {
			Process pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			while ((str = input.readLine()) != null) {
				if (str.indexOf("Serial") >= 0) {
					str = str.substring(str.indexOf(":") + 1, str.length()).trim();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return str;
	}

	/**
	 * Reads the external serial file. The last non-marker line wins, with an optional serialno=
	 * prefix removed. The value is then copied to the private file and the external file deleted,
	 * so the move happens once.
	 */
	private static boolean loadSerialFromSdcard(Context context) {
		boolean res = false;
		String szText = null;
		String fileName = String.format(".%sqr//.Fi%sN%sxt", "fit", "tS", ".t");
		if (logLevel >= 3) {
			FitLog.debug(tag, "Loading serial from sdcard");
		}
		FileStore fs = null;
		try {
			fs = new FileStore(context);
			szText = fs.readFile(fileName);
			if (logLevel >= 3) {
				FitLog.debug(tag, "Loaded serial from sdcard");
			}
		} catch (Exception e) {
			if (logLevel > 0) {
				FitLog.error(tag, "E1014: Serial Infor not defined.");
			}
		}
		if ((szText == null) || (szText.length() == 0)) {
			return false;
		}
		String[] status = szText.split("\n");
		if (status == null) {
			serialNo = szText;
		} else {
			for (int i = 0; i < status.length; i++) {
				String part = status[i];
				if (!part.startsWith("----")) {
					if (part.startsWith("serialno=")) {
						serialNo = part.substring("serialno=".length());
					} else {
						serialNo = part;
					}
				}
			}
		}
		if (serialNo != null) {
			saveSerialFile(context, serialNo.getBytes());
			if ((fs != null) && (fileName != null)) {
				fs.deleteFile(fileName);
			}
			res = true;
		}
		return res;
	}

	/**
	 * Reads IMEI, subscriber id, CPU serial, hardware serial, Android ID and MAC into the static
	 * fields, with fixed placeholders when the telephony calls throw. Returns the upper-cased
	 * IMEI.
	 */
	static String readDeviceIds(Context context) {
		if (context == null) {
			return null;
		}
		try {
			TelephonyManager _tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (_tel != null) {
				imei = _tel.getDeviceId();
				try {
					subscriberId = _tel.getSubscriberId();
				} catch (Exception e) {
					subscriberId = "200000000012345";
				}
			}
		} catch (Exception e) {
			imei = "123456789012345";
		}
		cpuSerial = readCpuSerial();
		deviceSerial = getDevSerial();
		androidId = getAndroidID(context);
		macAddress = readMacAddress(context);
		if (imei != null) {
			imei = imei.toUpperCase();
		}
		return imei;
	}

	/**
	 * Same collection as readDeviceIds with more logging, but without the null check on
	 * TelephonyManager, so a null manager falls into the placeholder IMEI.
	 */
	static String collectDeviceInfo(Context context) {
		if (context == null) {
			return null;
		}
		if (logLevel > 3) {
			FitLog.error(tag, "imei retrive");
		}
		try {
			TelephonyManager _tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = _tel.getDeviceId();
			try {
				subscriberId = _tel.getSubscriberId();
			} catch (Exception ignored) {
				subscriberId = "200000000012345";
			}
		} catch (Exception e) {
			imei = "123456789012345";
		}
		if (logLevel > 3) {
			FitLog.error(tag, "imei=" + imei);
		}
		cpuSerial = readCpuSerial();
		if (logLevel > 3) {
			FitLog.error(tag, "Got CPUSerrial");
		}
		deviceSerial = getDevSerial();
		if (logLevel > 3) {
			FitLog.error(tag, "Got _serialno=" + deviceSerial);
		}
		androidId = getAndroidID(context);
		if (logLevel > 3) {
			FitLog.error(tag, "Got androidid=" + androidId);
		}
		macAddress = readMacAddress(context);
		if (logLevel > 3) {
			FitLog.error(tag, "Got _mac=" + macAddress);
		}
		if (imei != null) {
			imei = imei.toUpperCase();
		}
		return imei;
	}

	/**
	 * The placeholder ends in 00 for a null address, 01 for an exception and 02 for an Error.
	 * getParams and validateLicense treat the xx prefix as no MAC.
	 */
	private static String readMacAddress(Context context) {
		String mac;
		if (context == null) {
			mac = null;
		} else {
			try {
				mac = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
				if (mac == null) {
					mac = "xx:xx:xx:xx:xx:00";
				}
			} catch (Error err) {
				mac = "xx:xx:xx:xx:xx:02";
			} catch (Exception e) {
				mac = "xx:xx:xx:xx:xx:01";
			}
		}
		return mac;
	}

	public Handler getHandler() {
		return this;
	}

	public String getLicenseno() {
		return licenseNo;
	}

	/**
	 * Concatenates IMEI, subscriber id and Android ID. subtype is ignored.
	 */
	public String getSerialno(int subtype) {
		return imei + subscriberId + androidId;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			if (logLevel >= 3) {
				FitLog.debug(tag, "Got decode image message");
			}
			// With no license and a pending request, one background LicenseLoadThread is started;
			// licenseLoading keeps a second one from starting.
			if ((licenseLevel <= 0) && (licenseWanted)) {
				Context ctx = this.context;
				if ((licenseBytes == null) && (!licenseLoading)) {
					if (logLevel > 0) {
						FitLog.debug(tag, "Loading license from http_bg");
					}
					licenseLoading = true;
					new LicenseLoadThread(this, ctx, this).start();
				}
			}
			// If this reload produces a license, the frame is dropped after the status is sent.
			if ((licenseLevel <= 0) && (licenseChanged) && loadLicense(this.context)) {
				sendLicenseStatus();
				saveLicenseLog();
				if (licenseLevel > 0) {
					licenseChanged = false;
					break;
				}
			}
			this.image = (FitBarImage) msg.obj;
			if (this.image != null) {
				if (this.enabledFlags == 0) {
					// Mode 1 with no enabled types uses the single-result hint reader. The first
					// time, multiLevel is raised to 1 and the hints reapplied, which also creates
					// the decoder.
					if (this.decodeMode == 1) {
						byte[] image = this.image.data();
						int width = this.image.width();
						int height = this.image.height();
						FitLog.debug(tag, "decoding source=" + width + "x"
								+ height + "px");
						if (this.multiLevel == 0) {
							this.multiLevel = 1;
							applyEncodings(this.encoding);
						}
						long t1 = System.currentTimeMillis();
						this.barcodeBitmap = null;
						ScanResult result = decodeSingle(image, width,
								height);
						long t2 = System.currentTimeMillis();
						long cost1 = t2 - t1;
						if (result != null) {
							gPassCount++;
							gOkCost += cost1;
						} else {
							gFailCost += cost1;
						}
						frameCount++;
						int rAgainIndex = -1;
						if (result != null) {
							result.frames = frameCount;
							result.fitPass = fitPassCount;
							result.gPass = gPassCount;
							result.fitCost = (fitFailCost + fitOkCost);
							result.gCost = (gFailCost + gOkCost);
							result.fitOkCost = fitOkCost;
							result.gOkCost = gOkCost;
							result.imageWidth = width;
							result.imageHeight = height;
							if (handleCommand(result.getText())) {
								rAgainIndex = 0;
							}
						}
						Handler h = this.listener.getHandler();

						if ((trialFrames > 0) && (result != null)) {
							trialFrames--;
						}
						if ((trialFrames <= 0)
								&& ((licenseLevel <= 0) || !isNotExpired() || !isWithinFrameLimit())) {
							if (h != null) {
								Message m = Message.obtain(h,
										this.failMessageId,
										3,
										-5, licenseNo);
								Bitmap bmp = getSerialBitmap();
								if (bmp != null) {
									Bundle b = new Bundle();
									b.putParcelable("serial_bitmap", bmp);
									m.setData(b);
								}
								m.sendToTarget();
							}
						} else if (result != null) {
							long t3 = System.currentTimeMillis();
							String s;
							byte[] raw;
							if (rAgainIndex != 0) {
								raw = result.getRawBytes();
								s = result.getText();
							} else {
								s = "Command Done!";
								raw = s.getBytes();
							}
							FitBarSymbol[] symbols = new FitBarSymbol[1];

							symbols[0] = new FitBarSymbol(
									typeToFlag(result.getFormat()), s, raw, 0);
							FitBarResult barResult = new FitBarResult(
									0, symbols, (int) (t3 - t1),
									2, frameCount);
							if (h != null) {
								Message m = Message.obtain(h,
										this.resultMessageId, 0, 0,
										barResult);
								Bundle b = new Bundle();
								// Without a barcode bitmap, the crop converted by cropToBitmap is
								// attached instead.
								if (this.barcodeBitmap != null) {
									b.putParcelable("barcode_bitmap",
											this.barcodeBitmap);
								} else {
									b.putParcelable(
											"barcode_bitmap",
											cropToBitmap(width, height, image));
								}
								b.putLong("decoding_cost", t3 - t1);
								b.putInt("frames", frameCount);
								b.putInt("fitpass", fitPassCount);
								b.putLong("fitcost", fitFailCost + fitOkCost);
								b.putLong("fitokcost", fitOkCost);
								b.putInt("gpass", gPassCount);
								b.putLong("gcost", gFailCost + gOkCost);
								b.putLong("gokcost", gOkCost);
								m.setData(b);
								m.sendToTarget();
							}
						} else if (h != null) {
							Message.obtain(h, this.errorMessageId,
									Integer.valueOf(1)).sendToTarget();
						}
					} else {
						byte[] image = this.image.data();
						int width = this.image.width();
						int height = this.image.height();
						byte[] res = null;
						int rc = -1;
						int symbol = 0;
						byte[] postData;
						// Blur path: 2D flags try DecodeYuv94 first, and the 1D subset 0x31800
						// runs only when that failed or was not tried. symbol records which
						// decoder produced the result.
						if ((decodeFlags & 0x500003) != 0) {
							res = new byte[1024];
							if (blurDecoder == null) {
								blurDecoder = new BlurDecoder(context, devCode);
							}
							rc = blurDecoder.DecodeYuv94(width, height, width,
									image, res);
							symbol = 2;
							blurDecoder = null;
						}
						if (((decodeFlags & 0x31800) != 0)
								&& (rc < 0)) {
							res = new byte[1024];
							if (blurBars == null) {
								blurBars = new BlurBars(context, devCode);
							}
							int flag = decodeFlags & 0x31800;
							// Bit 31 tells BlurBars the crop is rotated.
							if (rotate90) {
								flag |= 0x80000000;
							}
							Rect box = new Rect(getCropRect());
							// Packs position and size into 16-bit halves: left 100, top 50 gives
							// (100<<16)+50 = 6553650, and 400x300 gives 26214700.
							int offset = (box.left << 16) + box.top;
							int size = (box.width() << 16) + box.height();
							// The first licensed call feeds the packed params instead of the
							// image. On success blurPrimed is set and rc forced to -1, so that
							// frame reports no result.
							if ((licenseLevel > 0) && (!blurPrimed)) {
								byte[] data = new CodeReader(null).pack(getParams());
								rc = blurBars.DecodeYuv(data, 0, 0, 0, 0, 0,
										res);
								if (rc >= 0) {
									blurPrimed = true;
									rc = -1;
								}
							} else {
								rc = blurBars.DecodeYuv(image, width, height,
										offset, size, flag, res);
							}
							blurBars = null;
							symbol = 2048;
						}

						Handler h = this.listener.getHandler();
						// -100 from a decoder is reported as the license failure message.
						if (rc == -100) {
							if (h != null) {
								Message m = Message.obtain(h,
										this.failMessageId,
										3,
										-5, licenseNo);
								m.sendToTarget();
							}
						} else if (rc < 0) {
							if (h != null) {
								Message.obtain(h, this.errorMessageId,
										Integer.valueOf(1)).sendToTarget();
							}
						} else {
							// The result buffer starts with a 4-digit ASCII length followed by the
							// payload, for example "0012" then 12 bytes.
							String s = new String(res, 0, 4);
							int len = Integer.parseInt(s);

							FitBarSymbol[] symbols = new FitBarSymbol[1];
							String str;
							try {
								// Charset fallback: the configured encoding, then UTF-8, then GBK,
								// and null if all three fail.
								str = new String(res, 4, len, this.encoding);
							} catch (Exception e) {
								try {
									str = new String(res, 4, len, "UTF-8");
								} catch (Exception e2) {
									try {
										str = new String(res, 4, len, "GBK");
									} catch (Exception e3) {
										str = null;
									}
								}
							}
							if (trialFrames > 0) {
								trialFrames--;
							}
							if ((trialFrames <= 0)
									&& ((licenseLevel <= 0) || !isNotExpired() || !isWithinFrameLimit())
									&& (h != null)) {
								Message m = Message.obtain(h,
										this.failMessageId,
										3,
										-5, null);
								m.sendToTarget();

							} else {
								postData = new byte[len];
								System.arraycopy(res, 4, postData, 0, len);
								symbols[0] = new FitBarSymbol(
										symbol, str, postData, 0);
								FitBarResult result = new FitBarResult(
										0, symbols, 0,
										3, 0);
								if (h != null) {
									Message m = Message.obtain(h,
											this.resultMessageId,
											0, 0, result);
									m.sendToTarget();
								}
							}
						}
					}
				} else {
					Log.e(tag, "multi-decoding");
					processFrame(this.image.data(), this.image.width(),
							this.image.height());
				}
				// The frame is released and cleared, so getCropRect sees no image until the next
				// decode message.
				if (this.image != null) {
					this.image.reset();
				}
				this.image = null;
			}

			break;
		case 1:
			// Stops this thread's looper, so no later message is handled.
			Looper.myLooper().quit();
			break;
		case 4:
			this.decodeFlags = msg.arg1;
			getParams().setFeatures(this.decodeFlags);
			break;
		case 5:
			this.decodeMode = msg.arg1;
			getParams().setMode(this.decodeMode);
			break;
		case 6:
			this.encoding = (String) msg.obj;
			this.encodings = FitBarEncodings.CreateUserEncodings(this.encoding, "userdefined");
			break;
		// arg1 picks the type group through commandToFlag, arg2 the option, and obj holds the
		// value, which must be an Integer, Boolean or String to match the option or the cast
		// throws.
		case 9: {
			int arg1 = msg.arg1;
			int arg2 = msg.arg2;
			Object obj = msg.obj;
			switch (arg1) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				switch (arg2) {
				case 4:
					applyTypeValue(commandToFlag(arg1), obj == null ? 0 : ((Integer) obj).intValue());
					break;
				case 6: {
					int flag = commandToFlag(arg1);
					boolean value = obj == null ? false : ((Boolean) obj).booleanValue();
					ItemSpec[] types = typesForFlags(flag);
					if (types != null) {
						for (int i = 0; i < types.length; i++) {
							types[i].setCheckEnabled(value);
						}
					}
					break;
				}
				case 7: {
					int flag = commandToFlag(arg1);
					int value = obj == null ? 0 : ((Integer) obj).intValue();
					ItemSpec[] types = typesForFlags(flag);
					if (types != null) {
						for (int i = 0; i < types.length; i++) {
							types[i].setCheckMode(value);
						}
					}
					break;
				}
				case 14: {
					int flag = commandToFlag(arg1);
					int value = obj == null ? 0 : ((Integer) obj).intValue();
					ItemSpec[] types = typesForFlags(flag);
					if (types != null) {
						for (int i = 0; i < types.length; i++) {
							types[i].setMinLength(value);
						}
					}
					break;
				}
				case 15: {
					int flag = commandToFlag(arg1);
					int value = obj == null ? 0 : ((Integer) obj).intValue();
					ItemSpec[] types = typesForFlags(flag);
					if (types != null) {
						for (int i = 0; i < types.length; i++) {
							types[i].setMaxLength(value);
						}
					}
					break;
				}
				case 16: {
					int flag = commandToFlag(arg1);
					int value;
					if (obj == null) {
						value = 0;
					} else {
						value = (Integer) obj;
					}
					ItemSpec[] types = typesForFlags(flag);
					if (types != null) {
						for (int i = 0; i < types.length; i++) {
							types[i].setMaxLength(value);
							types[i].setMinLength(value);
						}
					}
					break;
				}
				case 17: {
					int flag = commandToFlag(arg1);
					boolean value = obj == null ? false : ((Boolean) obj).booleanValue();
					ItemSpec[] types = typesForFlags(flag);
					if (types != null) {
						for (int i = 0; i < types.length; i++) {
							types[i].setStrictMode(value);
						}
					}
					break;
				}
				case 18: {
					int flag = commandToFlag(arg1);
					int value = obj == null ? 0 : ((Integer) obj).intValue();
					ItemSpec[] types = typesForFlags(flag);
					if (types != null) {
						for (int i = 0; i < types.length; i++) {
							types[i].setTolerance(value);
						}
					}
					break;
				}
				case 19: {
					int flag = commandToFlag(arg1);
					boolean value = obj == null ? false : ((Boolean) obj).booleanValue();
					ItemSpec[] types = typesForFlags(flag);
					if (types != null) {
						for (int i = 0; i < types.length; i++) {
							types[i].setInverseEnabled(value);
						}
					}
					break;
				}
				case 21: {
					int flag = commandToFlag(arg1);
					int value = obj == null ? 0 : ((Integer) obj).intValue();
					ItemSpec[] types = typesForFlags(flag);
					if (types != null) {
						for (int i = 0; i < types.length; i++) {
							types[i].setMinModule(value);
						}
					}
					break;
				}
				case 22: {
					int flag = commandToFlag(arg1);
					int value = obj == null ? 0 : ((Integer) obj).intValue();
					ItemSpec[] types = typesForFlags(flag);
					if (types != null) {
						for (int i = 0; i < types.length; i++) {
							types[i].setMaxModule(value);
						}
					}
					break;
				}
				case 23: {
					int flag = commandToFlag(arg1);
					int value = obj == null ? 0 : ((Integer) obj).intValue();
					ItemSpec[] types = typesForFlags(flag);
					if (types != null) {
						for (int i = 0; i < types.length; i++) {
							types[i].setMinMargin(value);
						}
					}
					break;
				}
				case 24: {
					int flag = commandToFlag(arg1);
					int value = obj == null ? 0 : ((Integer) obj).intValue();
					ItemSpec[] types = typesForFlags(flag);
					if (types != null) {
						for (int i = 0; i < types.length; i++) {
							types[i].setMaxMargin(value);
						}
					}
					break;
				}
				case 28: {
					int flag = commandToFlag(arg1);
					String value = (String) obj;
					ItemSpec[] types = typesForFlags(flag);
					if (types != null) {
						for (int i = 0; i < types.length; i++) {
							types[i].setPattern(value);
						}
					}
					break;
				}
				case 35:
					setTypeEnabled(commandToFlag(arg1), obj == null ? false : ((Boolean) obj).booleanValue());
					break;
				case 36: {
					int flag = commandToFlag(arg1);
					int value;
					if (obj == null) {
						value = 0;
					} else {
						value = (Integer) obj;
					}
					ItemSpec[] types = typesForFlags(flag);
					if (types != null) {
						for (int i = 0; i < types.length; i++) {
							types[i].setMinMargin(value);
							types[i].setMaxMargin(value);
						}
					}
					break;
				}
				case 37: {
					int flag = commandToFlag(arg1);
					int value;
					if (obj == null) {
						value = 0;
					} else {
						value = (Integer) obj;
					}
					ItemSpec[] types = typesForFlags(flag);
					if (types != null) {
						for (int i = 0; i < types.length; i++) {
							types[i].setMinModule(value);
							types[i].setMaxModule(value);
						}
					}
					break;
				}
				default:
					break;
				}
				break;
			case 23:
				// Log levels come as decimal strings. Unparsable text sets the level to 0.
				if (arg2 == 40) {
					try {
						logLevel = Integer.parseInt((String) obj);
					} catch (Exception e) {
						logLevel = 0;
					}
				} else if (arg2 == 42) {
					try {
						FitLog.logLevel = Integer.parseInt((String) obj);
					} catch (Exception e) {
						FitLog.logLevel = 0;
					}
				} else if (arg2 == 43) {
					try {
						FitLog.fileLevel = Integer.parseInt((String) obj);
					} catch (Exception e) {
						FitLog.fileLevel = 0;
					}
				} else if (arg2 == 44) {
					Log.e("DecodeHandler", "Set license debug");
					debugLicense = 1;
				}
				break;
			default:
				break;
			}
			break;
		}
		case 10:
			this.formatCode = msg.arg1;
			this.formatName = ((String) msg.obj);
			break;
		// arg1 packs crop left and right in its high and low 16 bits, arg2 packs top and bottom.
		// For example (100<<16)|500 gives left 100 and right 500.
		case 11: {
			int arg1 = msg.arg1;
			int arg2 = msg.arg2;
			Rect bounds = (Rect) msg.obj;
			// arg1 and arg2 pack left/right and top/bottom as high/low 16 bits.
			Rect crop = new Rect((arg1 & ~0xFFFF) >> 16, (arg2 & ~0xFFFF) >> 16, arg1 & 0xFFFF, arg2 & 0xFFFF);
			// An inverted or negative bounds edge zeroes both edges on that axis.
			this.boundsRect = bounds;
			if ((this.boundsRect.left < 0)
					|| (this.boundsRect.left > this.boundsRect.right)) {
				this.boundsRect.left = 0;
				this.boundsRect.right = 0;
			}
			if ((this.boundsRect.right < 0)
					|| (this.boundsRect.right < this.boundsRect.left)) {
				this.boundsRect.right = 0;
				this.boundsRect.left = 0;
			}
			if ((this.boundsRect.top < 0)
					|| (this.boundsRect.top > this.boundsRect.bottom)) {
				this.boundsRect.top = 0;
				this.boundsRect.bottom = 0;
			}
			if ((this.boundsRect.bottom < 0)
					|| (this.boundsRect.bottom < this.boundsRect.top)) {
				this.boundsRect.bottom = 0;
				this.boundsRect.top = 0;
			}
			this.cropRect = crop;
			// Crop edges outside the bounds are replaced by the bounds edges.
			if ((this.cropRect.left < this.boundsRect.left)
					|| (this.cropRect.left >= this.boundsRect.right)) {
				this.cropRect.left = this.boundsRect.left;
			}
			if ((this.cropRect.right < this.cropRect.left)
					|| (this.cropRect.right < this.boundsRect.left)) {
				this.cropRect.right = this.boundsRect.right;
			}
			if ((this.cropRect.top < this.boundsRect.top)
					|| (this.cropRect.top >= this.boundsRect.bottom)) {
				this.cropRect.top = this.boundsRect.top;
			}
			if ((this.cropRect.bottom < this.cropRect.top)
					|| (this.cropRect.bottom < this.boundsRect.top)) {
				this.cropRect.bottom = this.boundsRect.bottom;
			}
			// Scale is crop size over bounds size, for example 400 over 800 gives 0.5. It is 1
			// when either size is zero or both are equal.
			int width = this.cropRect.width();
			int cwidth = this.boundsRect.width();
			if ((width != 0) && (width != cwidth) && (cwidth != 0)) {
				this.scaleX = (float) width / cwidth;
			} else
				this.scaleX = 1.0F;
			int height = this.cropRect.height();
			int cheight = this.boundsRect.height();
			if ((height != 0) && (height != cheight)
					&& (cheight != 0)) {
				this.scaleY = (float) height / cheight;
			} else
				this.scaleY = 1.0F;
			break;
		}
		case 12:
		// This what code 23 is ignored. Log settings arrive through code 9 with arg1 23.
		case 23:
			break;
		case 13:
			this.encodings = ((FitBarEncodings) msg.obj);
			this.encoding = this.encodings.encoding();
			break;
		case 14:
			this.clipRegion = ((Rect) msg.obj);
			break;
		// With no text, the full loadLicense sequence runs and a new license name is pushed into
		// the params. With text, that text is parsed as if from the sdcard and is not validated
		// until sendLicenseStatus.
		case 15:
			if (msg.obj == null) {
				if (logLevel >= 3) {
					FitLog.debug(tag, "request license checking...");
				}
				loadLicense(this.context);
				sendLicenseStatus();
				if (licenseLevel > 0) {
					getParams().setName(licenseNo);
				}
				break;
			}
			if (logLevel >= 3) {
				FitLog.debug(tag, "licene checking with specified string.");
			}
			licenseSource = sourceSdcard;
			parseLicense(this.context, (String) msg.obj);
			sendLicenseStatus();
			break;
		case 16:
			if (msg.obj != null) {
				serverUrl = (String) msg.obj;
			}
			loadLicense(this.context);
			sendLicenseStatus();
			break;
		// arg2 picks the setting: 0 rotation (enabled when arg1 is 0), 1 extended scan, 2 crop
		// mode, 3 crop divisor.
		case 17:
			if (msg.arg2 == 0) {
				this.rotate90 = (msg.arg1 == 0);
			} else if (msg.arg2 == 1) {
				this.extendedScan = (msg.arg1 == 1);
			} else if (msg.arg2 == 2) {
				this.cropMode = msg.arg1;
			} else if (msg.arg2 == 3) {
				this.cropDivisor = msg.arg1;
			}
			break;
		case 18:
			this.enabledFlags = msg.arg1;
			setTypeEnabled(msg.arg1, true);
			break;
		case 19:
			this.extraFlags = msg.arg1;
			break;
		case 20:
			applyTypeValue(msg.arg1, msg.arg2);
			break;
		case 21:
			// Mode 7 turns on deep scan; any other mode clears the scan hints.
			this.requestedMode = msg.arg1;
			if (msg.arg1 == 7)
				this.multiLevel = 1;
			else {
				this.multiLevel = 0;
			}
			applyEncodings(this.encoding);
			break;
		case 22:
			// Paths that report results call listener.getHandler(), so setContext must supply a
			// listener before further frames.
			this.listener = null;
			break;
		default: {
			int what = msg.what;
			int arg1 = msg.arg1;
			int arg2 = msg.arg2;
			switch (arg1) {
			case 0:
				// For what 2 or 3, arg1 0 clears the arg2 bits from decodeFlags and arg1 3 sets
				// them. The params always receive the current mask.
				if (what == 2 || what == 3 || what == 4) {
					this.decodeFlags &= ~arg2;
				}
				getParams().setFeatures(this.decodeFlags);
				break;
			case 3:
				if (what == 2 || what == 3 || what == 4) {
					this.decodeFlags |= arg2;
				}
				getParams().setFeatures(this.decodeFlags);
				break;
			default:
				break;
			}
			break;
		}
		}
	}

	/**
	 * Replaces only the context, the listener and the five message ids, leaving decoding and
	 * license state as they are.
	 */
	public void setContext(Context mContext, FitBarDecodeListener delegate) {
		this.context = mContext;
		this.listener = delegate;
		this.resultMessageId = delegate.getUserMessageID(0);
		this.errorMessageId = delegate.getUserMessageID(1);
		this.messageId2 = delegate.getUserMessageID(2);
		this.failMessageId = delegate.getUserMessageID(3);
		this.messageId4 = delegate.getUserMessageID(4);
	}

	/**
	 * Sets every per-instance decoding field. License setup runs only while the shared
	 * licenseLevel is not positive, so a later instance reuses an existing license. The setup
	 * resets license fields to trial defaults, gathers device identifiers, moves or reloads the
	 * serial, loads the license and reports its status.
	 */
	@Override
	public void setParams(Context mContext, FitBarDecodeListener delegate,
			int flags, int mode, String encode, String devcode, IFitBarDecoding ref) {
		if (logLevel > 3) {
			FitLog.debug(tag, "Setting decoding params.");
		}
		this.context = mContext;
		this.listener = delegate;
		devCode = devcode;
		this.resultMessageId = delegate.getUserMessageID(0);
		this.errorMessageId = delegate.getUserMessageID(1);
		this.messageId2 = delegate.getUserMessageID(2);
		this.failMessageId = delegate.getUserMessageID(3);
		this.messageId4 = delegate.getUserMessageID(4);
		this.decodeFlags = flags;
		this.decodeMode = mode;
		this.encoding = encode;
		this.enabledFlags = 0;
		this.extraFlags = 0;
		this.multiLevel = 0;
		this.requestedMode = 0;

		this.boundsRect = new Rect(0, 0, 0, 0);
		this.cropRect = new Rect(0, 0, 0, 0);
		this.scaleX = 1.0F;
		this.scaleY = 1.0F;

		this.formatCode = 0;
		this.formatName = null;
		this.image = null;
		this.clipRegion = null;
		this.encodings = FitBarEncodings.CreateUserEncodings(
				encode, "userdefined");
		this.decoding = ref;
		this.reader = null;
		if (licenseLevel <= 0) {
			if (logLevel > 3) {
				FitLog.debug(tag, "Initializing License");
			}
			licenseSource = sourceNone;
			licenseLevel = 0;
			frameLimit = 100;
			// 202755 is 0x31803: the 2D bits plus the 1D subset used by BlurBars.
			codeTypes = 202755;
			edition = 0;
			developerLic = "";
			runtimeLic = "";
			didPart1 = "";
			didCheck = "";
			didPart3 = "";
			didPart2 = "";
			didText = "";
			didKeys = null;
			didKeyLength = 0;
			expireDate = 0;
			installDate = 0;
			packageName = context.getPackageName();
			salt = "FitQR(r) Decoding SDK for Android ExampleCorp";
			deviceId = collectDeviceInfo(context);
			licenseChanged = false;
			// A serial found on the sdcard is moved into private storage and the serial file
			// recreated. Otherwise the earlier private copy is used.
			if (loadSerialFromSdcard(context)) {
				createSerialFileOrSkip(context);
			} else {
				loadSerialFromPrivateFile(context);
			}
			if (logLevel > 3) {
				FitLog.debug(tag, "Initialized License");
			}
			loadLicense(context);
			sendLicenseStatus();
		}
	}
}
