/*
 * Runs one native bridge action, picked by an integer code, and answers the web side through
 * MainActivity using the stored callback id. The codes are: 0 scans a barcode, 1 starts audio
 * recording, 2 reports fixed permission flags, 3 reads contacts in the background, 4 returns a
 * location fix, and 5 opens the camera for a photo. Any other code cancels a pending permission
 * request. Actions that need a permission go ahead only when ensurePermission returns true.
 * Exceptions, checked or not, leave call() unchanged through sneakyThrow.
 */
package app.bridge;

import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.content.FileProvider;

import com.yyt.cewei.yyt.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import app.result.Failure;
import app.result.Success;
import app.wecom.share.AudioRecorder;
import app.wecom.share.RecordingState;
import app.wecom.share.SharedFileStore;
import functions.BridgeCall;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import com.journeyapps.barcodescanner.ScanOptions;

import org.json.JSONObject;

public final class NativeActionTask implements BridgeCall {
    /**
     * Selects the branch in call(). Any value outside 0 to 5 takes the default branch, which
     * cancels a pending permission request.
     */
    public final int action;
    public final MainActivity activity;
    public final String callbackId;

    public NativeActionTask(MainActivity mainActivity, String callbackId, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.callbackId = callbackId;
    }

    /**
     * Returns Success.INSTANCE on every path that does not throw. Some expected conditions, such
     * as no location service, location switched off or a cancelled request, are sent through
     * sendError and still return Success.
     */
    @Override
    public final Object call() {
        try {
            switch (this.action) {
                case 0:
                    MainActivity mainActivity = this.activity;
                    String callbackId = this.callbackId;
                    // When ensurePermission returns false, nothing is launched here and the task
                    // still returns Success.
                    if (mainActivity.ensurePermission(callbackId, SelectionKind.SCAN)) {
                        ScanOptions scanOptions = new ScanOptions();
                        scanOptions.addExtra("PROMPT_MESSAGE", "扫描二维码或条码");
                        Boolean bool = Boolean.FALSE;
                        scanOptions.addExtra("BEEP_ENABLED", bool);
                        scanOptions.addExtra("SCAN_ORIENTATION_LOCKED", bool);
                        mainActivity.scanLauncher.launch(scanOptions);
                    }
                    return Success.INSTANCE;
                case 1:
                    MainActivity mainActivity2 = this.activity;
                    String callbackId2 = this.callbackId;
                    AudioRecorder audioRecorder = mainActivity2.audioRecorder;
                    // audioRecorder is a late-initialized field. Reading it before it is set
                    // throws, and call() rethrows that exception.
                    if (audioRecorder == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("audioRecorder");
                        throw null;
                    }
                    RecordingState recordingState = audioRecorder.state;
                    // A new recording may start only from IDLE or STOPPED. Each recording gets a
                    // file in the recordings directory named by a random UUID plus ".m4a".
                    if (recordingState == RecordingState.IDLE || recordingState == RecordingState.STOPPED) {
                        SharedFileStore sharedFileStore = audioRecorder.files;
                        File file = new File(sharedFileStore.recordingsDir, UUID.randomUUID() + ".m4a");
                        MediaRecorder mediaRecorder;
                        // From API 31 the recorder is built with the activity as its context;
                        // older releases use the no-argument constructor.
                        if (Build.VERSION.SDK_INT >= 31) {
                            mediaRecorder = new MediaRecorder(audioRecorder.activity);
                        } else {
                            mediaRecorder = new MediaRecorder();
                        }
                        // MediaRecorder needs this order: source, then output format, then encoder
                        // settings, then output file. Recording is capped at 60000 ms, which is
                        // one minute.
                        mediaRecorder.setAudioSource(1);
                        mediaRecorder.setOutputFormat(2);
                        mediaRecorder.setAudioEncoder(3);
                        mediaRecorder.setAudioSamplingRate(44100);
                        mediaRecorder.setAudioEncodingBitRate(96000);
                        mediaRecorder.setMaxDuration(60000);
                        mediaRecorder.setOutputFile(file.getAbsolutePath());
                        // If prepare() or start() throws, the new MediaRecorder is released and
                        // nothing below runs. The recorder keeps its previous state and fields,
                        // so a later call can retry.
                        try {
                            mediaRecorder.prepare();
                            mediaRecorder.start();
                        } catch (Throwable th) {
                            mediaRecorder.release();
                            throw th;
                        }
                        audioRecorder.recorder = mediaRecorder;
                        audioRecorder.outputFile = file;
                        // recordingId is the file name without its extension, so it is the UUID.
                        // For "abc.m4a" the last '.' is at index 3, which gives "abc". If the name
                        // had no dot, the whole name would be kept.
                        String name2 = file.getName();
                        int lastIndex = StringsKt.getLastIndex(name2);
                        int lastIndexOf = name2.lastIndexOf(".", lastIndex);
                        if (lastIndexOf != -1) {
                            name2 = name2.substring(0, lastIndexOf);
                        }
                        audioRecorder.recordingId = name2;
                        // The start time uses elapsedRealtime, a monotonic clock, so elapsed time
                        // is not affected by changes to the wall clock.
                        audioRecorder.accumulatedMs = 0L;
                        audioRecorder.startTimeMs = SystemClock.elapsedRealtime();
                        audioRecorder.state = RecordingState.RECORDING;
                        // Removing any pending timeoutTask before posting it again keeps only one
                        // copy in the handler queue. The new copy runs one second after the start.
                        audioRecorder.handler.removeCallbacks(audioRecorder.timeoutTask);
                        audioRecorder.handler.postDelayed(audioRecorder.timeoutTask, 1000L);
                        mainActivity2.sendSuccess(audioRecorder.toJson(), callbackId2);
                        return Success.INSTANCE;
                    }
                    throw new IllegalStateException("已有录音任务正在执行");
                case 2:
                    MainActivity mainActivity3 = this.activity;
                    String callbackId3 = this.callbackId;
                    // Replies at once with fixed values and does not query the system.
                    mainActivity3.sendSuccess(new JSONObject().put("read", "full").put("write", "granted"), callbackId3);
                    return Success.INSTANCE;
                case 3:
                    MainActivity mainActivity4 = this.activity;
                    String callbackId4 = this.callbackId;
                    // Contact reading runs through runInBackground with the same callback id. This
                    // task returns Success right after handing it over.
                    mainActivity4.runInBackground(callbackId4, () -> mainActivity4.readContacts());
                    return Success.INSTANCE;
                case 4:
                    MainActivity mainActivity5 = this.activity;
                    String callbackId5 = this.callbackId;
                    LocationManager locationManager = mainActivity5.getSystemService(LocationManager.class);
                    // When the service is missing, the error goes to the web side and the task
                    // itself still succeeds.
                    if (locationManager == null) {
                        mainActivity5.sendError(callbackId5, "UNSUPPORTED", "系统定位服务不可用", false, null);
                        return Success.INSTANCE;
                    }
                    // Asks only enabled providers for their last known fix. A provider that
                    // throws, for example a SecurityException without permission, or that has no
                    // cached fix is skipped, so one provider cannot fail the whole request.
                    Iterable providers = locationManager.getProviders(true);
                    ArrayList arrayList = new ArrayList();
                    for (Object obj : providers) {
                        try {
                            obj = locationManager.getLastKnownLocation((String) obj);
                        } catch (Throwable th) {
                            obj = new Failure(th);
                        }
                        if (obj instanceof Failure) {
                            obj = null;
                        }
                        Location location = (Location) obj;
                        if (location != null) {
                            arrayList.add(location);
                        }
                    }
                    // Pick the most recent last-known fix across all providers
                    Iterator iterator = arrayList.iterator();
                    Object newest;
                    if (!iterator.hasNext()) {
                        newest = null;
                    } else {
                        newest = iterator.next();
                        if (iterator.hasNext()) {
                            long time = ((Location) newest).getTime();
                            do {
                                Object next = iterator.next();
                                long nextTime = ((Location) next).getTime();
                                // Only a strictly newer time replaces the current fix, so ties
                                // keep the earlier one. For times 100, 250 and 250 the second
                                // entry is chosen.
                                if (time < nextTime) {
                                    newest = next;
                                    time = nextTime;
                                }
                            } while (iterator.hasNext());
                        }
                    }
                    Location location2 = (Location) newest;
                    if (location2 != null) {
                        mainActivity5.sendSuccess(MainActivity.locationToJson(location2), callbackId5);
                        return Success.INSTANCE;
                    }
                    // A fresh request is made only when no provider had a cached fix. It prefers
                    // gps over network, and if neither is enabled the error is reported as
                    // PERMISSION_DENIED.
                    String str = locationManager.isProviderEnabled("gps") ? "gps" : locationManager.isProviderEnabled("network") ? "network" : null;
                    if (str == null) {
                        mainActivity5.sendError(callbackId5, "PERMISSION_DENIED", "系统定位开关未开启", true, null);
                        return Success.INSTANCE;
                    }
                    // The activity keeps a single listener. The previous one is unregistered
                    // before it is replaced, so an older request stops getting updates.
                    SingleLocationListener locationUpdateListener = mainActivity5.locationListener;
                    if (locationUpdateListener != null) {
                        locationManager.removeUpdates(locationUpdateListener);
                    }
                    SingleLocationListener locationUpdateListener2 = new SingleLocationListener(locationManager, mainActivity5, callbackId5);
                    mainActivity5.locationListener = locationUpdateListener2;
                    // The fix arrives on the main looper. Answering the web side is left to
                    // SingleLocationListener, which holds the callback id.
                    locationManager.requestSingleUpdate(str, locationUpdateListener2, mainActivity5.getMainLooper());
                    return Success.INSTANCE;
                case 5:
                    MainActivity mainActivity6 = this.activity;
                    String callbackId6 = this.callbackId;
                    if (mainActivity6.ensurePermission(callbackId6, SelectionKind.PHOTO)) {
                        SharedFileStore sharedFileStore2 = mainActivity6.files;
                        if (sharedFileStore2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("files");
                            throw null;
                        }
                        // capturePhotoFile is set before the camera launches, because the camera
                        // writes to a URI and does not return the file.
                        File file2 = new File(sharedFileStore2.sharedDir, UUID.randomUUID() + ".jpg");
                        mainActivity6.capturePhotoFile = file2;
                        // The authority is the package name plus ".files". It must match a
                        // configured FileProvider that covers the shared directory, or
                        // getUriForFile fails.
                        Uri uri = FileProvider.getUriForFile(mainActivity6, mainActivity6.getPackageName() + ".files", file2);
                        Intrinsics.checkNotNull(uri);
                        mainActivity6.takePictureLauncher.launch(uri);
                    }
                    return Success.INSTANCE;
                default:
                    MainActivity mainActivity7 = this.activity;
                    // Both pending fields are cleared before the cancellation error is sent, so
                    // the activity no longer holds an action for this request.
                    mainActivity7.pendingPermissionAction = null;
                    mainActivity7.pendingPermissionCallbackId = null;
                    mainActivity7.sendError(this.callbackId, "USER_CANCELLED", "已取消权限申请", false, null);
                    return Success.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // After erasure the cast is unchecked, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
