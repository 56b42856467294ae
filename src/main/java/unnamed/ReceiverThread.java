package unnamed;

/**
 * Listener thread of the RTSP test; stopped is set once the expected packets have arrived.
 */
public abstract class ReceiverThread extends Thread {
    public volatile boolean stopped = false;
}
