/*
 * Runs one of two UI-side steps chosen by kind. Kind 0 runs a WecomShareTask for the request under
 * the share helper's file guard. It then posts a DeferredCallbackRunnable of kind 1 if the task
 * returned, or an ErrorReportTask of kind 0 with the throwable if it threw. Every other kind
 * passes params and the request id straight to dispatchShare, which is the path AsyncTaskRunner
 * uses.
 */
package app.bridge;

import app.result.ResultKt;
import app.result.Failure;
import app.result.Success;
import kotlin.jvm.internal.Intrinsics;
import com.yyt.cewei.yyt.MainActivity;


import org.json.JSONObject;

import app.wecom.share.WeComShareHelper;

public final class UiDispatchRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String requestId;
    public final JSONObject params;

    public UiDispatchRunnable(MainActivity activity, String requestId, JSONObject params, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
        this.params = params;
    }

    @Override
    public final void run() {
        JSONObject params = this.params;
        String requestId = this.requestId;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                Object result = null;
                try {
                    WeComShareHelper wecomManager = activity.wecomManager;
                    // An uninitialized wecomManager throws inside the try, so it is reported
                    // through ErrorReportTask like a failed task.
                    if (wecomManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("wecomManager");
                        throw null;
                    }
                    wecomManager.files.runGuarded(new WecomShareTask(wecomManager, params, requestId));
                    result = Success.INSTANCE;
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                if (!(result instanceof Failure)) {
                    // runOnUiThread runs the task at once when already on the UI thread and queues
                    // it otherwise.
                    activity.runOnUiThread(new DeferredCallbackRunnable(activity, requestId, 1));
                }
                Throwable errorInfo = ResultKt.exceptionOrNull(result);
                if (errorInfo != null) {
                    activity.runOnUiThread(new ErrorReportTask(errorInfo, activity, requestId, 0));
                    return;
                }
                return;
            }
            default: {
                activity.dispatchShare(params, requestId);
                return;
            }
        }
    }
}
