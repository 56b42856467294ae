package unnamed;

import javax.microedition.io.DatagramConnection;

/**
 * Listener thread of the RTSP test; stopped is set once the expected packets have arrived, and dc
 * is its port, which the test closes when its session ends.
 */
public abstract class ReceiverThread extends Thread {
    /**
     * Volatile, because the test and the listener thread read and write these fields across
     * threads.
     */
    public volatile boolean stopped = false;
    public volatile DatagramConnection dc;
}
