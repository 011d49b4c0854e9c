/*
 * Record of one outstanding request with value equality over all five fields. received is the only
 * field that is not final.
 */
package app.pending;

/**
 * 待响应请求。
 */
public final class PendingRequest {
    public final String id;
    public final String session;
    public final int type;
    public final long createdAt;
    /**
     * Starts false in the constructor. Because equals and hashCode include it, changing it alters
     * the object's hash, so it should not change while the object is stored in a hash-based
     * collection.
     */
    public boolean received;

    /**
     * 构造待响应请求。
     * @param id 请求标识
     * @param session 请求会话
     * @param type 请求类型
     * @param createdAt 创建时间
     */
    public PendingRequest(String id, String session, int type, long createdAt) {
        this.id = id;
        this.session = session;
        this.type = type;
        this.createdAt = createdAt;
        this.received = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PendingRequest)) return false;
        String id = ((PendingRequest) o).id;
        if (!this.id.equals(id)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(session, ((PendingRequest) o).session)) return false;
        if (type != ((PendingRequest) o).type) return false;
        if (createdAt != ((PendingRequest) o).createdAt) return false;
        if (received != ((PendingRequest) o).received) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + session.hashCode();
        result = 31 * result + type;
        // Folds the 64-bit createdAt into an int by XOR-ing its high and low halves. received then
        // adds 1231 or 1237, the same values Boolean.hashCode uses.
        result = 31 * result + (int) (createdAt ^ (createdAt >>> 32));
        return 31 * result + (received ? 1231 : 1237);
    }

    @Override
    public String toString() {
        return "Pending(id=" + id + ", session=" + session + ", type=" + type + ", createdAt=" + createdAt + ", received=" + received + ")";
    }
}
