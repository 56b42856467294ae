package unnamed;

import java.util.TimerTask;

/**
 * Handle task timeout events.
 *
 */
public final class TimeoutTask extends TimerTask {
    
    private TimedTask runner;
    
    public TimeoutTask(TimedTask runner) {
        this.runner = runner;
        }

    /** 
     * Stops the task once its timeout has expired.
     */
    public final void run() {
    	System.out.println("TimeoutTimerTask:BEFORE Stop Task:" + this.runner.timeout);
    	this.runner.stopTask();
    	System.out.println("TimeoutTimerTask:AFTER Stop Task" + this.runner.timeout);
		}
	
	}
