/*
 * Receives the result of a WebView script evaluation and, depending on kind, either logs whether
 * the script returned the string success or just casts the value to Boolean.
 */
package app.bridge;

import android.webkit.ValueCallback;



public final class BridgeInjectCallback implements ValueCallback {
    public final int kind;
    
    public BridgeInjectCallback(final int n) {
        this.kind = n;
    }
    
    @Override
    public final void onReceiveValue(final Object o) {
        switch (this.kind) {
            default: {
                final String s = (String)o;
                String value;
                // The value is compared with its surrounding quotes, as a JSON-encoded string
                // result arrives; any other value, null included, is logged as failed.
                if ("\"success\"".equals(s)) {
                    value = "success";
                }
                else {
                    value = "failed";
                }
                DebugLog.INSTANCE.log("bridge.inject result=" + value);
                return;
            }
            case 0: {
                final Boolean value = (Boolean)o;
                return;
            }
        }
    }
}
