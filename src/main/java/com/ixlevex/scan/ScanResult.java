package com.ixlevex.scan;

/**
 * One decoded symbol; the public counters and sizes are filled in by the decoder that reports it.
 */
public final class ScanResult {
    private final String text;
    private final byte[] rawBytes;
    private final ItemSpec format;
    /**
     * ZXing's result timestamp, in milliseconds.
     */
    public final long time;

    /**
     * These stay zero unless the reporting decoder fills them.
     */
    public int frames;
    public int fitPass;
    public int gPass;
    public long fitCost;
    public long gCost;
    public long fitOkCost;
    public long gOkCost;
    public int imageWidth;
    public int imageHeight;
    public int regionWidth;
    public int regionHeight;

    /**
     * format is null for a ZXing format that has no type.
     */
    public ScanResult(String text, byte[] rawBytes, ItemSpec format, long time) {
        this.text = text;
        this.rawBytes = rawBytes;
        this.format = format;
        this.time = time;
    }

    public String getText() { return text; }

    /** The symbol's content bytes, or null where the symbol holds no byte data. */
    public byte[] getRawBytes() { return rawBytes; }

    public ItemSpec getFormat() { return format; }
}
