/*
 * Serializable wrapper that marks a failed result by holding its Throwable.
 * ResultKt.exceptionOrNull tells it apart from a success value by its type.
 */
package app.result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Failure implements Serializable {

    public final Throwable exception;

    public Failure(Throwable th) {
        this.exception = th;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Failure) {
            // Two failures are equal when their exceptions compare equal through Intrinsics.areEqual.
            if (!Intrinsics.areEqual(this.exception, ((Failure) o).exception)) return false;
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.exception.hashCode();
    }

    @Override
    public String toString() {
        // Renders the exception's own toString inside the wrapper, for example
        // Failure(java.lang.IllegalStateException: msg).
        return "Failure(" + this.exception + ')';
    }
}
