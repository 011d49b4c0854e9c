/*
 * Checked business error carrying a code string, a message returned by getMessage, and a
 * recoverable flag.
 */
package app.wecom.share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** 业务错误：errorCode 为错误码，message 为错误消息 */
public final class WecomException extends Exception {
  public final String errorCode;
  @NonNull public final String message;
  public final boolean recoverable;

  /** defaultsMask 含位 4 时 recoverable 取默认值 false，cause 始终为 null */
  public WecomException(int defaultsMask, String errorCode, String message, boolean recoverable) {
    // Mask 4 or 5 has bit 4 set and forces recoverable to false even when true is passed. Mask 0
    // or 2 keeps the caller's value.
    this(errorCode, message, (defaultsMask & 4) != 0 ? false : recoverable, null);
  }

  @Override
  public final String getMessage() {
    // Returns the stored field. The superclass was given the same text through super(message,
    // cause).
    return message;
  }

  public WecomException(
    @NonNull String errorCode,
    @NonNull String message,
    boolean recoverable,
    @Nullable Throwable cause
  ) {
    super(message, cause);
    this.errorCode = errorCode;
    this.message = message;
    this.recoverable = recoverable;
  }
}
