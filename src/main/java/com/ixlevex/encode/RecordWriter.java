/*
 * Builds a flat binary record from settings and copies it out on demand. Setters store values and
 * set dirty, most of them only when the value really changes. serializeTo then runs writeRecord
 * twice, first with a null buffer to measure and then into a cached array, and keeps handing out
 * that cached copy until the next change. writeRecord emits a fixed sequence: header ints,
 * optional extra and label bytes, one block per ItemSpec chosen by setFeatures, seven
 * length-prefixed strings and a name flag.
 */
package com.ixlevex.encode;

import android.graphics.Rect;

import com.ixlevex.scan.ItemSpec;

public final class RecordWriter {
    /**
     * Written as the first int of every record.
     */
    private static final int MAGIC = 0x10003;

    private int         features    = 0;
    private String      name        = null;
    private ItemSpec[]  items       = null;
    private String      category;
    private String      description;
    private String      note;
    private String      source      = null;
    private String      target      = null;
    private String      tag         = null;
    private int         version     = 1;
    private int         alignment   = 0;
    private int         offsetX     = 0;
    /**
     * Packs setMode's choice into bits 16-17 (0x30000) and setScale's value into bits 20-23
     * (0xF00000).
     */
    private int         options     = 0;
    private int         padding     = 0;
    private int         originX     = 0;
    private int         originY     = 0;
    private int         itemsLength = 0;
    private int         extraCount  = 0;
    private byte[]      extraData   = null;
    private int         labelLength = 0;
    private byte[]      labelBytes  = null;
    /**
     * 1 when name is non-null and 0 otherwise; setName keeps it in step, and it is the record's
     * last int.
     */
    private int         hasName     = 0;

    /**
     * True when the cached bytes no longer match the fields; it starts true so the first
     * serializeTo builds the record.
     */
    private boolean     dirty       = true;
    /**
     * May be longer than the record; only its first cacheLength bytes are valid.
     */
    private byte[]      cache       = null;
    private int         cacheLength = 0;

    public RecordWriter() {
        dirty = true;
    }

    // The record is rebuilt into the cache only after a setter changed something.
    final int serializeTo(byte[] buffer, int offset) {
        if (dirty) {
            // The first pass only measures: each writer returns its size and leaves a null buffer
            // untouched.
            int needed = writeRecord(null);
            // The cache grows only when too small, and then to twice the needed size, so later
            // smaller records reuse it; an 84-byte record gets a 168-byte cache.
            if (cache == null || needed > cache.length) {
                cache = null;
                cache = new byte[needed * 2];
            }
            cacheLength = writeRecord(cache);
            dirty = false;
        }
        // A null buffer lets callers ask for the length first; otherwise buffer must hold
        // cacheLength bytes from offset, or System.arraycopy throws.
        if (buffer == null) return cacheLength;
        System.arraycopy(cache, 0, buffer, offset, cacheLength);
        return cacheLength;
    }

    // With a null buffer nothing is written and only the record length is computed.
    private int writeRecord(byte[] buffer) {
        // Layout: eleven header ints (44 bytes), extra bytes if any, label length and bytes, item
        // count and item blocks, seven strings, then hasName. With no items, label or extra data
        // and all strings null, the record is 84 bytes (44 + 4 + 4 + 7×4 + 4).
        int total = 0;

        total += writeInt(buffer, total, MAGIC);
        total += writeInt(buffer, total, features);
        total += writeInt(buffer, total, version);
        total += writeInt(buffer, total, alignment);
        total += writeInt(buffer, total, offsetX);
        total += writeInt(buffer, total, options);
        total += writeInt(buffer, total, padding);
        total += writeInt(buffer, total, originX);
        total += writeInt(buffer, total, originY);
        total += writeInt(buffer, total, itemsLength);
        total += writeInt(buffer, total, extraCount);

        if (extraCount > 0) {
            int n = writeBytes(buffer, total, extraData);
            // A zero from writeBytes makes the whole record return length 0 at once.
            if (n == 0) return n;
            total += n;
        }

        // The label bytes carry no prefix of their own; this length int is what describes them.
        total += writeInt(buffer, total, labelLength);
        if (labelLength > 0) {
            int n = writeBytes(buffer, total, labelBytes);
            if (n == 0) return n;
            total += n;
        }

        int count = items == null ? 0 : items.length;
        total += writeInt(buffer, total, count);

        for (int i = 0; i < count; i++) {
            // Each item block is 20 ints and 5 one-byte booleans, 85 bytes, followed by the
            // payload bytes with no length prefix.
            ItemSpec item = items[i];
            total += writeInt(buffer, total, item.getTypeId());
            total += writeInt(buffer, total, item.getOptions());
            total += writeInt(buffer, total, item.getMinimum());
            total += writeInt(buffer, total, item.getMaximum());
            total += writeInt(buffer, total, item.getLevel());
            total += writeInt(buffer, total, item.getMode());
            total += writeInt(buffer, total, item.getPriority());
            total += writeInt(buffer, total, item.getHeight());
            total += writeInt(buffer, total, item.getWidth());
            total += writeInt(buffer, total, item.getSpacing());
            total += writeInt(buffer, total, item.getTolerance());
            total += writeBoolean(buffer, total, item.isEnabled());
            total += writeBoolean(buffer, total, item.isInverted());
            total += writeBoolean(buffer, total, item.isMirrored());
            total += writeBoolean(buffer, total, item.isValidated());
            total += writeBoolean(buffer, total, item.isStrict());
            total += writeInt(buffer, total, item.getAttempts());
            total += writeInt(buffer, total, item.getDelay());
            total += writeInt(buffer, total, item.getInterval());
            total += writeInt(buffer, total, item.getTimeout());
            total += writeInt(buffer, total, item.getThreshold());
            // getRegion must return a non-null Rect, since its edges are read directly, in left,
            // top, right, bottom order.
            Rect region = item.getRegion();
            total += writeInt(buffer, total, region.left);
            total += writeInt(buffer, total, region.top);
            total += writeInt(buffer, total, region.right);
            total += writeInt(buffer, total, region.bottom);
            total += writeBytes(buffer, total, item.getPayload());
        }

        total += writeString(buffer, total, name);
        total += writeString(buffer, total, category);
        total += writeString(buffer, total, description);
        total += writeString(buffer, total, note);
        total += writeString(buffer, total, source);
        total += writeString(buffer, total, target);
        total += writeString(buffer, total, tag);
        total += writeInt(buffer, total, hasName);

        return total;
    }

