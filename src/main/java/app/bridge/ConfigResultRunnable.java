/*
 * Applies a resolved shell config on the activity. Both kinds clear configLoading, log the remote
 * flag, environment and always-on log setting, and record usingFallbackConfig as the inverse of
 * remote. Kind 0 then loads the configured webOrigin, while any other kind clears restartPending
 * and rebuilds the WebView; both skip that step when the activity is finishing or destroyed.
 */
package app.bridge;

import android.util.Log;

import com.yyt.cewei.yyt.MainActivity;

public final class ConfigResultRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final boolean remote;
    
    public ConfigResultRunnable(final MainActivity activity, final boolean remote, final int n) {
        this.kind = n;
        this.activity = activity;
        this.remote = remote;
    }
    
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                final MainActivity activity = this.activity;
                // configLoading is cleared even when the activity is finishing.
                activity.configLoading = false;
                // The environment is read from shellEnvironment when run() executes, so the log
                // reflects the config current at that moment, not when the runnable was created.
                DebugLog.INSTANCE.log("config.result remote=" + this.remote + " environment=" + activity.shellEnvironment.getEnvConfig().environment + " always_showlog=" + activity.shellEnvironment.isEnabled());
                // Here usingFallbackConfig is set before the lifecycle check. The default branch sets it
                // only while the activity is alive.
                activity.usingFallbackConfig = !this.remote;
                // A remote value of false means the fallback config is in use, e.g. remote false
                // gives usingFallbackConfig true.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Log.i("Acme-ShellConfig", "\u542f\u52a8\u914d\u7f6e\u5df2\u786e\u5b9a\uff0c\u8fdc\u7a0b\u914d\u7f6e=" + this.remote + "\uff0c\u73af\u5883=" + activity.shellEnvironment.getEnvConfig().environment + "\uff0cOrigin=" + activity.shellEnvironment.getEnvConfig().webOrigin);
                    // Kind 0 passes the origin to loadUrl rather than recreating the WebView as
                    // the other kind does.
                    activity.loadUrl(activity.shellEnvironment.getEnvConfig().webOrigin);
                }
                break;
            }
            default: {
                final MainActivity activity2 = this.activity;
                activity2.configLoading = false;
                DebugLog.INSTANCE.log("config.result remote=" + this.remote + " environment=" + activity2.shellEnvironment.getEnvConfig().environment + " always_showlog=" + activity2.shellEnvironment.isEnabled());
                if (!activity2.isFinishing() && !activity2.isDestroyed()) {
                    activity2.usingFallbackConfig = !this.remote;
                    // Cleared before recreateWebView(), so the restart does not see itself as still
                    // pending.
                    activity2.restartPending = false;
                    activity2.recreateWebView();
                    break;
                }
                break;
            }
        }
    }
}
