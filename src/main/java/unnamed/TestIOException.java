/*
 * IOException subtype that only passes its message to the superclass.
 */
package unnamed;

import java.io.IOException;

public final class TestIOException extends IOException {
    public TestIOException(String message) {
        super(message);
    }

}
