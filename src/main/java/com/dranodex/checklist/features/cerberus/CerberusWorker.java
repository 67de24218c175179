/*
 * Periodic work that posts a reminder refresh to the main thread, logs and reports success at
 * once; the notification itself is rebuilt later, when the posted task runs.
 */
package com.dranodex.checklist.features.cerberus;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Periodic work that recomputes the Cerberus reminder.
 */
public class CerberusWorker extends Worker {

    public CerberusWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        CerberusManager.refresh();
        Log.d("Checklist/Cerberus", "Refreshed the Cerberus reminder");
        return Result.success();
    }
}
