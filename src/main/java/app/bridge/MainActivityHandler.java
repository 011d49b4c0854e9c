/*
 * Routes activity results, asynchronous value callbacks and window-inset changes back into
 * MainActivity, with kind choosing the branch and the type each input is cast to. Most result
 * branches follow one pattern. They read the state the activity stored before launching, such as a
 * WebView file-chooser callback, a camera file, a pending selection or a permission request. They
 * clear it at once so a later result cannot reuse it. Then they answer the page with success or an
 * error, or hand the work to a background task. commitContent adapts content inserted by a
 * keyboard to the view's receive-content pipeline.
 */
package app.bridge;

import app.result.Success;
import kotlin.jvm.internal.Intrinsics;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.journeyapps.barcodescanner.ScanIntentResult;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.yyt.cewei.yyt.MainActivity;

import app.wecom.share.SharedFileStore;
import app.wecom.share.WeChatShare;
import functions.BridgeCall;
import functions.ValueHandler;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback dispatcher for {@link MainActivity}; {@code kind} selects which behaviour runs.
 */
public final class MainActivityHandler implements ActivityResultCallback, ValueHandler, OnApplyWindowInsetsListener {
    /**
     * Selects the branch in onActivityResult(), onApplyWindowInsets() or invoke(); each value casts target and input to the types that
     * branch expects.
     */
    public final int kind;
    public final KeyEvent.Callback target;

