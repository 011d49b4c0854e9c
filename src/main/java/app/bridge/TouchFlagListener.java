/*
 * Touch filter that swallows events flagged as arriving through a partly obscured window; the flag
 * is checked only on API 29 and later, and elsewhere every touch passes through.
 */
package app.bridge;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;



public final class TouchFlagListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Consume touches while another window partially obscures this one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (motionEvent.getFlags() & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0;
    }
}
