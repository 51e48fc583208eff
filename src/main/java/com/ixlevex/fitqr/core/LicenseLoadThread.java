package com.ixlevex.fitqr.core;

import android.content.Context;
import android.os.Handler;

import com.ixlevex.fitqr.IFitBarEngine;

/**
 * Fetches the licence from the server off the decoding thread; when one came, the handler is
 * asked to check the licence again (message 15).
 */
final class LicenseLoadThread extends Thread {
	private final Context context;

	private final Handler handler;

	/**
	 * The engine is taken but not kept.
	 */
	LicenseLoadThread(IFitBarEngine engine, Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void run() {
		// The fetch runs on this thread so the handler's thread is not held up. When fetchLicense
		// reports false, no message is sent.
		if (DecodeHandler.fetchLicense(context)) {
			handler.sendEmptyMessage(15);
		}
	}
}
