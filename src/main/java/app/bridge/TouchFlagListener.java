package app.bridge;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.yyt.cewei.yyt.MainActivity;

import java.util.Set;

/**
 * Returning true consumes the event, so the view never receives touches made while it is partially
 * covered.
 */
public final class TouchFlagListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        Set set = MainActivity.SESSION_KEYS;
        // Consume touches while another window partially obscures this one (flag 2, API 29+).
        return Build.VERSION.SDK_INT >= 29 && (motionEvent.getFlags() & 2) != 0;
    }
}
