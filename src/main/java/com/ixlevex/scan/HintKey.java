package com.ixlevex.scan;

/**
 * Keys of the hints that BarcodeReader.setHints takes: FORMATS holds a collection of ItemSpec
 * types, CHARSET the name of the text encoding; DEEP_SCAN and FULL_SCAN ask for a slower, more
 * thorough search.
 */
public enum HintKey {
    FORMATS,
    CHARSET,
    /**
     * For these two keys only presence matters; BarcodeReader ignores their values.
     */
    DEEP_SCAN,
    FULL_SCAN
}
