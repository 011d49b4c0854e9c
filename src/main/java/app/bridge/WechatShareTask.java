/*
 * Carries out WeChat share bridge actions picked by an integer code. Action 0 builds a media
 * message of the requested content type, optionally with a compressed thumbnail, and sends it to a
 * chat or the timeline. Action 1 opens a customer service chat after checking the WeChat version
 * and the URL. Codes 2, 3, 4 and any other value only pass the same params to a BridgeCallTask
 * through runInBackground. Errors are thrown, and checked ones leave call() unchanged through
 * sneakyThrow.
 */
package app.bridge;

import android.util.Log;

import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.yyt.cewei.yyt.MainActivity;

import java.io.File;
import java.net.URI;

import app.result.Failure;
import app.result.ResultKt;
import app.result.Success;
import app.wecom.share.WeChatShare;
import functions.BridgeCall;
import kotlin.jvm.internal.Intrinsics;
import text.Hosts;
import kotlin.text.StringsKt;
import util.SetFactory;
import kotlin.io.FilesKt;

import org.json.JSONObject;

public final class WechatShareTask implements BridgeCall {
    public final MainActivity activity;
    public final String callbackId;
    public final int action;
    public final JSONObject params;

    public WechatShareTask(MainActivity mainActivity, String callbackId, JSONObject params, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.callbackId = callbackId;
        this.params = params;
    }

