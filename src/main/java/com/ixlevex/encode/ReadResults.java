package com.ixlevex.encode;

/**
 * The symbols that one CodeReader.read found.
 */
public final class ReadResults {
    private final ItemInfo[] items;

    ReadResults(ItemInfo[] items) {
        this.items = items;
    }

    /**
     * Zero when every symbol found was filtered out.
     */
    public int count() {
        return items.length;
    }

    /** Null past the end. */
    public ItemInfo get(int index) {
        return index < items.length ? items[index] : null;
    }
}
