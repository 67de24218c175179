package com.dranodex.checklist.features.cerberus;

import android.content.Context;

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
        return Result.success();
    }
}
