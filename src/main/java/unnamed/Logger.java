package unnamed;

import java.util.Hashtable;

/**
 * <p>
 * Utility logging facility.
 * </p><p>
 * Loggers are created for specific "topics", as a way to separate messages coming from different parts of the application.
 * A logger is looked up by two topic parts and cached under "topic1.topic2":
 * 
 * <pre>
 * Logger aLogger = Logger.getLogger("com.types.division", "Division");
 * </pre>
 * 
 * </p><p>
 * All loggers share the minimum log level and the output target.
 * </p>
 */
public class Logger {


/**
 * Levels are ordered; higher numbers are more severe.
 */
public static int LEVEL_ALL = 0;
public static int LEVEL_INFO = 3;
public static int LEVEL_WARN = 4;
public static int LEVEL_ERROR = 6;
public static int LEVEL_FATAL = 7;

private static Hashtable loggers = new Hashtable();

/**
 * Shared by all loggers; messages below WARN are disabled by default.
 */
public static int minLevel = LEVEL_WARN;
/**
 * Only read when a logger is first created, so changing it later does not affect loggers already
 * cached.
 */
public static String outputTarget = "STDOUT";


public String name;

/**
 * @param topic1 first part of the topic name
 * @param topic2 second part of the topic name
 */
public Logger(String topic1, String topic2) {
    super();
    this.name = topic1 + "." + topic2;
}


public static Logger getLogger(String topic1, String topic2) {
    String name = topic1 + "." + topic2;
    // One logger per topic pair; repeated calls return the cached instance.
    Logger logger = (Logger)loggers.get(name);
    if (logger == null){        
        // "STDOUT" yields a ConsoleLogger; any other target yields a base Logger whose methods do
        // nothing.
        if (outputTarget != null && outputTarget.compareTo("STDOUT") == 0) {
            logger = new ConsoleLogger(topic1, topic2);    
        } else {
            logger = new Logger(topic1,topic2);
        }        
        loggers.put(name, logger);
    }
    return logger;
}

public static boolean isEnabled(int levelRequested) {
    // minLevel defaults to warning
    if (levelRequested < minLevel){
        // Levels equal to or above minLevel are enabled.
        return false;	}
    return true;
}

public void trace(String msg){        
}

public void debug(String msg){
}

public void info(String msg){        
}

public void warn(String msg){
}

public void error(String msg){
}

}
