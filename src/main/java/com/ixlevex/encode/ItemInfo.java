/*
 * Holds one encoded item's parameters and its raw and processed byte arrays. The fields are
 * package-private with no setters, so only code in com.ixlevex.encode can assign them; the getters
 * read them back, and size and getOrigin wrap coordinate pairs in new Point objects.
 */
package com.ixlevex.encode;

import android.graphics.Point;

public final class ItemInfo {
    int rank;
    int type;
    int quality;
    int colorSpace;
    int reserved = 0;
    int originX;
    int originY;
    int level;
    int flags;
    int count;
    int offset = 0;
    int left;
    int depth;
    int channels;
    int stride;
    int pitch;
    /**
     * Both arrays start null, and their getters return the stored arrays themselves, not copies.
     */
    byte[] rawData = null;
    byte[] processedData = null;

    public byte[] getRawData() {
        return this.rawData;
    }

    public byte[] getProcessedData() {
        return this.processedData;
    }

    public int getType() {
        return this.type;
    }

    // The module matrix's width and height: stride modules a row, count rows.
    public Point size() {
        return new Point(this.stride, this.count);
    }

    public Point getOrigin() {
        return new Point(this.originX, this.originY);
    }
}
