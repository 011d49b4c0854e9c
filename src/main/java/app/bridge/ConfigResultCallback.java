package app.bridge;

import com.yyt.cewei.yyt.MainActivity;

import functions.ValueHandler;
import app.result.Success;

import java.util.Set;

public final class ConfigResultCallback implements ValueHandler {
    public final int kind;
    public final MainActivity activity;
    public final Object value;
    
    public ConfigResultCallback(final MainActivity activity, final Object value, final int n) {
        this.kind = n;
        this.activity = activity;
        this.value = value;
    }
    
    public ConfigResultCallback(final Set value, final MainActivity activity) {
        this.kind = 1;
        this.value = value;
        this.activity = activity;
    }
    
    @Override
    public Object invoke(final Object o) {
        // The argument must be a Boolean. Only a String value is the origin before the fetch; the
        // Set of kind 1 is none, so that result is handled with no earlier origin.
        final boolean booleanValue = (Boolean)o;
        final String text = this.value instanceof String ? (String)this.value : null;
        final MainActivity activity = this.activity;
        // ShellTask touches the activity, so it is posted to the UI thread. It runs at once if
        // already there.
        activity.runOnUiThread(new ShellTask(activity, booleanValue, text));
        return Success.INSTANCE;
    }
}
