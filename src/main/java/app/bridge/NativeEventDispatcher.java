/*
 * Posts a JSON payload into the page currently shown in the activity's WebView by calling a global
 * function the page defines. Kind 0 calls the receive hook and any other kind calls the event
 * hook. The WebView and its URL are read when the task runs, not when it is built.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.WebView;

import com.yyt.cewei.yyt.MainActivity;

import org.json.JSONObject;

/**
 * Delivers a JSON payload to the page in the WebView when its URL is trusted.
 */
public final class NativeEventDispatcher implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final org.json.JSONObject payload;

    public NativeEventDispatcher(MainActivity activity, org.json.JSONObject payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                android.webkit.WebView webView = activity.webView;
                // Nothing is sent without a WebView, without a loaded URL, or when the current URL
                // fails the activity's trust check, so payloads reach only pages that pass
                // isTrustedUri.
                if (webView == null) return;
                String url = webView.getUrl();
                if (url == null) return;
                Uri uri = Uri.parse(url);
                if (uri == null || !activity.isTrustedUri(uri)) return;
                // payload is inserted through its toString, which is a JSON object literal; the &&
                // guard turns the call into a no-op when the page has not defined the hook.
                webView.evaluateJavascript("window.__YYTNativeReceive&&window.__YYTNativeReceive(" + payload + ");", null);
                return;
            }
            default: {
                MainActivity activity = this.activity;
                android.webkit.WebView webView = activity.webView;
                if (webView == null) return;
                String url = webView.getUrl();
                if (url == null) return;
                Uri uri = Uri.parse(url);
                if (uri == null || !activity.isTrustedUri(uri)) return;
                webView.evaluateJavascript("window.__YYTNativeEvent&&window.__YYTNativeEvent(" + payload + ");", null);
                return;
            }
        }
    }
}
