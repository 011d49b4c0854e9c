/*
 * Handles the result of a page probe run before a message port handoff. It first checks that the
 * WebView, session token, navigation id and page origin still match the values captured when the
 * probe started. If the page answered ready, it then posts a web message carrying the nonce and
 * one port from each of two pairs to the expected origin. A mismatch only clears pending state,
 * while a non-ready answer or a failed post also calls finishPortInject with the page URL and
 * false.
 */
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


public final class PortInjectCallback implements ValueCallback {
    public final WebView webView;

    public final MainActivity activity;

    public final String expectedSessionToken;
    public final String expectedNavigationId;
    public final String expectedOrigin;
    public final String pageUrl;
    public final String nonce;
    public final WebMessagePortCompat[] primaryPorts;
    public final WebMessagePortCompat[] secondaryPorts;

    public PortInjectCallback(WebView webView, MainActivity activity, String expectedSessionToken, String expectedNavigationId, String expectedOrigin, String pageUrl, String nonce, WebMessagePortCompat[] primaryPorts, WebMessagePortCompat[] secondaryPorts) {
        this.webView = webView;
        this.activity = activity;
        this.expectedSessionToken = expectedSessionToken;
        this.expectedNavigationId = expectedNavigationId;
        this.expectedOrigin = expectedOrigin;
        this.pageUrl = pageUrl;
        this.nonce = nonce;
        this.primaryPorts = primaryPorts;
        this.secondaryPorts = secondaryPorts;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String nonce = this.nonce;
        WebMessagePortCompat[] primaryPorts = this.primaryPorts;
        WebMessagePortCompat[] secondaryPorts = this.secondaryPorts;
        String probeResult = (String) obj;
        WebView webView = this.webView;
        String url = webView.getUrl();
        // A null URL gives a null origin, which fails the origin check below unless expectedOrigin
        // is null too.
        Uri parsedUrl = url != null ? Uri.parse(url) : null;
        MainActivity mainActivity = this.activity;
        String origin = parsedUrl != null ? MainActivity.originOf(parsedUrl) : null;
        // A stale callback does nothing but clear pending state. This happens if the WebView was
        // replaced, or the session token, navigation id or origin changed, since the probe.
        if (webView != mainActivity.webView || !Intrinsics.areEqual(mainActivity.sessionToken, this.expectedSessionToken) || !Intrinsics.areEqual(mainActivity.navigationId, this.expectedNavigationId) || !Intrinsics.areEqual(origin, this.expectedOrigin)) {
            mainActivity.clearPending();
            return;
        }
        // The value must equal the quoted text ready exactly, as a JSON-encoded string result
        // reads; null or any other value is treated as a failed probe.
        if (!Intrinsics.areEqual(probeResult, "\"ready\"")) {
            DebugLog.INSTANCE.log("bridge.port.inject result=failed");
            mainActivity.clearPending();
            mainActivity.finishPortInject(this.pageUrl, false);
            return;
        }
        Object outcome;
        try {
            // Element 1 of each array is handed to the page, so each array needs at least two
            // ports; an index error is caught and reported as a failed injection.
            WebMessagePortCompat[] ports = {primaryPorts[1], secondaryPorts[1]};
            WebViewCompat.postWebMessage(webView, new WebMessageCompat(nonce, ports), Uri.parse(this.expectedOrigin));
            outcome = Success.INSTANCE;
        } catch (Throwable e3) {
            outcome = new Failure(e3);
        }
        // Success only logs here; finishPortInject is not called on this path.
        if (!(outcome instanceof Failure)) {
            DebugLog.INSTANCE.log("bridge.port.inject result=success");
        }
        if (ResultKt.exceptionOrNull(outcome) != null) {
            DebugLog.INSTANCE.log("bridge.port.inject result=failed");
            mainActivity.clearPending();
            mainActivity.finishPortInject(this.pageUrl, false);
        }
    }
}
