/*
 * Runs a test on its own worker thread, tracks a numeric state and percent, and reports success or
 * failure once. startTest clears the extras, sets state 1, arms an optional Timer watchdog that
 * calls fail with a TestTimeoutException, then starts the worker, which runs the subclass's run.
 * Subclasses end by calling succeed or fail. Both are ignored once state passes 1. Both then
 * either advance the runner to the next test when runAll is set or send all results. toString
 * turns a finished test into an XML result element with its extras as attributes.
 */
package unnamed;

import com.ericsson.emtv.conntool.ConnClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseTest implements Runnable, Launchable {

    public String name;

    /**
     * Result attributes keyed by name. They are cleared on each start and written as XML
     * attributes by toString. Hashtable rejects null values, which is why putExtra skips them.
     */
    private Hashtable extras;

    /**
     * 0 before start, 1 running, 2 succeeded, 3 failed. fail and succeed act only while it is 1 or
     * lower.
     */
    public int state;

    public int type;
    public int port;

    /**
     * -1 means no progress yet. setState forces 0 when running and 100 on success.
     */
    public int percent;

    public String failureMessage;

    public String resultId;

    public String description;

    /**
     * Watchdog delay in milliseconds. Zero makes startTest skip the watchdog.
     */
    public long timeout;

    private Timer timer;
    private TimerTask timerTask;
    public Thread worker;

    public boolean runIndividually = false;

    public BaseTest(String name, int type) {
        this.extras = new Hashtable();
        this.name = name;
        this.type = type;
        setState(0);
        setPercent(-1);
    }

    public void setTimeout(long t) {
        timeout = t;
    }

    /**
     * Values over 100 characters keep only their first 99, so a 150-character value is stored as
     * 99 characters. A null value leaves any earlier entry for the key unchanged.
     */
    public final void putExtra(String key, String value) {

        if (value != null) {
            if (value.length() > 100) {
                value = value.substring(0, 99);
                extras.put(key, value);
            } else {
                extras.put(key, value);
            }

        }
    }

    /**
     * Failure (3) leaves percent as it was, so fail can then record it as xtra_percent.
     */
    public final void setState(int newState) {

        this.state = newState;

        // 1: running, 2: succeeded
        if (this.state == 1) {
            setPercent(0);
        } else if (this.state == 2) {
            setPercent(100);
        }
        ConnClient.repaint();
    }

    public void startTest() {
        // Cancelling first drops a watchdog left from a previous run, so it cannot fail this one.
        cancelTimer();
        extras.clear();
        setState(1);
        // A zero timeout disables the watchdog that fails the test. It is set before the worker
        // starts, so a test that ends at once still finds its watchdog to cancel.
        if (timeout != 0) {
            startTimeoutTimer(timeout);
        }
        worker = new Thread(this, name);
        worker.start();
    }

    public void launch() {
        startTest();
    }

    /**
     * Pushes the deadline back to a full timeout from now. Unlike startTest, it schedules whatever
     * the timeout value is.
     */
    public final void restartTimer() {
        cancelTimer();
        startTimeoutTimer(timeout);
    }

    public abstract void run();

    private final void startTimeoutTimer(final long millis) {

        // A fresh Timer and task are made only when none exists. cancelTimer nulls both, so a
        // start after a cancel gets new ones; a cancelled TimerTask cannot be scheduled again.
        if (timerTask == null) {
            timer = new Timer();
            timerTask = new TimerTask() {

                public final void run() {
                    // Runs on the Timer thread, not the worker, which is why fail must interrupt
                    // the worker itself in this case.
                    fail(new TestTimeoutException(timeout));
                }
            };
        }
        timer.schedule(timerTask, millis);

    }

    /**
     * Also stops the Timer's background thread. Both fields go back to null for the next
     * startTimeoutTimer.
     */
    public void cancelTimer() {
        if (timerTask != null) {
            System.out.println("Cancel Timer Task:" + timerTask.cancel());
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void onFinish() {
    }

    public void fail(Exception ex) {
        // The watchdog and the worker may both try to report, and only the first report counts.
        if (state > 1) {
            System.err.println(getClass().getName() + ": Test result already reported");
            return;
        }
        System.err.println(getClass().getName() + ": Test failed, " + ex.getMessage());
        setState(3);
        // Progress reached before failure is kept: a failure at 45 percent yields xtra_percent=45,
        // while 0 is left out.
        if (percent != 0) {
            putExtra("xtra_percent", Integer.toString(percent));
        }

        setFailureMessage(ex.getMessage());

        // On timeout the Timer has already fired, so a still-alive worker is interrupted and
        // onFinish gives the subclass a hook. Other failures come from the worker, so the
        // still-pending watchdog is cancelled instead.
        if (ex instanceof TestTimeoutException) {
            if ((worker != null) && worker.isAlive()) {
                worker.interrupt();// interrupt task
                this.onFinish();
                ConnClient.repaint();
                System.out.println("Refreshing the screen in case of failing because of timeout!");
            }
        } else {
            cancelTimer();
        }
        if (ConnClient.getInstance().getTestRunner().runAll) {
            ConnClient.getInstance().getTestRunner().runNextTest();
        } else {
            System.out.println("Test " + name + " has failed. Sending the results..");
            ConnClient.getInstance().getTestRunner().sendAllResults();
        }
    }

    public void succeed() {
        if (state > 1) {
            System.err.println(getClass().getName() + ": Test result already reported");
            return;
        }

        setState(2);
        cancelTimer();
        if (ConnClient.getInstance().getTestRunner().runAll) {
            System.out.println("More test(s) to run after this, runAll = " + ConnClient.getInstance().getTestRunner().runAll);
            ConnClient.getInstance().getTestRunner().runNextTest();
        } else {
            System.out.println("This test has been selected to run individually. Active threads:" + Thread.activeCount());
            // Successes of HttpTestCase instances do not send results from here.
            if (!(this instanceof HttpTestCase)) {
                System.out.println("Current test to send results: " + name);
                ConnClient.getInstance().getTestRunner().sendAllResults();
            }
        }


    }

    public final void setPercent(int percent) {

        this.percent = percent;
        ConnClient.repaint();
    }

    public final void setFailureMessage(String message) {
        this.failureMessage = message;
        ConnClient.repaint();
    }

    /**
     * Only states 2 and 3 produce an XML element; any other state returns just the name. For
     * failures the message is added as xtra_message, so it appears among the attributes, cut to 99
     * characters if long. Attribute order follows Hashtable enumeration. xtra_bitrate gets a "
     * kbps" suffix, so 512 becomes "512 kbps".
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<result id=\"" + resultId + "\" type=\"" + type + "\" name=\"" + name + "\" status=\"");
         if (state == 2) {
            buffer.append("success\"");
        } else if (state == 3) {
            buffer.append("failure\"");
            putExtra("xtra_message", failureMessage);
        } else {
             return name;
         }
        Enumeration xtraNames = extras.keys();
        while (xtraNames.hasMoreElements()) {
            String _key = (String) xtraNames.nextElement();
            String _value = HttpTestCase.escapeXml((String) extras.get(_key));
            if (_key.equals("xtra_bitrate")) {
                buffer.append(" " + _key + "=\"" + _value + " kbps" + "\"");
            } else {
                buffer.append(" " + _key + "=\"" + _value + "\"");
            }
        }
        buffer.append("/>\n");
        return buffer.toString();
    }
}
