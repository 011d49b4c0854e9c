/*
 * Holds one anchored regex that accepts exactly 36 characters, each a hex digit or hyphen.
 */
package app.wecom.share;

import kotlin.text.Regex;

/** UUID 字符串格式：36 位十六进制字符或连字符 */
public abstract class UuidPatterns {
  public static final Regex uuidPattern = new Regex("^[0-9a-fA-F-]{36}$");
}
