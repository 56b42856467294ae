package unnamed;

/**
 * Thread that tries the platform's media player; finished and succeeded tell how it went.
 */
public abstract class BuiltinPlayerThread extends Thread {
    /**
     * Volatile, so a thread polling these flags sees the writes this thread makes.
     */
    public volatile boolean finished = false;
    public volatile boolean succeeded = false;
}
