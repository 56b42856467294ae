package unnamed;

/**
 * A test step that ran but did not give the expected result.
 */
public final class AppException extends Exception {
    public AppException(String message) {
        super(message);
    }
}
