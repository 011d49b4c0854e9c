package app.result;

/** Marks a SafeLazy whose value has not been computed yet. */
public final class Uninitialized {
    public static final Uninitialized INSTANCE = new Uninitialized();

    private Uninitialized() {
    }
}
