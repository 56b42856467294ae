package unnamed;

/**
 * An RTSP exchange that failed.
 */
public final class RtspException extends Exception {
    public RtspException(String message) {
        super(message);
    }
}
