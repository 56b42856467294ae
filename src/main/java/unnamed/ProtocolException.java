package unnamed;

import java.io.IOException;

/**
 * A network protocol exchange that could not be carried out.
 */
public final class ProtocolException extends IOException {
    /**
     * As an IOException, it is caught by any handler of IOException.
     */
    public ProtocolException(String message) {
        super(message);
    }
}
