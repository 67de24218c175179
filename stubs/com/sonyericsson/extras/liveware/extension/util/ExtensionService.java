// Stands in for the Sony SmartWatch host's extension library (ExtensionService), which no registry serves;
// written from its callers, not from the maker's code. The host's intents are handled in-process.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

/**
 * The extension's service: the host's intents (register, start, tap, stop), handed on by the extension's
 * receiver, reach it through onStartCommand.
 */
public abstract class ExtensionService extends Service {

    public static final String ACTION_REGISTER = "com.sonyericsson.extras.liveware.extension.REGISTER";
    public static final String ACTION_START = "com.sonyericsson.extras.liveware.extension.START";
    public static final String ACTION_TAP = "com.sonyericsson.extras.liveware.extension.TAP";
    public static final String ACTION_STOP = "com.sonyericsson.extras.liveware.extension.STOP";
    public static final String EXTRA_HOST_PACKAGE = "host_package";

    private RegistrationInformation registration;
    private ControlExtension control;

    public ExtensionService(String extensionKey) {
    }

    protected abstract RegistrationInformation getRegistrationInformation();

    protected abstract boolean keepRunningWhenConnected();

    public abstract ControlExtension createControlExtension(String hostAppPackageName);

    /** The control running on the host's watch, or null. */
    public ControlExtension getControlExtension() {
        return control;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_REGISTER.equals(action)) {
            registration = getRegistrationInformation();
        } else if (ACTION_START.equals(action)) {
            control = createControlExtension(intent.getStringExtra(EXTRA_HOST_PACKAGE));
            control.onResume();
        } else if (ACTION_TAP.equals(action) && control != null) {
            control.onTap();
        } else if (ACTION_STOP.equals(action) && control != null) {
            control.onPause();
            control = null;
        }
        if (control == null && !keepRunningWhenConnected()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