    /**
     * For action 0 the steps run in order: thumbnail, media object, target scene, then sendReq.
     * Any step that throws stops the share before anything is sent.
     */
    @Override
    public final Object call() {
        try {
            switch (this.action) {
                case 0:
                    WeChatShare weChatShare = this.activity.wechatManager;
                    if (weChatShare == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("wechatManager");
                        throw null;
                    }
                    JSONObject params = this.params;
                    String callbackId = this.callbackId;
                    String contentType = WeChatShare.getRequiredString("contentType", params);
                    // Mini programs get larger thumbnail limits, and for them a thumbnail failure
                    // is an error rather than a logged warning.
                    boolean isMiniProgram = contentType.equals("miniProgram");
                    String optString = params.optString("thumbnailUrl");
                    String obj = StringsKt.trim((CharSequence) optString).toString();
                    byte[] thumbData = null;
                    // optString gives an empty string when the key is missing, so a missing or
                    // blank thumbnailUrl skips the thumbnail and leaves thumbData null.
                    if (!StringsKt.isBlank(obj)) {
                        // Each step catches its own exception into a Failure and is tested with
                        // exceptionOrNull. Validation, download and compression failures are
                        // therefore handled the same way: logged, ignored for ordinary shares and
                        // fatal for mini programs.
                        Object checkedUrl;
                        try {
                            checkedUrl = SetFactory.requireUrl(obj, "thumbnailUrl");
                        } catch (Throwable th) {
                            checkedUrl = new Failure(th);
                        }
                        if (ResultKt.exceptionOrNull(checkedUrl) == null) {
                            String str2 = (String) checkedUrl;
                            Object downloaded;
                            try {
                                downloaded = WeChatShare.downloadImage(str2);
                            } catch (Throwable th2) {
                                downloaded = new Failure(th2);
                            }
                            if (ResultKt.exceptionOrNull(downloaded) == null) {
                                byte[] bArr4 = (byte[]) downloaded;
                                // Mini programs pass 1000 and 128 KiB (131072 bytes) to
                                // compressImage, and other types pass 300 and 64 KiB (65536
                                // bytes). Multiplying by 1024 turns KiB into bytes.
                                int i3 = isMiniProgram ? 1000 : 300;
                                int i4 = isMiniProgram ? 128 : 64;
                                Object compressed;
                                try {
                                    compressed = WeChatShare.compressImage(bArr4, i3, i4 * 1024, isMiniProgram);
                                } catch (Throwable th3) {
                                    compressed = new Failure(th3);
                                }
                                if (ResultKt.exceptionOrNull(compressed) == null) {
                                    thumbData = (byte[]) compressed;
                                } else {
                                    Log.w("YYTWechat", "微信分享缩略图解码或压缩失败");
                                    if (isMiniProgram) {
                                        throw new IllegalArgumentException("小程序封面压缩失败，请更换图片");
                                    }
                                }
                            } else {
                                Log.w("YYTWechat", "微信分享缩略图下载失败");
                                if (isMiniProgram) {
                                    throw new IllegalArgumentException("小程序封面下载失败，请重试");
                                }
                            }
                        } else {
                            Log.w("YYTWechat", "微信分享缩略图地址校验失败");
                            if (isMiniProgram) {
                                throw new IllegalArgumentException("小程序封面地址无效");
                            }
                        }
                    }
                    // Stays null for an unknown contentType, which then ends in the
                    // unsupported-type exception further down.
                    WXMediaMessage.IMediaObject mediaObject = null;
                    WXMediaMessage wXMediaMessage = new WXMediaMessage();
                    // title and description become empty strings when they are absent.
                    wXMediaMessage.title = params.optString("title");
                    wXMediaMessage.description = params.optString("description");
                    switch (contentType) {
                        case "text":
                            mediaObject = new WXTextObject(WeChatShare.getRequiredString("text", params));
                            break;
                        case "image":
                            // A non-blank fileId wins and reads a stored file through findFile.
                            // Only when fileId is blank is imageUrl required, validated and
                            // downloaded.
                            String optString2 = params.optString("fileId");
                            Intrinsics.checkNotNull(optString2);
                            byte[] readBytes;
                            if (!StringsKt.isBlank(optString2)) {
                                File file = weChatShare.files.findFile(optString2);
                                if (file == null) {
                                    throw new IllegalStateException("图片文件不存在");
                                }
                                readBytes = FilesKt.readBytes(file);
                            } else {
                                readBytes = WeChatShare.downloadImage(SetFactory.requireUrl(WeChatShare.getRequiredString("imageUrl", params), "imageUrl"));
                            }
                            // Empty content is rejected. The limit is 10485760 bytes (10 MiB), and
                            // a file of exactly that size is accepted.
                            if (readBytes.length == 0) {
                                throw new IllegalStateException("图片内容为空");
                            }
                            if (readBytes.length <= 10485760) {
                                mediaObject = new WXImageObject(readBytes);
                                break;
                            } else {
                                throw new IllegalStateException("图片超过微信分享大小限制");
                            }
                        case "video":
                            WXVideoObject wXVideoObject = new WXVideoObject();
                            String requiredString = WeChatShare.getRequiredString("videoUrl", params);
                            // Only videoUrl is validated. videoLowBandUrl is copied as given and
                            // is empty when absent.
                            wXVideoObject.videoUrl = SetFactory.requireUrl(requiredString, "videoUrl");
                            wXVideoObject.videoLowBandUrl = params.optString("videoLowBandUrl");
                            mediaObject = wXVideoObject;
                            break;
                        case "miniProgram":
                            JSONObject optJSONObject = params.optJSONObject("miniProgram");
                            if (optJSONObject == null) {
                                throw new IllegalStateException("缺少参数 miniProgram");
                            }
                            WXMiniProgramObject wXMiniProgramObject2 = new WXMiniProgramObject();
                            // webpageUrl here comes from the nested miniProgram object. The
                            // top-level webpageUrl is used only by the webpage type.
                            wXMiniProgramObject2.webpageUrl = SetFactory.requireUrl(WeChatShare.getRequiredString("webpageUrl", optJSONObject), "webpageUrl");
                            wXMiniProgramObject2.userName = WeChatShare.getUserName(optJSONObject);
                            wXMiniProgramObject2.path = WeChatShare.getPath(optJSONObject);
                            wXMiniProgramObject2.withShareTicket = optJSONObject.optBoolean("withShareTicket", false);
                            // environment defaults to "release" before parseMiniProgramType
                            // converts it.
                            String optString3 = optJSONObject.optString("environment", "release");
                            wXMiniProgramObject2.miniprogramType = WeChatShare.parseMiniProgramType(optString3);
                            mediaObject = wXMiniProgramObject2;
                            break;
                        case "webpage":
                            String requiredString2 = WeChatShare.getRequiredString("webpageUrl", params);
                            mediaObject = new WXWebpageObject(SetFactory.requireUrl(requiredString2, "webpageUrl"));
                            break;
                        default:
                            break;
                    }
                    // thumbData is attached even when it is null. For mini programs, a log line
                    // records whether a cover was attached and how many bytes it has.
                    if (mediaObject != null) {
                        wXMediaMessage.mediaObject = mediaObject;
                        wXMediaMessage.thumbData = thumbData;
                        if (contentType.equals("miniProgram")) {
                            if (thumbData == null) {
                                Log.w("YYTWechat", "微信小程序分享封面未附加");
                            } else {
                                Log.i("YYTWechat", "微信小程序分享封面已附加，字节数：" + thumbData.length);
                            }
                        }
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        // transaction carries the bridge callback id.
                        req.transaction = callbackId;
                        req.message = wXMediaMessage;
                        // target defaults to "session", which is scene 0. "timeline" maps to scene
                        // 1, and any other value throws before anything is sent.
                        String optString4 = params.optString("target", "session");
                        if (Intrinsics.areEqual(optString4, "timeline")) {
                            req.scene = 1;
                        } else {
                            if (!Intrinsics.areEqual(optString4, "session")) {
                                throw new IllegalStateException("不支持的微信分享目标");
                            }
                            req.scene = 0;
                        }
                        if (weChatShare.requireInstalledApi().sendReq(req)) {
                            return Success.INSTANCE;
                        }
                        throw new IllegalStateException("微信分享请求发送失败");
                    }
                    throw new IllegalStateException("不支持的微信分享类型");
                case 1:
                    WeChatShare weChatShare2 = this.activity.wechatManager;
                    if (weChatShare2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("wechatManager");
                        throw null;
                    }
                    JSONObject params2 = this.params;
                    String callbackId2 = this.callbackId;
                    boolean installed = weChatShare2.isWeChatInstalled();
                    IWXAPI iwxapi = weChatShare2.api;
                    // Needs an API object, an installed WeChat, and getWXAppSupportAPI() of at
                    // least 671090490. Failing any of these throws the same unsupported-version
                    // message.
                    if (iwxapi == null || !installed || iwxapi.getWXAppSupportAPI() < 671090490) {
                        throw new IllegalStateException("当前微信版本不支持微信客服");
                    }
                    WXOpenCustomerServiceChat.Req req2 = new WXOpenCustomerServiceChat.Req();
                    // The transaction is the callback id with the "customer-service-submitted:"
                    // prefix.
                    req2.transaction = "customer-service-submitted:".concat(callbackId2);
                    req2.corpId = WeChatShare.getRequiredString("corpId", params2);
                    String requiredString3 = WeChatShare.getRequiredString("url", params2);
                    String requireUrl = SetFactory.requireUrl(requiredString3, "url");
                    URI uri = new URI(requireUrl);
                    // After requireUrl, the host must equal or be a subdomain of the expected
                    // domain, and the path must start with "/kfid/" and be longer than those six
                    // characters. So "/kfid/" alone fails and "/kfid/abc" passes.
                    if (!Hosts.isSameOrSubdomainOf(uri.getHost(), "work.weixin.qq.com") || !uri.getPath().startsWith("/kfid/") || uri.getPath().length() <= 6) {
                        throw new IllegalStateException("微信客服地址必须是官方 kfid 地址");
                    }
                    // Only a URL that passed every check is sent.
                    req2.url = requireUrl;
                    if (weChatShare2.requireInstalledApi().sendReq(req2)) {
                        return Success.INSTANCE;
                    }
                    throw new IllegalStateException("微信客服请求发送失败");
                case 2:
                    MainActivity mainActivity = this.activity;
                    // The remaining codes only delegate, and the mapping is not in order: 2 passes
                    // 4, 3 passes 1, 4 passes 3, and any other value passes 2.
                    mainActivity.runInBackground(this.callbackId, new BridgeCallTask(mainActivity, this.params, 4));
                    return Success.INSTANCE;
                case 3:
                    MainActivity mainActivity2 = this.activity;
                    mainActivity2.runInBackground(this.callbackId, new BridgeCallTask(mainActivity2, this.params, 1));
                    return Success.INSTANCE;
                case 4:
                    MainActivity mainActivity3 = this.activity;
                    mainActivity3.runInBackground(this.callbackId, new BridgeCallTask(mainActivity3, this.params, 3));
                    return Success.INSTANCE;
                default:
                    MainActivity mainActivity4 = this.activity;
                    mainActivity4.runInBackground(this.callbackId, new BridgeCallTask(mainActivity4, this.params, 2));
                    return Success.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // After erasure the cast is unchecked, so the original throwable is thrown as it is. The
        // return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
