// Stand-in for the Wear OS support library's android.support.wearable.activity.WearableActivity.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

/** An activity that may stay on in ambient mode; nothing here ever enters ambient mode. */
public class WearableActivity extends Activity {

    public void setAmbientEnabled() {
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }
}
