package app.pending;

import functions.BridgeCall;

import android.os.SystemClock;

/**
 * 以 `SystemClock.elapsedRealtime` 作为时钟，结果以 `Object` 返回（实际为 `Long`）。
 */
public final class ElapsedRealtimeClock implements BridgeCall {
    @Override
    public Object call() {
        // Milliseconds since boot, counting deep sleep and unaffected by wall-clock changes.
        return SystemClock.elapsedRealtime();
    }
}
