package app.bridge;

/**
 * 挂起选择请求的“选择类型”枚举：
 * JS 调用选择 API 时，主类会把本次请求包装成 PendingSelection 并记录其类型。
 */
public enum SelectionKind {
    /**
     * Constants are compared with == in PendingSelection.equals.
     */
    FILE,
    IMAGES,
    VIDEO,
    CONTACT,
    PHOTO,
    SCAN
}
