/*
 * Runs one of two activity updates, chosen by the constructor that built it. Kind 0 applies a
 * network gain or loss to the activity's set of live networks and starts recovery when
 * connectivity returns. Kind 1 applies the outcome of a remote configuration load. The boolean
 * field holds availability for kind 0 and load success for kind 1, and value holds the Network or
 * the origin cached before the load.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;
import android.net.Network;
import android.net.Uri;
import android.util.Log;

import com.yyt.cewei.yyt.MainActivity;

import java.util.LinkedHashSet;

import app.wecom.share.ShellConfig;

/**
 * Handles network availability changes (kind 0) and remote configuration results (kind 1).
 */
public final class ShellTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final boolean isRemote;
    public final Object value;

    /**
     * Constructor for kind 0; available tells whether the network was gained or lost.
     */
    public ShellTask(MainActivity activity, Network network, boolean available) {
        this.kind = 0;
        this.activity = activity;
        this.value = network;
        this.isRemote = available;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Network network = (Network) value;
                MainActivity activity = this.activity;
                boolean wasAvailable = activity.networkAvailable;
                LinkedHashSet<Network> networks = activity.availableNetworks;
                // A null network clears every tracked network, which is treated as a total loss.
                if (network == null) {
                    networks.clear();
                } else if (isRemote) {
                    networks.add(network);
                } else {
                    networks.remove(network);
                }
                activity.networkAvailable = !networks.isEmpty();
                // Recovery runs only on the change from no networks to at least one, and only
                // while recoveryStarted is unset. Example: with an empty set, gaining network A
                // makes networkAvailable true and may start recovery; network B arriving later
                // changes nothing here.
                if (!wasAvailable && (!networks.isEmpty())) {
                    if (activity.reloadWhenOnline && !activity.recoveryStarted) {
                        activity.recoveryStarted = true;
                        // If configuration is ready or already requested, the page reloads at
                        // once, using the pending URL, else the current URL, else the configured
                        // origin, with an untrusted choice replaced by the origin. Otherwise
                        // configuration is requested first and flagged as coming from a reconnect.
                        if (activity.configReady || activity.configRequested) {
                            activity.reloadWhenOnline = false;
                            String str = activity.pendingUrl;
                            if (str == null) {
                                str = activity.currentUrl;
                                if (str == null) {
                                    ShellConfig shellConfig = activity.shellEnvironment;
                                    if (shellConfig == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("shellEnvironment");
                                        throw null;
                                    }
                                    str = shellConfig.getEnvConfig().webOrigin;
                                }
                            }
                            Uri uri = Uri.parse(str);
                            Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
                            if (!activity.isTrustedUri(uri)) {
                                ShellConfig shellConfig = activity.shellEnvironment;
                                if (shellConfig == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("shellEnvironment");
                                    throw null;
                                }
                                str = shellConfig.getEnvConfig().webOrigin;
                            }
                            activity.loadUrl(str);
                        } else {
                            activity.configRequested = true;
                            activity.configFromReconnect = true;
                            activity.configLoading = true;
                            ShellConfig shellConfig = activity.shellEnvironment;
                            if (shellConfig == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("shellEnvironment");
                                throw null;
                            }
                            shellConfig.loadConfigAsync(new MainActivityHandler(activity, 7));
                        }
                    }
                    // Called on every offline-to-online change, whether or not a reload was
                    // started.
                    activity.onNetworkRestored();
                }
                return;
            }
            default: {
                boolean result = isRemote;
                String cachedOrigin = (String) value;
                MainActivity activity = this.activity;
                // configLoading is cleared before any other check, so it resets even when the
                // activity is finishing.
                activity.configLoading = false;
                DebugLog logger = DebugLog.INSTANCE;
                ShellConfig environmentConfig = activity.shellEnvironment;
                if (environmentConfig == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("shellEnvironment");
                    throw null;
                }
                String environmentName = environmentConfig.getEnvConfig().environment;
                ShellConfig flagConfig = activity.shellEnvironment;
                if (flagConfig == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("shellEnvironment");
                    throw null;
                }
                logger.log("config.result remote=" + result + " environment=" + environmentName + " always_showlog=" + flagConfig.isEnabled());
                // Nothing is applied to a finishing or destroyed activity, and a failed load only
                // logs a warning and keeps the current configuration.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (!result) {
                    Log.w("ShellApp-ShellConfig", "本次启动的远程配置补取失败");
                    return;
                }
                activity.usingFallbackConfig = false;
                ShellConfig originConfig = activity.shellEnvironment;
                if (originConfig == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("shellEnvironment");
                    throw null;
                }
                String origin = originConfig.getEnvConfig().webOrigin;
                ShellConfig logConfig = activity.shellEnvironment;
                if (logConfig == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("shellEnvironment");
                    throw null;
                }
                Log.i("ShellApp-ShellConfig", "远程配置补取成功，环境=" + logConfig.getEnvConfig().environment + "，Origin=" + origin);
                // The WebView is rebuilt only when the new origin differs from the one cached
                // before the load; an equal origin keeps the existing page.
                if (Intrinsics.areEqual(cachedOrigin, origin)) return;
                Log.i("ShellApp-ShellConfig", "远程 Origin 已变化，重新创建 WebView");
                activity.recreateWebView();
                return;
            }
        }
    }

    /**
     * Constructor for kind 1; result tells whether the remote load succeeded, and cachedOrigin is
     * the origin in use before it.
     */
    public ShellTask(MainActivity activity, boolean result, String cachedOrigin) {
        this.kind = 1;
        this.activity = activity;
        this.isRemote = result;
        this.value = cachedOrigin;
    }
}
