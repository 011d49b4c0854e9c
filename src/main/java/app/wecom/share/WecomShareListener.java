/*
 * Treats every incoming share response as late and only cleans up. Each pending file is unpinned
 * through manager.files and removed from manager.downloadedFiles, and then the response code is
 * logged.
 */
package app.wecom.share;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.wework.api.IWWAPIEventHandler;
import com.tencent.wework.api.model.BaseMessage;
import com.tencent.wework.api.model.WWBaseRespMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class WecomShareListener implements IWWAPIEventHandler {
  public final ArrayList pendingFiles;
  public final WeComShareHelper manager;

  public WecomShareListener(
    @NonNull ArrayList pendingFiles,
    @NonNull WeComShareHelper manager
  ) {
    this.pendingFiles = pendingFiles;
    this.manager = manager;
  }

  @Override
  public final void handleResp(@Nullable BaseMessage message) {
    WWBaseRespMessage respMessage = message instanceof WWBaseRespMessage ? (WWBaseRespMessage) message : null;
    // The list is iterated but not cleared, so a second response repeats the unpin and remove
    // calls for the same files.
    Iterator it = pendingFiles.iterator();
    while (it.hasNext()) {
      File file = (File) it.next();
      manager.files.unpin(file);
      manager.downloadedFiles.remove(file);
    }
    // -1 is logged when the message is null or not a WWBaseRespMessage.
    int errorCode = respMessage != null ? respMessage.errCode : -1;
    Log.i("WecomManager", "已忽略迟到的企业微信分享响应，错误码=" + errorCode);
  }
}
