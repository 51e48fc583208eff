/*
 * Prepares and loads the native library that supplies DecodeYuv. Constructing an instance runs
 * loadLibrary, which works once per process through the static loaded flag. If the target file
 * under the app's data directory is missing or has the wrong length, it copies the named asset out
 * of the app package, XORing its first bytes with a key that expandKey derives from the PID
 * through hashString, and then calls System.load. The native method works only after a load has
 * succeeded, and the constructor discards loadLibrary's result.
 */
package com.ixlevex.fitqr.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipFile;

public class BlurBars {

	private static String tag = BlurBars.class.getSimpleName();
	/**
	 * Set only after System.load succeeds, so a failed load is tried again by the next
	 * constructor, while a successful one makes later instances skip both the copy and the load.
	 */
	private static boolean loaded = false;

	public BlurBars(Context context, String PID) {
		loadLibrary(
				context,
				"/data/data/" + context.getPackageName()
						+ "//libfitqrcodej4.so", "fitqr3.dat", PID);
	}

	/**
	 * Returns the ELF-style hash of the string's bytes in the default charset: each step shifts
	 * left by 4 and adds a byte, and any of the top four bits that get set are folded back by XOR
	 * into bits 4 to 7 and then cleared, so the result's top nibble is always zero. For example,
	 * "A" (0x41) hashes to 0x41.
	 */
	private static int hashString(String str) {
		// ELF hash
		byte[] buf = str.getBytes();
		int h = 0;
		for (int i = 0; i < buf.length; i++) {
			int r = (h << 4) + (buf[i] & 0xff);
			int high = 0xf0000000 & r;
			if (high != 0) {
				r ^= high >> 24 & 0xff;
			}
			h = r & ~high;
		}
		return h;
	}

	/**
	 * Provided by the library that loadLibrary loads; calling it before a successful load throws
	 * UnsatisfiedLinkError.
	 */
	public native int DecodeYuv(byte[] imgdata, int w, int h, int outputLen,
			int lowerThreshold, int vet_avg, byte[] output);

	/**
	 * XORs the first nlen bytes of buffer in place, cycling through key; nlen must not exceed
	 * buffer.length, and an empty key with nlen above 0 throws.
	 */
	private static void xorWithKey(byte[] buffer, int nlen, byte[] key) {
		int klen = key.length;
		int idx = 0;
		for (int i = 0; i < nlen; i++) {
			buffer[i] = (byte) ((int) (buffer[i] ^ key[idx]) & 0xff);
			idx++;
			if (idx == klen) {
				idx = 0;
			}
		}
	}

	private static boolean loadLibrary(Context context, String path,
			String assets, String PID) {
		boolean ret = true;
		if (!loaded) {
			FitLog.debug(tag, "loading " + path);
			String zip = context.getPackageCodePath();
			File fp = new File(path);

			// A file of any length other than 182756, or a missing one, is rebuilt from the asset;
			// one of that length is loaded as is.
			if (!fp.exists() || !fp.isFile() || 182756 != fp.length()) {
				FitLog.debug(tag, "Update file " + path);
				ZipFile zf = null;
				FileOutputStream out = null;
				try {
					zf = new ZipFile(zip);
					InputStream in = zf.getInputStream(zf
							.getEntry("assets/" + assets));
					out = new FileOutputStream(new File(path));
					byte[] buf = new byte[1024];
					// Only the bytes returned by this first read are transformed, at most 512, and
					// later chunks are copied unchanged; an empty asset gives len -1, so expandKey
					// is asked for -1 bytes, throws, and the catch handles it.
					int len = in.read(buf, 0, 1024);
					int klen = (len > 512 ? 512 : len);
					// expandKey appends the same suffix again, so the string it hashes is PID
					// followed by that suffix twice.
					xorWithKey(buf, klen,
							expandKey(PID + "fitqrsdk", klen));
					while (len > 0) {
						out.write(buf, 0, len);
						len = in.read(buf, 0, 1024);
					}
					out.close();
					in.close();
				} catch (Exception e) {
					FitLog.error(tag, e.getMessage());
					// A copy that failed midway leaves a partial file, which is removed so that it
					// is not loaded.
					if (out != null) {
						fp.delete();
					}
				} finally {
					try {
						if (zf != null) {
							zf.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (Exception e) {
					}
				}
				// Loading is attempted even if the copy failed, so a stale file may be loaded.
				try {
					System.load(path);
					loaded = true;
				} catch (UnsatisfiedLinkError e) {
					FitLog.error(tag, e.getMessage());
					ret = false;
				}

			} else {
				try {
					System.load(path);
					loaded = true;
				} catch (UnsatisfiedLinkError e) {
					FitLog.error(tag, "so file not found!");
					ret = false;
				} catch (Error e1) {
					FitLog.error(tag, "so file not found!");
					ret = false;
				} catch (Exception e) {
					FitLog.error(tag, "so file not found!");
					ret = false;
				}

			}

		}
		// True when the library was loaded earlier or in this call; false only when System.load
		// failed here.
		return ret;
	}

	/**
	 * Repeats the four big-endian bytes of (hash XOR 0x5aa555aa) to fill n bytes; for n = 6 the
	 * result is k0 k1 k2 k3 k0 k1. Since the hash's top nibble is zero, the first key byte always
	 * has high nibble 5.
	 */
	private static byte[] expandKey(String PID, int n) {
		byte[] result = new byte[n];
		int key = hashString(PID + "fitqrsdk");
		key ^= 0x5aa555aa;
		byte[] k = new byte[4];
		int m = 0;
		k[(m++)] = (byte) (key >> 24 & 0xFF);
		k[(m++)] = (byte) (key >> 16 & 0xFF);
		k[(m++)] = (byte) (key >> 8 & 0xFF);
		k[(m++)] = (byte) (key & 0xFF);
		int km = 0;
		for (int i = 0; i < n; i++) {
			result[i] = k[(km++)];
			if (km == 4) {
				km = 0;
			}
		}
		return result;
	}
}
