package app.bridge;

import app.result.ResultKt;
import app.result.Failure;
import app.result.Success;
import kotlin.jvm.internal.Intrinsics;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebMessagePortCompat;
import androidx.webkit.WebViewCompat;

import com.yyt.cewei.yyt.MainActivity;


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
    public final WebMessagePortCompat[] primaryPorts;
    public final WebMessagePortCompat[] secondaryPorts;

    public PortInjectCallback(WebView webView, MainActivity mainActivity, String str, String str2, String str3, String str4, String str5, WebMessagePortCompat[] portArr, WebMessagePortCompat[] portArr2) {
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
        WebMessagePortCompat[] primaryPorts = this.primaryPorts;
        WebMessagePortCompat[] secondaryPorts = this.secondaryPorts;
        String probeResult = (String) obj;
        WebView webView = this.webView;
        String url = webView.getUrl();
        Uri parsedUrl = url != null ? Uri.parse(url) : null;
        MainActivity mainActivity = this.activity;
        String normalizedUrl = parsedUrl != null ? MainActivity.originOf(parsedUrl) : null;
        // A stale callback does nothing but clear pending state. This happens if the WebView was
        // replaced, or the origin, path or normalized URL changed, since the probe.
        if (webView != mainActivity.webView || !Intrinsics.areEqual(mainActivity.sessionToken, this.expectedOrigin) || !Intrinsics.areEqual(mainActivity.navigationId, this.expectedPath) || !Intrinsics.areEqual(normalizedUrl, this.expectedUrl)) {
            mainActivity.clearPending();
            return;
        }
        String str = this.pendingTag;
        String str2 = this.expectedUrl;
        // evaluateJavascript returns JSON-encoded values, so the string result is compared with
        // its surrounding quotes.
        if (!Intrinsics.areEqual(probeResult, "\"ready\"")) {
            DebugLog.INSTANCE.log("bridge.port.inject result=failed");
            mainActivity.clearPending();
            mainActivity.finishPortInject(str, false);
            return;
        }
        Object outcome;
        try {
            // Index 1 of each array is sent. An array shorter than two entries throws here and
            // takes the failure branch below.
            WebMessagePortCompat[] ports = {primaryPorts[1], secondaryPorts[1]};
            WebViewCompat.postWebMessage(webView, new WebMessageCompat(replayScriptName, ports), Uri.parse(str2));
            outcome = Success.INSTANCE;
        } catch (Throwable e3) {
            outcome = new Failure(e3);
        }
        if (!(outcome instanceof Failure)) {
            DebugLog.INSTANCE.log("bridge.port.inject result=success");
        }
        if (ResultKt.exceptionOrNull(outcome) != null) {
            DebugLog.INSTANCE.log("bridge.port.inject result=failed");
            mainActivity.clearPending();
            mainActivity.finishPortInject(str, false);
        }
    }
}
