/*
 * Pairs a bridge requestId with the SelectionKind of the pick it started, and compares both fields
 * for equality. BridgeChromeClient treats a non-null activity.pendingSelection as a busy state and
 * refuses file chooser requests while it is set.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

/**
 * 挂起的用户选择请求（pending selection）：
 * 记录发起选择的请求，以便选择结果返回时回送给对应的 JS 请求。
 *
 * 字段：
 * - requestId：请求标识，用于把回调结果送回 JS；
 * - kind：选择类型。
 */
public final class PendingSelection {
    public final String requestId;
    public final SelectionKind kind;

    public PendingSelection(String requestId, SelectionKind kind) {
        this.requestId = requestId;
        this.kind = kind;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PendingSelection)) {
            return false;
        }
        PendingSelection other = (PendingSelection) o;
        if (!Intrinsics.areEqual(this.requestId, other.requestId)) {
            return false;
        }
        return kind == other.kind;
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31 multiplier, so an equal id and kind give equal hashes, consistent with
        // equals. Both fields must be non-null or this throws NullPointerException.
        int result = requestId.hashCode() * 31;
        return kind.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "PendingSelection(requestId=" + requestId + ", kind=" + kind + ")";
    }
}
