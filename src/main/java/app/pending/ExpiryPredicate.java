/*
 * Tests a map entry whose value is a PendingRequest against a fixed time. It returns true when at
 * least 300000 ms have passed since createdAt, or when createdAt lies after that time. For
 * example, with timestamp 400000 and createdAt 90000 the gap is 310000, so the entry is expired.
 */
package app.pending;

import functions.ValueHandler;

import java.util.Map;

/**
 * 待请求过期判定：创建已满 5 分钟，或创建时间晚于给定时刻，即视为过期。
 */
public final class ExpiryPredicate implements ValueHandler {
    public final long timestamp;

    public ExpiryPredicate(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public Object invoke(Object input) {
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) input;
        return (timestamp - ((PendingRequest) entry.getValue()).createdAt >= 5 * 60 * 1000L)
                || (timestamp < ((PendingRequest) entry.getValue()).createdAt);
    }
}
