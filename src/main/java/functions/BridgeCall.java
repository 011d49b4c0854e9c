package functions;

/** A unit of work that yields one value: bridge tasks, lazy initializers and clocks. */
public interface BridgeCall {
    Object call();
}
