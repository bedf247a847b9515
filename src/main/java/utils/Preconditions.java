/*
 * Throws a RuntimeException when the value is null and otherwise does nothing.
 */
package utils;

/** Argument checks. */
public final class Preconditions {
    private Preconditions() {
    }

    public static void checkNonNull(Object value) {
        if (value == null) throw new RuntimeException("Value must not be null");
    }
}
