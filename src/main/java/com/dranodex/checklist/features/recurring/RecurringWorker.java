/*
 * Opens the database and walks the checklists by position from 0 up to their count. For each one
 * it selects it as current and unchecks every checked item whose id appears in
 * ChecklistApp.recurringTasks, then refreshes the widget. A database failure ends the run with
 * failure before the widget refresh.
 */
package com.dranodex.checklist.features.recurring;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dranodex.checklist.ChecklistApp;
import com.dranodex.checklist.data.ChecklistDatabase;
import com.dranodex.checklist.data.ChecklistItem;

import java.sql.SQLException;

/**
 * Periodic work: every checked item with a recurring task, in any checklist, becomes unchecked again.
 */
public class RecurringWorker extends Worker {

    public RecurringWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        ChecklistDatabase db = new ChecklistDatabase(getApplicationContext());
        try {
            db.open();
            // Only the count is needed; positions 0 to count-1 are then selected one by one.
            int count = db.getChecklistNames().size();
            for (int checklist = 0; checklist < count; checklist++) {
                db.setCurrentChecklist(checklist);
                for (ChecklistItem item : db.getItems()) {
                    // 1: unchecked, 0: checked
                    if (item.getStatus() == 0 && isRecurring(item.getId())) {
                        // setItemStatus addresses items by position within the current checklist,
                        // which is why the loop switches the current checklist first.
                        db.setItemStatus(item.getPosition(), 1);
                        Log.d("Checklist/Recurring", "Unchecked recurring item " + item);
                    }
                }
            }
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
            return Result.failure();
        }
        ChecklistApp.refreshWidget();
        return Result.success();
    }

    /**
     * Linear scan of the shared task list for each checked item.
     */
    private static boolean isRecurring(long itemId) {
        for (RecurringTask task : ChecklistApp.recurringTasks) {
            if (task.itemId == itemId) {
                return true;
            }
        }
        return false;
    }
}
