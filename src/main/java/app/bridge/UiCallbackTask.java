/*
 * Final step of the port message path. PortMessageListener creates it with mode 0 or 1 and posts
 * it with runOnUiThread, so the activity's bridge and startup handlers run on the UI thread.
 */
package app.bridge;

import androidx.webkit.WebMessageCompat;

import com.yyt.cewei.yyt.MainActivity;

/**
 * 把 MessagePort 收到的消息数据转交给 activity：
 * - mode 0：桥接端口消息（handleBridgeMessage）
 * - 其他：启动报告端口消息（handleStartupMessage）
 *
 * 消息为空或没有数据时传入空字符串。
 */
public final class UiCallbackTask implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final WebMessageCompat result;

    public UiCallbackTask(MainActivity activity, WebMessageCompat result, int mode) {

        this.mode = mode;
    this.activity = activity;
    this.result = result;

    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String str = "";
        WebMessageCompat message = this.result;
        switch (mode) {
            case 0: {
                // A null message and a message with null data both become "", so each handler
                // always gets a non-null string and sees both cases as an empty payload.
                if (message != null) {
                    String data = message.getData();
                    if (data != null) {
                        str = data;
                    }
                }
                activity.handleBridgeMessage(str);
                return;
            }
            default: {
                if (message != null) {
                    String data = message.getData();
                    if (data != null) {
                        str = data;
                    }
                }
                activity.handleStartupMessage(str);
                return;
            }
        }
    }
}
