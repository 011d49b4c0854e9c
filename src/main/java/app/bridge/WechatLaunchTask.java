/*
 * Builds and sends a WeChat request picked by an integer action, using the nonce string passed to
 * invoke() and the JSON params captured at construction. Action 0 sends a payment request and
 * action 1 launches a mini program. Any other value launches a mini program whose path carries
 * finder user and feed identifiers as query parameters. Each branch needs activity.wechatManager
 * to be initialized and throws unless sendReq returns true. Checked exceptions also leave invoke()
 * unchanged through sneakyThrow.
 */
package app.bridge;

import android.net.Uri;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.yyt.cewei.yyt.MainActivity;

import app.result.Success;
import app.wecom.share.WeChatShare;
import functions.ValueHandler;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class WechatLaunchTask implements ValueHandler {
    public final MainActivity activity;
    public final int action;
    public final JSONObject params;

    public WechatLaunchTask(MainActivity mainActivity, JSONObject params, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.params = params;
    }

    /**
     * obj must be a String, otherwise the cast throws ClassCastException. That string becomes the
     * request transaction in every branch.
     */
    @Override
    public final Object invoke(Object obj) {
        try {
            String nonce = (String) obj;
            switch (this.action) {
                case 0:
                    WeChatShare weChatShare = this.activity.wechatManager;
                    if (weChatShare == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("wechatManager");
                        throw null;
                    }
                    JSONObject params = this.params;
                    PayReq payReq = new PayReq();
                    payReq.appId = "YOUR_WECHAT_APP_ID";
                    // Five fields are read with getRequiredString. Only packageValue is optional
                    // and falls back to "Sign=WXPay".
                    payReq.partnerId = WeChatShare.getRequiredString("partnerId", params);
                    payReq.prepayId = WeChatShare.getRequiredString("prepayId", params);
                    payReq.packageValue = params.optString("packageValue", "Sign=WXPay");
                    payReq.nonceStr = WeChatShare.getRequiredString("nonceStr", params);
                    payReq.timeStamp = WeChatShare.getRequiredString("timeStamp", params);
                    payReq.sign = WeChatShare.getRequiredString("sign", params);
                    // The same nonce is placed in both extData and transaction.
                    payReq.extData = nonce;
                    payReq.transaction = nonce;
                    PayReq.Options options = new PayReq.Options();
                    options.callbackClassName = "com.yyt.cewei.yyt.wxapi.WXPayEntryActivity";
                    payReq.options = options;
                    // A false return from sendReq is turned into an exception, so a failed send is
                    // never reported as success.
                    if (weChatShare.requireInstalledApi().sendReq(payReq)) {
                        return Success.INSTANCE;
                    }
                    throw new IllegalStateException("微信支付请求发送失败");
                case 1:
                    WeChatShare weChatShare2 = this.activity.wechatManager;
                    if (weChatShare2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("wechatManager");
                        throw null;
                    }
                    WXLaunchMiniProgram.Req buildMiniProgramRequest = WeChatShare.buildMiniProgramRequest(nonce, this.params);
                    if (weChatShare2.requireInstalledApi().sendReq(buildMiniProgramRequest)) {
                        return Success.INSTANCE;
                    }
                    throw new IllegalStateException("微信小程序启动失败");
                default:
                    WeChatShare weChatShare3 = this.activity.wechatManager;
                    if (weChatShare3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("wechatManager");
                        throw null;
                    }
                    JSONObject params2 = this.params;
                    String requiredString = WeChatShare.getRequiredString("finderUserName", params2);
                    String requiredString2 = WeChatShare.getRequiredString("feedId", params2);
                    // optJSONObject returns null both when the key is missing and when its value
                    // is not an object, and both cases throw.
                    JSONObject optJSONObject = params2.optJSONObject("miniProgram");
                    if (optJSONObject == null) {
                        throw new IllegalStateException("缺少参数 miniProgram");
                    }
                    String path = WeChatShare.getPath(optJSONObject);
                    StringBuilder sb = new StringBuilder();
                    sb.append(path);
                    // Uses '&' when the path already has a query, otherwise '?'. For example, path
                    // "pages/a?x=1", finderUserName "u" and feedId "f 1" give
                    // "pages/a?x=1&finderUserName=u&feedId=f%201".
                    sb.append(StringsKt.contains(path, '?', false) ? "&" : "?");
                    sb.append("finderUserName=");
                    sb.append(Uri.encode(requiredString));
                    sb.append("&feedId=");
                    sb.append(Uri.encode(requiredString2));
                    // Copies the nested object by parsing its text again and overwrites only path,
                    // so this.params is left unchanged.
                    JSONObject put = new JSONObject(optJSONObject.toString()).put("path", sb.toString());
                    WXLaunchMiniProgram.Req buildMiniProgramRequest2 = WeChatShare.buildMiniProgramRequest(nonce, put);
                    if (weChatShare3.requireInstalledApi().sendReq(buildMiniProgramRequest2)) {
                        return Success.INSTANCE;
                    }
                    throw new IllegalStateException("微信小程序启动失败");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
