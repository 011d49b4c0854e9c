/*
 * Drives one MediaRecorder session through the RecordingState values and reports it as JSON.
 * Elapsed time is kept in startTimeMs and accumulatedMs on the monotonic elapsedRealtime clock,
 * and both toJson and stop cap it at 60 seconds. stop() adds the live segment to the total, stops
 * the recorder and always releases it, then returns a file description built by
 * SharedFileStore.toJson. discard() tears down any active session, deletes the file and returns to
 * IDLE. Both methods remove timeoutTask from the main-thread handler so it cannot run after the
 * session ends.
 */
package app.wecom.share;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bridge.MainActivityHandler;
import com.yyt.cewei.yyt.MainActivity;
import tasks.RecordTimerTask;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioRecorder {
  /** 单次录音时长上限（毫秒） */
  private static final long RECORD_LIMIT_MS = 60000L;

  public final MainActivity activity;
  public final SharedFileStore files;
  public final MainActivityHandler callbacks;

  /**
   * Decides which operations are allowed: stop requires RECORDING or PAUSED, and only RECORDING
   * adds live time to reported durations.
   */
  @NonNull public RecordingState state;
  public @Nullable MediaRecorder recorder;
  public @Nullable File outputFile;
  public @Nullable String recordingId;

  /** 本次录音开始时刻（RECORDING 态有效） */
  public long startTimeMs;
  /** 暂停/结束前累计的录音时长 */
  public long accumulatedMs;

  public final Handler handler;

  public final RecordTimerTask timeoutTask;

  public AudioRecorder(MainActivity activity, SharedFileStore files, MainActivityHandler callbacks) {
    this.activity = activity;
    this.files = files;
    this.callbacks = callbacks;
    // The handler is bound to the main looper, so runnables posted to it run on the main thread.
    this.handler = new Handler(Looper.getMainLooper());
    this.timeoutTask = new RecordTimerTask(7, this);
    this.state = RecordingState.IDLE;
  }

  public final JSONObject toJson() {
    try {
      // Example: accumulatedMs 20000 while RECORDING for another 45000 gives 65000, which is
      // clamped to 60000, so remainingMs is 0. When the state is PAUSED, only accumulatedMs
      // counts.
      long durationMs = accumulatedMs + (state == RecordingState.RECORDING
        ? SystemClock.elapsedRealtime() - startTimeMs : 0);
      if (durationMs > RECORD_LIMIT_MS) {
        durationMs = RECORD_LIMIT_MS;
      }
      long remainingMs = RECORD_LIMIT_MS - durationMs;
      if (remainingMs < 0) {
        remainingMs = 0;
      }
      return new JSONObject()
        .put("recordingId", recordingId != null ? recordingId : JSONObject.NULL)
        .put("state", state.label)
        .put("durationMs", durationMs)
        .put("remainingMs", remainingMs);
    } catch (JSONException exception) {
      // The JSONException is rethrown unchecked so toJson needs no throws clause. sneakyThrow
      // never returns, and the throw only satisfies the compiler.
      throw sneakyThrow(exception);
    }
  }

  /** 停止录音：返回录音文件描述 */
  @NonNull
  public final JSONObject stop() throws JSONException {
    // IDLE and STOPPED throw here, before any field changes.
    if (state != RecordingState.RECORDING && state != RecordingState.PAUSED) {
      throw new IllegalStateException("当前没有可停止的录音");
    }
    if (state == RecordingState.RECORDING) {
      accumulatedMs += SystemClock.elapsedRealtime() - startTimeMs;
    }
    if (outputFile == null) {
      throw new IllegalArgumentException("Required value was null.");
    }
    File file = outputFile;
    // Cancelled before stopping so the timeout task cannot run once the session is ending.
    handler.removeCallbacks(timeoutTask);
    try {
      if (recorder != null) {
        recorder.stop();
      }
    } catch (RuntimeException exception) {
      // 录音太短会导致 stop 失败，丢弃文件
      file.delete();
      // A failed stop resets the session to IDLE with no file, no id and zero times, so the caller
      // can record again.
      state = RecordingState.IDLE;
      outputFile = null;
      recordingId = null;
      accumulatedMs = 0;
      startTimeMs = 0;
      handler.removeCallbacks(timeoutTask);
      throw new IllegalStateException("录音时间太短，请重新录音", exception);
    } finally {
      // 不论 stop() 成功与否都释放 MediaRecorder
      releaseQuietly();
    }
    // recordingId is kept in the STOPPED state, so this description carries it. The duration is
    // capped the same way as in toJson.
    state = RecordingState.STOPPED;
    return SharedFileStore.toJson(file, "audio/mp4")
      .put("recordingId", recordingId)
      .put("durationMs", accumulatedMs > RECORD_LIMIT_MS ? RECORD_LIMIT_MS : accumulatedMs)
      .put("state", state.label);
  }

  /** 丢弃录音并返回当前状态 */
  @NonNull
  public final JSONObject discard() {
    // Errors from stop are swallowed because the file is deleted anyway, and the recorder is still
    // released.
    if (state == RecordingState.RECORDING || state == RecordingState.PAUSED) {
      try {
        if (recorder != null) {
          recorder.stop();
        }
      } catch (Throwable ignored) {}
      // 不论 stop() 成功与否都释放 MediaRecorder
      releaseQuietly();
    }
    if (outputFile != null) {
      outputFile.delete();
    }
    handler.removeCallbacks(timeoutTask);
    outputFile = null;
    recordingId = null;
    accumulatedMs = 0;
    state = RecordingState.IDLE;
    // With IDLE and accumulatedMs at zero, the result reports durationMs 0, remainingMs 60000 and
    // a JSON null recordingId.
    return toJson();
  }

  /** 释放 MediaRecorder 资源（best-effort），reset 先于 release。 */
  public final void releaseQuietly() {
    // The field is cleared first, so a repeated call finds null and does nothing. reset and
    // release each ignore their own failures.
    MediaRecorder current = recorder;
    recorder = null;
    if (current != null) {
      try { current.reset(); } catch (Throwable ignored) {}
    }
    if (current != null) {
      try { current.release(); } catch (Throwable ignored) {}
    }
  }

  /** 原样抛出受检异常而不在签名中声明 */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
