/*
 * Runs one of three bridge jobs chosen by which constructor built it, with activity, value and
 * payload cast per kind. Kind 0 saves an item to the album on a new thread. Kind 1 requests only
 * the not-yet-granted permissions from a list, or runs the follow-up call at once when all are
 * held. Kind 2 registers the app from the request's config and sends a share message through the
 * share API, while the helper's currentBatch thread-local holds the files prepared for it and is
 * removed on both success and failure.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import functions.BridgeCall;
import androidx.core.content.ContextCompat;
import app.result.Success;
import app.wecom.share.WeComShareHelper;
import app.wecom.share.WecomShareListener;

import com.tencent.wework.api.model.WWMediaMessage;
import com.yyt.cewei.yyt.MainActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class WecomShareTask implements BridgeCall {
    public final int kind;
    public final Object activity;
    public final Serializable value;
    public final Object payload;
    
    public WecomShareTask(final MainActivity activity, final String value, final String payload) {
        this.kind = 0;
        this.activity = activity;
        this.value = value;
        this.payload = payload;
    }
    
    public WecomShareTask(final ArrayList value, final MainActivity activity, final BridgeCall payload) {
        this.kind = 1;
        this.value = value;
        this.activity = activity;
        this.payload = payload;
    }
    
    public WecomShareTask(final WeComShareHelper activity, final JSONObject payload, final String value) {
        this.kind = 2;
        this.activity = activity;
        this.payload = payload;
        this.value = value;
    }
    
    @Override
    public final Object call() {
        final Object instance = Success.INSTANCE;
        final Object activity = this.activity;
        final Serializable value = this.value;
        final Object payload = this.payload;
        switch (this.kind) {
            case 0: {
                final MainActivity activity2 = (MainActivity)activity;
                // call() returns Success.INSTANCE before the save on this thread finishes.
                new Thread(() -> activity2.saveToAlbum((String)value, (String)payload)).start();
                return instance;
            }
            case 1: {
                final ArrayList<String> list = new ArrayList<String>();
                final Iterator iterator = ((ArrayList)value).iterator();
                final MainActivity mainActivity = (MainActivity)activity;
                while (iterator.hasNext()) {
                    final Object next = iterator.next();
                    // Only permissions not yet granted are collected.
                    if (ContextCompat.checkSelfPermission(mainActivity, (String)next) != PackageManager.PERMISSION_GRANTED) {
                        list.add((String)next);
                    }
                }
                // When nothing is missing, the pending callback id and action are cleared before
                // the follow-up call runs, so it proceeds as if the request had been granted at
                // once.
                if (list.isEmpty()) {
                    mainActivity.pendingPermissionCallbackId = null;
                    mainActivity.pendingPermissionAction = null;
                    ((BridgeCall)payload).call();
                }
                else {
                    // Only the missing permissions are stored and requested, e.g. with CAMERA
                    // granted and RECORD_AUDIO not, the array holds RECORD_AUDIO alone.
                    final String[] permissions = mainActivity.pendingPermissions = list.toArray(new String[0]);
                    mainActivity.permissionRequester.launch(permissions);
                }
                return instance;
            }
            default: {
                final JSONObject jsonObject = (JSONObject)payload;
                final String transaction = (String)value;
                final ArrayList<File> list6 = new ArrayList<File>();
                final WeComShareHelper weComShareHelper = (WeComShareHelper)activity;
                final ThreadLocal currentBatch = weComShareHelper.currentBatch;
                // The batch list is bound to this thread for the whole share; the same list goes
                // to WecomShareListener and drives the cleanup on failure.
                currentBatch.set(list6);
                int logged;
                try {
                    if (!weComShareHelper.isApiAvailable()) {
                        throw new IllegalStateException("\u672a\u5b89\u88c5\u4f01\u4e1a\u5fae\u4fe1\u6216\u5f53\u524d\u7248\u672c\u4e0d\u652f\u6301\u5206\u4eab");
                    }
                    // config is required and must carry corpId, agentId and schema, read through
                    // requireString; a missing config object fails before registerApp runs.
                    final JSONObject config = jsonObject.optJSONObject("config");
                    if (config == null) {
                        throw new IllegalStateException("\u7f3a\u5c11\u53c2\u6570 ".concat("config"));
                    }
                    final String corpId = WeComShareHelper.requireString("corpId", config);
                    final String agentId = WeComShareHelper.requireString("agentId", config);
                    final String schema = WeComShareHelper.requireString("schema", config);
                    weComShareHelper.registerApp(schema, corpId, agentId);
                    final WWMediaMessage.WWMediaObject build = weComShareHelper.buildMediaObject(jsonObject);
                    // The message carries the caller's transaction id plus this app's package
                    // name, label, corpId as appId, agentId and schema.
                    build.transaction = transaction;
                    final Context context = weComShareHelper.activity;
                    build.appPkg = context.getPackageName();
                    build.appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
                    build.appId = corpId;
                    build.agentId = agentId;
                    build.schema = schema;
                    // A false return from sendMessage is treated as a failure and goes through the
                    // same cleanup as any other exception.
                    if (!weComShareHelper.api.sendMessage(build, new WecomShareListener(list6, weComShareHelper))) {
                        throw new IllegalStateException("\u4f01\u4e1a\u5fae\u4fe1\u5206\u4eab\u8bf7\u6c42\u53d1\u9001\u5931\u8d25");
                    }
                    logged = Log.i("WecomManager", "\u4f01\u4e1a\u5fae\u4fe1\u5206\u4eab\u8bf7\u6c42\u5df2\u63d0\u4ea4\uff0c\u5185\u5bb9\u7c7b\u578b=" + jsonObject.optString("contentType"));
                }
                catch (Throwable e) {
                    try {
                        // Discard the files prepared for this share when it fails.
                        for (final File file : list6) {
                            weComShareHelper.files.unpin(file);
                            weComShareHelper.downloadedFiles.remove(file);
                            file.delete();
                        }
                        // The original throwable is rethrown after cleanup, and the finally
                        // removes currentBatch even if unpinning or deleting throws.
                        throw e;
                    }
                    finally {
                        currentBatch.remove();
                    }
                }
                // On success currentBatch is removed here, so the thread-local does not outlive
                // the call on either path.
                currentBatch.remove();
                return logged;
            }
        }
    }
}
