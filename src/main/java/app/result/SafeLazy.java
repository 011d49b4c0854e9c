/*
 * Computes a value from the initializer on the first getValue call, at most once across threads,
 * and caches it for later calls.
 */
package app.result;

import functions.BridgeCall;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class SafeLazy implements Serializable {
    public BridgeCall initializer;
    public volatile Object value;
    public final Object lock;

    public SafeLazy(BridgeCall initializer) {
        this.initializer = initializer;
        // Uninitialized.INSTANCE marks the not-yet-computed state, so a computed null is still
        // cached and not recomputed.
        this.value = Uninitialized.INSTANCE;
        // 以本实例作为锁
        this.lock = this;
    }

    public final Object getValue() {
        Object v = this.value;
        if (v != Uninitialized.INSTANCE) {
            return v;
        }
        // 懒初始化（双重检查）
        synchronized(lock) {
            v = this.value;
            if (v == Uninitialized.INSTANCE) {
                BridgeCall func = this.initializer;
                Intrinsics.checkNotNull(func);
                v = func.call();
                this.value = v;
                // The initializer is dropped only after call() succeeds. If call() throws, value
                // stays unset and the next getValue runs the initializer again.
                this.initializer = null;
            }
        }
        return v;
    }

    @Override
    public String toString() {
        return (this.value != Uninitialized.INSTANCE) ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
