/*
 * Copies a log text to the system clipboard when the log dialog's button is pressed, then shows a
 * short toast on the activity. The text is fixed when the listener is built and does not change
 * afterwards.
 */
package app.bridge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.Toast;

import com.yyt.cewei.yyt.MainActivity;

/** The log dialog's copy button: puts the whole log text on the clipboard. */
public final class CopyLogListener implements DialogInterface.OnClickListener {
    public final String text;
    public final MainActivity activity;

    public CopyLogListener(String text, MainActivity activity) {
        this.text = text;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the typed getSystemService overload, which resolves the clipboard service from its
        // class.
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Replaces the current primary clip with a plain-text clip labelled "YYT log".
        clipboard.setPrimaryClip(ClipData.newPlainText("YYT log", text));
        Toast.makeText(activity, "\u65e5\u5fd7\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show();
    }
}
