package app.bridge;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.yyt.cewei.yyt.MainActivity;

import java.util.Set;

/**
 * Receives the probe script's result and hands over ports only if the page is still the one the
 * probe was started for.
 */
public final class PortInjectCallback implements ValueCallback {
    public final WebView webView;

    public final MainActivity activity;

    public final String expectedOrigin;
    public final String expectedPath;
    public final String expectedUrl;
    public final String pendingTag;
    public final String scriptName;
    public final T.n_2[] primaryPorts;
    public final T.n_2[] secondaryPorts;

    public PortInjectCallback(WebView webView, MainActivity mainActivity, String str, String str2, String str3, String str4, String str5, T.n_2[] portArr, T.n_2[] portArr2) {
        this.webView = webView;
        this.activity = mainActivity;
        this.expectedOrigin = str;
        this.expectedPath = str2;
        this.expectedUrl = str3;
        this.pendingTag = str4;
        this.scriptName = str5;
        this.primaryPorts = portArr;
        this.secondaryPorts = portArr2;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String replayScriptName = this.scriptName;
        T.n_2[] primaryPorts = this.primaryPorts;
        T.n_2[] secondaryPorts = this.secondaryPorts;
        String probeResult = (String) obj;
        Set<String> set = MainActivity.DEFAULT_TAGS;
        WebView webView = this.webView;
        String url = webView.getUrl();
        Uri parsedUrl = url != null ? Uri.parse(url) : null;
        MainActivity mainActivity = this.activity;
        String normalizedUrl = parsedUrl != null ? MainActivity.normalizeUrl(parsedUrl) : null;
        // A stale callback does nothing but clear pending state. This happens if the WebView was
        // replaced, or the origin, path or normalized URL changed, since the probe.
        if (webView != mainActivity.webView || !G0.c.a(mainActivity.currentOrigin, this.expectedOrigin) || !G0.c.a(mainActivity.currentPath, this.expectedPath) || !G0.c.a(normalizedUrl, this.expectedUrl)) {
            mainActivity.clearPending();
            return;
        }
        String str = this.pendingTag;
        String str2 = this.expectedUrl;
        // evaluateJavascript returns JSON-encoded values, so the string result is compared with
        // its surrounding quotes.
        if (!G0.c.a(probeResult, "\"ready\"")) {
            DebugLog.instance.log("bridge.port.inject result=failed");
            mainActivity.clearPending();
            mainActivity.finishPortInject(str, false);
            return;
        }
        Object outcome;
        try {
            // Index 1 of each array is sent. An array shorter than two entries throws here and
            // takes the failure branch below.
            T.n_2[] ports = {primaryPorts[1], secondaryPorts[1]};
            S.b_2.c(webView, new S.a_2(replayScriptName, ports), Uri.parse(str2));
            outcome = y0.f_2.a;
        } catch (Throwable e3) {
            outcome = new y0.b_2(e3);
        }
        if (!(outcome instanceof y0.b_2)) {
            DebugLog.instance.log("bridge.port.inject result=success");
        }
        if (y0.c.a(outcome) != null) {
            DebugLog.instance.log("bridge.port.inject result=failed");
            mainActivity.clearPending();
            mainActivity.finishPortInject(str, false);
        }
    }
}
