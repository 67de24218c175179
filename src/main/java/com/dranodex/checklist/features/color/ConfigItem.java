package com.dranodex.checklist.features.color;

/**
 * The colour chosen for one item, keyed by the item's database id.
 */
public class ConfigItem {

    public long itemId;
    public int color;

    public ConfigItem(long itemId, int color) {
        this.itemId = itemId;
        this.color = color;
    }
}
