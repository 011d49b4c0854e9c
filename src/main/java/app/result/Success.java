package app.result;

/** The value of a task that finished without a result of its own. */
public final class Success {
    public static final Success INSTANCE = new Success();

    private Success() {
    }

    @Override
    public String toString() {
        return "Success";
    }
}