    // Big-endian.
    private static int writeInt(byte[] buffer, int offset, int value) {
        if (buffer != null) {
            // Each byte is masked out and shifted down, most significant first, so 0x12345678
            // becomes 12 34 56 78. The zero checks only skip the shift, because a zero byte stays
            // zero; the result is always 4 bytes.
            int high = value & 0xFF000000;
            buffer[offset++] = (byte) (high == 0 ? high : (high >> 24) & 0xFF);
            high = value & 0xFF0000;
            buffer[offset++] = (byte) (high == 0 ? high : high >> 16);
            high = value & 0xFF00;
            buffer[offset++] = (byte) (high == 0 ? high : high >> 8);
            buffer[offset++] = (byte) (value & 0xFF);
        }
        return 4;
    }

    // Length-prefixed ISO-8859-1 text; an empty or null string is written as length 0.
    private static int writeString(byte[] buffer, int offset, String value) {
        byte[] data = null;
        try {
            // If encoding throws, data stays null and the string is written as if it were null.
            if (value != null) data = value.getBytes("ISO-8859-1");
        } catch (Exception e) { }
        int length;
        if (data == null) length = 0; else length = data.length;
        // In the sizing pass the size is the 4-byte prefix plus one byte per character.
        if (buffer == null) { 
            length += 4; 
        } else if (length <= 0 || offset + length > buffer.length) {
            length = writeInt(buffer, offset, 0);
        } else {
            writeInt(buffer, offset, length);
            System.arraycopy(data, 0, buffer, offset + 4, length);
            length += 4;
        }   
        return length;
    }

    /**
     * One byte: 1 for true, 0 for false.
     */
    private static int writeBoolean(byte[] buffer, int offset, boolean value) {
        if (buffer != null) {
            buffer[offset] = (byte) (value ? 1 : 0);
        }
        return 1;
    }

    /**
     * Copies raw bytes with no length prefix and returns their count. It returns 0 when data is
     * null or when the data would not fit after offset. In the sizing pass it returns data's
     * length.
     */
    private static int writeBytes(byte[] buffer, int offset, byte[] data) {
        int length = 0;
        if (data == null) length = 0; else length = data.length;
        if (buffer != null && data != null) {
            if (buffer.length - offset < length) {
                length = 0;
            } else {
                System.arraycopy(data, 0, buffer, offset, data.length);
                length = data.length;
            }
        }
        return length;
    }

    public final void setMode(int mode) {
        // Mode 2 selects 0x10000, mode 4 selects 0x20000, and any other mode clears both bits;
        // 0xfffcffff clears bits 16-17 before the new value is set.
        int value = options & 0x30000;
        int bits = 0;
        if (mode == 2) bits = 0x10000;
        if (mode == 4) bits = 0x20000;
        if (value != bits) {
            dirty = true;
            options &= 0xfffcffff;
            options |= bits;
        }
    }

