/*
 * Holds two values with null-safe equality on both, so a Pair can serve as a composite key.
 */
package app.result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * 组合两个值的对。可用于返回两个相关值。
 * @param first 此 Pair 的第一个值。
 * @param second 此 Pair 的第二个值。
 */
public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Pair)) return false;
        if (!Intrinsics.areEqual(this.first, ((Pair) o).first)) return false;
        return Intrinsics.areEqual(this.second, ((Pair) o).second);
    }

    @Override
    public int hashCode() {
        // A null field counts as 0. For example, if first hashes to 2 and second to 5, the result
        // is 2*31+5 = 67.
        return ((first == null ? 0 : first.hashCode()) * 31) + (second != null ? second.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Prints as (first, second), with a null field shown as null.
        return "(" + first + ", " + second + ')';
    }
}
