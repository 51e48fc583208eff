package com.ixlevex.fitqr;

import android.os.Handler;

/**
 * The app's side of decoding: the handler that receives the results, and the message id that
 * each kind of message is sent under (0 result, 1 error, 2, 3 licence status, 4).
 */
public interface FitBarDecodeListener {
	Handler getHandler();

	/**
	 * Each kind is one of 0 to 4, as listed above.
	 */
	int getUserMessageID(int kind);
}
