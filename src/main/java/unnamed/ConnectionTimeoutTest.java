/*
 * Probes TCP or UDP bindings to a target by starting one timed probe task per configured timeout,
 * each on its own thread, then reporting which bindings succeeded and which timed out. run calls
 * executeTasks. For each timeout it creates a task with the matching port, starts it, and
 * schedules a TimeoutTask wrapping it on a shared Timer. It then either joins the task or, in
 * parallel mode, throttles by thread count. The loop stops early once completionThreshold tasks
 * report stopped, and the remaining live tasks are aborted. reportResults gathers each non-aborted
 * task's parameters into comma-separated extras and calls succeed.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public final class ConnectionTimeoutTest extends BaseTest {

    /**
     * Started tasks in start order. The progress, completion and reporting methods all read this
     * list.
     */
    private Vector tasks = new Vector();
    private String target;
    /**
     * Port used for every timeout when the ports list is empty. It is taken from the host text
     * after the colon.
     */
    private String defaultPort = "0";

    private Vector ports;
    private Vector timeouts;

    /**
     * Milliseconds per timeout unit. Parsed timeouts are multiplied by this.
     */
    private long unitMillis = 1000;
    private Timer taskTimer;

    /**
     * When true, tasks overlap and the loop throttles by thread count. When false, each task is
     * joined before the next starts.
     */
    private boolean parallel = true;
    private int maxWaitSeconds;
    /**
     * Number of stopped tasks that ends the run early.
     */
    private int completionThreshold;

    public ConnectionTimeoutTest(String name, int type, String host, Vector ports, Vector timeouts,
                                 int completionThreshold, int maxWaitSeconds, long unitMillis) {

        super(name, type);

        this.unitMillis = unitMillis;
        this.ports = ports;
        this.timeouts = timeouts;

        // host could be a:port at this point
        // if no ports are provided, use the port provided here
        if (ports.size() == 0) {
            // With no ports, host must read host:port; "h:5000" gives target "h" and port "5000".
            // A host without a colon makes indexOf return -1, and substring then throws.
            target = host.substring(0, host.indexOf(":"));
            defaultPort = host.substring(host.indexOf(":") + 1);
        } else {
            target = host;
        }

        this.completionThreshold = completionThreshold;
        this.maxWaitSeconds = maxWaitSeconds;
    }

    /**
     * Progress 1 marks the start beyond setState's 0. Exceptions from the task setup turn into
     * fail. reportResults already calls succeed, so the setPercent(100) after executeTasks comes
     * after the result.
     */
    public final void run() {

        try {
            setPercent(1);
            executeTasks();
            setPercent(100);
        } catch (Exception ex) {
            System.out.print("ConnectionTimeoutTest.execute() failed " + ex.getMessage());
            ex.printStackTrace();
            fail(ex);
        }
    }

    private void executeTasks() {

        TimeoutTask task = null;
        TimedTask connTask = null;

        int ntimeouts;

        ntimeouts = timeouts.size();

        // Clears tasks from an earlier run so counts start at zero.
        tasks.removeAllElements();
        ensureTimer();
        // start the executor

        System.out.println("Thread count");
        // The early-exit check reads the stopped flags of tasks started so far. With a threshold
        // of 2, the loop ends once two have stopped. A threshold of 0 is met with no tasks, so
        // none start.
        for (int i = 0; i < timeouts.size() && !enoughTasksFinished(); i++) {
            if (parallel) {
                // Blocks while more than 8 threads are alive, rechecking every maxWaitSeconds.
                waitForThreads(maxWaitSeconds * 1000L);
            }

            String timeout = (String) timeouts.elementAt(i);
            String port = null;

            // Timeouts past the end of ports fall back to defaultPort.
            if (i < ports.size()) {
                port = (String) ports.elementAt(i);
            } else {
                port = defaultPort;
            }

            connTask = createTask(timeout, port);

            // A null task, from a bad number or an unsupported type, is skipped and gets no
            // TimeoutTask.
            if (connTask != null) {

                Thread activeThread = connTask.start();

                task = new TimeoutTask(connTask);
                scheduleTimeout(task, timeout);
                tasks.addElement(connTask);

                // run tasks sequentially
                if (!parallel) {

                    try {
                        activeThread.join();
                    } catch (Exception ex) {
                        System.out.println("failed to join task");
                    }

                }

                // update progress after each task execution
                updateProgress();

            }
        }
        if (parallel) {
            waitForTasks();
        }
        // the tasks are done; their watchdog timer thread is not needed any longer
        taskTimer.cancel();
        taskTimer = null;

        // cancel tasks if any are running
        // when target is reached
        if (enoughTasksFinished()) {
            this.cancelTasks();
        }

        reportResults();

    }

    private void ensureTimer() {
        if (taskTimer == null) {
            taskTimer = new Timer();
        }
    }

    /**
     * The task timeout is parsed units times unitMillis, divided by 1000: 30 units with unitMillis
     * 1000 gives 30. Type 4 makes a UdpProbeTask and type 6 a TcpBindingTask. Other types and
     * parse errors return null.
     */
    private TimedTask createTask(String timeoutStr, String portStr) {

        TimedTask task = null;

        int port = 0;

        long timeout = 0;
        try {
            port = Integer.parseInt(portStr);
            System.out.println("timeoutStr:" + timeoutStr);
            timeout = AppUtils.parseTime(timeoutStr);
            System.out.println("timeoutStr value:" + timeout);
            timeout = timeout * unitMillis;
            timeout /= 1000;
            System.out.println("timeoutStr value in seconds:" + timeout);

            switch (this.type) {

                case 4: // UDP binding
                    task = new UdpProbeTask(target, timeout, port);
                    break;
                case 6: // TCP binding
                    task = new TcpBindingTask(target, timeout, port);
                    break;

                default:
                    System.out.println("Unsupported task type:" + type);


            }
        } catch (NumberFormatException numberFormatException) {
            System.out.println("failed to parse port/timeout string:" + timeoutStr + ":" + portStr);
            numberFormatException.printStackTrace();
        }

        return task;
    }

    /**
     * Fires 20 seconds after the task's own timeout in milliseconds. For example, 30 units times
     * 1000 gives 30000 plus 20000, so it fires at 50000 ms. A bad timeout string leaves it
     * unscheduled.
     */
    private void scheduleTimeout(TimeoutTask task, String timeoutStr) {

        long timeout = 0;
        try {

            timeout = AppUtils.parseTime(timeoutStr);
            System.out.println("timeoutStr value:" + timeout);
            timeout = timeout * unitMillis;
            System.out.println("timeoutStr value in millseconds:" + timeout);

            this.taskTimer.schedule(task, timeout + 20000L);

        } catch (NumberFormatException ex) {
            System.out.println("failed to parse timeout string:" + timeoutStr);
            ex.printStackTrace();
        }

    }

    /**
     * Polls with shrinking sleeps from nextWaitMillis: 20 s, 19 s, down to 2 s, then 1 s
     * repeatedly. It stops when every task is done or enough have stopped. An interrupt only ends
     * the current sleep early.
     */
    private void waitForTasks() {

        long nextWait = nextWaitMillis(-1);

        do {
            try {
                Thread.sleep(nextWait);

            } catch (InterruptedException ex1) {
                System.out.println("check tasks again");
            }
            nextWait = nextWaitMillis(nextWait);
        } while (this.allTasksDone() == false && enoughTasksFinished() == false);
    }

    /**
     * Uses Thread.activeCount, so it counts every thread in the group, not only this test's tasks.
     */
    private static void waitForThreads(final long timeToWaitFor) {
        System.out.println("waitForThreads(" + timeToWaitFor + ")");
        while (Thread.activeCount() > 8) {
            try {
                Thread.sleep(timeToWaitFor);
            } catch (InterruptedException e) {
                System.out.println("check for available threads again");
            }
        }

        System.out.println("waitForThreads(" + timeToWaitFor + ") ActiveCount:" + Thread.activeCount());

    }

    /**
     * Each task is worth 100 divided by the number of timeouts, in integer division. With 3
     * timeouts each is worth 33, so all done shows 99. Failed tasks add nothing.
     */
    private void updateProgress() {
        int _percent = 0;

        TimedTask task = null;

        _percent = 100 / this.timeouts.size();
        int percentCompleted = 0;

        for (int i = 0; i < tasks.size(); i++) {
            task = (TimedTask) tasks.elementAt(i);
            if (task.completed == true || task.stopped == true) {
                percentCompleted += _percent;
            }
        }
        this.setPercent(percentCompleted);
    }

    /**
     * Done means completed, failed or stopped. Only completed or stopped tasks add to the percent,
     * each worth 100 / tasks.size(), which is set as a side effect. With no tasks, 100 / 0 throws
     * ArithmeticException, which run turns into fail.
     */
    private boolean allTasksDone() {
        int _success = 0;
        int _percent = 0;

        TimedTask task = null;

        _percent = 100 / this.tasks.size();
        int percentCompleted = 0;

        for (int i = 0; i < tasks.size(); i++) {
            task = (TimedTask) tasks.elementAt(i);
            if (task.completed == true || task.failed == true || task.stopped == true) {
                _success++;
            }
            if (task.completed == true || task.stopped == true) {
                percentCompleted += _percent;
            }
        }

        this.setPercent(percentCompleted);

        if (_success == tasks.size()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts only stopped tasks; completed or failed ones do not reach the threshold.
     */
    private boolean enoughTasksFinished() {

        TimedTask task = null;
        int _stopped = 0;

        for (int i = 0; i < tasks.size(); i++) {
            task = (TimedTask) tasks.elementAt(i);
            if (task.stopped == true) {
                _stopped++;
            }
        }

        if (_stopped >= completionThreshold) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * -1 requests the first, 20-second wait.
     */
    private static long nextWaitMillis(long millis) {
        if (millis == -1) {//20 sec
            return 20000L;
        } else if (millis > 1500L) {
            return millis - 1000L;
        } else {
            return 1000L;
        }
    }

    /**
     * Runs after the threshold is met, while some tasks may still be active.
     */
    private void cancelTasks() {
        int i = 0;
        boolean _stopped = false;
        TimedTask task = null;

        for (i = 0; tasks != null && i < tasks.size(); i++) {
            task = (TimedTask) tasks.elementAt(i);
            _stopped = true;
            // Tasks that are completed, stopped or failed are left alone; only ones that have not
            // reached any of these are aborted.
            if (task.completed != true && task.stopped != true && task.failed != true) {
                _stopped = false;
            }

            // if task had not returned execute a hard abort
            if (_stopped == false) {
                task.abortTask();
            }
        }
    }

    /**
     * Type 6 gives TCP_ result ids and any other type UDP_ ones. Tasks reporting BINDING_SUCCESS
     * "a" and "b" and BINDING_TIMED_OUT "c" yield SUCCESS=a,b and TIMED_OUT=c. Each joined string
     * is still cut by putExtra. The method ends in succeed whatever the binding outcomes.
     */
    private void reportResults() {
        TimedTask task = null;
        StringBuffer bindingSuccess = new StringBuffer();
        StringBuffer bindingTimeout = new StringBuffer();
        Hashtable params = null;
        String resultStr = null;

        String successId =
                this.type == 6 ? "TCP_BINDING_SUCCESS" : "UDP_BINDING_SUCCESS";

        String timedOutId =
                this.type == 6 ? "TCP_BINDING_TIMED_OUT" : "UDP_BINDING_TIMED_OUT";


        int i = 0;
        for (i = 0; tasks != null && i < tasks.size(); i++) {
            task = (TimedTask) tasks.elementAt(i);

            if (task.aborted != true) {

                params = task.parameters;
                System.out.println("TASK RESULTS>" + params.toString() + "<");

                // get binding desc
                if ((resultStr = (String) params.get("BINDING_SUCCESS")) != null) {
                    if (bindingSuccess.toString().length() > 0) {
                        bindingSuccess.append(",");
                    }
                    bindingSuccess.append(resultStr);
                }

                // get binding abort desc
                if ((resultStr = (String) params.get("BINDING_TIMED_OUT")) != null) {
                    if (bindingTimeout.toString().length() > 0) {
                        bindingTimeout.append(",");
                    }
                    bindingTimeout.append(resultStr);

                    // if TCP test grab the write failure
                    if (this.type == 6) {
                        // The timed-out value becomes part of the key, giving one extra per
                        // timed-out binding. A null write-failure value is skipped by putExtra.
                        putExtra("TCP_WRITE_FAILURE_AFTER_TIMEOUT_" + resultStr, (String) params.get("TCP_WRITE_FAILURE_AFTER_TIMEOUT"));
                    }
                }

            }
        }

        // report bindings used
        if (bindingSuccess.toString().length() > 0) {
            putExtra(successId, bindingSuccess.toString());
        }

        // report bindings aborted
        if (bindingTimeout.toString().length() > 0) {
            putExtra(timedOutId, bindingTimeout.toString());
        }

        // succeed with test execution
        this.succeed();
    }
}
