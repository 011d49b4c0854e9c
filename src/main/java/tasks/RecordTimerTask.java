/*
 * Runs on the recorder's handler while a take is recording, rescheduling itself until recorded
 * time reaches 60 s, then stops the recorder and passes the stopped take to its callbacks.
 * Recorded time is accumulatedMs plus elapsedRealtime since startTimeMs.
 */
package tasks;

import android.os.SystemClock;

import app.bridge.DebugLog;
import app.wecom.share.AudioRecorder;
import app.wecom.share.RecordingState;

/** The recorder's one-second tick: ends the take at the 60 s limit and reports it. */
public final class RecordTimerTask implements Runnable {
    private static final long LIMIT_MS = 60000L;

    public final int kind;
    public final AudioRecorder recorder;

    public RecordTimerTask(int kind, AudioRecorder recorder) {
        this.kind = kind;
        this.recorder = recorder;
    }

    @Override
    public void run() {
        AudioRecorder recorder = this.recorder;
        // Once the take has left RECORDING the tick ends without rescheduling.
        if (recorder.state != RecordingState.RECORDING) {
            return;
        }
        long elapsed = recorder.accumulatedMs + SystemClock.elapsedRealtime() - recorder.startTimeMs;
        if (elapsed < LIMIT_MS) {
            // Example: at 59,400 ms the next tick comes in 600 ms, so the stop lands on 60,000 ms
            // rather than later.
            recorder.handler.postDelayed(this, Math.min(1000L, LIMIT_MS - elapsed));
            return;
        }
        try {
            recorder.callbacks.invoke(recorder.stop());
        } catch (Exception e) {
            DebugLog.INSTANCE.log("audio.limit stop failed: " + e.getMessage());
        }
    }
}
