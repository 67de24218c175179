// Stand-in for the Wear OS support library's android.support.wearable.view.ConfirmationOverlay.
package android.support.wearable.view;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Shows a confirmation mark over an activity's content. */
public class ConfirmationOverlay {

    public static final int FAILURE_ANIMATION = 1;

    public ConfirmationOverlay setType(int type) {
        // Failure is the only type shown here.
        return this;
    }

    /** Adds the failure mark, a cross, on top of the activity's content. */
    public void showOn(Activity activity) {
        ImageView mark = new ImageView(activity);
        mark.setImageResource(android.R.drawable.ic_delete);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(mark);
    }
}
