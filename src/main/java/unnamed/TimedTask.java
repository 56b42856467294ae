/*
 * Base for a task that runs its own run() body on a dedicated thread. Callers can interrupt it
 * through stopTask or abortTask. The public flags completed, failed, stopped and aborted are
 * shared state that decide whether an interrupt is still sent. start() must come before either
 * stop method.
 */
package unnamed;

import java.util.Hashtable;

public abstract class TimedTask
    implements Runnable {
  public Hashtable parameters;

  public Thread thread;

  public long timeout;

  private String name;

  private String threadName;

  public boolean stopped = false;

  public boolean completed = false;

  public boolean failed = false;

  public boolean aborted = false;

  public TimedTask(String name, long timeout) {
    // Hashtable rejects null keys and values, so putParameter throws on either.
    this.parameters = new Hashtable();
    this.name = name;
    this.timeout = timeout;
  }

  public final Thread start() {
    // Within this class the timeout only feeds the thread name, e.g. name "ping" with timeout 5000
    // gives "pingTIMEOUT5000".
    threadName = new StringBuffer().append(name).append("TIMEOUT").
        append(this.timeout).toString();
    this.thread = new Thread(this, threadName);
    thread.start();
    return thread;
  }

  public void stopTask() {
    int conditions = 0;
    if (completed || failed) {
      conditions = 1;
    }
    // The log line reads thread.isAlive(), so this requires start() to have been called.
    System.out.print(new StringBuffer().append("StopTask():").append(completed).
                     append(":").append(failed).append(":").append(thread.
        isAlive()).toString());
    // Interrupts only a thread that has not yet been flagged completed or failed.
    if (conditions == 0 && thread != null && this.thread.isAlive()) {
      stopped = true;
      System.out.println("stopTask() Interrupt");
      this.thread.interrupt();
    }
  }

  public void abortTask() {
    int conditions = 0;
    // Unlike stopTask, a task already marked stopped is not interrupted again here.
    if (completed || failed || stopped) {
      conditions = 1;
    }
    System.out.print(new StringBuffer().append("abortTask():").append(completed).
                     append(":").append(failed).append(":").append(stopped).
                     append(":").append(thread.isAlive()).toString());
    if (conditions == 0 && thread != null && this.thread.isAlive()) {
      aborted = true;
      System.out.println("abortTask() Interrupt");
      this.thread.interrupt();
    }
  }

  public abstract void run();

  public final void putParameter(String key, String value) {
    parameters.put(key, value);
  }
}
