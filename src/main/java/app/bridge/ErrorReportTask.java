/*
 * Runs a failure report back to the page through activity.sendError for the request identified by
 * requestId. The error code comes from searching the exception message for fixed marker text. Mode
 * 0 and every other mode use different first markers and different fallback messages but end in
 * the same call, always with true and a null last argument.
 */
package app.bridge;

import kotlin.text.StringsKt;

import com.yyt.cewei.yyt.MainActivity;

/**
 * 错误回报任务：
 * 把企业微信/微信请求的异常回报给页面，并根据异常信息归类错误码
 * （NOT_CONFIGURED / SDK_ERROR / INVALID_ARGUMENT）。
 *
 * - mode 0：企业微信请求；
 * - 其他：微信请求。
 */
public final class ErrorReportTask implements Runnable {

    public final int mode;
    public final Throwable error;
    public final MainActivity activity;
    public final String requestId;

    public ErrorReportTask(Throwable error, MainActivity activity, String requestId, int mode) {

        this.mode = mode;
    this.error = error;
    this.activity = activity;
    this.requestId = requestId;

    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Throwable error = this.error;
        switch (mode) {
            case 0: {
                String message = error.getMessage();
                // The markers are checked in order: the first gives NOT_CONFIGURED and the second
                // gives SDK_ERROR. Anything else, including a null message, gives
                // INVALID_ARGUMENT.
                String code = (message != null && StringsKt.contains(message, "\u767b\u8bb0", false)) ? "NOT_CONFIGURED" : ((message != null && StringsKt.contains(message, "\u53d1\u9001\u5931\u8d25", false)) ? "SDK_ERROR" : "INVALID_ARGUMENT");
                String message2 = error.getMessage();
                // A null message is replaced by a fixed fallback text, so the page always receives
                // a non-null message.
                if (message2 == null) {
                    message2 = "\u4f01\u4e1a\u5fae\u4fe1\u53c2\u6570\u9519\u8bef";
                }
                activity.sendError(this.requestId, code, message2, true, null);
                return;
            }
            default: {
                Throwable result = error;
                String message3 = result.getMessage();
                // Same order as mode 0, but NOT_CONFIGURED is matched on a different marker. The
                // SDK_ERROR marker is the same text in both modes.
                String code2 = (message3 != null && StringsKt.contains(message3, "\u672a\u914d\u7f6e", false)) ? "NOT_CONFIGURED" : ((message3 != null && StringsKt.contains(message3, "\u53d1\u9001\u5931\u8d25", false)) ? "SDK_ERROR" : "INVALID_ARGUMENT");
                String message4 = result.getMessage();
                if (message4 == null) {
                    message4 = "\u5fae\u4fe1\u8bf7\u6c42\u5931\u8d25";
                }
                activity.sendError(this.requestId, code2, message4, true, null);
                return;
            }
        }
    }
}
