/*
 * Keeps media files in three app directories, describes them as JSON, finds them by name and
 * deletes them. Cache holds shared/ and wecom/, and private files hold recordings/. The instance
 * monitor guards busyCount and pinnedFiles. runGuarded raises busyCount around a task, and while
 * the count is above zero deleteStale returns silently and purgeUnlisted throws. Files that are
 * pinned or listed in the caller's inUse collection survive both cleanups.
 */
package app.wecom.share;

import android.net.Uri;

import androidx.annotation.NonNull;

import app.bridge.FileTask;
import com.yyt.cewei.yyt.MainActivity;
import functions.BridgeCall;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共享文件存储：管理 shared/、recordings/ 与 wecom/ 目录中的临时文件。
 * <p>
 * 被 pinnedFiles 固定或调用方声明占用的文件不会被清理。
 */
public final class SharedFileStore {
  /** 文件 ID（即文件名）允许的格式 */
  public static final Regex fileIdPattern = new Regex("^[A-Za-z0-9._-]{1,100}$");

  public final MainActivity activity;

  /** 缓存目录下的共享文件目录 */
  public final File sharedDir;
  /** 应用私有目录下的录音文件目录 */
  public final File recordingsDir;
  /** 缓存目录下的 wecom/ 目录 */
  public final File wecomDir;
  /** 不允许被清理的文件 */
  public final LinkedHashSet pinnedFiles;
  /** 在途任务数：>0 期间暂停清理 */
  public int busyCount;

  public SharedFileStore(MainActivity activity) {
    this.activity = activity;
    this.sharedDir = new File(activity.getCacheDir(), "shared");
    // mkdirs results are ignored. If a directory is missing later, listFiles returns null and the
    // cleanups skip that directory.
    this.sharedDir.mkdirs();
    this.recordingsDir = new File(activity.getFilesDir(), "recordings");
    this.recordingsDir.mkdirs();
    File wecomDir = new File(activity.getCacheDir(), "wecom");
    wecomDir.mkdirs();
    this.wecomDir = wecomDir;
    this.pinnedFiles = new LinkedHashSet();
  }

  /** 生成文件描述；mimeType 为 null 时按扩展名推断 */
  public static JSONObject toJson(File file, String mimeType) throws JSONException {
    JSONObject json = new JSONObject()
      .put("fileId", file.getName())
      .put("name", file.getName())
      .put("size", file.length());
    if (mimeType == null) {
      // Uses the text after the last dot, lowercased. "clip.M4A" gives "m4a" and audio/mp4. A name
      // with no dot gives "" and falls to application/octet-stream.
      String extension = StringsKt.substringAfterLast(file.getName(), '.', "").toLowerCase(Locale.ROOT);
      switch (extension) {
        case "jpg":
          mimeType = "image/jpeg";
          break;
        case "m4a":
          mimeType = "audio/mp4";
          break;
        case "mp4":
          mimeType = "video/mp4";
          break;
        case "pdf":
          mimeType = "application/pdf";
          break;
        case "png":
          mimeType = "image/png";
          break;
        case "jpeg":
          mimeType = "image/jpeg";
          break;
        default:
          mimeType = "application/octet-stream";
          break;
      }
    }
    return json.put("mimeType", mimeType);
  }

  /** 有在途任务时拒绝清理 */
  public final synchronized void assertNotBusy() {
    if (busyCount != 0) {
      throw new IllegalStateException("媒体正在处理中，请稍后清理");
    }
  }

  /** 任务守护：busyCount ± 1 包裹，让 deleteStale / purgeUnlisted 不会与在途文件访问并发 */
  public final Object runGuarded(@NonNull BridgeCall task) {
    // Only the counter updates hold the lock, and the task runs unlocked. A cleanup call can
    // therefore take the lock meanwhile, but it will see busyCount above zero.
    synchronized (this) {
      busyCount++;
    }
    try {
      return task.call();
    } finally {
      synchronized (this) {
        busyCount--;
      }
    }
  }

  /** 清理超时未使用的文件（best-effort） */
  public final synchronized void deleteStale(List inUse) {
    if (busyCount > 0) {
      return;
    }
    // The cutoff is 86,400,000 ms (24 hours) before now, and only entries last modified earlier
    // qualify.
    long deleteBefore = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
    for (File directory : CollectionsKt.listOf(new File[]{sharedDir, recordingsDir, wecomDir})) {
      File[] entries = directory.listFiles();
      if (entries == null) {
        continue;
      }
      // Candidates are gathered first and deleted afterwards. Only top-level entries of each
      // directory are considered, and delete results are ignored.
      ArrayList candidates = new ArrayList();
      for (File entry : entries) {
        if (entry.lastModified() < deleteBefore
          && !pinnedFiles.contains(entry)
          && !inUse.contains(entry)) {
          candidates.add(entry);
        }
      }
      for (Object obj : (ArrayList) candidates) {
        ((File) obj).delete();
      }
    }
  }

  /** 强制清理所有未占用的媒体文件（包含刚生成的文件） */
  public final synchronized void purgeUnlisted(@NonNull ArrayList inUse) {
    // Unlike deleteStale, this throws when busy and ignores age, so newly created files are
    // removed too.
    assertNotBusy();
    for (File directory : CollectionsKt.listOf(new File[]{sharedDir, recordingsDir, wecomDir})) {
      File[] entries = directory.listFiles();
      if (entries == null) {
        continue;
      }
      for (File entry : entries) {
        if (pinnedFiles.contains(entry) || inUse.contains(entry)) {
          continue;
        }
        // 遍历删除 entry 及其下所有文件，任一删除失败即报错
        java.util.Iterator<File> walkIterator = FilesKt.walkBottomUp(entry).iterator();
        boolean success = true;
        while (walkIterator.hasNext()) {
          File nested = (File) walkIterator.next();
          boolean removed = nested.delete();
          // A file that is already gone counts as success. Only a file still present after delete
          // returned false marks a failure.
          if (!(removed || !nested.exists())) {
            success = false;
          }
        }
        // Throwing stops the loop: earlier entries are already deleted and later ones are left
        // untouched.
        if (!success) {
          throw new IllegalStateException("本地文件清理失败");
        }
      }
    }
  }

  /** 在 runGuarded 保护下执行 Uri 文件任务 */
  public final JSONObject importUri(@NonNull Uri uri) {
    // The FileTask result comes back from task.call() and is cast here, while runGuarded keeps
    // cleanup off.
    return (JSONObject) runGuarded(new FileTask(this, uri, 1));
  }

  /** 按文件 ID 在 shared/ 与 recordings/ 中查找文件；格式不合法或不存在时返回 null */
  public final File findFile(String fileId) {
    // The pattern allows 1 to 100 letters, digits, dots, underscores and hyphens, so no slash
    // reaches new File(directory, fileId).
    if (!fileIdPattern.matches(fileId)) {
      return null;
    }
    Iterable<File> directories = CollectionsKt.listOf(new File[]{sharedDir, recordingsDir});
    ArrayList<File> candidates = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(directories, 10));
    for (File directory : directories) {
      candidates.add(new File(directory, fileId));
    }
    // shared/ is checked before recordings/, so a name present in both resolves to shared/.
    // Directories never match, because isFile must hold.
    for (File candidate : candidates) {
      if (candidate.isFile()) {
        return candidate;
      }
    }
    return null;
  }

  /** 解除固定 */
  public final synchronized void unpin(@NonNull File file) {
    pinnedFiles.remove(file);
  }

}
