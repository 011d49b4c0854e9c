/*
 * Finishes a web reset once the WebView's asynchronous step calls back. It flushes cookies,
 * optionally stores a new environment, and clears the activity's bridge and load state. It then
 * removes and destroys the old WebView and loads the web origin from the current environment
 * config.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.yyt.cewei.yyt.MainActivity;


import app.wecom.share.ShellConfig;

public final class WebResetCallback implements ValueCallback {
    public final String environment;
    public final MainActivity activity;
    public final WebView webView;

    public WebResetCallback(String environment, MainActivity mainActivity, WebView webView) {
        this.environment = environment;
        this.activity = mainActivity;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        Boolean result = (Boolean) obj;
        // Cookies are written to persistent storage before the WebView they came from is
        // destroyed.
        CookieManager.getInstance().flush();
        String str = this.environment;
        MainActivity mainActivity = this.activity;
        // A null environment keeps the stored one; only production and test are accepted, and any
        // other value throws before any state is reset, leaving the old WebView in place.
        if (str != null) {
            ShellConfig shellEnvironment = mainActivity.shellEnvironment;
            if (shellEnvironment == null) {
                Intrinsics.throwUninitializedPropertyAccessException("shellEnvironment");
                throw null;
            }
            if (str.equals("production") || str.equals("test")) {
                shellEnvironment.prefs.edit().putString("environment", str).apply();
            } else {
                throw new IllegalArgumentException("目标环境无效");
            }
        }
        mainActivity.bridgeAttached = false;
        mainActivity.pageLoaded = false;
        mainActivity.bridgeReady = false;
        mainActivity.loadCount = 0L;
        // elapsedRealtime is a monotonic clock that keeps counting through deep sleep, so
        // wall-clock changes do not affect this timestamp.
        mainActivity.resetAtMillis = SystemClock.elapsedRealtime();
        mainActivity.injecting = false;
        mainActivity.bridgeReady = false;
        mainActivity.clearPending();
        DebugLog.INSTANCE.log("reset.web.completed");
        ViewGroup viewGroup = mainActivity.rootView;
        if (viewGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootView");
            throw null;
        }
        // With no WebView (offline start, renderer gone) there is nothing to detach or destroy.
        if (this.webView != null) {
            viewGroup.removeView(this.webView);
            this.webView.destroy();
        }
        // The field is cleared whether or not there was a WebView, so the activity no longer
        // refers to a destroyed view.
        mainActivity.webView = null;
        ShellConfig shellConfig = mainActivity.shellEnvironment;
        if (shellConfig == null) {
            Intrinsics.throwUninitializedPropertyAccessException("shellEnvironment");
            throw null;
        }
        // A new page is loaded only after any old WebView has been detached, destroyed and cleared
        // from the activity.
        mainActivity.loadUrl(shellConfig.getEnvConfig().webOrigin);
    }
}
