/*
 * When a dialog is cancelled, clears the activity's cancelCallback before running the supplied
 * BridgeCall, so the stored reference is already gone while that call runs.
 */
package app.bridge;

import android.content.DialogInterface;

import com.yyt.cewei.yyt.MainActivity;

import functions.BridgeCall;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final BridgeCall callback;
    
    public CancelListener(final MainActivity activity, final BridgeCall callback) {
        this.activity = activity;
        this.callback = callback;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        this.activity.cancelCallback = null;
        this.callback.call();
    }
}
