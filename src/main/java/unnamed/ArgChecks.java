package unnamed;

/**
 * Rejects an invalid argument: every method throws IllegalArgumentException with the given message
 * and never returns.
 */
public final class ArgChecks {

    private ArgChecks() {
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void report(String message) {
        throw new IllegalArgumentException(message);
    }
}
