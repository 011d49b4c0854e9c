/*
 * Answers two WebView chrome callbacks for MainActivity. Page permission requests are refused
 * outright. File-input choosers are sent either to the activity's custom picker or to the system
 * chooser intent built by FileChooserParams. The chooser path shares state with the activity:
 * fileChooserCallback holds the page's callback until the picker result comes back, and
 * clearFileChooser resets it before each new attempt and again after a failed launch.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.result.Failure;
import app.result.ResultKt;

import com.yyt.cewei.yyt.MainActivity;

/**
 * WebChromeClient：处理页面权限与 `<input type="file">` 文件选择。
 *
 * - WebView 请求权限时一律拒绝（直接 deny）。
 * - 页面触发文件选择时，按 accept 类型决定是否走自定义选择流程；
 *   否则使用系统标准的 createIntent 文件选择。
 */
public final class BridgeChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public BridgeChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * 拒绝页面发起的所有 WebView 权限请求。
     */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }

    /**
     * 已有对话框、待处理请求或选择进行中时，直接以 null 结束本次选择；
     * 否则保存回调并启动选择，启动失败时清理回调并返回 false。
     */
    @Override
    public boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams
    ) {
        // Only one dialog, permission prompt, selection or picker may run at a time. Answering
        // null at once tells the page nothing was chosen. Returning true tells WebView the
        // callback has been consumed.
        if (activity.activeDialog != null || activity.pendingPermissions.length != 0 || activity.pendingSelection != null) {
            filePathCallback.onReceiveValue(null);
            return true;
        }
        activity.clearFileChooser();
        // The callback is stored before the launch because the result arrives later, through the
        // activity, and must find it there.
        activity.fileChooserCallback = filePathCallback;
        Object opened;
        try {
            if (MainActivity.needsCustomPicker(activity, fileChooserParams.getAcceptTypes())) {
                MainActivity.openCustomPicker(activity, fileChooserParams);
            } else {
                activity.fileChooserLauncher.launch(fileChooserParams.createIntent());
            }
            opened = Boolean.TRUE;
        } catch (Throwable throwable) {
            opened = new Failure(throwable);
        }
        // An exception from either launch path lands here as a Failure. The stored callback is
        // then cleared and false is returned, so WebView treats the chooser as not shown rather
        // than waiting on a callback nobody holds.
        if (ResultKt.exceptionOrNull(opened) != null) {
            activity.clearFileChooser();
            opened = Boolean.FALSE;
        }
        return (Boolean) opened;
    }

}