    /**
     * target must be the activity for every branch, and also a View for commitContent; kind must
     * pair with the callback this instance is registered for, because input is cast without any
     * check.
     */
    public MainActivityHandler(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onActivityResult(Object input) {
        switch (kind) {
            case 0: {
                // Camera capture for the WebView file chooser. The callback, file and URI are all
                // cleared before use, and a failed or URI-less capture deletes the temporary file
                // and answers the chooser with null, so the page is never left waiting.
                boolean success = (boolean) input;
                MainActivity activity = (MainActivity) target;
                ValueCallback<Uri[]> callback = activity.fileChooserCallback;
                activity.fileChooserCallback = null;
                File file = activity.chooserCameraFile;
                Uri uri = activity.chooserCameraUri;
                activity.chooserCameraFile = null;
                activity.chooserCameraUri = null;
                if (!success || uri == null) {
                    if (file != null) file.delete();
                    if (callback != null) callback.onReceiveValue(null);
                    return;
                }
                if (callback != null) callback.onReceiveValue(new Uri[]{uri});
                return;
            }
            case 1: {
                boolean granted = (boolean) input;
                MainActivity activity = (MainActivity) target;
                activity.cameraPermissionPending = false;
                // The stored flag is the inverse of the grant, so true records that the camera
                // permission was denied.
                activity.permissionPrefs().edit().putBoolean("android.permission.CAMERA", !granted).apply();
                boolean pendingFile = activity.pendingChooserCamera;
                activity.pendingChooserCamera = false;
                // Continues only when the grant was requested for a pending chooser camera launch;
                // in that case a denial cancels the chooser with null.
                if (!pendingFile) return;
                ValueCallback<Uri[]> callback = activity.fileChooserCallback;
                if (callback == null) return;
                if (granted) {
                    activity.launchChooserCamera();
                    return;
                }
                activity.fileChooserCallback = null;
                callback.onReceiveValue(null);
                return;
            }
            case 2: {
                // Result of a picker started for a pending selection. On success the URI goes to
                // ContactLoader mode 1 on the background runner and is reported under the same
                // request id.
                ActivityResult activityResult = (ActivityResult) input;
                Intrinsics.checkNotNullParameter(activityResult, "result");
                MainActivity activity = (MainActivity) target;
                PendingSelection request = activity.pendingSelection;
                activity.pendingSelection = null;
                if (request == null) return;
                Uri uri = null;
                Intent data = activityResult.getData();
                if (data != null) {
                    uri = data.getData();
                }
                // Any code but RESULT_OK, or a result without a URI, is reported
                // as a cancellation.
                if (activityResult.getResultCode() == Activity.RESULT_OK && uri != null) {
                    activity.runInBackground(request.requestId, new ContactLoader(activity, uri, 1));
                    return;
                }
                activity.sendError(request.requestId, "USER_CANCELLED", "用户取消选择", false, null);
                return;
            }
            case 3: {
                boolean ok = (boolean) input;
                MainActivity activity = (MainActivity) target;
                PendingSelection request = activity.pendingSelection;
                activity.pendingSelection = null;
                if (request == null) return;
                // The photo is reported as JSON with type image/jpeg; a cancelled or missing
                // capture deletes any partial file and sends USER_CANCELLED instead.
                File file = activity.capturePhotoFile;
                activity.capturePhotoFile = null;
                if (!ok || file == null) {
                    if (file != null) file.delete();
                    activity.sendError(request.requestId, "USER_CANCELLED", "用户取消拍照", false, null);
                    return;
                }
                // files must be initialised at this point; otherwise the branch throws
                // UninitializedPropertyAccessException before anything is reported.
                if (activity.files == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("files");
                    throw null;
                }
                try {
                    activity.sendSuccess(SharedFileStore.toJson(file, "image/jpeg"), request.requestId);
                } catch (JSONException e) {
                    // JSONException is checked, but this callback cannot declare it, so it is
                    // rethrown unchecked.
                    throw sneakyThrow(e);
                }
                return;
            }
            case 8: {
                ScanIntentResult scanResult = (ScanIntentResult) input;
                MainActivity activity = (MainActivity) target;
                PendingSelection request = activity.pendingSelection;
                activity.pendingSelection = null;
                if (request == null) return;
                String content = scanResult.getContents();
                // A null or whitespace-only scan result counts as the user backing out, not as an
                // empty code.
                if (content == null || StringsKt.isBlank(content)) {
                    activity.sendError(request.requestId, "USER_CANCELLED", "用户取消扫码", false, null);
                    return;
                }
                try {
                    activity.sendSuccess(new JSONObject().put("content", content), request.requestId);
                } catch (JSONException e) {
                    throw sneakyThrow(e);
                }
                return;
            }
            case 10: {
                // Result of a multi-permission request. All three pending fields are reset before
                // processing, so a duplicate delivery finds an empty list and no callback and
                // therefore does nothing.
                Map permissionResult = (Map) input;
                Intrinsics.checkNotNullParameter(permissionResult, "result");
                MainActivity activity = (MainActivity) target;
                String callbackId = activity.pendingPermissionCallbackId;
                BridgeCall request = activity.pendingPermissionAction;
                String[] permissions = activity.pendingPermissions;
                activity.pendingPermissionCallbackId = null;
                activity.pendingPermissionAction = null;
                activity.pendingPermissions = new String[0];
                ArrayList<String> answered = new ArrayList<>();
                // Only permissions present in the result map are persisted; each is stored as true
                // exactly when its result is Boolean.FALSE, the same denied-flag convention the
                // camera branch uses.
                for (String permission : permissions) {
                    if (permissionResult.containsKey(permission)) {
                        answered.add(permission);
                    }
                }
                for (String permission : answered) {
                    activity.permissionPrefs().edit().putBoolean(permission, Intrinsics.areEqual(permissionResult.get(permission), Boolean.FALSE)).apply();
                }
                if (callbackId == null || request == null) return;
                // request.call() is reached only when the requested list is non-empty and the loop
                // passes every entry; an empty list goes straight to the error with no names.
                if (permissions.length != 0) {
                    int length = permissions.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            request.call();
                            return;
                        }
                        if (!Intrinsics.areEqual(permissionResult.get(permissions[i]), Boolean.TRUE)) break;
                        i++;
                    }
                }
                // Entries missing from the map count as denied. Example: if camera and microphone
                // are requested and the result is camera=true, microphone=false, the loop above
                // stops at index 1 and denied holds only the microphone.
                ArrayList<String> denied = new ArrayList<>();
                for (String permission : permissions) {
                    if (!Intrinsics.areEqual(permissionResult.get(permission), Boolean.TRUE)) {
                        denied.add(permission);
                    }
                }
                activity.sendError(callbackId, "PERMISSION_DENIED", "所需权限未授予", true, MainActivity.detailsOf("current", denied, null));
                return;
            }
            case 11: {
                // Result of a contact pick. A null URI means the user cancelled; any other URI is
                // loaded in the background by ContactLoader mode 0.
                Uri pickedUri = (Uri) input;
                MainActivity activity = (MainActivity) target;
                PendingSelection request = activity.pendingSelection;
                activity.pendingSelection = null;
                if (request == null) return;
                if (pickedUri == null) {
                    activity.sendError(request.requestId, "USER_CANCELLED", "用户取消选择", false, null);
                    return;
                } else {
                    activity.runInBackground(request.requestId, new ContactLoader(activity, pickedUri, 0));
                    return;
                }
            }
            case 12: {
                List uris = (List) input;
                Intrinsics.checkNotNullParameter(uris, "uris");
                MainActivity activity = (MainActivity) target;
                PendingSelection request = activity.pendingSelection;
                activity.pendingSelection = null;
                if (request == null) return;
                // An empty list of documents means the user cancelled; otherwise every URI goes to
                // a single FileTask in the background.
                if (uris.isEmpty()) {
                    activity.sendError(request.requestId, "USER_CANCELLED", "用户取消选择", false, null);
                    return;
                }
                activity.runInBackground(request.requestId, new FileTask(uris, activity, 0));
                return;
            }
            case 13: {
                ActivityResult activityResult = (ActivityResult) input;
                Intrinsics.checkNotNullParameter(activityResult, "result");
                MainActivity activity = (MainActivity) target;
                // parseResult turns the result code and intent into the URI array that WebView
                // expects, and yields null for a cancelled chooser.
                ValueCallback<Uri[]> callback = activity.fileChooserCallback;
                activity.fileChooserCallback = null;
                if (callback == null) return;
                callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(activityResult.getResultCode(), activityResult.getData()));
                return;
            }
            default: {
                // General file chooser result. Any code other than RESULT_OK answers the callback
                // with null; otherwise the URIs are gathered from the ClipData items and the
                // single data URI.
                ActivityResult activityResult = (ActivityResult) input;
                Intrinsics.checkNotNullParameter(activityResult, "result");
                MainActivity activity = (MainActivity) target;
                ValueCallback<Uri[]> callback = activity.fileChooserCallback;
                activity.fileChooserCallback = null;
                if (callback == null) return;
                if (activityResult.getResultCode() != Activity.RESULT_OK) {
                    callback.onReceiveValue(null);
                    return;
                }
                // The LinkedHashSet drops a URI returned both as a clip item and as data, while
                // keeping pick order.
                LinkedHashSet<Uri> selected = new LinkedHashSet<>();
                Intent resultData = activityResult.getData();
                if (resultData != null) {
                    ClipData clipData = resultData.getClipData();
                    if (clipData != null) {
                        int itemCount = clipData.getItemCount();
                        for (int index = 0; index < itemCount; index++) {
                            selected.add(clipData.getItemAt(index).getUri());
                        }
                    }
                }
                if (resultData != null && resultData.getData() != null) {
                    selected.add(resultData.getData());
                }
                // Keep at most the first nine selected files.
                List chosen;
                // Example: with 12 distinct picks the iterator stops after the ninth, in pick
                // order; 9 or fewer picks are copied whole.
                if (9 < selected.size()) {
                    ArrayList<Uri> limited = new ArrayList<>(9);
                    chosen = limited;
                    int count = 0;
                    Iterator<Uri> iterator = selected.iterator();
                    while (iterator.hasNext()) {
                        limited.add(iterator.next());
                        count++;
                        if (count == 9) break;
                    }
                    int limitedSize = limited.size();
                    if (limitedSize == 0) {
                        chosen = CollectionsKt.emptyList();
                    } else if (limitedSize == 1) {
                        chosen = CollectionsKt.listOf(limited.get(0));
                    }
                } else {
                    chosen = CollectionsKt.toList(selected);
                }
                // An empty selection is reported as null, not as an empty array.
                if (chosen.isEmpty()) {
                    chosen = null;
                }
                callback.onReceiveValue(chosen != null ? (Uri[]) chosen.toArray(new Uri[0]) : null);
                return;
            }
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Records the status-bar top and navigation-bar bottom on the activity and reapplies
        // layout with them; the insets are returned unconsumed, so child views still receive them.
        int statusBarTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        MainActivity activity = (MainActivity) target;
        activity.statusBarInset = statusBarTop;
        activity.navigationBarInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        activity.applySystemBarInsets();
        return insets;
    }

    @Override
    public Object invoke(Object it) {
        switch (kind) {
            case 4: {
                JSONObject data = (JSONObject) it;
                Intrinsics.checkNotNullParameter(data, "data");
                ((MainActivity) target).emitEvent("audio.stopped", data);
                return Success.INSTANCE;
            }
            case 6: {
                // Both kinds switch to the UI thread through runOnUiThread before acting; kinds 6
                // and 7 differ only in the ConfigResultRunnable mode they pass.
                boolean granted = (boolean) it;
                MainActivity activity = (MainActivity) target;
                activity.runOnUiThread(new ConfigResultRunnable(activity, granted, 0));
                return Success.INSTANCE;
            }
            case 7: {
                boolean authorized = (boolean) it;
                MainActivity activity = (MainActivity) target;
                activity.runOnUiThread(new ConfigResultRunnable(activity, authorized, 1));
                return Success.INSTANCE;
            }
            default: {
                // Sends a WeChat login request carrying the nonce as both state and transaction,
                // which lets the response be matched to this call. wechatManager must be
                // initialised, and a refused send is thrown as IllegalStateException so the caller
                // sees a failure rather than waiting.
                String stateToken = (String) it;
                Intrinsics.checkNotNullParameter(stateToken, "nonce");
                WeChatShare share = ((MainActivity) target).wechatManager;
                if (share == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("wechatManager");
                    throw null;
                }
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = stateToken;
                req.transaction = stateToken;
                if (!share.requireInstalledApi().sendReq(req)) {
                    throw new IllegalStateException("微信登录请求发送失败");
                }
                return Success.INSTANCE;
            }
        }
    }

    public boolean commitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
        // On API 25 and later, when bit 1 of flags is set, read permission for the content is
        // requested first, and the insert is refused if that fails. The unwrapped platform info is
        // then put into a copy of opts, which leaves the caller's bundle untouched.
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                inputContentInfo.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) inputContentInfo.unwrap();
            if (opts == null) {
                opts = new Bundle();
            } else {
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        ClipDescription clipDescription = inputContentInfo.getDescription();
        // The content URI is wrapped as a single ClipData item with the input method's description
        // and is marked as input-method content.
        ClipData clipData = new ClipData(clipDescription, new ClipData.Item(inputContentInfo.getContentUri()));
        ContentInfoCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new ContentInfoCompat.Builder(clipData, ContentInfoCompat.SOURCE_INPUT_METHOD);
        } else {
            builder = new ContentInfoCompat.Builder(clipData, ContentInfoCompat.SOURCE_INPUT_METHOD);
        }
        builder.setLinkUri(inputContentInfo.getLinkUri());
        builder.setExtras(opts);
        // performReceiveContent returns whatever the view did not consume, so true means the whole
        // payload was accepted.
        return ViewCompat.performReceiveContent((View) target, builder.build()) == null;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception be thrown without a throws clause, and the
        // RuntimeException return type lets callers write throw sneakyThrow(e) to satisfy flow
        // analysis.
        throw (T) thrown;
    }
}
