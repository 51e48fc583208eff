package com.ixlevex.fitqr;

import android.content.Context;
import android.os.Handler;

/**
 * A decoding engine: set up once with setParams, then driven by messages sent to its handler.
 */
public interface IFitBarEngine {
	/**
	 * flags is a mask of type flags, such as 0x500003; mode 1 decodes through ZXing.
	 */
	void setParams(Context mContext, FitBarDecodeListener delegate, int flags, int mode,
			String encode, String devcode, IFitBarDecoding ref);

	Handler getHandler();
}
