package unnamed;

/**
 * Logger that writes its entries to standard output.
 */
public final class ConsoleLogger extends Logger {

    public ConsoleLogger(String topic1, String topic2)
    {
        super(topic1, topic2);
    }

    /**
     *  Writes a trace log entry to standard output.
     *
     * @param message Trace log message.
     *
     */
    public final void trace(String message)
    {
        // Trace output appears only when logging is enabled at LEVEL_ALL.
        if(Logger.isEnabled(Logger.LEVEL_ALL)) {
            System.out.println(this.name+":"+message);
        }
    }

    /**
     *  Writes a log entry prefixed with INFO to standard output.
     *
     * @param message Log message.
     *
     */
    public final void debug(String message)
    {
        // It is gated by LEVEL_WARN, not by a debug level.
        if(Logger.isEnabled(Logger.LEVEL_WARN)) {
            System.out.println("INFO "+this.name+":"+message);
        }
    }

    /**
     *  Writes a log entry prefixed with DEBUG to standard output.
     *
     * @param message Log message.
     *
     */
    public final void info(String message)
    {
        // This is what the firewall test's info calls reach when this logger is used. The prefix
        // printed is DEBUG.
        if(Logger.isEnabled(Logger.LEVEL_INFO)) {
            System.out.println("DEBUG "+this.name+":"+message);
        }
    }

    /**
     *  Writes a warning log entry to standard output.
     *
     * @param message Warning log message.
     *
     */
    public final void warn(String message)
    {
        if(Logger.isEnabled(Logger.LEVEL_ERROR)) {
            System.out.println("WARNING "+this.name+":"+message);
        }
    }

    /**
     *  Writes an error log entry to standard output.
     *
     * @param message Error log message.
     *
     */
    public final void error(String message)
    {
        if(Logger.isEnabled(Logger.LEVEL_FATAL)) {
            System.out.println("##ERROR "+this.name+":"+message);
        }
    }
}
