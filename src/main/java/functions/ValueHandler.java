package functions;

/** Receives one value and yields a result: callbacks, predicates and launch tasks. */
public interface ValueHandler {
    Object invoke(Object value);
}
