package com.dranodex.checklist.features.recurring;

/**
 * An item that comes back unchecked on each run of RecurringWorker; data is the item's name.
 */
public class RecurringTask {

    public long itemId;
    public String data;

    public RecurringTask(long itemId, String data) {
        this.itemId = itemId;
        this.data = data;
    }
}
