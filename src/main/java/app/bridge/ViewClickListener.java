/*
 * Handles view clicks. Kind 0 is a retry that restores the activity's web content, and any other
 * kind invokes a stored BridgeCall.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;
import android.net.Uri;
import android.view.View;

import com.yyt.cewei.yyt.MainActivity;

import app.wecom.share.ShellConfig;
import functions.BridgeCall;

/**
 * View click handler; {@code kind} selects which action runs.
 */
public final class ViewClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ViewClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            // Without a WebView, a new one is created at the pending URL, else the current URL,
            // else the configured origin, and the origin replaces any choice that fails the trust
            // check. recoveryStarted is set first, so the reconnect path in ShellTask does not
            // start its own recovery.
            case 0: {
                MainActivity activity = (MainActivity) target;
                if (activity.webView == null) {
                    activity.recoveryStarted = true;
                    String configuredOrigin = activity.pendingUrl;
                    if (configuredOrigin == null) {
                        configuredOrigin = activity.currentUrl;
                        if (configuredOrigin == null) {
                            ShellConfig shellConfig = activity.shellEnvironment;
                            if (shellConfig == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("shellEnvironment");
                                throw null;
                            }
                            configuredOrigin = shellConfig.getEnvConfig().webOrigin;
                        }
                    }
                    Uri uri = Uri.parse(configuredOrigin);
                    Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
                    if (!activity.isTrustedUri(uri)) {
                        ShellConfig shellConfig = activity.shellEnvironment;
                        if (shellConfig == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("shellEnvironment");
                            throw null;
                        }
                        configuredOrigin = shellConfig.getEnvConfig().webOrigin;
                    }
                    activity.createWebView(configuredOrigin);
                } else {
                    // An existing WebView is reloaded, with the navigation tagged with the retry
                    // reason.
                    activity.navigationReason = "retry";
                    activity.reloadWebView();
                }
                return;
            }
            default: {
                ((BridgeCall) target).call();
                return;
            }
        }
    }
}
