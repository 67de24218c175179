// Stand-in for the Wear OS library's com.google.android.wearable.intent.RemoteIntent.
package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

/** Starts an activity on the paired device; no paired device answers here, so it always fails. */
public class RemoteIntent {

    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver) {
        resultReceiver.send(RESULT_FAILED, null);
    }
}
