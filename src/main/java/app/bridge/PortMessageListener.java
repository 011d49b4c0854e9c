/*
 * Receives messages on the native end of the two ports created in
 * BridgeWebViewClient.onPageFinished. It posts each message with runOnUiThread as a
 * UiCallbackTask, whose mode picks either the bridge handler or the startup handler.
 */
package app.bridge;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebMessagePortCompat;

import com.yyt.cewei.yyt.MainActivity;

/**
 * MessagePort 监听器：
 * JS 通过 `MessagePort.postMessage` 发消息到原生端，监听器在 UI 线程上把消息交给容器处理。
 *
 * 通过 mode 区分两个端口：
 * - mode 0：桥接端口（window.YYTNative.postMessage）；
 * - mode 1：启动报告端口（window.__YYTStartupPost）。
 */
public final class PortMessageListener extends WebMessagePortCompat.WebMessageCallbackCompat {
    public final MainActivity activity;
    public final int mode;

    public PortMessageListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onMessage(WebMessagePortCompat port, WebMessageCompat message) {

        // Listener mode 0 maps to task mode 0, and any other value maps to task mode 1. That
        // matches the two modes onPageFinished creates.
        switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                activity.runOnUiThread(new UiCallbackTask(activity, message, 0));
                return;
            }
            default: {
                MainActivity activity2 = this.activity;
                activity2.runOnUiThread(new UiCallbackTask(activity2, message, 1));
                return;
            }
        }
    }
}
