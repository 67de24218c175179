package com.dranodex.checklist.smartwatch;

import android.content.Context;

import com.dranodex.checklist.R;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

/** Registers the extension with the SmartWatch host under the app's name and the service's key. */
public class ChecklistRegistrationInformation extends RegistrationInformation {

    public ChecklistRegistrationInformation(Context context) {
        super(context.getString(R.string.app_name), "com.dranodex.checklist");
    }
}
