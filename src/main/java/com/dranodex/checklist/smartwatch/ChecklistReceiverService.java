/*
 * Runs the smartwatch extension for the checklist. The receiver's forwarded intents start this
 * service. The base ExtensionService is supplied with the app's registration details and, per host
 * app package, a checklist control extension.
 */
package com.dranodex.checklist.smartwatch;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

public class ChecklistReceiverService extends ExtensionService {

    public ChecklistReceiverService() {
        super("com.dranodex.checklist");
    }

    @Override
    protected RegistrationInformation getRegistrationInformation() {
        // A fresh registration object is built on each call, bound to this service as its context.
        return new ChecklistRegistrationInformation(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected boolean keepRunningWhenConnected() {
        // Returning false means the base service is not asked to stay running while a host is
        // connected.
        return false;
    }

    // Creates the control extension for the given host app.
    @Override
    public ControlExtension createControlExtension(String hostAppPackageName) {
        return new ChecklistControlExtension(this, hostAppPackageName);
    }
}
