/*
 * Four recorder states, each carrying the lowercase label written into JSON.
 */
package app.wecom.share;

public enum RecordingState {
  IDLE("idle"),
  RECORDING("recording"),
  PAUSED("paused"),
  STOPPED("stopped");
  public final String label;
  RecordingState(String s) { label = s; }
}
