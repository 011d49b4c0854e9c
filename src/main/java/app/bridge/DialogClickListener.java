/*
 * Handles the buttons of the activity's dialogs, with the action chosen by the kind fixed at
 * construction and target cast to the activity type that action needs. Kinds 0 to 2 drive privacy
 * consent: kind 0 shows the full terms, kind 1 declines by finishing the activity, and kind 2
 * accepts by storing consent and then starting the shell.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;
import android.app.Activity;
import android.content.DialogInterface;

import com.yyt.cewei.yyt.MainActivity;

/**
 * Dialog button handler; {@code kind} selects which action runs.
 */
public final class DialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    /**
     * kind must match the type of target, because kinds 0 to 3 cast it to MainActivity and any
     * other kind casts it to Activity; a mismatch fails with ClassCastException on click.
     */
    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0: {
                MainActivity activity = ((MainActivity) target);
                // After the terms open, the privacy dialog is shown again so the user still has to
                // make a choice.
                activity.openExternalUrl("https://privacy.example/privateAgree.html");
                activity.showPrivacyDialog();
                return;
            }
            case 1: {
                ((MainActivity) target).finish();
                return;
            }
            case 2: {
                MainActivity activity = ((MainActivity) target);
                Intrinsics.checkNotNullParameter(activity, "context");
                // commit() writes synchronously and reports whether it succeeded, so the shell
                // starts only once consent is stored; if the write fails, the dialog reappears for
                // another try.
                boolean hasCommitted = activity.getSharedPreferences("privacy", 0).edit().putString("version", "2026-10-13").putLong("acceptedAt", System.currentTimeMillis()).remove("accepted").commit();
                if (hasCommitted) {
                    activity.onPrivacyAccepted();
                    activity.startShell();
                } else {
                    activity.showPrivacyDialog();
                }
                return;
            }
            case 3: {
                ((MainActivity) target).handleDialogAction(null);
                return;
            }
            default:
                ((Activity) target).finish();
                return;
        }
    }
}
