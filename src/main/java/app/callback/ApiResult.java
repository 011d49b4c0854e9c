package app.callback;

/** A result code handed to CallbackAdapter's consumers. */
public final class ApiResult {
    public final int code;

    public ApiResult(int code) {
        this.code = code;
    }
}
