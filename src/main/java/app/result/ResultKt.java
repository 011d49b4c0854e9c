/*
 * Returns the held Throwable when a result value is a Failure, and null for any other value,
 * including null.
 */
package app.result;

import java.io.Serializable;

public abstract class ResultKt implements Serializable {

    public static final Throwable exceptionOrNull(Object result) {
        if (result instanceof Failure) {
            return ((Failure) result).exception;
        }
        return null;
    }
}
