/*
 * Runs one bridge call under the activity's shared file store guard, then reports the outcome back
 * on the UI thread. A call that returns normally posts a UiDispatchRunnable of kind 1, which hands
 * the request id and params to dispatchShare. Anything thrown is wrapped in a Failure and posted
 * as an ErrorReportTask of kind 1, and that includes the exception for an uninitialized file
 * store.
 */
package app.bridge;

import app.result.ResultKt;
import app.result.Failure;
import app.result.Success;
import kotlin.jvm.internal.Intrinsics;
import com.yyt.cewei.yyt.MainActivity;


import org.json.JSONObject;

import app.wecom.share.SharedFileStore;
import functions.BridgeCall;

public final class AsyncTaskRunner implements Runnable {
    public final MainActivity activity;

    public final BridgeCall task;
    public final String requestId;
    public final JSONObject params;

    public AsyncTaskRunner(MainActivity mainActivity, BridgeCall call, String requestId, JSONObject params) {
        this.activity = mainActivity;
        this.task = call;
        this.requestId = requestId;
        this.params = params;
    }

    @Override
    public final void run() {
        MainActivity ctx = this.activity;
        BridgeCall task = this.task;
        Object result = null;
        try {
            SharedFileStore fileStore = ctx.files;
            if (fileStore == null) {
                Intrinsics.throwUninitializedPropertyAccessException("files");
                throw null;
            }
            // The value returned by the guarded call is dropped; only whether it threw decides
            // which report is posted.
            fileStore.runGuarded(task);
            result = Success.INSTANCE;
        } catch (Throwable th) {
            result = new Failure(th);
        }
        boolean z = result instanceof Failure;
        String str = this.requestId;
        if (!z) {
            ctx.runOnUiThread(new UiDispatchRunnable(ctx, str, this.params, 1));
        }
        Throwable errorInfo = ResultKt.exceptionOrNull(result);
        if (errorInfo != null) {
            ctx.runOnUiThread(new ErrorReportTask(errorInfo, ctx, str, 1));
        }
    }
}
