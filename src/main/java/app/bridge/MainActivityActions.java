/*
 * Groups several small activity actions behind one BridgeCall, selected by kind. Kind 0 resets
 * navigation and retry state and reloads the page, kind 3 marks the page offline, kind 2 asks for
 * confirmation before clearing data, kind 1 shows the in-process debug log in a copyable dialog,
 * kind 4 returns the permission.denials preferences, and any other kind calls cancelPending(). The
 * clear-data dialog builds a kind 5 instance for its cancel path, which lands in that last branch.
 */
package app.bridge;

import android.app.AlertDialog;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.collections.CollectionsKt;
import functions.BridgeCall;
import app.result.Success;

import com.yyt.cewei.yyt.MainActivity;


public final class MainActivityActions implements BridgeCall {
    public final int kind;
    public final MainActivity activity;
    
    public MainActivityActions(final MainActivity activity, final int n) {
        this.kind = n;
        this.activity = activity;
    }
    
    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                final MainActivity activity = this.activity;
                // Flags are reset before refreshPageState() runs, so it starts from a non-offline,
                // non-retrying state.
                activity.offline = false;
                activity.navigating = false;
                activity.retrying = false;
                activity.retryDelayMs = 0L;
                // elapsedRealtime keeps counting through deep sleep and ignores wall-clock
                // changes, so intervals measured from lastReloadAt stay valid.
                activity.lastReloadAt = SystemClock.elapsedRealtime();
                activity.clearing = false;
                activity.navigationReason = "reload";
                activity.retrying = false;
                activity.refreshPageState();
                final WebView webView = activity.webView;
                if (webView != null) {
                    webView.stopLoading();
                }
                activity.pageLoaded = false;
                activity.uiReady = false;
                // With no WebView yet, the configured webOrigin goes through loadUrl; otherwise
                // the existing WebView is reloaded.
                if (activity.webView == null) {
                    activity.loadUrl(activity.shellEnvironment.getEnvConfig().webOrigin);
                }
                else {
                    activity.reloadWebView();
                }
                return Success.INSTANCE;
            }
            case 3: {
                final MainActivity activity2 = this.activity;
                // Kind 3 leaves retryDelayMs and lastReloadAt untouched, changing only the three
                // page flags before refreshing.
                activity2.offline = true;
                activity2.navigating = false;
                activity2.retrying = false;
                activity2.refreshPageState();
                return Success.INSTANCE;
            }
            case 2: {
                final MainActivity activity = this.activity;
                // Data is cleared only through the positive button. Cancel clears nothing; it answers
                // the pending request as cancelled.
                new AlertDialog.Builder(activity).setTitle("\u6e05\u9664\u6570\u636e").setMessage("\u5c06\u9000\u51fa\u767b\u5f55\u5e76\u5220\u9664\u672c\u673a\u7f51\u9875\u6570\u636e\u548c\u672c\u5730\u8349\u7a3f\uff0c\u672a\u540c\u6b65\u5185\u5bb9\u65e0\u6cd5\u6062\u590d\u3002\u4e91\u7aef\u6570\u636e\u4e0d\u53d7\u5f71\u54cd\u3002").setOnCancelListener(new CancelListener(activity, new MainActivityActions(activity, 5))).setNegativeButton("\u53d6\u6d88", (dialog, which) -> dialog.cancel()).setPositiveButton("\u786e\u8ba4\u6e05\u9664", new DialogClickListener(3, activity)).show();
                return Success.INSTANCE;
            }
            case 1: {
                final MainActivity activity3 = this.activity;
                String logText;
                // DebugLog's static fields and entries are read while holding the
                // DebugLog.INSTANCE monitor; joinToString with limit -1 joins every entry with
                // newlines and no truncation.
                synchronized (DebugLog.INSTANCE) {
                    logText = "startup=" + DebugLog.bridgeState + " nav=" + DebugLog.navigationCount + " app=3.0.2 os=Android-" + Build.VERSION.RELEASE + " h5=" + DebugLog.nativeStatus + "\n" + CollectionsKt.joinToString(DebugLog.entries, "\n", "", "", -1, "...", null);
                }
                // The same text, header included, is shown and handed to CopyLogListener, so the
                // copy matches what the dialog displays.
                final String string = "\u4ec5\u4fdd\u5b58\u672c\u6b21\u8fdb\u7a0b\u65e5\u5fd7\uff0c\u8fdb\u7a0b\u7ed3\u675f\u540e\u4e22\u5931\uff0c\u8bf7\u590d\u5236\u4fdd\u5b58\u3002\n" + logText;
                final TextView textView = new TextView(activity3);
                textView.setText(string);
                textView.setTextIsSelectable(true);
                // Selectable text inside a ScrollView lets a long log be scrolled and partly
                // selected.
                textView.setTextSize(12.0f);
                final ScrollView view2 = new ScrollView(activity3);
                view2.addView(textView);
                new AlertDialog.Builder(activity3).setTitle("\u67e5\u770b\u65e5\u5fd7").setView(view2).setPositiveButton("\u590d\u5236", new CopyLogListener(string, activity3)).setNegativeButton("\u5173\u95ed", null).show();
                return Success.INSTANCE;
            }
            case 4: {
                // Mode 0 is Context.MODE_PRIVATE; unlike the other kinds this returns the
                // SharedPreferences object rather than Success.INSTANCE.
                return this.activity.getSharedPreferences("permission.denials", 0);
            }
            default: {
                this.activity.cancelPending();
                return Success.INSTANCE;
            }
        }
    }
}
