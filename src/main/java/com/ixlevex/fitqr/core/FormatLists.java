package com.ixlevex.fitqr.core;

import com.ixlevex.scan.ItemSpec;

import java.util.Vector;

/**
 * The symbol types that ZXing is asked for: the 1-D ones and the 2-D ones.
 */
final class FormatLists {
	/**
	 * 0x3003ff00 covers every flag from 0x100 to 0x20000 plus 0x10000000 and 0x20000000. 0x4000
	 * has no ZXing format, so BarcodeReader drops it.
	 */
	static final Vector<ItemSpec> oneDFormats = ItemSpec.forFlags(0x3003ff00);

	static final Vector<ItemSpec> twoDFormats = ItemSpec.forFlags(0x500003 | 0x80000C | 0x1000030);
}
