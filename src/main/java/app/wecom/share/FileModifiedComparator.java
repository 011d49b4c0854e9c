/*
 * Sorts File objects by lastModified, newest first. Example: obj at 200 and obj2 at 100 gives
 * 100.compareTo(200) < 0, so obj comes first.
 */
package app.wecom.share;

import java.io.File;
import java.util.Comparator;

/** 按文件修改时间降序排列的比较器（新文件在前） */
public final class FileModifiedComparator implements Comparator {
  @Override
  public final int compare(Object obj, Object obj2) {
    Comparable comparable = ((File) obj2).lastModified();
    Long l = ((File) obj).lastModified();
    return (comparable != l) ? comparable.compareTo(l) : 0;
  }
}
