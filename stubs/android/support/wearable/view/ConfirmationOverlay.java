// Stand-in for the Wear OS support library's android.support.wearable.view.ConfirmationOverlay.
package android.support.wearable.view;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Shows a confirmation mark over an activity's content for a moment. */
public class ConfirmationOverlay {

    public static final int FAILURE_ANIMATION = 1;

    // How long the mark stays, as the real overlay's animation
    private static final long DURATION_MILLIS = 1000;

    public ConfirmationOverlay setType(int type) {
        // Failure is the only type shown here.
        return this;
    }

    /** Adds the failure mark, a cross, on top of the activity's content and takes it away after a moment. */
    public void showOn(Activity activity) {
        final ImageView mark = new ImageView(activity);
        mark.setImageResource(android.R.drawable.ic_delete);
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(mark);
        mark.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(mark);
            }
        }, DURATION_MILLIS);
    }
}