    public final void setLabel(String text) {
        // dirty is set even when text is null, which keeps the previous label.
        dirty = true;
        if (text != null) try {
            byte[] b = text.getBytes("iso-8859-1");
            this.labelLength = b.length;
            this.labelBytes = b;
        } catch (Exception e) { }
    }

    public final void setScale(int scale) {
        int n = options & 0xf00000;
        // Only the low four bits of scale are kept. For example, scale 0x13 gives 3 << 20 =
        // 0x300000, and 0xff0fffff clears bits 20-23 first.
        int v = (scale & 0xf) << 20;
        if (n != v) {
            dirty = true;
            options &= 0xff0fffff;
            options |= v;
        }
    }

    public final void setName(String name) {
        // Skips when both are null or equal; otherwise the name and its hasName flag change
        // together.
        if (name != null || this.name != null) {
            if (name == null || !name.equals(this.name)) {
                dirty = true;
                this.name = name;
                if (this.name != null) {
                    this.hasName = 1;
                } else {
                    this.hasName = 0;
                }
            }
        }
    }

    public final void setFeatures(int features) {
        if (this.features != features) {
            dirty = true;
            this.features = features;
            // The unmasked value is still written in the header, but items come only from the bits
            // in 0x3003FF15. For example, 0x2 changes features and marks dirty, yet yields no
            // items.
            features &= 0x3003ff15;
            int count = 0;
            int mask = 1;
            // The mask has 15 set bits, which match the 15 checks below, so idx never runs past
            // count.
            for (int i = 0; i < 32; i++, mask <<= 1) {
                if ((features & mask) != 0) count++;
            }
            // When no masked bit is set the record holds no items.
            if (count != 0) {
                this.items = new ItemSpec[count];
            } else {
                this.items = null;
                return;
            }

            // Items are filled in this fixed order, not ascending bit order (0x400 comes before
            // 0x200). For example, 0x205 gives TYPE_500003, TYPE_80000C, TYPE_200.
            int idx = 0;
            if ((features & 0x1) != 0) this.items[idx++] = ItemSpec.TYPE_500003;
            if ((features & 0x4) != 0) this.items[idx++] = ItemSpec.TYPE_80000C;
            if ((features & 0x10) != 0) this.items[idx++] = ItemSpec.TYPE_1000030;
            if ((features & 0x400) != 0) this.items[idx++] = ItemSpec.TYPE_400;
            if ((features & 0x200) != 0) this.items[idx++] = ItemSpec.TYPE_200;
            if ((features & 0x8000) != 0) this.items[idx++] = ItemSpec.TYPE_8000;
            if ((features & 0x100) != 0) this.items[idx++] = ItemSpec.TYPE_100;
            if ((features & 0x800) != 0) this.items[idx++] = ItemSpec.TYPE_800;
            if ((features & 0x1000) != 0) this.items[idx++] = ItemSpec.TYPE_1000;
            if ((features & 0x10000) != 0) this.items[idx++] = ItemSpec.TYPE_10000;
            if ((features & 0x20000) != 0) this.items[idx++] = ItemSpec.TYPE_20000;
            if ((features & 0x2000) != 0) this.items[idx++] = ItemSpec.TYPE_2000;
            if ((features & 0x4000) != 0) this.items[idx++] = ItemSpec.TYPE_4000;
            if ((features & 0x10000000) != 0) this.items[idx++] = ItemSpec.TYPE_10000000;
            if ((features & 0x20000000) != 0) this.items[idx] = ItemSpec.TYPE_20000000;
        }
    }

    public final void setCategory(String category) {
        // Uses the same null-safe change check as setName, with no flag, so equal or both-null
        // values leave dirty alone.
        if (category != null || this.category != null) {
            if (category == null || !category.equals(this.category)) {
                this.category = category;
                dirty = true;
            }
        }
    }

    public final void setDescription(String desc) {
        if (desc != null || this.description != null) {
            if (desc == null || !desc.equals(this.description)) {
                this.description = desc;
                dirty = true;
            }
        }
    }

    public final void setNote(String note) {
        if (note != null || this.note != null) {
            if (note == null || !note.equals(this.note)) {
                dirty = true;
                this.note = note;
            }
        }
    }

    public final void setSource(String source) {
        // writeRecord writes source, target and tag after note, in that order, each with a 4-byte
        // length prefix.
        if (source != null || this.source != null) {
            if (source == null || !source.equals(this.source)) {
                this.source = source;
                dirty = true;
            }
        }
    }

    public final void setTarget(String target) {
        if (target != null || this.target != null) {
            if (target == null || !target.equals(this.target)) {
                this.target = target;
                dirty = true;
            }
        }
    }

    public final void setTag(String tag) {
        if (tag != null || this.tag != null) {
            if (tag == null || !tag.equals(this.tag)) {
                dirty = true;
                this.tag = tag;
            }
        }
    }
}
