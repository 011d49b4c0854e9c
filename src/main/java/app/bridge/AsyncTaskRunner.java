package app.bridge;

import com.yyt.cewei.yyt.MainActivity;

import java.util.Set;

import org.json.JSONObject;

import app.wecom.share.SharedFileStore;

/**
 * Runs a bridge task through the file store's guarded runner, then reports the outcome for
 * requestId on the UI thread.
 */
public final class AsyncTaskRunner implements Runnable {
    public final MainActivity activity;

    public final F0.a_2 task;
    public final String requestId;
    public final JSONObject params;

    public AsyncTaskRunner(MainActivity mainActivity, F0.a_2 call, String str, JSONObject jSONObject) {
        this.activity = mainActivity;
        this.task = call;
        this.requestId = str;
        this.params = jSONObject;
    }

    @Override
    public final void run() {
        MainActivity ctx = this.activity;
        F0.a_2 task = this.task;
        Set<String> set = MainActivity.DEFAULT_TAGS;
        Object result = null;
        try {
            SharedFileStore fileStore = ctx.files;
            if (fileStore == null) {
                G0.c.g("files");
                throw null;
            }
            // The task's return value is discarded; only whether it threw matters.
            fileStore.runGuarded(task);
            result = y0.f_2.a;
        } catch (Throwable th) {
            result = new y0.b_2(th);
        }
        boolean z = result instanceof y0.b_2;
        String str = this.requestId;
        if (!z) {
            // The outcome is either success or a failure, so exactly one UI callback is posted.
            ctx.runOnUiThread(new UiDispatchRunnable(ctx, str, this.params, 1));
        }
        Throwable errorInfo = y0.c.a(result);
        if (errorInfo != null) {
            ctx.runOnUiThread(new ErrorReportTask(errorInfo, ctx, str, 1));
        }
    }
}
