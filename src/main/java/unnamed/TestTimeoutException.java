/*
 * IOException reporting the milliseconds after which a test timed out.
 */
package unnamed;

import java.io.IOException;

public final class TestTimeoutException extends IOException {


    /**
     * Constructs an exception.
     */
    public TestTimeoutException(long timeout) {
        super("Test timed out after " + timeout + " ms");
    }
}
