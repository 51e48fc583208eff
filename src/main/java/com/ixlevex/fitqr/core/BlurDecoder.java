/*
 * Loads a second native library, which provides DecodeYuv94, in the same way BlurBars does: a
 * one-time static guard, a rebuild when the file's length differs from 1179648, XOR of at most the
 * first 512 bytes with a key derived from the PID, then System.load. Only the two-argument
 * constructor triggers loading.
 */
package com.ixlevex.fitqr.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipFile;

public class BlurDecoder {

	private static String tag = BlurDecoder.class.getSimpleName();
	private static boolean loaded = false;

	/**
	 * Loads nothing, so DecodeYuv94 on such an instance works only after a two-argument
	 * constructor has loaded the library in this process.
	 */
	public BlurDecoder() {
	}

	public BlurDecoder(Context context, String PID) {
		loadLibrary(context, "/data/data/" + context.getPackageName()
				+ "//libfitqrcodej3.so", "fitqr2.dat", PID);
	}

	/**
	 * Same ELF-style hash as in BlurBars; the result always has its top four bits cleared.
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
	 * Bound to the library loaded by loadLibrary; calling it earlier throws UnsatisfiedLinkError.
	 */
	public native int DecodeYuv94(int w, int h, int padding, byte[] input,
			byte[] output);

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
			FitLog.debug(tag, "===loading " + path);
			String zip = context.getPackageCodePath();
			File fp = new File(path);

			// Any other length, or a missing file, triggers a fresh copy from the asset before
			// loading.
			if (!fp.exists() || !fp.isFile() || 1179648 != fp.length()) {
				FitLog.debug(tag, "Update file " + path);
				ZipFile zf = null;
				FileOutputStream out = null;
				try {
					zf = new ZipFile(zip);
					InputStream in = zf.getInputStream(zf
							.getEntry("assets/" + assets));
					out = new FileOutputStream(new File(path));
					byte[] buf = new byte[1024];
					int len = in.read(buf, 0, 1024);
					// Caps the transformed range at 512 bytes of the first read; later reads are
					// written unchanged.
					int klen = (len > 512 ? 512 : len);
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
				// Runs even if the copy failed, so whatever file is at path, if any, is loaded.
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
					FitLog.error(tag, e.getMessage());
					ret = false;
				} catch (Error e1) {
					FitLog.error(tag, "load library failed.");
					ret = false;
				} catch (Exception e) {
					FitLog.error(tag, "load library failed.");
					ret = false;
				}

			}

		}
		// False only when this call's System.load failed; an already loaded library returns true.
		return ret;
	}

	/**
	 * The four key bytes repeat to length n; the top byte's high nibble is always 5 because the
	 * hash's top nibble is zero.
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
