/*
 * Runnable that performs one deferred call on the activity with the stored text: kind 0 passes it
 * to dispatchEvent, and any other kind calls sendSuccess with a {"submitted": true} object and the
 * text as second argument. Exceptions, including JSONException from building that object, are
 * rethrown unchecked.
 */
package app.bridge;

import com.yyt.cewei.yyt.MainActivity;


import org.json.JSONObject;

public final class DeferredCallbackRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String text;
    
    public DeferredCallbackRunnable(final MainActivity activity, final String text, final int n) {
        this.kind = n;
        this.activity = activity;
        this.text = text;
    }
    
    @Override
    public final void run() {
        try {
            switch (this.kind) {
                default: {
                    this.activity.sendSuccess(new JSONObject().put("submitted", true), this.text);
                    return;
                }
                case 0: {
                    this.activity.dispatchEvent(this.text);
                    return;
                }
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
