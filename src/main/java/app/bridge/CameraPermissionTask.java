/*
 * Handles a camera permission request from the bridge in one of two ways chosen by enable. With
 * enable set it calls cancelPending() and opens this app's system settings page, showing a long
 * toast when that intent cannot be started. Otherwise, and only while a pending permission action
 * exists, it either resumes through onCameraPermitted() when CAMERA is already granted or launches
 * the activity's camera permission requester. Both paths return Success.INSTANCE.
 */
package app.bridge;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import functions.BridgeCall;
import androidx.core.content.ContextCompat;
import app.result.Failure;
import app.result.ResultKt;
import app.result.Success;

import com.yyt.cewei.yyt.MainActivity;


public final class CameraPermissionTask implements BridgeCall {
    public final boolean enable;
    public final MainActivity activity;
    
    public CameraPermissionTask(final boolean enable, final MainActivity activity) {
        this.enable = enable;
        this.activity = activity;
    }
    
    @Override
    public final Object call() {
        final boolean enable = this.enable;
        final MainActivity activity = this.activity;
        if (enable) {
            activity.cancelPending();
            Object outcome;
            // The launch is wrapped as Success or Failure, so any exception from startActivity,
            // such as no activity handling the settings intent, becomes a toast instead of
            // propagating.
            try {
                activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                outcome = Success.INSTANCE;
            }
            catch (Throwable t) {
                outcome = new Failure(t);
            }
            if (ResultKt.exceptionOrNull(outcome) != null) {
                Toast.makeText(activity, "\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u8bbe\u7f6e\uff0c\u8bf7\u624b\u52a8\u5f00\u542f\u76f8\u673a\u6743\u9650", Toast.LENGTH_LONG).show();
            }
        }
        else if (activity.pendingPermissionAction != null) {
            // If already granted, the stored denial for CAMERA is dropped
            // and the pending request proceeds.
            if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                activity.permissionPrefs().edit().remove("android.permission.CAMERA").apply();
                activity.onCameraPermitted();
            }
            else {
                activity.cameraRequested = true;
                activity.cameraRationale = true;
                activity.cameraPermissionRequester.launch("android.permission.CAMERA");
            }
        }
        return Success.INSTANCE;
    }
}
