/*
 * Keeps a fixed registry of symbol types, each pairing a bit flag with a ZXing format, together
 * with per-type settings that callers write through the setters and read through the getters. Each
 * constructor call adds its instance to TYPES, so forFlags and forFormat search the types in
 * declaration order. forFlags turns a features word into the types it enables, and forFormat maps
 * a decoded ZXing format back to its type. Because each type is one static instance, a setting
 * changed through any reference is seen by every holder of that type.
 */
package com.ixlevex.scan;

import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * One symbol type: its flag, the ZXing format that decodes it and the settings that the settings
 * record carries for it. Each type is a single shared instance, so a setting holds for every
 * decoder.
 */
public final class ItemSpec {
    // Filled by the constructor, so it must stand before the types.
    private static final Vector<ItemSpec> TYPES = new Vector<ItemSpec>();

    /**
     * Some flags span several bits: 0x500003 has 0x400000, 0x100000, 0x2 and 0x1 set, so forFlags
     * matches it when any one of those bits is in the word.
     */
    public static final ItemSpec TYPE_500003 = new ItemSpec(0x500003, BarcodeFormat.QR_CODE);
    public static final ItemSpec TYPE_80000C = new ItemSpec(0x80000C, BarcodeFormat.DATA_MATRIX);
    public static final ItemSpec TYPE_1000030 = new ItemSpec(0x1000030, BarcodeFormat.PDF_417);
    public static final ItemSpec TYPE_100 = new ItemSpec(0x100, BarcodeFormat.UPC_A);
    public static final ItemSpec TYPE_200 = new ItemSpec(0x200, BarcodeFormat.UPC_E);
    public static final ItemSpec TYPE_400 = new ItemSpec(0x400, BarcodeFormat.EAN_8);
    public static final ItemSpec TYPE_800 = new ItemSpec(0x800, BarcodeFormat.EAN_13);
    public static final ItemSpec TYPE_1000 = new ItemSpec(0x1000, BarcodeFormat.CODE_128);
    public static final ItemSpec TYPE_2000 = new ItemSpec(0x2000, BarcodeFormat.ITF);
    /**
     * forFlags still returns this type, but BarcodeReader.setHints leaves it out of the formats
     * handed to ZXing.
     */
    public static final ItemSpec TYPE_4000 = new ItemSpec(0x4000, null);
    public static final ItemSpec TYPE_8000 = new ItemSpec(0x8000, BarcodeFormat.CODABAR);
    public static final ItemSpec TYPE_10000 = new ItemSpec(0x10000, BarcodeFormat.CODE_39);
    public static final ItemSpec TYPE_20000 = new ItemSpec(0x20000, BarcodeFormat.CODE_93);
    public static final ItemSpec TYPE_10000000 = new ItemSpec(0x10000000, BarcodeFormat.RSS_14);
    public static final ItemSpec TYPE_20000000 = new ItemSpec(0x20000000, BarcodeFormat.RSS_EXPANDED);

    private final int typeId;
    // Null where ZXing has no reader for the type.
    final BarcodeFormat format;

    /**
     * Each setting is written by one setter and read by one getter, and the two can carry
     * different names: setValue writes level, setMinModule writes width, setMaxMargin writes
     * threshold.
     */
    private boolean enabled;
    private int level;
    private boolean validated;
    private int mode;
    private int minimum;
    private int maximum;
    private boolean strict;
    private int tolerance;
    private boolean inverted;
    private int width;
    private int height;
    private int spacing;
    private int threshold;
    private String pattern;

    // No setter changes these.
    private int options;
    private int priority;
    private boolean mirrored;
    private int attempts;
    private int delay;
    private int interval;
    private int timeout;
    /**
     * getRegion hands out this same object, so changes made to it persist in the shared type.
     */
    private final Rect region = new Rect();

    /**
     * Runs during static initialisation, in declaration order, and adding to TYPES here is what
     * registers a type.
     */
    private ItemSpec(int typeId, BarcodeFormat format) {
        this.typeId = typeId;
        this.format = format;
        TYPES.add(this);
    }

    /** The types whose flag shares a bit with flags, in the order they are declared above. */
    public static Vector<ItemSpec> forFlags(int flags) {
        // For example, flags 0x300 give TYPE_100 and TYPE_200, and flags 0 give an empty vector; a
        // new vector is made on each call.
        Vector<ItemSpec> types = new Vector<ItemSpec>();
        for (ItemSpec type : TYPES) {
            if ((type.typeId & flags) != 0) types.add(type);
        }
        return types;
    }

    static ItemSpec forFormat(BarcodeFormat format) {
        for (ItemSpec type : TYPES) {
            // Compares by identity and returns the first match, or null when no type declares the
            // format.
            if (type.format == format) return type;
        }
        return null;
    }

    public int getTypeId() { return typeId; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }

    public void setValue(int value) { this.level = value; }
    public int getLevel() { return level; }

    public void setCheckEnabled(boolean enabled) { this.validated = enabled; }
    public boolean isValidated() { return validated; }

    public void setCheckMode(int mode) { this.mode = mode; }
    public int getMode() { return mode; }

    public void setMinLength(int length) { this.minimum = length; }
    public int getMinimum() { return minimum; }

    public void setMaxLength(int length) { this.maximum = length; }
    public int getMaximum() { return maximum; }

    public void setStrictMode(boolean strict) { this.strict = strict; }
    public boolean isStrict() { return strict; }

    public void setTolerance(int tolerance) { this.tolerance = tolerance; }
    public int getTolerance() { return tolerance; }

    public void setInverseEnabled(boolean inverted) { this.inverted = inverted; }
    public boolean isInverted() { return inverted; }

    public void setMinModule(int size) { this.width = size; }
    public int getWidth() { return width; }

    public void setMaxModule(int size) { this.height = size; }
    public int getHeight() { return height; }

    public void setMinMargin(int margin) { this.spacing = margin; }
    public int getSpacing() { return spacing; }

    public void setMaxMargin(int margin) { this.threshold = margin; }
    public int getThreshold() { return threshold; }

    public void setPattern(String pattern) { this.pattern = pattern; }
    public byte[] getPayload() {
        // Non-null text becomes one byte per char; Java turns chars above U+00FF into '?'.
        return pattern == null ? null : pattern.getBytes(StandardCharsets.ISO_8859_1);
    }

    public int getOptions() { return options; }
    public int getPriority() { return priority; }
    public boolean isMirrored() { return mirrored; }
    public int getAttempts() { return attempts; }
    public int getDelay() { return delay; }
    public int getInterval() { return interval; }
    public int getTimeout() { return timeout; }
    // Never null: RecordWriter writes its four sides.
    public Rect getRegion() { return region; }
}
