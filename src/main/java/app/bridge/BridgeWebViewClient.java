/*
 * Runs the main WebView's navigation lifecycle for MainActivity and injects the YYTNative
 * JavaScript bridge into trusted pages. onPageStarted drops the previous page's ports and pending
 * requests and mints a fresh sessionToken and navigationId. onPageFinished then writes those same
 * values into the injected script, so a page only talks to the session that began its load.
 * Main-frame load errors, HTTP statuses of 400 and above, SSL failures for the current trusted
 * page and renderer exits all end in activity.showErrorPage. loadFailed, cleared in onPageStarted,
 * makes onPageFinished leave the page alone while it is still set. Trust is decided per URL by
 * activity.isTrustedUri.
 */
package app.bridge;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.Intrinsics;
import app.pending.PendingRequests;
import androidx.webkit.WebMessagePortCompat;
import androidx.webkit.internal.WebMessagePortImpl;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import app.wecom.share.UuidPatterns;
import app.wecom.share.WebMessageSupport;

import com.yyt.cewei.yyt.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * WebViewClient：负责主 WebView 生命周期相关回调与桥接协议初始化。
 *
 * 关键职责：
 * - onPageStarted：
 *   清理上一次导航的状态，生成新的会话令牌与导航标识，并在授信页面上注入壳标记。
 * - onPageCommitVisible：
 *   授信页面内容可见时刷新页面状态。
 * - onPageFinished：
 *   隐藏错误页，并按桥接模式注入 JS 桥（MessagePort 通道或直接写入全局变量）。
 * - onReceivedError / onReceivedHttpError / onReceivedSslError：
 *   只把主框架（或当前授信页面）的错误映射到容器错误页。
 * - onRenderProcessGone：
 *   渲染进程退出时移除并销毁旧 WebView，再显示错误页。
 * - shouldOverrideUrlLoading：
 *   授信地址保持在 WebView 内；主框架的站外 HTTPS 地址交给外部打开，其余一律拦截。
 */
public final class BridgeWebViewClient extends WebViewClient {
    /**
     * This client keeps no state of its own; every flag, token and view it reads or writes lives
     * on this activity.
     */
    public final MainActivity activity;

