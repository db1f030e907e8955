package unnamed;

/**
 * Reports an invalid state by throwing IllegalStateException with the given message; it never
 * returns.
 */
public final class ErrorLog {

    private ErrorLog() {
    }

    public static void report(String message) {
        throw new IllegalStateException(message);
    }
}
