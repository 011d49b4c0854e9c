package app.callback;

import java.util.HashMap;

/** Consumers waiting for a result, by key; guarded by lock. */
public final class AppConfig {
    public static final Object lock = new Object();
    public static final HashMap callbacks = new HashMap();

    private AppConfig() {
    }
}