    public BridgeWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * onPageStarted(url)：页面开始加载时关闭当前对话框并清理待处理状态；
     * 主 WebView 上重建会话令牌与导航标识，并记录导航日志。
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Dialog and chooser state is cleared for any WebView, before the main-view check, so
        // prompts opened by the previous page cannot answer into the new one.
        Dialog dialog = activity.activeDialog;
        if (dialog != null) {
            dialog.cancel();
        }
        activity.pendingDialogRequestId = null;
        activity.pendingDialogCallback = null;
        activity.clearFileChooser();
        // Only the main WebView owns the bridge session; any other view stops here and leaves
        // tokens, ports and logs untouched.
        if (view != activity.webView) {
            return;
        }
        activity.closePorts();
        // Ports are closed and the old session's requests removed before the token is replaced,
        // because removeBySession matches on the token value that is about to change.
        PendingRequests.DEFAULT.removeBySession(activity.sessionToken);
        // A fresh random UUID per navigation. onPageFinished checks it against
        // UuidPatterns.uuidPattern before splicing it into script text.
        activity.sessionToken = java.util.UUID.randomUUID().toString();
        activity.navigationId = UUID.randomUUID().toString();
        // startupReported and the DebugLog status fields are reset on every main-view navigation,
        // so each page starts from the waiting state.
        activity.startupReported = false;
        DebugLog.navigationCount++;
        DebugLog.bridgeState = "waiting";
        DebugLog.nativeStatus = "unknown";
        // The reason is logged before being reset to "navigation". A caller that sets
        // navigationReason before triggering a load therefore labels only that one load.
        DebugLog.INSTANCE.log("navigation.start nav=" + DebugLog.navigationCount + " reason=" + activity.navigationReason);
        activity.navigationReason = "navigation";
        Uri parsedUrl = Uri.parse(url);
        Intrinsics.checkNotNullExpressionValue(parsedUrl, "parse(...)");
        // The shell marker, currentUrl and the loadFailed reset apply only to trusted URLs. An
        // untrusted page keeps the previous currentUrl, which the SSL and renderer handlers use
        // later.
        if (activity.isTrustedUri(parsedUrl)) {
            view.evaluateJavascript("window.__YYTNativeShell=true;", null);
            activity.currentUrl = url;
            activity.loadFailed = false;
        }
    }

    /**
     * onPageCommitVisible(url)：授信页面内容可见时记录日志并刷新页面状态。
     */
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (view != activity.webView) {
            return;
        }
        Uri parsedUrl = Uri.parse(url);
        Intrinsics.checkNotNullExpressionValue(parsedUrl, "parse(...)");
        // refreshPageState runs here and again in onPageFinished, so page state updates both when
        // trusted content first paints and when loading completes.
        if (activity.isTrustedUri(parsedUrl)) {
            DebugLog.INSTANCE.log("document.visible nav=" + DebugLog.navigationCount);
            activity.refreshPageState();
        }
    }

    /**
     * onPageFinished(url)：授信页面加载完成后隐藏错误页并注入 YYTNative 桥。
     * MessagePort 模式下创建桥接与启动报告两个消息通道，并用一次性 nonce 把端口交给页面；
     * 否则直接写入全局变量。
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if (view != activity.webView) {
            return;
        }
        DebugLog.INSTANCE.log("document.loaded nav=" + DebugLog.navigationCount);
        Uri parsedUrl = Uri.parse(url);
        Intrinsics.checkNotNullExpressionValue(parsedUrl, "parse(...)");
        // Untrusted pages never receive the bridge. A trusted page whose load already failed keeps
        // its error page and gets no bridge either.
        if (activity.isTrustedUri(parsedUrl)) {
            if (activity.loadFailed) {
                return;
            }
            // pageLoaded is set and lastError, retryScheduled and errorPageShown are cleared,
            // marking the load as recovered before the error view is hidden.
            activity.pageLoaded = true;
            activity.lastError = null;
            activity.retryScheduled = false;
            activity.errorPageShown = false;
            View view2 = activity.errorView;
            // errorView must be assigned before any page finishes; if it is still unset, this
            // throws instead of continuing.
            if (view2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("errorView");
                throw null;
            }
            // 8 is View.GONE, so the hidden error view also takes no layout space.
            view2.setVisibility(8);
            activity.refreshPageState();
            if (activity.bridgeMode == WebMessageSupport.WEB_MESSAGE_PORT) {
                Uri parsedUrl2 = Uri.parse(url);
                Intrinsics.checkNotNullExpressionValue(parsedUrl2, "parse(...)");
                String origin = MainActivity.originOf(parsedUrl2);
                // originOf's result is passed on to PortInjectCallback. If it yields null, no
                // bridge of either kind is injected for this page.
                if (origin == null) {
                    return;
                }
                // The token and navigation id are copied into locals. The script and
                // PortInjectCallback therefore keep this navigation's values even if a later
                // onPageStarted rotates the activity fields.
                final String sessionToken = activity.sessionToken;
                final String startupNavigation = activity.navigationId;
                // A fresh nonce per injection. The script accepts only a message whose data equals
                // it exactly.
                final String nonce = UUID.randomUUID().toString();
                Intrinsics.checkNotNullExpressionValue(nonce, "toString(...)");
                activity.closePorts();
                // Each createWebMessageChannel call returns a connected pair of platform ports,
                // which are wrapped one by one as WebMessagePortCompat.
                WebMessagePort[] bridgePorts = view.createWebMessageChannel();
                WebMessagePortCompat[] bridgeChannel;
                if (bridgePorts == null) {
                    bridgeChannel = null;
                } else {
                    bridgeChannel = new WebMessagePortCompat[bridgePorts.length];
                    for (int i = 0; i < bridgePorts.length; i++) {
                        bridgeChannel[i] = new WebMessagePortImpl(bridgePorts[i]);
                    }
                }
                // If createWebMessageChannel returned null, this not-null check throws
                // NullPointerException and onPageFinished aborts.
                Intrinsics.checkNotNullExpressionValue(bridgeChannel, "createWebMessageChannel(...)");
                WebMessagePort[] startupPorts = view.createWebMessageChannel();
                WebMessagePortCompat[] startupChannel;
                if (startupPorts == null) {
                    startupChannel = null;
                } else {
                    startupChannel = new WebMessagePortCompat[startupPorts.length];
                    for (int i = 0; i < startupPorts.length; i++) {
                        startupChannel[i] = new WebMessagePortImpl(startupPorts[i]);
                    }
                }
                Intrinsics.checkNotNullExpressionValue(startupChannel, "createWebMessageChannel(...)");
                // Port 0 of each pair gets a native listener: mode 0 receives bridge messages and
                // mode 1 receives startup reports. Both are recorded in activity.messagePorts.
                WebMessagePortCompat bridgePort = bridgeChannel[0];
                WebMessagePortCompat startupPort = startupChannel[0];
                bridgePort.setWebMessageCallback(new PortMessageListener(activity, 0));
                startupPort.setWebMessageCallback(new PortMessageListener(activity, 1));
                ArrayList ports = activity.messagePorts;
                ports.add(bridgePort);
                ports.add(startupPort);
                // All three values are spliced into the script without escaping, so each must
                // match the UUID pattern first. A mismatch throws IllegalArgumentException out of
                // onPageFinished before any script runs.
                Regex uuidPattern = UuidPatterns.uuidPattern;
                if (!uuidPattern.matches(nonce)) {
                    throw new IllegalArgumentException("\u7aef\u53e3\u968f\u673a\u6807\u8bc6\u683c\u5f0f\u65e0\u6548");
                }
                if (!uuidPattern.matches(sessionToken)) {
                    throw new IllegalArgumentException("\u4f1a\u8bdd\u4ee4\u724c\u683c\u5f0f\u65e0\u6548");
                }
                if (!uuidPattern.matches(startupNavigation)) {
                    throw new IllegalArgumentException("\u5bfc\u822a\u6807\u8bc6\u683c\u5f0f\u65e0\u6548");
                }
                // The script only installs a message listener and returns 'ready'. When a message
                // carrying the nonce and exactly two ports arrives, the listener removes itself,
                // so the handoff succeeds once. It then exposes YYTNative.postMessage on the first
                // port and __YYTStartupPost on the second, sets the session and navigation
                // globals, fires YYTNativeReady and calls __YYTStartupReport if the page defined
                // it.
                final String script = "\n            (function() {\n              var expectedNonce = \"" + nonce + "\";\n              var initialize = function(event) {\n                if (event.data !== expectedNonce || !event.ports || event.ports.length !== 2) return;\n                window.removeEventListener('message', initialize, false);\n                var bridgePort = event.ports[0];\n                var startupPort = event.ports[1];\n                window.YYTNative = { postMessage: function(message) { bridgePort.postMessage(String(message)); } };\n                window.__YYTBridgeSession = \"" + sessionToken + "\";\n                window.__YYTNativeBridgeReady = true;\n                window.__YYTNativeRecoveryOwner = true;\n                window.__YYTStartupNavigation = \"" + startupNavigation + "\";\n                window.__YYTStartupPost = function(message) { startupPort.postMessage(JSON.stringify(message)); };\n                window.dispatchEvent(new Event('YYTNativeReady'));\n                window.__YYTStartupReport && window.__YYTStartupReport();\n              };\n              window.addEventListener('message', initialize, false);\n              return 'ready';\n            })();\n        ";
                // 去掉脚本的公共缩进以及首尾空行（trimIndent）。
                Intrinsics.checkNotNullParameter(script, "<this>");
                Iterator it = StringsKt.lineSequence(script).iterator();
                List lines;
                if (!it.hasNext()) {
                    lines = CollectionsKt.emptyList();
                } else {
                    Object first = it.next();
                    if (!it.hasNext()) {
                        lines = CollectionsKt.listOf(first);
                    } else {
                        ArrayList collected = new ArrayList();
                        collected.add(first);
                        while (it.hasNext()) {
                            collected.add(it.next());
                        }
                        lines = collected;
                    }
                }
                // Blank lines are left out when finding the common indent, so whitespace-only
                // lines cannot lower it.
                ArrayList nonBlankLines = new ArrayList();
                Iterator it2 = lines.iterator();
                while (it2.hasNext()) {
                    Object line = it2.next();
                    if (!StringsKt.isBlank((String) line)) {
                        nonBlankLines.add(line);
                    }
                }
                ArrayList indents = new ArrayList(CollectionsKt.collectionSizeOrDefault(nonBlankLines, 10));
                Iterator it3 = nonBlankLines.iterator();
                while (it3.hasNext()) {
                    String line = (String) it3.next();
                    // Counts the leading whitespace characters of each non-blank line.
                    int indentLength = 0;
                    while (true) {
                        if (indentLength < line.length()) {
                            char ch = line.charAt(indentLength);
                            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                                break;
                            }
                            indentLength++;
                        } else {
                            indentLength = -1;
                            break;
                        }
                    }
                    if (indentLength == -1) {
                        indentLength = line.length();
                    }
                    indents.add(Integer.valueOf(indentLength));
                }
                Iterator it4 = indents.iterator();
                // The smallest indent wins, and 0 is used when no line is non-blank. Here the
                // outer lines carry 12 spaces and the inner ones 14, so indent is 12: '(function'
                // starts at column 0 and its body keeps 2 spaces.
                Comparable minIndent = null;
                if (!it4.hasNext()) {
                    minIndent = null;
                } else {
                    Comparable current = (Comparable) it4.next();
                    while (it4.hasNext()) {
                        Comparable candidate = (Comparable) it4.next();
                        if (current.compareTo(candidate) > 0) {
                            current = candidate;
                        }
                    }
                    minIndent = current;
                }
                Integer minIndentBoxed = (Integer) minIndent;
                int indent = minIndentBoxed != null ? minIndentBoxed : 0;
                int capacity = script.length();
                lines.size();
                int lastIndex = lines.size() - 1;
                ArrayList trimmedLines = new ArrayList();
                Iterator it5 = lines.iterator();
                int index = 0;
                while (it5.hasNext()) {
                    Object next = it5.next();
                    int nextIndex = index + 1;
                    if (index < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    String line = (String) next;
                    String trimmed = null;
                    // The first and last lines are dropped only when blank. In this script that
                    // removes the empty line before '(function' and the trailing line of 8 spaces,
                    // so the result ends at '})();'.
                    if (index != 0 && index != lastIndex || !StringsKt.isBlank(line)) {
                        Intrinsics.checkNotNullParameter(line, "<this>");
                        if (indent < 0) {
                            throw new IllegalArgumentException(("Requested character count " + indent + " is less than zero.").toString());
                        }
                        // A line shorter than the indent becomes empty instead of throwing.
                        String substring = line.substring(indent <= line.length() ? indent : line.length());
                        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                        trimmed = substring;
                    }
                    if (trimmed != null) {
                        trimmedLines.add(trimmed);
                    }
                    index = nextIndex;
                }
                // The original length serves as capacity because removing indent can only shorten
                // the text. Lines are joined with a newline, with no prefix, no suffix and no
                // limit.
                StringBuilder sb = new StringBuilder(capacity);
                CollectionsKt.joinTo(trimmedLines, sb, "\n", "", "", -1, "...", null);
                // PortInjectCallback receives both channels, the nonce, the origin and this
                // navigation's ids. The bridge stays inactive until a message carrying the nonce
                // and two ports reaches the page.
                view.evaluateJavascript(sb.toString(), new PortInjectCallback(view, activity, sessionToken, startupNavigation, origin, url, nonce, bridgeChannel, startupChannel));
                return;
            }
            // Without MessagePort support the globals are written directly. JSONObject.quote turns
            // the token and id into quoted JS string literals. __YYTStartupPost relies on a
            // YYTStartup object existing in the page.
            view.evaluateJavascript(
                    "window.__YYTBridgeSession=" + JSONObject.quote(activity.sessionToken) +
                            ";window.__YYTNativeBridgeReady=true;window.__YYTNativeRecoveryOwner=true;window.dispatchEvent(new Event('YYTNativeReady'));window.__YYTStartupNavigation="
                            + JSONObject.quote(activity.navigationId) +
                            ";window.__YYTStartupPost=function(m){YYTStartup.postMessage(JSON.stringify(m));};window.__YYTStartupReport&&window.__YYTStartupReport();'success';",
                    new BridgeInjectCallback(1));
        }
    }

    /**
     * onReceivedError(...)：忽略子资源错误，只把主框架错误转成容器错误页；
     * 主机解析、连接、IO、超时错误按网络错误处理。
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Every failure is logged with its frame flag, but only main-frame failures change what
        // the user sees.
        DebugLog.INSTANCE.log("resource.error code=" + error.getErrorCode() + " main=" + request.isForMainFrame());
        if (request.isForMainFrame()) {
            String failingUrl = request.getUrl().toString();
            int errorCode = error.getErrorCode();
            MainActivity mainActivity = this.activity;
            // Every other code shows a non-network error page.
            boolean networkError = errorCode == ERROR_TIMEOUT || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_IO;
            mainActivity.showErrorPage(failingUrl, networkError);
        }
    }

    /**
     * onReceivedHttpError(...)：把 4xx/5xx 主框架 HTTP 错误同样映射到容器错误页。
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        DebugLog.INSTANCE.log("resource.http code=" + errorResponse.getStatusCode() + " main=" + request.isForMainFrame());
        // Statuses below 400 and subframe responses are ignored. A main-frame 404 or 503 shows the
        // non-network error page, while a 304 changes nothing.
        if (!request.isForMainFrame() || errorResponse.getStatusCode() < 400) {
            return;
        }
        String failingUrl = request.getUrl().toString();
        this.activity.showErrorPage(failingUrl, false);
    }

    /**
     * onReceivedSslError(...)：出现 SSL 问题时直接取消加载；
     * 出错地址属于授信域名且是当前页面时显示错误页。
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The handler is cancelled before any check, so an SSL error never lets the load proceed,
        // whatever the URL. Untrusted URLs stop here without an error page.
        handler.cancel();
        String failingUrl = error.getUrl();
        Uri parsedUrl = Uri.parse(failingUrl);
        Intrinsics.checkNotNullExpressionValue(parsedUrl, "parse(...)");
        MainActivity activityArg = this.activity;
        if (activityArg.isTrustedUri(parsedUrl)) {
            // A trusted failure for some other URL is ignored. The error page shows only when the
            // view has no URL yet, or when the failing URL equals currentUrl or the view's current
            // URL.
            if (view.getUrl() != null && !Intrinsics.areEqual(failingUrl, activityArg.currentUrl) && !Intrinsics.areEqual(failingUrl, view.getUrl())) {
                return;
            }
            activityArg.showErrorPage(failingUrl, false);
        }
    }

    /**
     * Returning true tells WebView the app handled the renderer exit, so this dead view must not
     * be used again. It is closed off, detached from rootView, destroyed and unset from webView
     * before the error page appears.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        DebugLog.INSTANCE.log("renderer.exit crashed=" + detail.didCrash());
        MainActivity activityArg = this.activity;
        activityArg.closePorts();
        ViewGroup viewGroup = activityArg.rootView;
        // rootView must already be assigned; if it is unset, this throws before the view is
        // removed.
        if (viewGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootView");
            throw null;
        }
        viewGroup.removeView(view);
        view.destroy();
        activityArg.webView = null;
        // currentUrl is the last trusted URL recorded in onPageStarted, so the error page refers
        // to that page even if an untrusted load was under way.
        activityArg.showErrorPage(activityArg.currentUrl, false);
        return true;
    }

    /**
     * shouldOverrideUrlLoading(...)：授信域名始终保留在主 WebView；
     * 子框架的站外请求一律拦截，主框架的站外 HTTPS 地址交给外部打开。
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // For subframes, returning false lets trusted URLs load normally, and returning true
        // blocks every other URL without any further action.
        if (!request.isForMainFrame()) {
            Uri url = request.getUrl();
            Intrinsics.checkNotNullExpressionValue(url, "getUrl(...)");
            return !activity.isTrustedUri(url);
        }
        Uri url2 = request.getUrl();
        Intrinsics.checkNotNullExpressionValue(url2, "getUrl(...)");
        if (activity.isTrustedUri(url2)) {
            return false;
        }
        // Only https URLs are handed to openExternalUrl. Other schemes, such as http, are blocked
        // with no action, because true is returned either way.
        if (Intrinsics.areEqual(request.getUrl().getScheme(), "https")) {
            String string = request.getUrl().toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            activity.openExternalUrl(string);
        }
        return true;
    }
}
