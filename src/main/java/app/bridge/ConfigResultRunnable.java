package app.bridge;

import android.util.Log;

import com.yyt.cewei.yyt.MainActivity;

/**
 * Handles the startup config result. Kind 0 loads the configured origin, and any other kind
 * restarts the shell.
 */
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
                // configPending is cleared even when the activity is finishing.
                activity.configPending = false;
                DebugLog.INSTANCE.log("config.result remote=" + this.remote + " environment=" + activity.shellConfig.getEnvConfig().name + " always_showlog=" + activity.shellConfig.isEnabled());
                // Here remoteConfig is set before the lifecycle check. The default branch sets it
                // only while the activity is alive.
                activity.remoteConfig = !this.remote;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Log.i("Acme-ShellConfig", "\u542f\u52a8\u914d\u7f6e\u5df2\u786e\u5b9a\uff0c\u8fdc\u7a0b\u914d\u7f6e=" + this.remote + "\uff0c\u73af\u5883=" + activity.shellConfig.getEnvConfig().name + "\uff0cOrigin=" + activity.shellConfig.getEnvConfig().origin);
                    activity.loadUrl(activity.shellConfig.getEnvConfig().origin);
                }
                break;
            }
            default: {
                final MainActivity activity2 = this.activity;
                activity2.configPending = false;
                DebugLog.INSTANCE.log("config.result remote=" + this.remote + " environment=" + activity2.shellConfig.getEnvConfig().name + " always_showlog=" + activity2.shellConfig.isEnabled());
                if (!activity2.isFinishing() && !activity2.isDestroyed()) {
                    activity2.remoteConfig = !this.remote;
                    // Cleared before restartShell(), so the restart does not see itself as still
                    // pending.
                    activity2.restartPending = false;
                    activity2.restartShell();
                    break;
                }
                break;
            }
        }
    }
}
