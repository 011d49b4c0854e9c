/*
 * Keeps at most 100 live pending requests keyed by random UUID strings, in insertion order and
 * timed by the injected clock. Every public method synchronizes on the instance. addRequest and
 * take evict expired entries first, so a request older than five minutes is never returned. take
 * removes the entry it returns, so each key can be claimed only once.
 */
package app.pending;

import functions.ValueHandler;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 待响应微信请求注册表。
 */
public final class PendingRequests {
    public final ElapsedRealtimeClock clock;
    public final LinkedHashMap<String, PendingRequest> pending;

    /**
     * 默认实例，使用 `SystemClock.elapsedRealtime` 作为时钟。
     */
    public static final PendingRequests DEFAULT = new PendingRequests(new ElapsedRealtimeClock());

    public PendingRequests(ElapsedRealtimeClock clock) {
        this.clock = clock;
        this.pending = new LinkedHashMap<>();
    }

    /**
     * 注册待响应请求。
     * @param id 请求ID
     * @param type 请求类型
     * @param session 请求会话
     * @return 生成的待请求键
     */
    public final synchronized String addRequest(String id, int type, String session) {
        evictExpired();
        // The cap is checked after eviction, so only live requests count. Adding a request when
        // 100 are already live throws IllegalStateException and stores nothing.
        if (pending.size() >= 100) {
            throw new IllegalStateException("微信待请求过多");
        }
        String key = UUID.randomUUID().toString();
        pending.put(key, new PendingRequest(id, session, type, ((Number) clock.call()).longValue()));
        return key;
    }

    /**
     * 移除指定会话的所有待请求。
     * @param session 请求会话
     */
    public final synchronized void removeBySession(String session) {
        Iterator<Map.Entry<String, PendingRequest>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PendingRequest> entry = iterator.next();
            // The comparison is null-safe, so passing null removes requests that were created with
            // a null session.
            if (Intrinsics.areEqual(entry.getValue().session, session)) {
                iterator.remove();
            }
        }
    }

    /**
     * 取出并移除微信响应对应的待请求。
     * @param key addRequest 返回的键
     * @return 待请求；未知或已过期时为 null
     */
    public final synchronized PendingRequest take(String key) {
        evictExpired();
        return pending.remove(key);
    }

    /**
     * 清理超时请求。
     */
    public final synchronized void evictExpired() {
        long now = ((Number) clock.call()).longValue();
        // The clock is read once, so every entry is judged against the same instant.
        ValueHandler isExpired = new ExpiryPredicate(now);
        Iterator<Map.Entry<String, PendingRequest>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            if ((Boolean) isExpired.invoke(iterator.next())) {
                iterator.remove();
            }
        }
    }
}
